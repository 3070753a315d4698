package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Material filters that follow from a cost type and a material version.
 */
public class ElementRelationHelper {

	private ElementRelationHelper() {
	}

	/**
	 * Material (bd_material) F7 filters for the cost type and material version, both nullable: the
	 * materials visible in the cost type's create org (createorg), and the version's material; a
	 * mutable list.
	 */
	public static List<QFilter> getMatFiltersBy(DynamicObject costType, DynamicObject materialVersion) {
		List<QFilter> filters = new ArrayList<>(2);
		// A create org of 0 counts as unset, and no visibility filter is added for it.
		if (costType != null && costType.getLong("createorg") != 0L) {
			filters.add(MatBaseDataFilterHelper.getBaseFilter(Collections.singletonList(costType.getLong("createorg"))));
		}
		if (materialVersion != null) {
			filters.add(new QFilter("id", "=", materialVersion.getLong("material")));
		}
		// With both inputs null the list is empty, which puts no restriction on the F7.
		return filters;
	}
}
