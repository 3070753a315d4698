package kd.macc.cad.algox.mfgfee.report;

import kd.bos.algo.DataSet;

/**
 * Post-processing of the auxiliary production allocation report (辅助生产分配报表) rows: period merge, per-cost-centre
 * subtotals, a total row and the row number (seq).
 */
public class MfgAuxAllocRptAlogxService {

	/**
	 * @param periodMerge      merge the periods; may be null (= no)
	 * @param carryToNextLevel carry method "A" (to the next-level cost centre)
	 */
	public DataSet auxRptDataDeal(DataSet rows, Boolean periodMerge, boolean carryToNextLevel) {
		throw new UnsupportedOperationException("MfgAuxAllocRptAlogxService.auxRptDataDeal: not yet implemented (issue 9)");
	}
}
