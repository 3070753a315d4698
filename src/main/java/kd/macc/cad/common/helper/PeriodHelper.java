package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Accounting periods (bd_period): times, ranges, current and previous periods, years.
 */
public class PeriodHelper {

	private PeriodHelper() {
	}

	/** {begin of the first day, end of the last day} of the period; null when the period is unknown. */
	public static Date[] getPeriodStartAndEndTime(Long periodId) {
		throw new UnsupportedOperationException("PeriodHelper.getPeriodStartAndEndTime: not yet implemented (issue 3)");
	}

	/** The ids (Long) of the periods from start to end of the same period type, in order; mutable. */
	public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
		throw new UnsupportedOperationException("PeriodHelper.getStart2EndAllPeriodIds: not yet implemented (issue 3)");
	}

	/** The current period of the cost account; null when none. */
	public static DynamicObject getCurrentPeriod(Long costAccountId) {
		throw new UnsupportedOperationException("PeriodHelper.getCurrentPeriod: not yet implemented (issue 12)");
	}

	/** The period type of the cost account. */
	public static DynamicObject getCurrentPeriodType(Long costAccountId) {
		throw new UnsupportedOperationException("PeriodHelper.getCurrentPeriodType: not yet implemented (issue 13)");
	}

	/** The period before the given one; null when none. */
	public static DynamicObject getPreviousPeriod(Long periodId) {
		throw new UnsupportedOperationException("PeriodHelper.getPreviousPeriod: not yet implemented (issue 13)");
	}

	/**
	 * Compares two periods by year, then by number: positive when {@code a} is after {@code b},
	 * 0 when they are the same period, negative otherwise.
	 */
	public static int compare2period(DynamicObject a, DynamicObject b) {
		int byYear = Integer.compare(a.getInt("periodyear"), b.getInt("periodyear"));
		return byYear != 0 ? byYear : Integer.compare(a.getInt("periodnumber"), b.getInt("periodnumber"));
	}

	/** Date bounds of the periods (key "enddate", ...); null when none. */
	public static Map<String, Date> getDateByPeriod(Set<Long> periodIds) {
		throw new UnsupportedOperationException("PeriodHelper.getDateByPeriod: not yet implemented (issue 7)");
	}

	/** The years of the periods of the cost account's period type. */
	public static Set<Long> getYearByCostAccount(Long costAccountId) {
		throw new UnsupportedOperationException("PeriodHelper.getYearByCostAccount: not yet implemented (issue 13)");
	}

	/** The years of the periods. */
	public static Set<Long> getYearByPeriod(List<Long> periodIds) {
		throw new UnsupportedOperationException("PeriodHelper.getYearByPeriod: not yet implemented (issue 13)");
	}

	/** The periods of the year in the cost account's period type. */
	public static List<Long> getPeriodByYear(Long costAccountId, int year) {
		throw new UnsupportedOperationException("PeriodHelper.getPeriodByYear: not yet implemented (issue 13)");
	}
}
