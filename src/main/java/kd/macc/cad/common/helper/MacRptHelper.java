package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.StandardMacRptParam;

/**
 * Parameters and filters of the product standard cost report.
 */
public class MacRptHelper {

	private MacRptHelper() {
	}

	/** The report parameters read from the query's filter. */
	public static StandardMacRptParam getRptParam(ReportQueryParam queryParam) {
		throw new UnsupportedOperationException("MacRptHelper.getRptParam: not yet implemented (issue 10)");
	}

	/** Filters on the calculation results common to the report's queries; a mutable list. */
	public static List<QFilter> getCommonFiltersBy(StandardMacRptParam param) {
		throw new UnsupportedOperationException("MacRptHelper.getCommonFiltersBy: not yet implemented (issue 10)");
	}

	/** Filters on the purchased / outsourced price rows; a mutable list. */
	public static List<QFilter> getOutFiltersBy(StandardMacRptParam param) {
		throw new UnsupportedOperationException("MacRptHelper.getOutFiltersBy: not yet implemented (issue 10)");
	}
}
