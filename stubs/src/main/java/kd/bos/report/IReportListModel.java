/* Stand-in for the host platform's IReportListModel (kd.bos.report): not the real API, only the members this project calls. */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;

/** The rows a report grid shows. */
public interface IReportListModel {
	/** The row at this 0-based index. */
	DynamicObject getRowData(int row);

	ReportQueryParam getReportQueryParam();
}
