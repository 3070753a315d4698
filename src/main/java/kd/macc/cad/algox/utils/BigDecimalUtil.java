package kd.macc.cad.algox.utils;

import java.math.BigDecimal;

/**
 * BigDecimal helpers for algox row functions.
 */
public final class BigDecimalUtil {

	private BigDecimalUtil() {
	}

	/**
	 * @return the value, or zero when it is null
	 */
	public static BigDecimal getOrZero(BigDecimal value) {
		// A non-null value is returned as the same instance.
		return value == null ? BigDecimal.ZERO : value;
	}
}
