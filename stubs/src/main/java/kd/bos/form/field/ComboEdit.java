/* Stand-in for the host platform's ComboEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A combo field. */
public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems;

	public ComboEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	/** Replaces the items shown (null: none). */
	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}
}
