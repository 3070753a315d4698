package kd.macc.cad.common.helper;

import java.util.List;

/**
 * Production and business orgs under an accounting org that the current user may use.
 */
public class ImportServiceHelper {

	private ImportServiceHelper() {
	}

	/** Production orgs under the accounting org that the user may use in the report of the app. */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
		throw new UnsupportedOperationException("ImportServiceHelper.getUserHasPermProOrgsByAccOrg: not yet implemented (issue 3)");
	}

	/** Production orgs under the accounting org that the user may use in the report. */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId) {
		throw new UnsupportedOperationException("ImportServiceHelper.getUserHasPermProOrgsByAccOrg: not yet implemented (issue 12)");
	}

	/** Business orgs under the accounting org that the user may use. */
	public static List<Long> getUserHasPermOrgsByAccOrg(Long accOrgId) {
		throw new UnsupportedOperationException("ImportServiceHelper.getUserHasPermOrgsByAccOrg: not yet implemented (issue 6)");
	}
}
