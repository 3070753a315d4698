/* Stand-in for the host platform's ISimpleProperty (kd.bos.dataentity.metadata): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata;

/** A property holding a plain value (not a reference or a collection). */
public interface ISimpleProperty extends IDataEntityProperty {

	boolean isPrimaryKey();
}
