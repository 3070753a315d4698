/* Stand-in for the host platform's IReportView (kd.bos.report): not the real API, only the members this project calls. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;

/** The view of a report form. */
public interface IReportView extends IFormView {
	/** The report's current query parameter (filter and custom parameters). */
	ReportQueryParam getQueryParam();
}
