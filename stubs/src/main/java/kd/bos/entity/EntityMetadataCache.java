/* Stand-in for the host platform's EntityMetadataCache (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** Entity types by entity id. */
public class EntityMetadataCache {

	private EntityMetadataCache() {
	}

	public static MainEntityType getDataEntityType(String entityName) {
		throw new UnsupportedOperationException("EntityMetadataCache.getDataEntityType: not yet implemented (issue 3)");
	}
}
