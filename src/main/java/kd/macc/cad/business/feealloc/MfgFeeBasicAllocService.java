package kd.macc.cad.business.feealloc;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;

/**
 * Basic fee allocation standards (基本费用分配标准): the allocation standards of kind "C".
 */
public class MfgFeeBasicAllocService extends MfgFeeAllocBase {

	/**
	 * Standards valid for the param's org, app and period: org, manuorg, costcenter, expenseitem, costdriver.
	 */
	public DataSet getBasicAllocStd(MfgFeeAllocImportParam param) {
		// Kind "C" follows the same validity and enable rules as the other kinds.
		return queryStd(param.getOrg(), "C", param.getAppnum(), param.getPeriod());
	}
}
