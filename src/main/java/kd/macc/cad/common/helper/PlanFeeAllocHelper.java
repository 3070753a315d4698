package kd.macc.cad.common.helper;

import java.util.List;

/**
 * Plan fee allocation schemes and their periods.
 */
public class PlanFeeAllocHelper {

	private PlanFeeAllocHelper() {
	}

	/** The enabled plan schemes of the cost account. */
	public static List<Long> getPlanEnableSchemeList(Long costAccountId) {
		throw new UnsupportedOperationException("PlanFeeAllocHelper.getPlanEnableSchemeList: not yet implemented (issue 3)");
	}

	/** All periods of the scheme, without summary handling. */
	public static List<Long> getAllPeriodsNoSummaryHandle(Long schemeId) {
		throw new UnsupportedOperationException("PlanFeeAllocHelper.getAllPeriodsNoSummaryHandle: not yet implemented (issue 13)");
	}

	/** All periods of the scheme from its start. */
	public static List<Long> getPlanStartAllPeriods(Long schemeId) {
		throw new UnsupportedOperationException("PlanFeeAllocHelper.getPlanStartAllPeriods: not yet implemented (issue 9)");
	}

	/** The last enabled periods of the scheme. */
	public static List<Long> getPlanLastEnablePeriods(Long schemeId) {
		throw new UnsupportedOperationException("PlanFeeAllocHelper.getPlanLastEnablePeriods: not yet implemented (issue 9)");
	}
}
