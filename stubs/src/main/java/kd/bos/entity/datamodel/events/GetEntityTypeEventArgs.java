/* Stand-in for the host platform's GetEntityTypeEventArgs (kd.bos.entity.datamodel.events): not the real API, only the members this project calls. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** Lets a plugin swap the form's entity type for a changed copy. */
public class GetEntityTypeEventArgs {

	private final MainEntityType originalEntityType;
	private MainEntityType newEntityType;

	public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
		this.originalEntityType = originalEntityType;
	}

	public MainEntityType getOriginalEntityType() {
		return originalEntityType;
	}

	/** The type to use instead, null when no plugin set one. */
	public MainEntityType getNewEntityType() {
		return newEntityType;
	}

	public void setNewEntityType(MainEntityType newEntityType) {
		this.newEntityType = newEntityType;
	}
}
