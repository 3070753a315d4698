package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost-accounting system parameters (cad_sysparam: accountorg, appnum, warehousepoint, mergebill,
 * importstartdate, importenddate); an app number left out means "sca".
 */
public class SysParamHelper {

	private static final String SYS_PARAM = "cad_sysparam";

	private SysParamHelper() {
	}

	/**
	 * Whether allocation bills are merged (the target expense item is then left empty): a parameter
	 * row of the org and app has mergebill set; false for no org. The cost account does not matter.
	 */
	public static Boolean isMergeBill(Long orgId, Long costAccountId, String appNum) {
		// A null or 0 org returns false without querying.
		if (orgId == null || orgId.longValue() == 0L) {
			return Boolean.FALSE;
		}
		QFilter filter = new QFilter("accountorg", "=", orgId);
		// costAccountId is not read.
		filter.and(new QFilter("appnum", "=", StartCostHelper.appNum(appNum)));
		filter.and(new QFilter("mergebill", "=", Boolean.TRUE));
		// One matching row among several is enough to return true.
		return Boolean.valueOf(QueryServiceHelper.exists(SYS_PARAM, filter.toArray()));
	}

	/** The import date scopes of the org's parameter rows of the app that hold both dates, in id order; each map holds "start" and "end". */
	public static List<Map<String, Date>> getImportScopeDate(long orgId, String appNum) {
		QFilter filter = new QFilter("accountorg", "=", orgId);
		filter.and(new QFilter("appnum", "=", StartCostHelper.appNum(appNum)));
		List<Map<String, Date>> scopes = new ArrayList<>();
		// Rows are read in id order, so the scopes keep that order.
		for (DynamicObject row : QueryServiceHelper.query(SYS_PARAM, "importstartdate,importenddate", filter.toArray(), "id")) {
			// Rows that lack either date are skipped, so the list may be empty.
			if (row.getDate("importstartdate") != null && row.getDate("importenddate") != null) {
				Map<String, Date> scope = new HashMap<>(4);
				scope.put("start", row.getDate("importstartdate"));
				scope.put("end", row.getDate("importenddate"));
				scopes.add(scope);
			}
		}
		return scopes;
	}
}
