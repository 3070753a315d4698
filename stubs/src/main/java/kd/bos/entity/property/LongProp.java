/* Stand-in for the host platform's LongProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A whole-number field (also reference id columns). */
public class LongProp extends DynamicSimpleProperty {
	private static final long serialVersionUID = 1L;
}
