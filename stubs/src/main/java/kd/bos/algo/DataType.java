/* Stand-in for the host platform's DataType (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.io.Serializable;

/** The type of a data-set column; the constants are the only instances. */
public final class DataType implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final DataType LongType = new DataType("Long");
	public static final DataType StringType = new DataType("String");
	public static final DataType BigDecimalType = new DataType("BigDecimal");
	public static final DataType IntegerType = new DataType("Integer");
	public static final DataType DateType = new DataType("Date");
	/** Boolean columns (contains(...), boolean entity fields); used by the engine, not by the reports. */
	public static final DataType BooleanType = new DataType("Boolean");

	private final String name;

	private DataType(String name) {
		this.name = name;
	}

	/** Keeps the constants unique after deserialisation. */
	private Object readResolve() {
		for (DataType t : new DataType[] { LongType, StringType, BigDecimalType, IntegerType, DateType, BooleanType }) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
