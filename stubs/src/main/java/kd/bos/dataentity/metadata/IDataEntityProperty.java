/* Stand-in for the host platform's IDataEntityProperty (kd.bos.dataentity.metadata): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata;

/** A property (field) of an entity type. */
public interface IDataEntityProperty {

	String getName();
}
