package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Accounting periods (bd_period: periodtype, periodyear, periodnumber, begindate, enddate, isadjustperiod),
 * the period type of a cost account (cal_bd_costaccount.calpolicy.periodtype) and its current period
 * (cal_sysctrlentity entry.currentperiod): times, ranges, current and previous periods, years.
 */
public class PeriodHelper {

	static final String PERIOD = "bd_period";
	private static final String PERIOD_FIELDS = "id,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

	private PeriodHelper() {
	}

	/** {begin of the first day, end of the last day} of the period; null when the period is unknown. */
	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		DynamicObject period = queryPeriod(periodId);
		if (period == null || period.getDate("begindate") == null || period.getDate("enddate") == null) {
			return null;
		}
		// Begin is moved to the start of its day and end to the end of its day, so the whole last
		// day falls inside the range.
		return new Date[] { DateUtils.getDayStartTime(period.getDate("begindate")), DateUtils.getDayEndTime(period.getDate("enddate")) };
	}

	/** The ids (Long) of the periods from start to end (both included) of the start's period type, in order; mutable. */
	public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
		// Both periods are re-read by id, so their type, year and number come from bd_period and
		// not from whatever the passed objects hold.
		DynamicObject start = startPeriod == null ? null : queryPeriod(startPeriod.getLong("id"));
		DynamicObject end = endPeriod == null ? null : queryPeriod(endPeriod.getLong("id"));
		if (start == null || end == null) {
			return new ArrayList<>();
		}
		// Only the start period's type is listed; the end period is compared by year and number
		// only. Copying into a new list gives a mutable List<Object>.
		return new ArrayList<>(getPeriodIdsBetween(start.getLong("periodtype"), start, end));
	}

	/**
	 * The ids of the periods of the period type from {@code from} to {@code to}, both included (a null
	 * bound is open), in order (adjustment periods left out).
	 */
	static List<Long> getPeriodIdsBetween(Long periodTypeId, DynamicObject from, DynamicObject to) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject period : getPeriodsOfType(periodTypeId)) {
			// Bounds are compared by year and number, not by id. A start after the end gives an
			// empty list.
			if ((from == null || compare2period(period, from) >= 0) && (to == null || compare2period(period, to) <= 0)) {
				ids.add(period.getLong("id"));
			}
		}
		return ids;
	}

	/** The current period (bd_period row) of the cost account; null when none. */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		// With no org given, the current period of the account is taken from any org's system
		// control row.
		return queryPeriod(getCurrentPeriodId(null, costAccountId));
	}

	/** The period type (bd_periodtype) of the cost account's calculation policy; null when none. */
	public static DynamicObject getCurrentPeriodType(Long costAccountId) {
		Long typeId = getPeriodTypeId(costAccountId);
		return typeId == 0L ? null : BusinessDataServiceHelper.loadSingle(typeId, "bd_periodtype");
	}

	/** The period before the given one in its period type (adjustment periods left out); null when none. */
	public static DynamicObject getPreviousPeriod(Long periodId) {
		DynamicObject period = queryPeriod(periodId);
		if (period == null) {
			return null;
		}
		// Periods come in ascending order, so the last earlier one is the direct predecessor. This
		// holds even when the given period is an adjustment period.
		DynamicObject previous = null;
		for (DynamicObject other : getPeriodsOfType(period.getLong("periodtype"))) {
			if (compare2period(other, period) < 0) {
				previous = other;
			}
		}
		return previous;
	}

	/** The period after the given one in its period type (adjustment periods left out); null when none. */
	static DynamicObject getNextPeriod(Long periodId) {
		DynamicObject period = queryPeriod(periodId);
		if (period == null) {
			return null;
		}
		for (DynamicObject other : getPeriodsOfType(period.getLong("periodtype"))) {
			// The first later period in ascending order is the next one.
			if (compare2period(other, period) > 0) {
				return other;
			}
		}
		return null;
	}

	/**
	 * Compares two periods by year, then by number: positive when {@code a} is after {@code b},
	 * 0 when they are the same period, negative otherwise.
	 */
	public static int compare2period(DynamicObject a, DynamicObject b) {
		// Year decides first: period 12 of one year comes before period 1 of the following year.
		int byYear = Integer.compare(a.getInt("periodyear"), b.getInt("periodyear"));
		return byYear != 0 ? byYear : Integer.compare(a.getInt("periodnumber"), b.getInt("periodnumber"));
	}

	/** The date bounds of the periods: "begindate" the earliest begin, "enddate" the latest end; null when none is found. */
	public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
		if (periodIds == null || periodIds.isEmpty()) {
			return null;
		}
		DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, "begindate,enddate", new QFilter("id", "in", periodIds).toArray());
		// Ids that match no row return null, the same as an empty input.
		if (periods.isEmpty()) {
			return null;
		}
		Date begin = null;
		Date end = null;
		for (DynamicObject period : periods) {
			Date b = period.getDate("begindate");
			Date e = period.getDate("enddate");
			// A null date is kept only while no bound has been seen yet. For periods 1 and 2, the
			// result is period 1's begin and period 2's end.
			begin = begin == null || (b != null && b.before(begin)) ? b : begin;
			end = end == null || (e != null && e.after(end)) ? e : end;
		}
		Map<String, Date> dates = new HashMap<>(4);
		dates.put("begindate", begin);
		dates.put("enddate", end);
		return dates;
	}

	/** The years of the periods of the cost account's period type, ascending. */
	public static Set<Long> getYearByCostAccount(Long costAccountId) {
		// The TreeSet sorts the years ascending and removes duplicates.
		Set<Long> years = new TreeSet<>();
		for (DynamicObject period : getPeriodsOfType(getPeriodTypeId(costAccountId))) {
			years.add(period.getLong("periodyear"));
		}
		return years;
	}

	/** The years of the periods, ascending. */
	public static Set<Long> getYearByPeriod(List<Long> periodIds) {
		Set<Long> years = new TreeSet<>();
		if (periodIds != null && !periodIds.isEmpty()) {
			for (DynamicObject period : QueryServiceHelper.query(PERIOD, "periodyear", new QFilter("id", "in", periodIds).toArray())) {
				years.add(period.getLong("periodyear"));
			}
		}
		return years;
	}

	/** The periods of the year in the cost account's period type, in order (adjustment periods left out). */
	public static List<Long> getPeriodByYear(Long costAccountId, int year) {
		List<Long> ids = new ArrayList<>();
		for (DynamicObject period : getPeriodsOfType(getPeriodTypeId(costAccountId))) {
			if (period.getInt("periodyear") == year) {
				ids.add(period.getLong("id"));
			}
		}
		return ids;
	}

	/** The period type id of the cost account's calculation policy (cal_bd_costaccount.calpolicy.periodtype); 0 when none. */
	static Long getPeriodTypeId(Long costAccountId) {
		if (costAccountId == null || costAccountId.longValue() == 0L) {
			return 0L;
		}
		DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype periodtype",
				new QFilter("id", "=", costAccountId).toArray());
		return row == null ? 0L : row.getLong("periodtype");
	}

	/**
	 * The current period id of the cost account (of the org too when it is given) from the system
	 * control (cal_sysctrlentity: org, entry.costaccount, entry.currentperiod); 0 when none.
	 */
	static Long getCurrentPeriodId(Long orgId, Long costAccountId) {
		if (costAccountId == null || costAccountId.longValue() == 0L) {
			return 0L;
		}
		QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
		// A null or 0 org adds no org condition.
		if (orgId != null && orgId.longValue() != 0L) {
			filter.and(new QFilter("org", "=", orgId));
		}
		DynamicObject row = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", filter.toArray());
		return row == null ? 0L : row.getLong("currentperiod");
	}

	/** The periods of the period type without the adjustment periods, by year and number. */
	static List<DynamicObject> getPeriodsOfType(Long periodTypeId) {
		List<DynamicObject> periods = new ArrayList<>();
		if (periodTypeId == null || periodTypeId.longValue() == 0L) {
			return periods;
		}
		// The query sorts by year and number; previous, next and range lookups rely on this order.
		for (DynamicObject period : QueryServiceHelper.query(PERIOD, PERIOD_FIELDS, new QFilter("periodtype", "=", periodTypeId).toArray(),
				"periodyear,periodnumber")) {
			// Adjustment periods are dropped, so they never appear in ranges or as previous or
			// next periods.
			if (!period.getBoolean("isadjustperiod")) {
				periods.add(period);
			}
		}
		return periods;
	}

	/** The period row (id, periodtype, periodyear, periodnumber, begindate, enddate, isadjustperiod); null when unknown. */
	static DynamicObject queryPeriod(Long periodId) {
		// A null or 0 id returns null without querying.
		if (periodId == null || periodId.longValue() == 0L) {
			return null;
		}
		return QueryServiceHelper.queryOne(PERIOD, PERIOD_FIELDS, new QFilter("id", "=", periodId).toArray());
	}
}
