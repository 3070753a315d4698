package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Plan fee allocation schemes (cad_planscheme: costaccount, enable, startperiod, endperiod) and their periods:
 * a scheme plans the periods from its start period to its end period (to the last period when it has none).
 */
public class PlanFeeAllocHelper {

	private static final String SCHEME = "cad_planscheme";

	private PlanFeeAllocHelper() {
	}

	/** The enabled plan schemes of the cost account, in id order. */
	public static List<Long> getPlanEnableSchemeList(Long costAccountId) {
		// A null cost account goes into the filter unchanged.
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(SCHEME, "id", filter.toArray(), "id")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/** All periods of the scheme, in order. */
	public static List<Long> getAllPeriodsNoSummaryHandle(Long schemeId) {
		// All three public methods return the same list, built by getSchemePeriods.
		return getSchemePeriods(schemeId);
	}

	/** All periods of the scheme from its start, in order. */
	public static List<Long> getPlanStartAllPeriods(Long schemeId) {
		return getSchemePeriods(schemeId);
	}

	/** The periods of the scheme in order (the callers take the first and the last as the default range). */
	public static List<Long> getPlanLastEnablePeriods(Long schemeId) {
		return getSchemePeriods(schemeId);
	}

	private static List<Long> getSchemePeriods(Long schemeId) {
		DynamicObject scheme = schemeId == null ? null
				: QueryServiceHelper.queryOne(SCHEME, "startperiod,endperiod", new QFilter("id", "=", schemeId).toArray());
		DynamicObject start = scheme == null ? null : PeriodHelper.queryPeriod(scheme.getLong("startperiod"));
		// A missing scheme or an unknown start period gives an empty list.
		if (start == null) {
			return new ArrayList<>();
		}
		// A missing or unknown end period gives a null bound, which runs up to the last period of
		// the type.
		return PeriodHelper.getPeriodIdsBetween(start.getLong("periodtype"), start, PeriodHelper.queryPeriod(scheme.getLong("endperiod")));
	}
}
