/* Stand-in for the host platform's DataSetBuilder (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

/** Collects rows one by one, then makes a data set of them with the builder's row meta. */
public interface DataSetBuilder {

	/** Adds a row, values in row-meta order. */
	DataSetBuilder append(Object[] row);

	DataSet build();
}
