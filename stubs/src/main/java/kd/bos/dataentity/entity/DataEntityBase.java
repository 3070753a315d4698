/* Stand-in for the host platform's DataEntityBase (kd.bos.dataentity.entity): not the real API, only the members this project calls. */
package kd.bos.dataentity.entity;

/** Base of data entities: anything that has a primary key value. */
public abstract class DataEntityBase {

	/** The entity's primary key value. */
	public abstract Object getPkValue();
}
