/* Stand-in for the host platform's EntryGrid (kd.bos.form.control): not the real API, only the members this project calls. */
package kd.bos.form.control;

/** The grid of an entry. */
public class EntryGrid extends Control {
	/** The selected rows (0-based); the forms runtime keeps them here. */
	protected int[] selectRows = new int[0];

	public EntryGrid(String key) {
		super(key);
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	/** Host only: the user selects these rows. */
	public void selectRows(int... rows) {
		selectRows = rows.clone();
	}
}
