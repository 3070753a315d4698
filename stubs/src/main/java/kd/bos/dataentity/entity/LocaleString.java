/* Stand-in for the host platform's LocaleString (kd.bos.dataentity.entity): not the real API, only the members this project calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;

/** A text for the user; the stand-in knows one language only. */
public class LocaleString implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
