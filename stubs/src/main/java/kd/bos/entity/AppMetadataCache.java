/* Stand-in for the host platform's AppMetadataCache (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** Applications' metadata by app number. */
public class AppMetadataCache {

	private AppMetadataCache() {
	}

	/** The stand-in knows apps only by number: the app's id is its number. */
	public static AppInfo getAppInfo(String appNumber) {
		return new AppInfo(appNumber);
	}
}
