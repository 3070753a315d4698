/* Stand-in for the host platform's ReportQueryParam (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** A report query: its filter values and custom parameters the form plugin passes to the query plugin. */
public class ReportQueryParam implements Serializable {
	private static final long serialVersionUID = 1L;

	private FilterInfo filter = new FilterInfo();
	private final Map<String, Object> customParam = new HashMap<>();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}

	/** Custom parameters (mutable). */
	public Map<String, Object> getCustomParam() {
		return customParam;
	}
}
