/* Stand-in for the host platform's MulBasedataDynamicObjectCollection (kd.bos.dataentity.entity): not the real API, only the members this project calls. */
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Value of a multi-basedata field: one row per selected item, each holding the item under "fbasedataid". */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;

	public MulBasedataDynamicObjectCollection() {
	}

	public MulBasedataDynamicObjectCollection(DynamicObjectType itemType, Collection<DynamicObject> rows) {
		super(itemType, rows);
	}
}
