/* Stand-in for the host platform's ReportColumnGroup (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

/** A group of report columns under one caption. */
public class ReportColumnGroup extends AbstractReportColumn {
	private static final long serialVersionUID = 1L;

	private final List<AbstractReportColumn> children = new ArrayList<>();

	/** The columns of the group (mutable). */
	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
