/* Stand-in for the host platform's SaveServiceHelper (kd.bos.servicehelper.operation): not the real API, only the members this project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.DataStore;

/** Writes objects back to the data store. */
public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	/** Each object's values replace those of the stored row with its id (entity = the object's type name). */
	public static void update(DynamicObject[] objects) {
		for (DynamicObject o : objects) {
			DataStore.get().save(o);
		}
	}
}
