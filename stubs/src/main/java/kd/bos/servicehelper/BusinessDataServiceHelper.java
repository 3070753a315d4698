/* Stand-in for the host platform's BusinessDataServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/** Loads whole entity objects (references resolved) from the in-memory {@link DataStore}; each call gives new objects. */
public class BusinessDataServiceHelper {

	private BusinessDataServiceHelper() {
	}

	/** The matching objects, whole (the stand-in loads every field, not only the selected ones). */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return DataStore.get().load(entityName, filters, null);
	}

	/** Objects by primary key. */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (Object pk : pks) {
			DynamicObject o = loadSingle(pk, entityName);
			if (o != null) {
				out.put(o.getPkValue(), o);
			}
		}
		return out;
	}

	/** Matching objects by primary key. */
	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		Map<Object, DynamicObject> out = new LinkedHashMap<>();
		for (DynamicObject o : DataStore.get().load(entityName, filters, null)) {
			out.put(o.getPkValue(), o);
		}
		return out;
	}

	/** The object with that primary key, null when none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return DataStore.get().loadSingle(entityName, pk);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}
}
