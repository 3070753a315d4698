/* Stand-in for the host platform's Algo (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/** Entry point of the in-memory data-set engine: makes data sets from rows. */
public abstract class Algo {

	/** An engine for the given key (the key only names the caller). */
	public static Algo create(String algoKey) {
		return new Algo() {
			@Override
			public DataSet createDataSet(Iterator<Object[]> rows, RowMeta rowMeta) {
				throw new UnsupportedOperationException("Algo.createDataSet: not yet implemented (issue 4)");
			}

			@Override
			public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
				throw new UnsupportedOperationException("Algo.createDataSetBuilder: not yet implemented (issue 4)");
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
