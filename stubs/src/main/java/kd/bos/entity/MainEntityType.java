/* Stand-in for the host platform's MainEntityType (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** The type of a bill, base data or form: its entity id, app and properties (entries hold their own row types). */
public class MainEntityType extends DynamicObjectType {
	private static final long serialVersionUID = 1L;

	private String appId;

	public MainEntityType(String name, String appId) {
		super(name);
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	/** A property of this type or of one of its entries' row types; null when none. */
	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty p = getProperty(name);
		for (int i = 0; p == null && i < getProperties().size(); i++) {
			IDataEntityProperty q = getProperties().get(i);
			if (q instanceof EntryProp && ((EntryProp) q).getDynamicCollectionItemPropertyType() != null) {
				p = ((EntryProp) q).getDynamicCollectionItemPropertyType().getProperty(name);
			}
		}
		return p;
	}
}
