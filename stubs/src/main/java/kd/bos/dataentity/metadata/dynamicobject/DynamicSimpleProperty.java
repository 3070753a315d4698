/* Stand-in for the host platform's DynamicSimpleProperty (kd.bos.dataentity.metadata.dynamicobject): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** A property holding a plain value; may be the type's primary key. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
	private static final long serialVersionUID = 1L;

	private boolean primaryKey;

	@Override
	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
}
