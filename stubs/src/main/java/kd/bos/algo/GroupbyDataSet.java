/* Stand-in for the host platform's GroupbyDataSet (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

/**
 * A grouping of a data set by key fields; each aggregator adds one column per group and returns this
 * grouping. {@link #finish()} gives the key columns followed by the aggregate columns.
 */
public interface GroupbyDataSet {

	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet avg(String field);

	/** Number of rows in the group, in a column named {@code field}; no column is read (the set need not hold one so named). */
	GroupbyDataSet count(String field);

	/** Value of {@code valueField} from the group's row with the greatest {@code maxField}. */
	GroupbyDataSet maxP(String maxField, String valueField);

	DataSet finish();
}
