package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Cost-start (enablement) of cost accounts per org and app, and the period filters that follow from it.
 */
public class StartCostHelper {

	private StartCostHelper() {
	}

	/** Cost-account F7 filter: the accounts enabled for the org in the app (the callers pass null as the account). */
	public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appNum) {
		throw new UnsupportedOperationException("StartCostHelper.getEnableQfilterByOrg: not yet implemented (issue 3)");
	}

	/** Filter {@code id in} the cost accounts enabled for the org in the app. */
	public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
		throw new UnsupportedOperationException("StartCostHelper.getEnabledCostAccountIdsFilter: not yet implemented (issue 3)");
	}

	/** Cost-account F7 filter: the accounts enabled for any of the orgs in the app. */
	public static QFilter getEnabledFilter(List<Object> orgIds, String appId) {
		throw new UnsupportedOperationException("StartCostHelper.getEnabledFilter: not yet implemented (issue 5)");
	}

	/** Period F7 filter: the periods in use for the org and cost account. */
	public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("StartCostHelper.getUsePeriodFilter: not yet implemented (issue 3)");
	}

	/** Period filter: the periods of the cost account's period type. */
	public static QFilter getPeriodTypeFilter(String appNum, Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("StartCostHelper.getPeriodTypeFilter: not yet implemented (issue 3)");
	}

	/** The enabled main cost account of the accounting org for the app; null when none. */
	public static Long getCostAccountByAccoutOrg(long orgId, String appNum) {
		throw new UnsupportedOperationException("StartCostHelper.getCostAccountByAccoutOrg: not yet implemented (issue 8)");
	}
}
