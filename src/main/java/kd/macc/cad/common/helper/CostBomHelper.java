package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost BOMs (cad_costbom: material, entryentity.entrymaterial) of a cost type, as its BOM settings
 * (cad_bomsetting: costtype, bom) name them.
 */
public class CostBomHelper {

	private CostBomHelper() {
	}

	/**
	 * Material F7 filter: {@code id in} the materials of the cost type's cost BOMs, the products and
	 * their components; nothing when the cost type has none.
	 */
	public static QFilter getMaterialFilterByCostType(Long costTypeId) {
		Set<Long> bomIds = new HashSet<>();
		// Several settings may name the same BOM; the set keeps each once.
		for (DynamicObject setting : QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter("costtype", "=", costTypeId).toArray())) {
			bomIds.add(setting.getLong("bom"));
		}
		Set<Long> materialIds = new HashSet<>();
		// With no settings, the set stays empty and the filter matches no material.
		if (!bomIds.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("cad_costbom", "material,entryentity.entrymaterial entrymaterial",
					new QFilter("id", "in", bomIds).toArray())) {
				// The query returns one row per BOM entry, so the product repeats; the set keeps
				// it once.
				materialIds.add(row.getLong("material"));
				materialIds.add(row.getLong("entrymaterial"));
			}
			// Removes the 0 that a BOM without entries, or an entry without a material,
			// contributes.
			materialIds.remove(0L);
		}
		return new QFilter("id", "in", materialIds);
	}
}
