/* Stand-in for the host platform's EntryProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (grid) of a form or bill: a collection of rows of its own type. */
public class EntryProp extends DynamicProperty {
	private static final long serialVersionUID = 1L;

	private DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	/** The type of the entry's rows. */
	public IDataEntityType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public DynamicProperty copy() {
		EntryProp copy = (EntryProp) super.copy();
		copy.itemType = copyType(itemType);
		return copy;
	}

	/** A deep copy of a row type (null stays null). */
	static DynamicObjectType copyType(DynamicObjectType type) {
		try {
			return type == null ? null : (DynamicObjectType) type.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
