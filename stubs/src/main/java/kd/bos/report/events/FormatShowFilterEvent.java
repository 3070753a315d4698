/* Stand-in for the host platform's FormatShowFilterEvent (kd.bos.report.events): not the real API, only the members this project calls. */
package kd.bos.report.events;

import java.util.EventObject;

/** Fired when the report shows its filter as text; plugins may rewrite the text. */
public class FormatShowFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private String formatedFilterString;

	public FormatShowFilterEvent(Object source, String formatedFilterString) {
		super(source);
		this.formatedFilterString = formatedFilterString;
	}

	public String getFormatedFilterString() {
		return formatedFilterString;
	}

	public void setFormatedFilterString(String formatedFilterString) {
		this.formatedFilterString = formatedFilterString;
	}
}
