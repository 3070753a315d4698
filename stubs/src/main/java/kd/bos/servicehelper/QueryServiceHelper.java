/* Stand-in for the host platform's QueryServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * Queries on the data store. selectFields: comma-separated, dotted paths allowed, "path alias"; filters may be null;
 * orderBy: null or "a,b desc". Answered by the in-memory {@link DataStore}.
 */
public class QueryServiceHelper {

	private QueryServiceHelper() {
	}

	/** The rows as a re-readable data set; column types from the values (or the declarations when no row has one). */
	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return DataStore.get().queryDataSet(entityName, selectFields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return query(entityName, selectFields, filters, null);
	}

	/** One row per result row; values under the aliases (or the item's text, e.g. "baseunit.name"). */
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return DataStore.get().query(entityName, selectFields, filters, orderBy);
	}

	/** The first matching row, null when none. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !query(entityName, "id", filters).isEmpty();
	}

	/** Primary keys of the matching rows; limit -1 for all. */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int limit) {
		return DataStore.get().queryPrimaryKeys(entityName, filters, orderBy, limit);
	}
}
