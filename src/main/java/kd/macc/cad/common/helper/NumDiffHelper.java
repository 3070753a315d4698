package kd.macc.cad.common.helper;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Collection check summary: per target bill, source bill type, transaction type and production
 * org, the rows whose number or content differs between business bills and collected bills.
 */
public class NumDiffHelper {

	private NumDiffHelper() {
	}

	/**
	 * Rows (entryorg, entrybizorg, entrybizorgname, targetbill, sourcebilltype, transactiontypeid,
	 * numabnormal, contentabnormal) with subtotal and total rows, for the target bills (A-E).
	 */
	public static DataSet getNumDiff(LogarithmParam param, String[] targetBills) {
		throw new UnsupportedOperationException("NumDiffHelper.getNumDiff: not yet implemented (issue 6)");
	}
}
