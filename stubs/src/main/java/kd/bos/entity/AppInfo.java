/* Stand-in for the host platform's AppInfo (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** An application's metadata. */
public class AppInfo {

	private final String id;

	public AppInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
