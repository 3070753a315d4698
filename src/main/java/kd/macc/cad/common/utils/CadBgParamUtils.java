package kd.macc.cad.common.utils;

/**
 * Background (deployment) parameters of cost accounting, read by key with a default.
 * <p>
 * The parameters are set as Java system properties named by the key, e.g.
 * {@code -DcolnumCheckMonth=6}; a key that is not set gives the default.
 */
public class CadBgParamUtils {

	private CadBgParamUtils() {
	}

	/** The parameter's text, or {@code defaultValue} when it is not set or blank. */
	public static String getCadBgParamForString(String key, String defaultValue) {
		String value = System.getProperty(key);
		// Surrounding blanks are dropped, so "-Dkey= 6 " reads as "6"; a value of only blanks
		// counts as unset.
		return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
	}

	/** The parameter as a whole number, or {@code defaultValue} when it is not set or not a number. */
	public static int getCadParamForInt(String key, int defaultValue) {
		String value = getCadBgParamForString(key, null);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Only decimal integers in int range parse; "6.0" or anything past 2147483647 falls
			// back to the default.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
