/* Stand-in for the host platform's Algo (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import standin.MemDataSet;

/** Entry point of the in-memory data-set engine: makes data sets from rows. */
public abstract class Algo {

	/** An engine for the given key (the key only names the caller). */
	public static Algo create(String algoKey) {
		return new Algo() {
			@Override
			public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
				List<Object[]> list = new ArrayList<>();
				rows.forEachRemaining(r -> list.add(Arrays.copyOf(r, rowMeta.getFieldCount())));
				return new MemDataSet(rowMeta, list);
			}

			@Override
			public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
				List<Object[]> list = new ArrayList<>();
				return new DataSetBuilder() {
					@Override
					public DataSetBuilder append(Object[] row) {
						list.add(Arrays.copyOf(row, rowMeta.getFieldCount()));
						return this;
					}

					@Override
					public DataSet build() {
						return new MemDataSet(rowMeta, new ArrayList<>(list));
					}
				};
			}
		};
	}

	/** A data set of the given rows, values in row-meta order. */
	public abstract DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta);

	public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
		return createDataSet(rows.iterator(), rowMeta);
	}

	public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);
}
