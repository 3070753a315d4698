/* Stand-in for the host platform's AbstractReportListDataPlugin (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

/** Base of a report's query plugin: the host sets the query, calls {@link #query} and may let it change the columns. */
public abstract class AbstractReportListDataPlugin {

	private ReportQueryParam queryParam;

	/** The rows for the query. */
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	/** The columns to show; the default keeps the given ones. */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}

	/** The query being run (the same object as the query argument). */
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/** Set by the host before {@link #query}. */
	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
