package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formatting of amounts and prices.
 */
public class BigDecimalUtils {

	private BigDecimalUtils() {
	}

	/**
	 * Formats a value with a {@link DecimalFormat} pattern such as "0.0000000000", rounding half up; the decimal
	 * separator is always '.'.
	 * A null value gives null.
	 */
	public static String format(BigDecimal value, String pattern) {
		if (value == null) {
			return null;
		}
		// Locale.ROOT keeps '.' as the decimal separator whatever the JVM's default locale is.
		DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		// DecimalFormat rounds HALF_EVEN by default; with HALF_UP, 1.25 under "0.0" gives "1.3",
		// not "1.2".
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(value);
	}
}
