/* Stand-in for the host platform's BasedataEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A basedata field; its picker (F7) runs the registered listeners before it opens. */
public class BasedataEdit extends FieldEdit {
	/** Listeners in registration order; the forms runtime fires them. */
	protected final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

	public BasedataEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	/** Host only: the picker is about to open; each listener runs, in order. */
	public void fireBeforeF7Select(BeforeF7SelectEvent evt) {
		for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
			l.beforeF7Select(evt);
		}
	}
}
