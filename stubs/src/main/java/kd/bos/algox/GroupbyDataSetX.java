/* Stand-in for the host platform's GroupbyDataSetX (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

/**
 * A grouping of a DataSetX by key fields. The aggregators add one column per group; used as a DataSetX it
 * is the key columns followed by the aggregate columns, and reduceGroup calls the function once per group.
 */
public interface GroupbyDataSetX extends DataSetX {

	GroupbyDataSetX sum(String field);

	GroupbyDataSetX sum(String field, String alias);

	GroupbyDataSetX max(String field, String alias);
}
