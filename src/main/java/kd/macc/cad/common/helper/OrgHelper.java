package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Accounting organisations: multi-factory flag, the orgs a user may use, their main cost account.
 */
public class OrgHelper {

	/** The org function of an accounting org. */
	static final String ACCOUNTING = "10";
	/** The permission item of viewing a report (the one the report plugins check themselves). */
	static final String VIEW_PERM_ITEM = "47150e89000000ac";

	private OrgHelper() {
	}

	/**
	 * True when the accounting org runs several production orgs (multi-factory): one of its enabled
	 * cost accounts (cal_bd_costaccount, calorg) is kept multi-factory.
	 */
	public static boolean isOrgEnableMultiFactory(Long orgId) {
		// A null or 0 org returns false without querying.
		if (orgId == null || orgId.longValue() == 0L) {
			return false;
		}
		QFilter filter = new QFilter("calorg", "=", orgId);
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		filter.and(new QFilter(CostAccountHelper.MUL_FACTORY, "=", Boolean.TRUE));
		return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
	}

	/** The accounting orgs the current user may use in the report {@code entityId} of the app, in org id order. */
	public static List<Long> getHasPermAccountOrgIds(String entityId, String appId) {
		return new ArrayList<>(getPermOrgIds(entityId, appId, ACCOUNTING));
	}

	/** The accounting orgs the current user may use, the current (login) org first when it is one of them. */
	public static List<Long> getCurrAccountOrg(String entityId, String appId) {
		List<Long> orgIds = getHasPermAccountOrgIds(entityId, appId);
		// current is a Long, so remove(Object) is called and matches by value. A primitive long
		// would call remove(int index) instead.
		Long current = Long.valueOf(RequestContext.get().getOrgId());
		if (orgIds.remove(current)) {
			orgIds.add(0, current);
		}
		return orgIds;
	}

	/** The main cost account of the org for the app; 0 when none (see {@link StartCostHelper#getCostAccountByAccoutOrg}). */
	public static Long getCostAccountByOrg(Long orgId, String appId) {
		// A null org gives 0, not null.
		return orgId == null ? Long.valueOf(0L) : StartCostHelper.getCostAccountByAccoutOrg(orgId.longValue(), appId);
	}

	/**
	 * The orgs (bos_org) with the org function on which the current user holds the view permission
	 * of the entity in the app (all orgs of the function when the user has every org).
	 */
	static Set<Long> getPermOrgIds(String entityId, String appId, String orgFunction) {
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityId, VIEW_PERM_ITEM);
		List<Long> candidates = new ArrayList<>();
		if (perm.hasAllOrgPerm()) {
			// With every-org permission, all orgs are read in id order before being narrowed to
			// the org function.
			for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null, "id")) {
				candidates.add(org.getLong("id"));
			}
		} else if (perm.getHasPermOrgs() != null) {
			candidates.addAll(perm.getHasPermOrgs());
		}
		// The LinkedHashSet drops duplicates and keeps the order returned by filterOrgDuty.
		return new LinkedHashSet<>(OrgUnitServiceHelper.filterOrgDuty(candidates, orgFunction));
	}
}
