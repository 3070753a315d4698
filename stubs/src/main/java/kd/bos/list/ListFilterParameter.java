/* Stand-in for the host platform's ListFilterParameter (kd.bos.list): not the real API, only the members this project calls. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The filters and order of a list (or picker). */
public class ListFilterParameter {
	private List<QFilter> qFilters = new ArrayList<>();
	private QFilter filter;
	private String orderBy;

	/** The live list of filters. */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setQFilters(List<QFilter> qFilters) {
		this.qFilters = qFilters;
	}

	/** One more filter, besides the list. */
	public QFilter getFilter() {
		return filter;
	}

	public void setFilter(QFilter filter) {
		this.filter = filter;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}
}
