/* Stand-in for the host platform's ReportFilter (kd.bos.report.filter): not the real API, only the members this project calls. */
package kd.bos.report.filter;

import kd.bos.form.control.Control;

/** The filter panel of a report. */
public class ReportFilter extends Control {
	public ReportFilter(String key) {
		super(key);
	}

	/** Runs the report's query with the current filter. */
	public void search() {
		throw new UnsupportedOperationException("ReportFilter.search: not yet implemented (issue 3)");
	}
}
