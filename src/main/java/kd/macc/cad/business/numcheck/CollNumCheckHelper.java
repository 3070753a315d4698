package kd.macc.cad.business.numcheck;

import kd.bos.algo.DataSet;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Source bills against collected (target) bills of the cost collection: target bill types A cost object,
 * B planned output, C finished output, D resource use, E material use collection, F material allocation.
 */
public final class CollNumCheckHelper {

	private CollNumCheckHelper() {
	}

	/**
	 * Per target bill type: source and target quantity (srcqty, tarqty) and count (srcsize, tarsize) and their
	 * differences (diffqty, diffsize); null when there is nothing to check.
	 */
	public static DataSet queryTotalNumDataSet(LogarithmParam param, String[] targetBills) {
		throw new UnsupportedOperationException("CollNumCheckHelper.queryTotalNumDataSet: not yet implemented (issue 8)");
	}

	/**
	 * Per source bill entry: the source bill and the target bill it was collected into (srcbillno, tarbillno,
	 * billtype, targetbilltype, ...); null when there is nothing to check.
	 */
	public static DataSet queryDetailConDataSet(LogarithmParam param, String[] targetBills) {
		throw new UnsupportedOperationException("CollNumCheckHelper.queryDetailConDataSet: not yet implemented (issue 8)");
	}
}
