package kd.macc.cad.algox.report;

import kd.bos.algo.DataSet;
import kd.macc.cad.algox.constants.MfgFeeBillLogarithmParam;

/**
 * Data of the manufacturing fee collection difference report (制造费用归集差异表): general ledger and/or payables
 * amounts against the manufacturing fee bills (cad_mfgfeebill) per account, cost centre and expense item.
 */
public class MfgFeeBillLogarithmQueryAlgoxService {

	/**
	 * @return rows with billno, accountorg, costaccountfield, period, periodname ("0" detail, "1" account subtotal,
	 *         "2" total), costcenter, expenseitem, accountnumber, accountname, biztotalamount, diffamount
	 */
	public DataSet getQueryDataSet(MfgFeeBillLogarithmParam param) {
		throw new UnsupportedOperationException("MfgFeeBillLogarithmQueryAlgoxService.getQueryDataSet: not yet implemented (issue 7)");
	}
}
