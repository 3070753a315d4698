/* Stand-in for the host platform's DynamicProperty (kd.bos.dataentity.metadata.dynamicobject): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A named property of a {@link DynamicObjectType}. */
public class DynamicProperty implements IDataEntityProperty, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public DynamicProperty() {
	}

	public DynamicProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** A copy for a cloned type; properties that hold a type copy it too. */
	public DynamicProperty copy() {
		try {
			return (DynamicProperty) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
