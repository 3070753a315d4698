/* Stand-in for the host platform's PackageDataEvent (kd.bos.entity.datamodel.events): not the real API, only the members this project calls. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A grid cell is being packaged for display: the source is the column, the row data the row. Plugins add field keys to
 * the no-link / no-merge lists to switch off the hyperlink or cell merging for that row.
 */
public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final transient DynamicObject rowData;
	private final List<String> noLinkKey = new ArrayList<>();
	private final List<String> noMergeKey = new ArrayList<>();

	public PackageDataEvent(Object column, DynamicObject rowData) {
		super(column);
		this.rowData = rowData;
	}

	public DynamicObject getRowData() {
		return rowData;
	}

	public List<String> getNoLinkKey() {
		return noLinkKey;
	}

	public List<String> getNoMergeKey() {
		return noMergeKey;
	}
}
