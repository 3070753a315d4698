package kd.macc.cad.algox.mfgfee.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/**
 * Quantities of the cost drivers used by the manufacturing fee allocation.
 */
public class MfgfeeAllocHelper {

	/**
	 * Resource consumption (资源耗用) of the period per org, manuorg, cost driver and cost centre, in column value;
	 * from the plan data of scheme {@code planSchemeId} when {@code planData}.
	 */
	public DataSet getCOResourceUse(String appNum, QFilter orgFilter, QFilter bookDateFilter, QFilter statusFilter,
			Set<Long> costDrivers, long costAccountId, long periodId, boolean planData, long planSchemeId) {
		throw new UnsupportedOperationException("MfgfeeAllocHelper.getCOResourceUse: not yet implemented (issue 9)");
	}
}
