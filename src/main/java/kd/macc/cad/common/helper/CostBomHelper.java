package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;

/**
 * Cost BOMs of a cost type.
 */
public class CostBomHelper {

	private CostBomHelper() {
	}

	/** Material F7 filter: the materials that have cost BOMs for the cost type. */
	public static QFilter getMaterialFilterByCostType(Long costTypeId) {
		throw new UnsupportedOperationException("CostBomHelper.getMaterialFilterByCostType: not yet implemented (issue 11)");
	}
}
