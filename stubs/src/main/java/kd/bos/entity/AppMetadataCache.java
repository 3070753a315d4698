/* Stand-in for the host platform's AppMetadataCache (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** Applications' metadata by app number. */
public class AppMetadataCache {

	private AppMetadataCache() {
	}

	public static AppInfo getAppInfo(String appNumber) {
		throw new UnsupportedOperationException("AppMetadataCache.getAppInfo: not yet implemented (issue 3)");
	}
}
