/* Stand-in for the host platform's AbstractReportColumn (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** A report grid column or column group: field key and caption. */
public abstract class AbstractReportColumn implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fieldKey;
	private LocaleString caption;

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}
}
