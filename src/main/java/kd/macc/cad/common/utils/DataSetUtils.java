package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;

/**
 * Helpers over {@link DataSet}.
 */
public class DataSetUtils {

	private DataSetUtils() {
	}

	/**
	 * Union of two data sets of the same columns; when one of them is null, the other. When the second
	 * holds every column of the first under other positions or beside others, its rows are taken into the
	 * first's columns by name.
	 */
	public static DataSet union(DataSet first, DataSet second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		String[] fields = first.getRowMeta().getFieldNames();
		// Names are compared in order, so the same columns in another order take the select
		// branch; a second set lacking any column is unioned as it is.
		if (!Arrays.equals(fields, second.getRowMeta().getFieldNames()) && hasAll(second, fields)) {
			return first.union(second.select(fields));
		}
		return first.union(second);
	}

	private static boolean hasAll(DataSet dataSet, String[] fields) {
		for (String field : fields) {
			if (dataSet.getRowMeta().getFieldIndex(field, false) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Union of two data sets whose columns may differ. When the columns differ, each side gets the
	 * columns it lacks as null columns and both are brought to one column order: the first set's
	 * columns, then the columns that only the second set has. When one of them is null, the other.
	 */
	public static DataSet unionIfRowDiff(DataSet first, DataSet second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		String[] firstFields = first.getRowMeta().getFieldNames();
		String[] secondFields = second.getRowMeta().getFieldNames();
		if (Arrays.equals(firstFields, secondFields)) {
			return first.union(second);
		}
		Set<String> all = new LinkedHashSet<>(Arrays.asList(firstFields));
		all.addAll(Arrays.asList(secondFields));
		String[] fields = all.toArray(new String[0]);
		// Example: first (a, b) and second (b, c) give (a, b, c); the first gets c as a null
		// column, the second gets a, and both are selected in that order.
		return align(first, firstFields, fields).union(align(second, secondFields, fields));
	}

	/** Adds the missing fields as null columns and selects {@code fields} in their order. */
	private static DataSet align(DataSet dataSet, String[] own, String[] fields) {
		List<String> missing = new ArrayList<>(Arrays.asList(fields));
		missing.removeAll(Arrays.asList(own));
		DataSet result = dataSet;
		if (!missing.isEmpty()) {
			result = result.addNullField(missing.toArray(new String[0]));
		}
		// Once any null fields are added, a select still runs whenever the column order differs
		// from fields.
		if (!Arrays.equals(result.getRowMeta().getFieldNames(), fields)) {
			result = result.select(fields);
		}
		return result;
	}

	/** Closes every data set of the array that is not null ("colse" sic). */
	public static void colse(DataSet[] dataSets) {
		if (dataSets == null) {
			return;
		}
		for (DataSet dataSet : dataSets) {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}
}
