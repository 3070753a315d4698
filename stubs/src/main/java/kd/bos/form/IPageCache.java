/* Stand-in for the host platform's IPageCache (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

/** A per-form map of strings. */
public interface IPageCache {
	String get(String key);

	void put(String key, String value);
}
