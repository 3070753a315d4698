package kd.macc.cad.business.feealloc;

import kd.bos.algo.DataSet;

/**
 * Allocation standards (分配标准) of the manufacturing fee allocation valid in a period.
 */
public class MfgFeeAllocBase {

	/**
	 * Standards of type "A" (non-production) or "B" (auxiliary production): org, manuorg, costcenter, expenseitem,
	 * costdriver.
	 */
	public DataSet getMfgAllocStd(long orgId, String type, String appNum, long periodId) {
		throw new UnsupportedOperationException("MfgFeeAllocBase.getMfgAllocStd: not yet implemented (issue 9)");
	}

	/**
	 * Cost-centre internal standards: org, manuorg, costcenter (0 = for every cost centre), expenseitem, costdriver.
	 */
	public DataSet getMfgAllocInnerStd(long orgId, String appNum, long periodId) {
		throw new UnsupportedOperationException("MfgFeeAllocBase.getMfgAllocInnerStd: not yet implemented (issue 9)");
	}
}
