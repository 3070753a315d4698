/* Stand-in for the host platform's ClosedCallBackEvent (kd.bos.form.events): not the real API, only the members this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** Fired on the plugin named in a CloseCallBack when the form it opened closes. */
public class ClosedCallBackEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String actionId;
	private final Object returnData;

	public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
		super(source);
		this.actionId = actionId;
		this.returnData = returnData;
	}

	public String getActionId() {
		return actionId;
	}

	/** What the closed form returned to its parent (null when nothing). */
	public Object getReturnData() {
		return returnData;
	}
}
