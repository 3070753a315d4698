package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.enums.CostTypePtyEnum;

/**
 * Cost types (cad_costtype: appnum, enable, type, calccosttype, currency, ...): F7 filters, linked
 * simulation cost types, the cost type of an org and cost account (cal_bd_costtypeorg).
 */
public class CostTypeHelper {

	/**
	 * Package-private because BomRouterHelper and CostUpdateHelper query the same entity.
	 */
	static final String COST_TYPE = "cad_costtype";

	private CostTypeHelper() {
	}

	/** Cost-type F7 filter: the enabled cost types of the view's app ("sca" when none); a new filter on each call. */
	public static QFilter getCostTypeByAppNum(IFormView view) {
		// A view without an app gets the "sca" cost types, never an unfiltered list.
		return getCostTypeByApp(AppIdHelper.getCurAppNumAndDefaultSca(view));
	}

	/** Base-data control filter for cost types in the current org; null when there is no current org. */
	public static QFilter getCtrlBaseDataFilter() {
		// An org id of 0 means there is no current org.
		long orgId = RequestContext.get().getOrgId();
		return orgId == 0L ? null : BaseDataServiceHelper.getBaseDataFilter(COST_TYPE, orgId);
	}

	/** The simulation cost types (type "1") whose calccosttype is the accounting cost type, in id order; mutable, possibly empty. */
	public static List<Long> getMnCostByHs(Long costTypeId) {
		QFilter filter = new QFilter("calccosttype", "=", costTypeId);
		// Only simulation cost types are returned. The accounting cost type itself is not
		// included.
		filter.and(new QFilter("type", "=", CostTypePtyEnum.SIMULATED.getValue()));
		List<Long> ids = new ArrayList<>();
		for (DynamicObject row : QueryServiceHelper.query(COST_TYPE, "id", filter.toArray(), "id")) {
			ids.add(row.getLong("id"));
		}
		return ids;
	}

	/** Cost-type F7 filter of the cost update report: the enabled cost types of the app "sca". */
	public static QFilter getScaCostType() {
		return getCostTypeByApp("sca");
	}

	/**
	 * The cost type that the org (a production org when {@code isMulFactory}, matched through the
	 * inventory orgs it delegates to) uses with the cost account now: cal_bd_costtypeorg rows (calorg,
	 * storageorgunit, costaccount, costtype) with bizstatus "1", effectdate <= now < invaliddate; 0 when none.
	 */
	public static Long getCostTypeByOrgAndCostAccount(Long orgId, Long costAccountId, boolean isMulFactory) {
		Date now = new Date();
		QFilter filter = new QFilter("costaccount", "=", costAccountId);
		if (isMulFactory) {
			// For a multi-factory setup, the cost account's rows are matched on the inventory
			// orgs, not on calorg.
			List<Long> invOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", orgId, true);
			// A null result becomes an empty list, so a null is never handed to the filter.
			filter.and(new QFilter("storageorgunit", "in", invOrgs == null ? new ArrayList<Long>(0) : invOrgs));
		} else {
			filter.and(new QFilter("calorg", "=", orgId));
		}
		filter.and(new QFilter("bizstatus", "=", "1"));
		// Both bounds use one instant. A row counts from its effect date and stops counting at its
		// invalid date.
		filter.and(new QFilter("effectdate", "<=", now));
		filter.and(new QFilter("invaliddate", ">", now));
		// No order is given, so when several rows match, which one is read is not fixed.
		DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costtypeorg", "costtype", filter.toArray());
		// Returns 0 rather than null, so callers such as isUpdateByPeriod treat the result as no
		// cost type.
		return row == null ? 0L : row.getLong("costtype");
	}

	/** The cost type (whole object, at least the select fields); null when absent. */
	public static DynamicObject getCostType(Long costTypeId, String selectFields) {
		// A null or 0 id returns null without loading.
		if (costTypeId == null || costTypeId.longValue() == 0L) {
			return null;
		}
		DynamicObject[] rows = BusinessDataServiceHelper.load(COST_TYPE, selectFields, new QFilter("id", "=", costTypeId).toArray());
		return rows == null || rows.length == 0 ? null : rows[0];
	}

	private static QFilter getCostTypeByApp(String appNum) {
		QFilter filter = new QFilter("appnum", "=", appNum);
		// Here the enable flag is compared as a Boolean, unlike the "1" used for cost centres.
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		return filter;
	}
}
