package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;

/**
 * Parameters and filters of the final standard cost analysis (cost types A and B).
 */
public class FinalStdAnalysisRptHelper {

	private FinalStdAnalysisRptHelper() {
	}

	/** The report parameters read from the query's filter. */
	public static FinalStdAnalysisRptParam getRptParam(ReportQueryParam queryParam) {
		throw new UnsupportedOperationException("FinalStdAnalysisRptHelper.getRptParam: not yet implemented (issue 10)");
	}

	/** Filters on the calculation results of side {@code category} ("A" or "B"); a mutable list. */
	public static List<QFilter> getCommonFiltersBy(FinalStdAnalysisRptParam param, String category, boolean isAnalogCost) {
		throw new UnsupportedOperationException("FinalStdAnalysisRptHelper.getCommonFiltersBy: not yet implemented (issue 10)");
	}
}
