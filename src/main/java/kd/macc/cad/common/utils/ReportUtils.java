package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Display helpers of the report grids.
 */
public class ReportUtils {

	private ReportUtils() {
	}

	/**
	 * "Merge same" display: blanks repeated values so that a run of rows shows them once.
	 * <p>
	 * The rows are compared with the row before them (its values before any blanking). A field of
	 * {@code clearFields} that is also in {@code keyFields} is set to null when that key field and
	 * every key field before it hold the same values as in the previous row; a field that is not a
	 * key field is set to null when all key fields hold the same values. Base data values are
	 * compared by primary key, amounts by value.
	 */
	public static void clearFileNameValue(String[] keyFields, DynamicObjectCollection rows, String[] clearFields) {
		if (rows == null || rows.size() < 2 || keyFields == null || keyFields.length == 0 || clearFields == null) {
			return;
		}
		List<String> keys = Arrays.asList(keyFields);
		// keyValues copies the values into a fresh array, so blanking a row later does not change
		// what the next row is compared with.
		Object[] previous = keyValues(rows.get(0), keyFields);
		for (int i = 1; i < rows.size(); i++) {
			DynamicObject row = rows.get(i);
			Object[] current = keyValues(row, keyFields);
			// number of leading key fields equal to the previous row
			int same = 0;
			// Counting stops at the first differing key, so an equal key after it does not count.
			while (same < keyFields.length && sameValue(previous[same], current[same])) {
				same++;
			}
			for (String field : clearFields) {
				int index = keys.indexOf(field);
				// Example: with keys (org, costcenter), clearing org needs 1 equal leading key,
				// costcenter needs 2, and a non-key field needs both.
				int needed = index < 0 ? keyFields.length : index + 1;
				if (same >= needed) {
					row.set(field, null);
				}
			}
			previous = current;
		}
	}

	private static Object[] keyValues(DynamicObject row, String[] keyFields) {
		Object[] values = new Object[keyFields.length];
		for (int i = 0; i < keyFields.length; i++) {
			values[i] = row.get(keyFields[i]);
		}
		return values;
	}

	private static boolean sameValue(Object a, Object b) {
		// Base data values are compared by primary key, not as objects.
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			// compareTo ignores scale, so 1.0 and 1.00 count as the same amount.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}
}
