/* Stand-in for the host platform's HyperLinkClickEvent (kd.bos.form.events): not the real API, only the members this project calls. */
package kd.bos.form.events;

import java.util.EventObject;

/** A click on a hyperlink cell; the source is the grid (ReportList). */
public class HyperLinkClickEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String fieldName;
	private final int rowIndex;

	public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
		super(source);
		this.fieldName = fieldName;
		this.rowIndex = rowIndex;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** 0-based row. */
	public int getRowIndex() {
		return rowIndex;
	}
}
