/* Stand-in for the host platform's PropertyChangedArgs (kd.bos.entity.datamodel.events): not the real API, only the members this project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field's value changed: the field and its changes. */
public class PropertyChangedArgs {

	private final IDataEntityProperty property;
	private final ChangeData[] changeSet;

	public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
		this.property = property;
		this.changeSet = changeSet;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public ChangeData[] getChangeSet() {
		return changeSet;
	}
}
