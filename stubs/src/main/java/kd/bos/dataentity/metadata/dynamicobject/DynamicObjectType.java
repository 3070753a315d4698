/* Stand-in for the host platform's DynamicObjectType (kd.bos.dataentity.metadata.dynamicobject): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** The type of a DynamicObject: its entity name (may be null for plain rows) and properties. */
public class DynamicObjectType implements IDataEntityType, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	@Override
	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	/** Adds a plain property of that name unless there is one. */
	public void registerProperty(String name) {
		if (properties.get(name) == null) {
			properties.add(new DynamicProperty(name));
		}
	}

	/** The primary key property, null when none is marked. */
	public ISimpleProperty getPrimaryKey() {
		for (IDataEntityProperty p : properties) {
			if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
				return (ISimpleProperty) p;
			}
		}
		return null;
	}

	/** A deep copy: its own property list with copied properties (and copied nested types). */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DynamicObjectType copy = (DynamicObjectType) super.clone();
		copy.properties = new DataEntityPropertyCollection();
		for (IDataEntityProperty p : properties) {
			copy.properties.add(p instanceof DynamicProperty ? ((DynamicProperty) p).copy() : p);
		}
		return copy;
	}
}
