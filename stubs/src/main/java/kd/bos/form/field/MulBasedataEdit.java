/* Stand-in for the host platform's MulBasedataEdit (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A multi-basedata field. */
public class MulBasedataEdit extends BasedataEdit {
	public MulBasedataEdit(String key, IDataEntityProperty property) {
		super(key, property);
	}
}
