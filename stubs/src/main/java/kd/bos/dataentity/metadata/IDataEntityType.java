/* Stand-in for the host platform's IDataEntityType (kd.bos.dataentity.metadata): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata;

/** An entity type: a name and its properties. */
public interface IDataEntityType {

	String getName();

	DataEntityPropertyCollection getProperties();

	/** The property of that name, null when none. */
	IDataEntityProperty getProperty(String name);
}
