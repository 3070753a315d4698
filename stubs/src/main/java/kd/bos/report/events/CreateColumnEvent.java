/* Stand-in for the host platform's CreateColumnEvent (kd.bos.report.events): not the real API, only the members this project calls. */
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

/** Fired after the report's columns are built; plugins change the list in place. */
public class CreateColumnEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient List<AbstractReportColumn> columns;

	public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
		super(source);
		this.columns = columns;
	}

	public List<AbstractReportColumn> getColumns() {
		return columns;
	}
}
