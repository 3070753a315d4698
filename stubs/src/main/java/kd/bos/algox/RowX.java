/* Stand-in for the host platform's RowX (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A mutable row of a DataSetX, columns by 0-based index. The typed getters convert the stored value
 * (null stays null; numbers and numeric text convert; a wrong kind throws ClassCastException).
 */
public class RowX implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	/** A row of {@code fieldCount} nulls. */
	public RowX(int fieldCount) {
		this.values = new Object[fieldCount];
	}

	/** A row holding these values (the array itself). */
	public RowX(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public String getString(int index) {
		Object v = values[index];
		return v == null ? null : v.toString();
	}

	public BigDecimal getBigDecimal(int index) {
		return toBigDecimal(values[index]);
	}

	public Long getLong(int index) {
		Object v = values[index];
		return v == null || v instanceof Long ? (Long) v : Long.valueOf(toBigDecimal(v).longValue());
	}

	public Integer getInteger(int index) {
		Object v = values[index];
		return v == null || v instanceof Integer ? (Integer) v : Integer.valueOf(toBigDecimal(v).intValue());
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

	@Override
	public String toString() {
		return java.util.Arrays.toString(values);
	}
}
