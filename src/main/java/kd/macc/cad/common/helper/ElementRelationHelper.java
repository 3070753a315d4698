package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Material filters that follow from a cost type's element relations.
 */
public class ElementRelationHelper {

	private ElementRelationHelper() {
	}

	/** Material F7 filters for the cost type and (nullable) material version; a mutable list. */
	public static List<QFilter> getMatFiltersBy(DynamicObject costType, DynamicObject materialVersion) {
		throw new UnsupportedOperationException("ElementRelationHelper.getMatFiltersBy: not yet implemented (issue 3)");
	}
}
