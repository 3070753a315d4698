package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-start (enablement) of cost accounts per org and app, and the period filters that follow from it.
 * The start records are sca_startstdcost rows (org, appnum) whose entries (entryentity) hold costaccount,
 * isenabled, isinit and startperiod; an app number left out means "sca".
 */
public class StartCostHelper {

	static final String START = "sca_startstdcost";

	private StartCostHelper() {
	}

	/**
	 * Cost-account F7 filter: the accounts enabled for the org in the app; only that account when
	 * {@code costAccountId} is given (the callers pass null).
	 */
	public static QFilter getEnableQfilterByOrg(Long orgId, Long costAccountId, String appNum) {
		// A null org gives an empty org list, and so the filter id = 0, which matches nothing.
		QFilter filter = getEnabledFilter(orgId == null ? Collections.emptyList() : Collections.singletonList(orgId), appNum);
		if (costAccountId != null && costAccountId.longValue() != 0L) {
			filter.and(new QFilter("id", "=", costAccountId));
		}
		return filter;
	}

	/** Filter {@code id in} the cost accounts enabled for the org in the app. */
	public static QFilter getEnabledCostAccountIdsFilter(Long orgId, String appId) {
		// appId is used as the app number of the start records.
		return getEnableQfilterByOrg(orgId, null, appId);
	}

	/**
	 * Cost-account F7 filter: {@code id in} the accounts enabled (entryentity.isenabled) for any of the
	 * orgs in the app; {@code id = 0} (nothing) when there is none.
	 */
	public static QFilter getEnabledFilter(List<Object> orgIds, String appId) {
		Set<Long> ids = new LinkedHashSet<>();
		if (orgIds != null && !orgIds.isEmpty()) {
			QFilter filter = new QFilter("org", "in", new ArrayList<>(orgIds));
			filter.and(new QFilter("appnum", "=", appNum(appId)));
			filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
			for (DynamicObject row : QueryServiceHelper.query(START, "entryentity.costaccount costaccount", filter.toArray())) {
				ids.add(row.getLong("costaccount"));
			}
		}
		// When no account is found, the filter id = 0 matches nothing instead of using an empty
		// "in".
		return ids.isEmpty() ? new QFilter("id", "=", 0L) : new QFilter("id", "in", ids);
	}

	/**
	 * Period F7 filter: the periods in use for the org and cost account, i.e. the periods of the
	 * account's period type from its start period (of an enabled start record of the org, any app)
	 * up to its current period (up to the last period when it has none); nothing when not started.
	 */
	public static QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
		// No app number condition applies, so an enabled start record of any app counts.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("entryentity.costaccount", "=", costAccountId));
		filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
		// queryOne takes a single row, so only one start period is used even when several rows
		// match.
		DynamicObject start = QueryServiceHelper.queryOne(START, "entryentity.startperiod startperiod", filter.toArray());
		DynamicObject startPeriod = start == null ? null : PeriodHelper.queryPeriod(start.getLong("startperiod"));
		// A missing current period gives a null bound, which runs the range to the last period of
		// the type.
		DynamicObject current = PeriodHelper.queryPeriod(PeriodHelper.getCurrentPeriodId(orgId, costAccountId));
		List<Long> ids = startPeriod == null ? new ArrayList<>()
				: PeriodHelper.getPeriodIdsBetween(PeriodHelper.getPeriodTypeId(costAccountId), startPeriod, current);
		return new QFilter("id", "in", ids);
	}

	/**
	 * Period filter: {@code periodtype =} the period type of the cost account's calculation policy
	 * (0, nothing, when it has none); callers add year, number or id conditions.
	 */
	public static QFilter getPeriodTypeFilter(String appNum, Long orgId, Long costAccountId) {
		// appNum and orgId are not read; only the cost account decides the filter.
		return new QFilter("periodtype", "=", PeriodHelper.getPeriodTypeId(costAccountId));
	}

	/**
	 * The cost account of the accounting org for the app: among the accounts enabled and
	 * initialised in the org's start records (and enabled themselves), the only one, or else the
	 * first main account (cal_bd_costaccount.ismainaccount); 0 (never null) when none.
	 */
	public static Long getCostAccountByAccoutOrg(long orgId, String appNum) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("appnum", "=", appNum(appNum)));
		filter.and(new QFilter("entryentity.isenabled", "=", Boolean.TRUE));
		filter.and(new QFilter("entryentity.isinit", "=", Boolean.TRUE));
		filter.and(new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE));
		DynamicObjectCollection rows = QueryServiceHelper.query(START,
				"entryentity.costaccount.id id,entryentity.costaccount.ismainaccount ismainaccount", filter.toArray());
		// A single matching row is returned even when it is not the main account.
		if (rows.size() == 1) {
			return rows.get(0).getLong("id");
		}
		// With several rows, the first main account wins; when none is main, 0 is returned.
		for (DynamicObject row : rows) {
			if (row.getBoolean("ismainaccount")) {
				return row.getLong("id");
			}
		}
		return 0L;
	}

	/** The app number of the start records: the given one, "sca" when there is none. */
	static String appNum(String appId) {
		// The app number is trimmed and lower-cased, so " SCA " matches "sca".
		return appId == null || appId.trim().isEmpty() ? "sca" : appId.trim().toLowerCase();
	}
}
