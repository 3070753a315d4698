package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.InputOutputRptParam;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Parameters and filters of the input/output report.
 */
public class InputOutputRptHelper {

	private InputOutputRptHelper() {
	}

	/**
	 * The report parameters read from the query's filter: the app (the "appnum" item the form adds before
	 * the query), the detail switch, the accounting org, production orgs, cost center, cost object,
	 * material and the planned-date range.
	 */
	public static InputOutputRptParam getRptParam(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		InputOutputRptParam param = new InputOutputRptParam();
		param.setAppNum(filter.getString("appnum"));
		param.setIsShowDetail(filter.getBoolean("isshowdetail"));
		// idOf gives null for an unchosen object, and getFiltersByPlan then adds no condition for
		// it.
		param.setAccountOrgId(idOf(filter.getDynamicObject("accountorg")));
		List<Long> manuOrgIds = new ArrayList<>();
		DynamicObjectCollection manuOrgs = filter.getDynamicObjectCollection("manuorg");
		if (manuOrgs != null) {
			for (DynamicObject row : manuOrgs) {
				// manuorg is multi-basedata; basedataId reads the item id from either row shape.
				manuOrgIds.add(DynamicObjectHelper.basedataId(row));
			}
		}
		param.setManuOrgIds(manuOrgIds);
		param.setCostCenterId(idOf(filter.getDynamicObject("costcenter")));
		param.setCostObjectId(idOf(filter.getDynamicObject("costobject")));
		param.setMaterialId(idOf(filter.getDynamicObject("material")));
		param.setPlannedStartDate(filter.getDate("planneddate_startdate"));
		param.setPlannedEndDate(filter.getDate("planneddate_enddate"));
		return param;
	}

	/**
	 * Filters on the planned output bills (cad_plannedoutputbill); a mutable list. The bills of the app and
	 * the accounting org; of the chosen production orgs, or, in a multi-factory org with none chosen, of the
	 * production orgs the user may use in the report {@code entityId}; of the chosen cost center, cost object
	 * and material; planned within the date range (whole days) when one is given.
	 */
	public static List<QFilter> getFiltersByPlan(InputOutputRptParam param, String entityId, String appNum) {
		List<QFilter> filters = new ArrayList<>();
		if (appNum != null && !appNum.isEmpty()) {
			filters.add(new QFilter("appnum", "=", appNum));
		}
		Long orgId = param.getAccountOrgId();
		// Without an accounting org no production-org condition is added, even when production
		// orgs were chosen.
		if (orgId != null) {
			filters.add(new QFilter("accountorg", "=", orgId));
			List<Long> manuOrgIds = param.getManuOrgIds();
			if (manuOrgIds != null && !manuOrgIds.isEmpty()) {
				filters.add(new QFilter("manuorg", "in", manuOrgIds));
			} else if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
				filters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appNum)));
			}
		}
		if (param.getCostCenterId() != null) {
			filters.add(new QFilter("costcenter", "=", param.getCostCenterId()));
		}
		if (param.getCostObjectId() != null) {
			filters.add(new QFilter("costobject", "=", param.getCostObjectId()));
		}
		if (param.getMaterialId() != null) {
			filters.add(new QFilter("material", "=", param.getMaterialId()));
		}
		if (param.getPlannedStartDate() != null) {
			// The start bound is the start of the start day, so the whole start day is included.
			filters.add(new QFilter("planneddate", ">=", DateUtils.getDayStartTime(param.getPlannedStartDate())));
		}
		if (param.getPlannedEndDate() != null) {
			// The end bound is exclusive: it is the start of the day after the end day. An end day
			// D at any time gives "< start of D+1", so all of D is included.
			filters.add(new QFilter("planneddate", "<", DateUtils.getLastSeveralDay(DateUtils.getDayStartTime(param.getPlannedEndDate()), 1)));
		}
		return filters;
	}

	private static Long idOf(DynamicObject obj) {
		return obj == null ? null : Long.valueOf(obj.getLong("id"));
	}
}
