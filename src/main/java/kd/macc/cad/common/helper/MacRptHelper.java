package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.StandardMacRptParam;

/**
 * Parameters and filters of the product standard cost report.
 */
public class MacRptHelper {

	private MacRptHelper() {
	}

	/**
	 * The report parameters read from the query's filter: cost type, query period or date, the products
	 * (the chosen materials, else the materials classified under the chosen product groups of the product
	 * standard; null when neither is chosen), the component standard, groups and materials, configured
	 * codes, track numbers, projects, lots, the calculation record and the display switches.
	 */
	public static StandardMacRptParam getRptParam(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		StandardMacRptParam param = new StandardMacRptParam();
		DynamicObject costType = filter.getDynamicObject("costtype");
		param.setCostType(costType);
		// The id is kept as text. getCommonFiltersBy and getOutFiltersBy parse it with
		// Long.valueOf, so both need a chosen cost type.
		param.setCostTypeId(costType == null ? null : String.valueOf(costType.getPkValue()));
		DynamicObject period = filter.getDynamicObject("queryperiod");
		param.setQueryPeriodId(period == null ? null : period.getLong("id"));
		param.setQueryDate(filter.getDate("querydate"));
		List<Long> products = ids(filter.getDynamicObjectCollection("mulmaterial"));
		DynamicObjectCollection productGroups = filter.getDynamicObjectCollection("mulproductgroup");
		// ids gives null for an empty selection. Chosen materials therefore win over chosen
		// product groups, and with neither the products stay unset.
		if (products != null) {
			param.setProducts(new LinkedHashSet<>(products));
		} else if (productGroups != null && !productGroups.isEmpty()) {
			// If groups are chosen but no material is classified under them, the products become
			// an empty set rather than null. A null product standard drops the standard filter.
			param.setProducts(MaterialGroupHelper.getClassifiedMaterialId(productGroups, false, filter.getDynamicObject("productgrpstd"), true));
		}
		param.setMaterialgrpstd(filter.getDynamicObject("materialgrpstd"));
		param.setMulmaterialgroup(emptyToNull(filter.getDynamicObjectCollection("mulmaterialgroup")));
		param.setMulgroupmaterial(emptyToNull(filter.getDynamicObjectCollection("mulgroupmaterial")));
		param.setConfiguredCodeIds(ids(filter.getDynamicObjectCollection("mulconfiguredcode")));
		param.setTrackNumberIds(ids(filter.getDynamicObjectCollection("multracknumber")));
		param.setProjectNumberIds(ids(filter.getDynamicObjectCollection("mulprojectnumber")));
		// Trimmed; blank text counts as not chosen.
		param.setLots(blankToNull(filter.getString("mullot")));
		param.setCalcRecordName(blankToNull(filter.getString("calcrecord")));
		param.setShowgroup(filter.getBoolean("showgroup"));
		param.setShowsum(filter.getBoolean("showsum"));
		param.setDateial(filter.getBoolean("isdetail"));
		return param;
	}

