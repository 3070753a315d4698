package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

/**
 * Hides report columns by field key.
 */
public class ColumnHideHelper {

	private ColumnHideHelper() {
	}

	/** Hides every column (also inside column groups) whose field key is in {@code fieldKeys}. */
	public static void setColumnHide(List<String> fieldKeys, List<AbstractReportColumn> columns) {
		if (fieldKeys == null || columns == null) {
			return;
		}
		// Columns whose keys are not listed keep their current hide state. This method never
		// unhides a column.
		for (AbstractReportColumn column : columns) {
			if (column instanceof ReportColumnGroup) {
				// Recursing into groups finds columns nested at any depth. A group itself is never
				// hidden.
				setColumnHide(fieldKeys, ((ReportColumnGroup) column).getChildren());
			} else if (column instanceof ReportColumn && fieldKeys.contains(((ReportColumn) column).getFieldKey())) {
				((ReportColumn) column).setHide(true);
			}
		}
	}
}
