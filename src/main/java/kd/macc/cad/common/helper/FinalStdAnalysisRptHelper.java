package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;

/**
 * Parameters and filters of the final standard cost analysis (cost types A and B).
 */
public class FinalStdAnalysisRptHelper {

	private FinalStdAnalysisRptHelper() {
	}

	/**
	 * The report parameters read from the query's filter: cost types A and B with their calculation
	 * records, the material, query period or date, the component standard, groups and materials,
	 * configured codes, track numbers, projects, lots and the display switches (sub-materials shown:
	 * "issubmaterial").
	 */
	public static FinalStdAnalysisRptParam getRptParam(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		FinalStdAnalysisRptParam param = new FinalStdAnalysisRptParam();
		param.setCostType_a(filter.getDynamicObject("costtype_a"));
		param.setCostType_b(filter.getDynamicObject("costtype_b"));
		// A blank record name is stored as null, the same as an unset one.
		param.setCalcRecordAName(MacRptHelper.blankToNull(filter.getString("calcrecord_a")));
		param.setCalcRecordBName(MacRptHelper.blankToNull(filter.getString("calcrecord_b")));
		param.setMaterial(filter.getDynamicObject("querymat"));
		DynamicObject period = filter.getDynamicObject("queryperiod");
		// With no period chosen the id stays null; the query date is read on its own either way.
		param.setQueryPeriodId(period == null ? null : period.getLong("id"));
		param.setQueryDate(filter.getDate("querydate"));
		param.setMaterialgrpstd(filter.getDynamicObject("materialgrpstd"));
		param.setMulmaterialgroup(MacRptHelper.emptyToNull(filter.getDynamicObjectCollection("mulmaterialgroup")));
		param.setMulgroupmaterial(MacRptHelper.emptyToNull(filter.getDynamicObjectCollection("mulgroupmaterial")));
		param.setConfiguredCodeIds(MacRptHelper.ids(filter.getDynamicObjectCollection("mulconfiguredcode")));
		param.setTrackNumberIds(MacRptHelper.ids(filter.getDynamicObjectCollection("multracknumber")));
		param.setProjectNumberIds(MacRptHelper.ids(filter.getDynamicObjectCollection("mulprojectnumber")));
		param.setLots(MacRptHelper.blankToNull(filter.getString("mullot")));
		param.setShowgroup(filter.getBoolean("showgroup"));
		param.setShowsum(filter.getBoolean("showsum"));
		// The issubmaterial switch is stored through setDateial.
		param.setDateial(filter.getBoolean("issubmaterial"));
		return param;
	}

	/**
	 * Filters on the calculation results of side {@code category} ("A" or "B"); a mutable list: that
	 * side's cost type and the chosen configured codes, track numbers, projects and lots. A calculating
	 * cost type ({@code isAnalogCost} false) also admits its simulation cost type, whose track results it
	 * reads, once the query has found it.
	 */
	public static List<QFilter> getCommonFiltersBy(FinalStdAnalysisRptParam param, String category, boolean isAnalogCost) {
		// Any category other than "B", including null, selects side A.
		boolean isB = "B".equals(category);
		DynamicObject costType = isB ? param.getCostType_b() : param.getCostType_a();
		// A simulation cost type never adds a partner id. Otherwise the id is whatever the param
		// holds, which is null until the query has set it.
		Long simCostTypeId = isAnalogCost ? null : isB ? param.getSimCosttypeIdB() : param.getSimCosttypeIdA();
		List<QFilter> filters = new ArrayList<>();
		// The chosen side's cost type must be set; a null one fails here.
		filters.add(MacRptHelper.costTypeFilter(costType.getLong("id"), simCostTypeId));
		MacRptHelper.addKeyFilters(filters, param.getConfiguredCodeIds(), param.getTrackNumberIds(), param.getProjectNumberIds(), param.getLots());
		return filters;
	}
}
