/* Stand-in for the host platform's FieldEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/** A field control bound to a property of the form's entity. */
public class FieldEdit extends Control {
	private final IDataEntityProperty property;
	private boolean mustInput;

	public FieldEdit(String key, IDataEntityProperty property) {
		super(key);
		this.property = property;
	}

	/** The bound property. */
	public IDataEntityProperty getProperty() {
		return property;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}
}
