/* Stand-in for the host platform's Row (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of a {@link DataSet}; columns by name or by 0-based index. The typed getters convert the
 * stored value (null stays null; numbers and numeric text convert; a wrong kind throws ClassCastException).
 */
public interface Row {

	Object get(int index);

	Object get(String field);

	default String getString(int index) {
		Object v = get(index);
		return v == null ? null : v.toString();
	}

	default String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}

	default BigDecimal getBigDecimal(int index) {
		return toBigDecimal(get(index));
	}

	default BigDecimal getBigDecimal(String field) {
		return toBigDecimal(get(field));
	}

	default Long getLong(String field) {
		Object v = get(field);
		return v == null || v instanceof Long ? (Long) v : Long.valueOf(toBigDecimal(v).longValue());
	}

	default Integer getInteger(String field) {
		Object v = get(field);
		return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(toBigDecimal(v).intValue());
	}

	default Date getDate(String field) {
		return (Date) get(field);
	}

	default Boolean getBoolean(String field) {
		Object v = get(field);
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = v.toString().trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	private static BigDecimal toBigDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number || v instanceof String) {
			return new BigDecimal(v.toString().trim());
		}
		throw new ClassCastException(v.getClass().getName() + " is not a number: " + v);
	}
}
