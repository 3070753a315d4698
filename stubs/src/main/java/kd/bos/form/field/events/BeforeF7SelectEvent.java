/* Stand-in for the host platform's BeforeF7SelectEvent (kd.bos.form.field.events): not the real API, only the members this project calls. */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/** Fired before a basedata picker opens; listeners add filters to its show parameter or cancel it. */
public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;
	private final FormShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, FormShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	/** The picker's show parameter (a ListShowParameter). */
	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/** The field whose picker opens. */
	public IDataEntityProperty getProperty() {
		return property;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
