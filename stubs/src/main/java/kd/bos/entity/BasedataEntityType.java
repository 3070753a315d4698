/* Stand-in for the host platform's BasedataEntityType (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** The type of a base data entity; versioned base data name the property holding the master id. */
public class BasedataEntityType extends MainEntityType {
	private static final long serialVersionUID = 1L;

	private final String masteridPropName;
	private final int masteridType;

	/** @param masteridType 0 when the base data has no master id */
	public BasedataEntityType(String name, String appId, String masteridPropName, int masteridType) {
		super(name, appId);
		this.masteridPropName = masteridPropName;
		this.masteridType = masteridType;
	}

	public String getMasteridPropName() {
		return masteridPropName;
	}

	public int getMasteridType() {
		return masteridType;
	}
}
