/* Stand-in for the host platform's MulBasedataProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A multi base data field: a collection of rows, each holding one item under "fbasedataid" (id in "fbasedataid_id"). */
public class MulBasedataProp extends DynamicProperty {
	private static final long serialVersionUID = 1L;

	private String baseEntityId;
	private DynamicObjectType itemType;

	public MulBasedataProp(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The type of the collection's rows. */
	public IDataEntityType getItemType() {
		return itemType;
	}

	@Override
	public DynamicProperty copy() {
		MulBasedataProp copy = (MulBasedataProp) super.copy();
		copy.itemType = EntryProp.copyType(itemType);
		return copy;
	}
}
