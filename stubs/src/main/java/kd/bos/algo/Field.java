/* Stand-in for the host platform's Field (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.io.Serializable;

/** A named, typed column of a {@link RowMeta}. */
public class Field implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final DataType dataType;

	public Field(String name, DataType dataType) {
		this.name = name;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	/** The column's type (read by the data-set engine). */
	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return name + ":" + dataType;
	}
}
