/* Stand-in for the host platform's CollectionUtils (kd.bos.orm.util): not the real API, only the members this project calls. */
package kd.bos.orm.util;

import java.util.Collection;

/** Collection helpers. */
public class CollectionUtils {

	private CollectionUtils() {
	}

	/** True for null or empty. */
	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}
}
