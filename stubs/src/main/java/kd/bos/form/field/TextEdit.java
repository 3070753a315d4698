/* Stand-in for the host platform's TextEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A text field. */
public class TextEdit extends FieldEdit {
	public TextEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}
}
