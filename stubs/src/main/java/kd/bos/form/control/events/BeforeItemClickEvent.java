/* Stand-in for the host platform's BeforeItemClickEvent (kd.bos.form.control.events): not the real API, only the members this project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Fired before an item of a control is clicked; the source is the control. */
public class BeforeItemClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeItemClickEvent(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
