/* Stand-in for the host platform's MulComboEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A multi-select combo field. */
public class MulComboEdit extends ComboEdit {
	public MulComboEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}
}
