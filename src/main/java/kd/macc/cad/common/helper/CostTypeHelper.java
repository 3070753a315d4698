package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * Cost types: F7 filters, linked simulation cost types, the cost type of an org and cost account.
 */
public class CostTypeHelper {

	private CostTypeHelper() {
	}

	/** Cost-type F7 filter for the view's app; a new filter on each call (callers add to it). */
	public static QFilter getCostTypeByAppNum(IFormView view) {
		throw new UnsupportedOperationException("CostTypeHelper.getCostTypeByAppNum: not yet implemented (issue 3)");
	}

	/** Base-data control filter for cost types; null when there is none. */
	public static QFilter getCtrlBaseDataFilter() {
		throw new UnsupportedOperationException("CostTypeHelper.getCtrlBaseDataFilter: not yet implemented (issue 3)");
	}

	/** The simulation cost types linked to the accounting cost type (mutable, possibly empty). */
	public static List<Long> getMnCostByHs(Long costTypeId) {
		throw new UnsupportedOperationException("CostTypeHelper.getMnCostByHs: not yet implemented (issue 3)");
	}

	/** Cost-type F7 filter of the cost update report. */
	public static QFilter getScaCostType() {
		throw new UnsupportedOperationException("CostTypeHelper.getScaCostType: not yet implemented (issue 11)");
	}

	/** The cost type used by the org (a production org when multi-factory) and cost account. */
	public static Long getCostTypeByOrgAndCostAccount(Long orgId, Long costAccountId, boolean isMulFactory) {
		throw new UnsupportedOperationException("CostTypeHelper.getCostTypeByOrgAndCostAccount: not yet implemented (issue 13)");
	}

	/** The cost type with the given select fields; null when absent. */
	public static DynamicObject getCostType(Long costTypeId, String selectFields) {
		throw new UnsupportedOperationException("CostTypeHelper.getCostType: not yet implemented (issue 13)");
	}
}
