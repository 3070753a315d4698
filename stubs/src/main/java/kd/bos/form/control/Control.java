/* Stand-in for the host platform's Control (kd.bos.form.control): not the real API, only the members this project calls. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** A control of a form, known by its key; the forms runtime creates one per key of the form's definition. */
public class Control {
	private final String key;
	/** Listeners in registration order; the forms runtime fires them. */
	protected final List<ClickListener> clickListeners = new ArrayList<>();
	protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

	public Control(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public void addClickListener(ClickListener listener) {
		clickListeners.add(listener);
	}

	public void addItemClickListener(ItemClickListener listener) {
		itemClickListeners.add(listener);
	}

	/** Host only: a user's click, to the click listeners and then the item-click listeners. */
	public void fireClick(EventObject evt, BeforeItemClickEvent itemEvt) {
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			l.click(evt);
		}
		for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
			l.beforeItemClick(itemEvt);
		}
	}
}
