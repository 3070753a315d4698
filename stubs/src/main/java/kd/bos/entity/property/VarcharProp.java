/* Stand-in for the host platform's VarcharProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A text field. */
public class VarcharProp extends DynamicSimpleProperty {
	private static final long serialVersionUID = 1L;
}
