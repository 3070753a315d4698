/* Stand-in for the host platform's ReportFilter (kd.bos.report.filter): not the real API, only the members this project calls. */
package kd.bos.report.filter;

import kd.bos.form.control.Control;

/** The filter panel of a report. */
public class ReportFilter extends Control {
	private final Runnable search;

	/** @param search what the forms runtime runs for a search: the report's query */
	public ReportFilter(String key, Runnable search) {
		super(key);
		this.search = search;
	}

	/** Runs the report's query with the current filter. */
	public void search() {
		search.run();
	}
}
