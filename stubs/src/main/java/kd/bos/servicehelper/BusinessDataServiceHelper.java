/* Stand-in for the host platform's BusinessDataServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads whole entity objects (references resolved) from the data store. */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.load: not yet implemented (issue 3)");
	}

	/** Objects by primary key. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache: not yet implemented (issue 3)");
	}

	/** Matching objects by primary key. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadFromCache: not yet implemented (issue 3)");
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		throw new UnsupportedOperationException("BusinessDataServiceHelper.loadSingle: not yet implemented (issue 3)");
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}
}
