/* Stand-in for the host platform's EntityMetadataCache (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

import standin.DataStore;

/** Entity types by entity id. */
public class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	/**
	 * The type the data file declares for the entity (fields, references, multi-basedata, entries; a BasedataEntityType
	 * when it names a master id property), or a bare type for a form that has a definition; null for anything else.
	 */
	public static MainEntityType getDataEntityType(String entityName) {
		return DataStore.get().entityType(entityName);
	}
}
