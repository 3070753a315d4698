/* Stand-in for the host platform's BeforeDoOperationEventArgs (kd.bos.form.events): not the real API, only the members this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** Fired before an operation runs; the source is the FormOperate. */
public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
