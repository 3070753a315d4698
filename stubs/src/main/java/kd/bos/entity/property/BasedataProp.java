/* Stand-in for the host platform's BasedataProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/** A base data field: a reference to a row of another entity, with the property that holds the row's id. */
public class BasedataProp extends DynamicProperty {
	private static final long serialVersionUID = 1L;

	private String baseEntityId;
	private MainEntityType complexType;
	private LongProp refIdProp;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public MainEntityType getComplexType() {
		return complexType;
	}

	public void setComplexType(MainEntityType complexType) {
		this.complexType = complexType;
	}

	public LongProp getRefIdProp() {
		return refIdProp;
	}

	public void setRefIdProp(LongProp refIdProp) {
		this.refIdProp = refIdProp;
	}
}
