/* Stand-in for the host platform's DateTimeEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A date field. */
public class DateTimeEdit extends FieldEdit {
	public DateTimeEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}
}
