package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.InputOutputRptParam;

/**
 * Parameters and filters of the input/output report.
 */
public class InputOutputRptHelper {

	private InputOutputRptHelper() {
	}

	/** The report parameters read from the query's filter. */
	public static InputOutputRptParam getRptParam(ReportQueryParam queryParam) {
		throw new UnsupportedOperationException("InputOutputRptHelper.getRptParam: not yet implemented (issue 14)");
	}

	/** Filters on the planned output bills (cad_plannedoutputbill); a mutable list. */
	public static List<QFilter> getFiltersByPlan(InputOutputRptParam param, String entityId, String appNum) {
		throw new UnsupportedOperationException("InputOutputRptHelper.getFiltersByPlan: not yet implemented (issue 14)");
	}
}
