package kd.macc.cad.algox.mfgfee.report;

import kd.bos.algo.DataSet;

/**
 * Post-processing of the cost-centre allocation report (成本中心间分配报表) rows: allocation figures, cost-centre sums,
 * subtotal and total rows.
 */
public class MfgCostcenterRptAlgoxService {

	public DataSet costCenterRptDataDeal(DataSet rows, Boolean costCenterSum, Boolean showBenefCostCenter, String appNum,
			Boolean isMergeBill, boolean planData) {
		throw new UnsupportedOperationException("MfgCostcenterRptAlgoxService.costCenterRptDataDeal: not yet implemented (issue 9)");
	}
}
