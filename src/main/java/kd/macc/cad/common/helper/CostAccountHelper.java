package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cost accounts (cost books): multi-factory flag, linked ledger book, payables start, main account.
 */
public class CostAccountHelper {

	private CostAccountHelper() {
	}

	/** Multi-factory flag of the cost account; false for null. */
	public static boolean isEnableMulFactory(Long costAccountId) {
		throw new UnsupportedOperationException("CostAccountHelper.isEnableMulFactory: not yet implemented (issue 3)");
	}

	/** The general-ledger account book of the org linked to the cost account (id, basecurrency, bookstype, exratetable); null when none. */
	public static DynamicObject getGlAccountBook(Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("CostAccountHelper.getGlAccountBook: not yet implemented (issue 7)");
	}

	/** The payables initialisation of the org (currency); null when none. */
	public static DynamicObject getApInit(Long orgId) {
		throw new UnsupportedOperationException("CostAccountHelper.getApInit: not yet implemented (issue 7)");
	}

	/** The main cost account of the accounting org for the app; 0 (never null) when none. */
	public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
		throw new UnsupportedOperationException("CostAccountHelper.getCostAccountByAccoutOrg: not yet implemented (issue 7)");
	}
}
