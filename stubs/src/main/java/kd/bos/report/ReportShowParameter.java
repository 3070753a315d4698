/* Stand-in for the host platform's ReportShowParameter (kd.bos.report): not the real API, only the members this project calls. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

/** The parameters a report form is opened with. */
public class ReportShowParameter extends FormShowParameter {
	private ReportQueryParam queryParam;

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** The query the report runs when it opens. */
	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
