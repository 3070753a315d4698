/* Stand-in for the host platform's StringUtils (kd.bos.dataentity.utils): not the real API, only the members this project calls. */
package kd.bos.dataentity.utils;

/** String helpers. */
public class StringUtils {

	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Null-safe equality. */
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** The items' texts joined by the separator (null items as ""). */
	public static String join(Object[] items, String separator) {
		if (items == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(items[i] == null ? "" : items[i]);
		}
		return sb.toString();
	}
}
