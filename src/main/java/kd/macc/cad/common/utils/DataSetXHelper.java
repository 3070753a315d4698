package kd.macc.cad.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;

/**
 * Helpers over {@link DataSetX}.
 */
public class DataSetXHelper {

	private static final String ALGO_KEY = "kd.macc.cad.common.utils.DataSetXHelper";

	private DataSetXHelper() {
	}

	/** Union of two data sets of the same columns; when one of them is null, the other. */
	public static DataSetX union(DataSetX first, DataSetX second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return first.union(second);
	}

	/**
	 * Copies the rows of a reduce group into an in-memory {@link DataSet} whose columns are
	 * {@code meta}, ordered by {@code orderBy} ("field", "field asc" or "field desc"; null or empty
	 * keeps the group's order).
	 */
	public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderBy, RowMeta meta) {
		// Values are copied by position, so each row must hold meta's columns first and in meta's
		// order; any later values are dropped.
		int count = meta.getFieldCount();
		List<Object[]> values = new ArrayList<>();
		for (RowX row : rows) {
			Object[] value = new Object[count];
			for (int i = 0; i < count; i++) {
				value[i] = row.get(i);
			}
			values.add(value);
		}
		// The whole group is gathered into a list first, so all its rows are held in memory at
		// once.
		DataSet dataSet = Algo.create(ALGO_KEY).createDataSet(values.iterator(), meta);
		if (orderBy != null && orderBy.length > 0) {
			dataSet = dataSet.orderBy(orderBy);
		}
		return dataSet;
	}
}
