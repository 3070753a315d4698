package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;

/**
 * Cost-update rules: by period or by date, the report periods, and the validity filters of a period.
 */
public class CostUpdateHelper {

	private CostUpdateHelper() {
	}

	/** Whether costs of the cost type are updated per period (else per date); never null. */
	public static Boolean isUpdateByPeriod(Long costTypeId) {
		throw new UnsupportedOperationException("CostUpdateHelper.isUpdateByPeriod: not yet implemented (issue 3)");
	}

	/** Whether costs of the org and cost account are updated per period (else per date); never null. */
	public static Boolean isUpdateByPeriod(Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("CostUpdateHelper.isUpdateByPeriod: not yet implemented (issue 3)");
	}

	/** The report periods of the cost type, the default first; never null. */
	public static List<Long> getPeriodIds(Long costTypeId) {
		throw new UnsupportedOperationException("CostUpdateHelper.getPeriodIds: not yet implemented (issue 3)");
	}

	/** The report periods of the org and cost account, the default first; never null. */
	public static List<Long> getPeriodIds(Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("CostUpdateHelper.getPeriodIds: not yet implemented (issue 3)");
	}

	/** The current period of the cost type. */
	public static Long getCurPeriodId(Long costTypeId) {
		throw new UnsupportedOperationException("CostUpdateHelper.getCurPeriodId: not yet implemented (issue 3)");
	}

	/** Period F7 filter: the report periods of the cost type. */
	public static QFilter getRptPeriodQFilter(Long costTypeId) {
		throw new UnsupportedOperationException("CostUpdateHelper.getRptPeriodQFilter: not yet implemented (issue 3)");
	}

	/** Period F7 filter: the report periods of the org and cost account. */
	public static QFilter getRptPeriodQFilter(Long orgId, Long costAccountId) {
		throw new UnsupportedOperationException("CostUpdateHelper.getRptPeriodQFilter: not yet implemented (issue 3)");
	}

	/**
	 * Adds to {@code filters} the conditions of a record valid at some time of the period
	 * {@code [periodTime[0], periodTime[1]]} ({@code effectdate <= end}, {@code expdate >= begin})
	 * and returns the list.
	 */
	public static List<QFilter> getPeriodQF(List<QFilter> filters, Date[] periodTime) {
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
		QFilter filter = new QFilter("effectdate", "<=", periodTime[1]);
		filter.and(new QFilter("expdate", ">=", periodTime[0]));
		return filter;
	}

	/** True when the report is queried by period: its filter holds a query period. */
	public static Boolean isQueryPeriod(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam == null ? null : queryParam.getFilter();
		FilterItemInfo item = filter == null ? null : filter.getFilterItem("queryperiod");
		Object period = item == null ? null : item.getValue();
		return Boolean.valueOf(period != null && !(period instanceof Number && ((Number) period).longValue() == 0L));
	}

	/** The numbers of the rows of {@code entity} with these ids. */
	public static Collection<String> getNumberByIds(String entity, List<Long> ids) {
		throw new UnsupportedOperationException("CostUpdateHelper.getNumberByIds: not yet implemented (issue 12)");
	}

	/** The cost-update bills of the target cost types. */
	public static Map<String, Long> getUpdateIds(Set<Long> targetCostTypeIds) {
		throw new UnsupportedOperationException("CostUpdateHelper.getUpdateIds: not yet implemented (issue 12)");
	}
}