	/**
	 * Filters on the calculation results (simulation, effective and track results) common to the
	 * report's queries and its drill into the result list; a mutable list: the cost type (with the
	 * simulation cost type that goes with a calculating one, whose track results it reads, once known)
	 * and the chosen configured codes, track numbers, projects and lots.
	 */
	public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
		List<QFilter> filters = new ArrayList<>();
		filters.add(costTypeFilter(Long.valueOf(param.getCostTypeId()), param.getSimCosttypeId()));
		addKeyFilters(filters, param.getConfiguredCodeIds(), param.getTrackNumberIds(), param.getProjectNumberIds(), param.getLots());
		return filters;
	}

	/**
	 * Filters on the purchased / outsourced price rows (cad_calcpurprices of a simulated cost type,
	 * cad_purprices of a calculating one); a mutable list: the cost type and the chosen configured codes,
	 * track numbers, projects and lots; for a calculating cost type also the audited prices (billstatus
	 * "C") valid at the query date, or at some time of the query period.
	 */
	public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
		Long costTypeId = Long.valueOf(param.getCostTypeId());
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("costtype", "=", costTypeId));
		addKeyFilters(filters, param.getConfiguredCodeIds(), param.getTrackNumberIds(), param.getProjectNumberIds(), param.getLots());
		// A flag already set on the parameter spares the cost-type lookup. The cost type is read
		// only when the flag is null.
		boolean analog = param.isAnalogCost() != null ? param.isAnalogCost().booleanValue() : BomRouterHelper.isAnalogCostType(costTypeId);
		if (!analog) {
			filters.add(new QFilter("billstatus", "=", "C"));
			addValidFilters(filters, param.getQueryDate(), param.getQueryPeriodId());
		}
		return filters;
	}

	/** {@code costtype = id}, or {@code costtype in (id, simulation id)} when a simulation cost type goes with it. */
	static QFilter costTypeFilter(Long costTypeId, Long simCostTypeId) {
		// Zero counts as no simulation cost type, the same as null.
		if (simCostTypeId == null || simCostTypeId.longValue() == 0L) {
			return new QFilter("costtype", "=", costTypeId);
		}
		List<Long> ids = new ArrayList<>(2);
		ids.add(costTypeId);
		ids.add(simCostTypeId);
		return new QFilter("costtype", "in", ids);
	}

	/** Adds {@code in} filters for the given configured codes, track numbers, projects and lots (comma-separated). */
	static void addKeyFilters(List<QFilter> filters, List<Long> configuredCodeIds, List<Long> trackNumberIds, List<Long> projectIds, String lots) {
		if (configuredCodeIds != null && !configuredCodeIds.isEmpty()) {
			filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
		}
		if (trackNumberIds != null && !trackNumberIds.isEmpty()) {
			filters.add(new QFilter("tracknumber", "in", trackNumberIds));
		}
		if (projectIds != null && !projectIds.isEmpty()) {
			filters.add(new QFilter("project", "in", projectIds));
		}
		if (lots != null && !lots.trim().isEmpty()) {
			Set<String> lotSet = new LinkedHashSet<>();
			// Example: " A1, ,B2,A1" gives {A1, B2}. Parts are trimmed, blank ones dropped, and
			// duplicates kept once in first order. Text of commas only still adds the filter, with
			// an empty set.
			for (String lot : lots.split(",")) {
				if (!lot.trim().isEmpty()) {
					lotSet.add(lot.trim());
				}
			}
			filters.add(new QFilter("lot", "in", lotSet));
		}
	}

	/** Adds the validity at the date ({@code effectdate <= date < expdate}), else at some time of the period. */
	static void addValidFilters(List<QFilter> filters, Date date, Long periodId) {
		if (date != null) {
			// Half-open: a price whose expdate equals the date is already out, and one whose
			// effectdate equals it is in.
			filters.add(new QFilter("effectdate", "<=", date));
			filters.add(new QFilter("expdate", ">", date));
		} else if (periodId != null && periodId.longValue() != 0L) {
			Date[] periodTime = PeriodHelper.getPeriodStartAndEndTime(periodId);
			// A period without start and end times adds no validity filter.
			if (periodTime != null) {
				CostUpdateHelper.getPeriodQF(filters, periodTime);
			}
		}
	}

	/** The ids of a multi-basedata value (its items, or its rows holding fbasedataid); null when empty. */
	static List<Long> ids(DynamicObjectCollection rows) {
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		List<Long> ids = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			ids.add(DynamicObjectHelper.basedataId(row));
		}
		return ids;
	}

	static DynamicObjectCollection emptyToNull(DynamicObjectCollection rows) {
		return rows == null || rows.isEmpty() ? null : rows;
	}

	static String blankToNull(String text) {
		return text == null || text.trim().isEmpty() ? null : text.trim();
	}
}
