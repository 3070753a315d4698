package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-or-empty tests used throughout the cost-accounting reports.
 * <p>
 * An id of 0 counts as empty (the reports store "no value" in id fields as 0), and so does a zero
 * amount or number.
 */
public class CadEmptyUtils {

	private CadEmptyUtils() {
	}

	/** Null, "" or only blanks. */
	public static boolean isEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	/** Null or no elements. */
	public static boolean isEmpty(Collection<?> value) {
		return value == null || value.isEmpty();
	}

	/** Null or no entries. */
	public static boolean isEmpty(Map<?, ?> value) {
		return value == null || value.isEmpty();
	}

	/** Null or 0 (an id of 0 means "no value"). */
	public static boolean isEmpty(Long value) {
		return value == null || value.longValue() == 0L;
	}

	/** Null or 0. */
	public static boolean isEmpty(Integer value) {
		return value == null || value.intValue() == 0;
	}

	/** Null or zero, whatever the scale. */
	public static boolean isEmpty(BigDecimal value) {
		// signum, not equals(BigDecimal.ZERO): 0.00 has scale 2 and is not equal to ZERO, yet it
		// counts as empty here.
		return value == null || value.signum() == 0;
	}

	/** Null. */
	public static boolean isEmpty(DynamicObject value) {
		return value == null;
	}

	/** Null or no elements. */
	public static boolean isEmpty(Object[] value) {
		return value == null || value.length == 0;
	}

	/** Dispatches on the run-time type to the rules above; any other non-null value is not empty. */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			return isEmpty((String) value);
		}
		if (value instanceof Collection) {
			return isEmpty((Collection<?>) value);
		}
		if (value instanceof Map) {
			return isEmpty((Map<?, ?>) value);
		}
		// Only Long and Integer get the zero rule; a zero Short or Double reaches the final false
		// and is not empty.
		if (value instanceof Long) {
			return isEmpty((Long) value);
		}
		if (value instanceof Integer) {
			return isEmpty((Integer) value);
		}
		if (value instanceof BigDecimal) {
			return isEmpty((BigDecimal) value);
		}
		// Primitive arrays such as int[] are not Object[], so even one of length 0 counts as not
		// empty.
		if (value instanceof Object[]) {
			return isEmpty((Object[]) value);
		}
		return false;
	}
}
