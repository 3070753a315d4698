/* Stand-in for the host platform's SaveServiceHelper (kd.bos.servicehelper.operation): not the real API, only the members this project calls. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

/** Writes objects back to the data store. */
public class SaveServiceHelper {

	private SaveServiceHelper() {
	}

	public static void update(DynamicObject[] objects) {
		throw new UnsupportedOperationException("SaveServiceHelper.update: not yet implemented (issue 3)");
	}
}
