package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-update rules: by period or by date, the report periods, and the validity filters of a period.
 */
public class CostUpdateHelper {

	private CostUpdateHelper() {
	}

	/** Whether costs of the cost type are updated per period (cad_costtype.updatebyperiod), else per date; never null. */
	public static Boolean isUpdateByPeriod(Long costTypeId) {
		// A null or 0 id means per date, without a query.
		if (costTypeId == null || costTypeId.longValue() == 0L) {
			return Boolean.FALSE;
		}
		QFilter filter = new QFilter("id", "=", costTypeId);
		filter.and(new QFilter("updatebyperiod", "=", Boolean.TRUE));
		// An unknown cost type also gives false.
		return Boolean.valueOf(QueryServiceHelper.exists(CostTypeHelper.COST_TYPE, filter.toArray()));
	}

	/** Whether costs of the cost type that the org uses with the cost account are updated per period; never null. */
	public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
		// Always passes false for multi-factory, so the org is matched as calorg. If no cost type
		// is found, the 0 result means per date.
		return isUpdateByPeriod(CostTypeHelper.getCostTypeByOrgAndCostAccount(orgId, costAccountId, false));
	}

	/** The report periods of the cost type: its current period (cad_costtype.currentperiod), then the next one; never null. */
	public static List<Long> getPeriodIds(Long costTypeId) {
		return getPeriodIdsFrom(getCurPeriodId(costTypeId));
	}

	/** The report periods of the org and cost account: their current period (cal_sysctrlentity), then the next one; never null. */
	public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
		// Unlike the cost-type variant, the current period here comes from PeriodHelper for the
		// org and account.
		return getPeriodIdsFrom(PeriodHelper.getCurrentPeriodId(orgId, costAccountId));
	}

	/** The current period of the cost type (cad_costtype.currentperiod); null when none. */
	public static Long getCurPeriodId(Long costTypeId) {
		if (costTypeId == null || costTypeId.longValue() == 0L) {
			return null;
		}
		DynamicObject row = QueryServiceHelper.queryOne(CostTypeHelper.COST_TYPE, "currentperiod", new QFilter("id", "=", costTypeId).toArray());
		return row == null || row.getLong("currentperiod") == 0L ? null : row.getLong("currentperiod");
	}

	/** Period F7 filter: the periods of the cost type's period type up to the last of its report periods. */
	public static QFilter getRptPeriodQFilter(Long costTypeId) {
		return getRptPeriodQFilterFrom(getPeriodIds(costTypeId));
	}

	/** Period F7 filter: the periods of the account's period type up to the last of the report periods of the org and account. */
	public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
		return getRptPeriodQFilterFrom(getPeriodIds(orgId, costAccountId));
	}

	/** The current period and the one after it (as far as they exist). */
	private static List<Long> getPeriodIdsFrom(Long currentPeriodId) {
		List<Long> ids = new ArrayList<>(2);
		// With no current period, the list is empty, never null.
		if (currentPeriodId == null || currentPeriodId.longValue() == 0L) {
			return ids;
		}
		ids.add(currentPeriodId);
		// If there is no next period, the list holds only the current one.
		DynamicObject next = PeriodHelper.getNextPeriod(currentPeriodId);
		if (next != null) {
			ids.add(next.getLong("id"));
		}
		return ids;
	}

	/** {@code id in} the periods of the type of the report periods up to the last of them; nothing when there is none. */
	private static QFilter getRptPeriodQFilterFrom(List<Long> reportPeriodIds) {
		// The last entry is the next period when one exists, otherwise the current period. That
		// entry bounds the filter.
		DynamicObject last = reportPeriodIds.isEmpty() ? null : PeriodHelper.queryPeriod(reportPeriodIds.get(reportPeriodIds.size() - 1));
		// Passing null as the start means no lower bound: every period of the type up to the last
		// one is included.
		List<Long> ids = last == null ? new ArrayList<>() : PeriodHelper.getPeriodIdsBetween(last.getLong("periodtype"), null, last);
		// When there are no report periods, the id list is empty and the doc above says the filter
		// then matches nothing.
		return new QFilter("id", "in", ids);
	}

	/**
	 * Adds to {@code filters} the conditions of a record valid at some time of the period
	 * {@code [periodTime[0], periodTime[1]]} ({@code effectdate <= end}, {@code expdate >= begin})
	 * and returns the list.
	 */
	public static List<QFilter> getPeriodQF(List<QFilter> filters, Date[] periodTime) {
		// periodTime must hold [begin, end]. The two conditions are an overlap test. Example: for
		// the period 1 to 31 March, a record valid 15 February to 5 March passes, and one that
		// expired on 28 February does not.
		filters.add(new QFilter("effectdate", "<=", periodTime[1]));
		filters.add(new QFilter("expdate", ">=", periodTime[0]));
		return filters;
	}

	/** Same as {@link #getPeriodQF(List, Date[])}. */
	public static List<QFilter> getPeriodQFilter(List<QFilter> filters, Date[] periodTime) {
		return getPeriodQF(filters, periodTime);
	}

	/** The conditions of {@link #getPeriodQF(List, Date[])} as one new filter. */
	public static QFilter getPeriodQFilter(Date[] periodTime) {
		// Same overlap test as in getPeriodQF, built as one filter instead of being added to a
		// list.
		QFilter filter = new QFilter("effectdate", "<=", periodTime[1]);
		filter.and(new QFilter("expdate", ">=", periodTime[0]));
		return filter;
	}

	/** True when the report is queried by period: its filter holds a query period. */
	public static Boolean isQueryPeriod(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam == null ? null : queryParam.getFilter();
		FilterItemInfo item = filter == null ? null : filter.getFilterItem("queryperiod");
		Object period = item == null ? null : item.getValue();
		// A null value or the number 0 means no period. Any other value, such as a basedata object
		// or a non-zero id, counts as a period.
		return Boolean.valueOf(period != null && !(period instanceof Number && ((Number) period).longValue() == 0L));
	}

	/** The numbers of the rows of {@code entity} with these ids (in id order). */
	public static Collection<String> getNumberByIds(String entity, List<Long> ids) {
		List<String> numbers = new ArrayList<>();
		// Null or empty ids give an empty list without querying.
		if (ids != null && !ids.isEmpty()) {
			// Ids with no matching row are dropped silently. The numbers come in id order, not in
			// the order of the given ids.
			for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter("id", "in", ids).toArray(), "id")) {
				numbers.add(row.getString("number"));
			}
		}
		return numbers;
	}

	/**
	 * The updated cost-update bills (cad_costupdatenew, updatestatus "Y") of the target cost types, by
	 * the number (billno) of the cost-element update bill (cad_costupdateestablished) each one updated
	 * (updatebillid); a later bill wins when two updated the same one.
	 */
	public static Map<String, Long> getUpdateIds(Set<Long> targetCostTypeIds) {
		Map<String, Long> updateIds = new HashMap<>();
		if (targetCostTypeIds == null || targetCostTypeIds.isEmpty()) {
			return updateIds;
		}
		QFilter filter = new QFilter("targetcosttype", "in", targetCostTypeIds);
		filter.and(new QFilter("updatestatus", "=", "Y"));
		Map<Long, Long> byEstablished = new HashMap<>();
		// Rows are sorted by id, so when two bills updated the same bill, the one with the higher
		// id overwrites the other.
		for (DynamicObject row : QueryServiceHelper.query("cad_costupdatenew", "id,updatebillid", filter.toArray(), "id")) {
			byEstablished.put(row.getLong("updatebillid"), row.getLong("id"));
		}
		// If there are no updated bills, the second query is skipped and the map stays empty.
		if (!byEstablished.isEmpty()) {
			for (DynamicObject row : QueryServiceHelper.query("cad_costupdateestablished", "id,billno",
					new QFilter("id", "in", byEstablished.keySet()).toArray())) {
				// Keys are bill numbers. If two updated bills share a number, the one read last
				// wins, and this query gives no order.
				updateIds.put(row.getString("billno"), byEstablished.get(row.getLong("id")));
			}
		}
		return updateIds;
	}
}
