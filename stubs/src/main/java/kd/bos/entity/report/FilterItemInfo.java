/* Stand-in for the host platform's FilterItemInfo (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.io.Serializable;

/** One filter value of a report query: field key, value, compare operator. */
public class FilterItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String propName;
	private Object value;
	private String compareType;

	public FilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The value as text, null when null. */
	public String getString() {
		return value == null ? null : value.toString();
	}

	public String getCompareType() {
		return compareType;
	}

	void setCompareType(String compareType) {
		this.compareType = compareType;
	}
}
