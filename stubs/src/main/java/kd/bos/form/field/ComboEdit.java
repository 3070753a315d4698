/* Stand-in for the host platform's ComboEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** A combo field. */
public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems;

	public ComboEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	/** Replaces the items shown (null: none). */
	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	/** Host only: a click opens the item list, so a click listener that also hears items gets beforeItemClick (it may cancel). */
	@Override
	public void fireClick(EventObject evt, BeforeItemClickEvent itemEvt) {
		super.fireClick(evt, itemEvt);
		for (ClickListener l : new ArrayList<>(clickListeners)) {
			if (l instanceof ItemClickListener && !itemClickListeners.contains(l) && !itemEvt.isCancel()) {
				((ItemClickListener) l).beforeItemClick(itemEvt);
			}
		}
	}
}
