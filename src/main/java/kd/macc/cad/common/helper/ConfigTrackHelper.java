package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Configured codes of materials.
 */
public class ConfigTrackHelper {

	private ConfigTrackHelper() {
	}

	/** The ids (Long) of the configured codes (bd_configuredcode, by its material) of the materials, in id order. */
	public static List<Object> getConfigCodeIdsByMaterial(Set<Long> materialIds) {
		List<Object> ids = new ArrayList<>();
		// A null or empty set returns an empty list without querying.
		if (materialIds != null && !materialIds.isEmpty()) {
			// The rows are sorted by id, so the ids come back in id order, not in the order of the
			// materials.
			for (DynamicObject row : QueryServiceHelper.query("bd_configuredcode", "id", new QFilter("material", "in", materialIds).toArray(), "id")) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}
}
