package kd.macc.cad.common.helper;

import java.util.List;

/**
 * Accounting organisations: multi-factory flag, the orgs a user may use, their main cost account.
 */
public class OrgHelper {

	private OrgHelper() {
	}

	/** True when the accounting org runs several production orgs (multi-factory). */
	public static boolean isOrgEnableMultiFactory(Long orgId) {
		throw new UnsupportedOperationException("OrgHelper.isOrgEnableMultiFactory: not yet implemented (issue 3)");
	}

	/** The accounting orgs the current user may use in the report {@code entityId} of the app. */
	public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
		throw new UnsupportedOperationException("OrgHelper.getHasPermAccountOrgIds: not yet implemented (issue 3)");
	}

	/** The accounting orgs the current user may use, the current org first. */
	public static List<Long> getCurrAccountOrg(String entityId, String appId) {
		throw new UnsupportedOperationException("OrgHelper.getCurrAccountOrg: not yet implemented (issue 3)");
	}

	/** The main cost account of the org for the app; null when none. */
	public static Long getCostAccountByOrg(Long orgId, String appId) {
		throw new UnsupportedOperationException("OrgHelper.getCostAccountByOrg: not yet implemented (issue 12)");
	}
}
