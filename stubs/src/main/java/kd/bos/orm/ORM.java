/* Stand-in for the host platform's ORM (kd.bos.orm): not the real API, only the members this project calls. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/** Query access to the data store. */
public interface ORM {

	/**
	 * Rows of an entity as a data set.
	 * @param top row limit, -1 for none
	 * @param distinct null in every call
	 */
	DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
			Object distinct);
}
