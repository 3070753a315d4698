package kd.macc.cad.business.feealloc;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * Basic fee allocation standards (基本费用分配标准).
 */
public class MfgFeeBasicAllocService {

	/**
	 * Standards valid for the param's org, app and period: org, manuorg, costcenter, expenseitem, costdriver.
	 */
	public DataSet getBasicAllocStd(MfgFeeAllocImportParam param) {
		throw new UnsupportedOperationException("MfgFeeBasicAllocService.getBasicAllocStd: not yet implemented (issue 9)");
	}
}
