/* Stand-in for the host platform's ComboItem (kd.bos.form.field): not the real API, only the members this project calls. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field. */
public class ComboItem {
	private LocaleString caption;
	private String value;

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
