/* Stand-in for the host platform's CloseCallBack (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

/** Names the plugin and the action id that closedCallBack receives when the opened form closes. */
public class CloseCallBack {
	private final Object plugin;
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public Object getPlugin() {
		return plugin;
	}

	public String getActionId() {
		return actionId;
	}
}
