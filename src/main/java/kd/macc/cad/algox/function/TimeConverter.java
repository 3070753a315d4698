package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Conversions between measure units of one unit group (e.g. hour and minute).
 * <p>
 * A unit of {@code bd_measureunits} is worth {@code numerator / denominator} of its group's ({@code group}) base unit;
 * an empty denominator counts as 1.
 */
public final class TimeConverter {

	private static final int SCALE = 10;

	private TimeConverter() {
	}

	/**
	 * Converts a price (an amount per {@code fromUnitId}) into the same price per {@code toUnitId}:
	 * {@code price × factor(to) / factor(from)}. E.g. 60 per hour is 1 per minute.
	 *
	 * @return the converted price; null when a unit is unknown, has no factor, or the units are of different groups
	 */
	public static BigDecimal convertPriceByConversionFactor(Long fromUnitId, Long toUnitId, BigDecimal price) {
		if (fromUnitId == null || toUnitId == null || price == null) {
			return null;
		}
		// For the same unit, the price comes back exactly as given, with no query and no rounding
		// to SCALE.
		if (fromUnitId.equals(toUnitId)) {
			return price;
		}
		QFilter filter = new QFilter("id", "in", Arrays.asList(fromUnitId, toUnitId));
		Map<Long, DynamicObject> units = new HashMap<>(4);
		for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id,group,numerator,denominator", filter.toArray())) {
			units.put(unit.getLong("id"), unit);
		}
		DynamicObject from = units.get(fromUnitId);
		DynamicObject to = units.get(toUnitId);
		// Units of different groups share no base unit, so there is no factor between them.
		if (from == null || to == null || from.getLong("group") != to.getLong("group")) {
			return null;
		}
		BigDecimal[] fromFactor = factor(from);
		BigDecimal[] toFactor = factor(to);
		if (fromFactor == null || toFactor == null) {
			return null;
		}
		// price × (toNum/toDen) / (fromNum/fromDen), one division at the end
		BigDecimal dividend = price.multiply(toFactor[0]).multiply(fromFactor[1]);
		BigDecimal divisor = toFactor[1].multiply(fromFactor[0]);
		// The result is rounded half up to 10 places and trailing zeros are dropped. Example: 1
		// per hour, with the hour worth 60 minutes, gives 1 × 1 × 1 / (1 × 60) = 0.0166666667 per
		// minute.
		return dividend.divide(divisor, SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
	}

	/** @return {numerator, denominator}, or null when the unit has no positive factor */
	private static BigDecimal[] factor(DynamicObject unit) {
		BigDecimal numerator = unit.getBigDecimal("numerator");
		BigDecimal denominator = unit.getBigDecimal("denominator");
		// A missing or zero denominator reads as 1, so a unit with only a numerator still
		// converts. A zero or negative numerator, or a negative denominator, could divide by zero
		// or flip the sign, so such a unit gives null.
		if (denominator == null || denominator.signum() == 0) {
			denominator = BigDecimal.ONE;
		}
		if (numerator == null || numerator.signum() <= 0 || denominator.signum() < 0) {
			return null;
		}
		return new BigDecimal[] {numerator, denominator};
	}
}
