package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost centres (bos_costcenter: accountorg, orgduty, enable) of an accounting org, and their mapping
 * to production orgs (cad_centermanuorg).
 */
public class CostCenterHelper {

	private CostCenterHelper() {
	}

	/** The enabled cost centres of the accounting org whose org duty is one of {@code orgDuties}, in id order. */
	public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		// A null array means any org duty.
		if (orgDuties != null) {
			filter.and(new QFilter("orgduty", "in", Arrays.asList(orgDuties)));
		}
		// Here the enable flag is compared as the text "1".
		filter.and(new QFilter("enable", "=", "1"));
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray(), "id")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/**
	 * Cost-centre F7 filter: the cost centres of the accounting org, and when production orgs are
	 * given, only those mapped to one of them (cad_centermanuorg of the org, approved and valid now:
	 * manuorg, entryentity.costcenter).
	 */
	public static QFilter getCostCenterByMultFactory(Long accOrgId, List<Long> manuOrgIds, String appId) {
		QFilter filter = new QFilter("accountorg", "=", accOrgId);
		// Without production orgs, every cost centre of the accounting org passes, whatever its
		// mapping.
		if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
			// If no mapping matches, the id set is empty and no cost centre passes.
			filter.and(new QFilter("id", "in", getMappedCostCenters(accOrgId, manuOrgIds)));
		}
		return filter;
	}

	/**
	 * As {@link #getCostCenterByMultFactory}; with no production org given, a multi-factory org is
	 * limited to the production orgs the user may use in the report {@code entityId} (none when there is none).
	 */
	public static QFilter getCostCenterByMultFactoryForList(Long accOrgId, List<Long> manuOrgIds, String appId, String entityId) {
		if ((manuOrgIds == null || manuOrgIds.isEmpty()) && OrgHelper.isOrgEnableMultiFactory(accOrgId)) {
			List<Long> permOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accOrgId, entityId, appId);
			if (permOrgs.isEmpty()) {
				// No cost centre has accounting org -1. A user without a permitted production org
				// therefore sees no cost centres instead of all of them.
				return new QFilter("accountorg", "=", -1L);
			}
			return getCostCenterByMultFactory(accOrgId, permOrgs, appId);
		}
		return getCostCenterByMultFactory(accOrgId, manuOrgIds, appId);
	}

	/** The cost centres that the org's approved mappings valid now put under the production orgs. */
	private static Set<Long> getMappedCostCenters(Long accOrgId, List<Long> manuOrgIds) {
		// Both date bounds use one instant. A mapping counts from its effect date and stops
		// counting at its expiry date.
		Date now = new Date();
		QFilter filter = new QFilter("org", "=", accOrgId);
		filter.and(new QFilter("manuorg", "in", manuOrgIds));
		// "C" is the approved status.
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("effectdate", "<=", now));
		filter.and(new QFilter("expdate", ">", now));
		// A cost centre mapped under several production orgs is kept once, in first-seen order.
		Set<Long> ids = new LinkedHashSet<>();
		for (DynamicObject row : QueryServiceHelper.query("cad_centermanuorg", "entryentity.costcenter costcenter", filter.toArray())) {
			ids.add(row.getLong("costcenter"));
		}
		return ids;
	}
}
