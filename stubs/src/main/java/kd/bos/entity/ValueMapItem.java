/* Stand-in for the host platform's ValueMapItem (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: shown name and stored value. */
public class ValueMapItem {

	private LocaleString name;
	private String value;

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
