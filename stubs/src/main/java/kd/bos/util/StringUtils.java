/* Stand-in for the host platform's StringUtils (kd.bos.util): not the real API, only the members this project calls. */
package kd.bos.util;

/** String checks. */
public class StringUtils {
	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}
}
