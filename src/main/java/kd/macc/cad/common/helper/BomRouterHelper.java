package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * Cost-type checks of the BOM/route calculation.
 */
public class BomRouterHelper {

	private BomRouterHelper() {
	}

	/** True for a simulation (analog) cost type: its type (cad_costtype.type) is {@link CostTypePtyEnum#SIMULATED}. */
	public static boolean isAnalogCostType(Long costTypeId) {
		// A null or 0 id means no cost type, so this answers false without a query.
		if (costTypeId == null || costTypeId.longValue() == 0L) {
			return false;
		}
		QFilter filter = new QFilter("id", "=", costTypeId);
		filter.and(new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue()));
		// One exists query checks both the id and the type, so an unknown id also gives false.
		return QueryServiceHelper.exists(CostTypeHelper.COST_TYPE, filter.toArray());
	}
}
