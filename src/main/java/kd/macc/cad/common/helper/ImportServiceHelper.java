package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Production and business orgs under an accounting org that the current user may use.
 */
public class ImportServiceHelper {

	/** Org functions: production, inventory. */
	private static final String PRODUCTION = "04";
	private static final String INVENTORY = "05";

	private ImportServiceHelper() {
	}

	/**
	 * Production orgs of the accounting org (itself when it has the production function, and the
	 * production orgs it delegates to) on which the user holds the view permission of the report in the app.
	 */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId, String appId) {
		// These are the accounting org's own orgs and its delegated orgs for the production
		// function, in that order.
		Set<Long> orgIds = getOrgsByAccOrg(accOrgId, PRODUCTION);
		// Keeps only the orgs the user holds the report's permission on; the order of the line
		// above is kept.
		orgIds.retainAll(OrgHelper.getPermOrgIds(entityId, appId, PRODUCTION));
		return new ArrayList<>(orgIds);
	}

	/** Production orgs under the accounting org that the user may use in the report (no app given). */
	public static List<Long> getUserHasPermProOrgsByAccOrg(Long accOrgId, String entityId) {
		return getUserHasPermProOrgsByAccOrg(accOrgId, entityId, null);
	}

	/** Business (production and inventory) orgs of the accounting org that the user may use (no report or app given). */
	public static List<Long> getUserHasPermOrgsByAccOrg(Long accOrgId) {
		Set<Long> orgIds = new LinkedHashSet<>();
		// Each function is checked against its own permission set before merging. An org found
		// under both functions is listed once, at its first place.
		for (String function : new String[] { PRODUCTION, INVENTORY }) {
			Set<Long> ofFunction = getOrgsByAccOrg(accOrgId, function);
			ofFunction.retainAll(OrgHelper.getPermOrgIds(null, null, function));
			orgIds.addAll(ofFunction);
		}
		return new ArrayList<>(orgIds);
	}

	/** The accounting org itself when it has the function, then the orgs of the function it delegates to. */
	private static Set<Long> getOrgsByAccOrg(Long accOrgId, String function) {
		Set<Long> orgIds = new LinkedHashSet<>();
		// A null or 0 accounting org gives an empty set without calling the org service.
		if (accOrgId == null || accOrgId.longValue() == 0L) {
			return orgIds;
		}
		orgIds.addAll(OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(accOrgId), function));
		List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg(OrgHelper.ACCOUNTING, function, accOrgId, false);
		// A null result counts as no delegated orgs.
		if (toOrgs != null) {
			orgIds.addAll(toOrgs);
		}
		return orgIds;
	}
}
