/* Stand-in for the host platform's ChangeData (kd.bos.entity.datamodel.events): not the real API, only the members this project calls. */
package kd.bos.entity.datamodel.events;

/** One value change: the entry row (0 for a header field) and the values before and after. */
public class ChangeData {

	private final int rowIndex;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
