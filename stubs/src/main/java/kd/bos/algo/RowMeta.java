/* Stand-in for the host platform's RowMeta (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

/** The ordered columns of a data set's rows. Names are looked up exactly first, then ignoring case. */
public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields.clone();
	}

	public Field[] getFields() {
		return fields.clone();
	}

	public int getFieldCount() {
		return fields.length;
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getName();
		}
		return names;
	}

	public String getFieldName(int index) {
		return fields[index].getName();
	}

	/** Index of the named column; throws IllegalArgumentException when there is none. */
	public int getFieldIndex(String name) {
		return getFieldIndex(name, true);
	}

	/** Index of the named column; -1 when there is none and {@code throwIfMissing} is false. */
	public int getFieldIndex(String name, boolean throwIfMissing) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(name)) {
				return i;
			}
		}
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (throwIfMissing) {
			throw new IllegalArgumentException("Field " + name + " not found in " + Arrays.toString(getFieldNames()));
		}
		return -1;
	}

	@Override
	public String toString() {
		return Arrays.toString(fields);
	}
}
