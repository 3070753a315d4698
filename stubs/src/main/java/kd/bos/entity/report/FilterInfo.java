/* Stand-in for the host platform's FilterInfo (kd.bos.entity.report): not the real API, only the members this project calls. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * The filter values of a report query, by field key: the filter form's fields, items the plugins add, and the flex
 * (assist) items. A basedata field's value is its DynamicObject, a multi-basedata field's a DynamicObjectCollection.
 */
public class FilterInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<FilterItemInfo> filterItems = new ArrayList<>();
	private final List<FilterItemInfo> flexFilterItems = new ArrayList<>();

	/** The items in order (mutable). */
	public List<FilterItemInfo> getFilterItems() {
		return filterItems;
	}

	/** The flex items (mutable). */
	public List<FilterItemInfo> getFlexFilterItems() {
		return flexFilterItems;
	}

	/** The item of that key, null when none. */
	public FilterItemInfo getFilterItem(String propName) {
		for (FilterItemInfo item : filterItems) {
			if (item.getPropName().equals(propName)) {
				return item;
			}
		}
		return null;
	}

	public void addFilterItem(String propName, Object value) {
		addFilterItem(propName, value, "=");
	}

	/** Adds an item; an item of the same key takes the new value instead. */
	public void addFilterItem(String propName, Object value, String compareType) {
		FilterItemInfo item = getFilterItem(propName);
		if (item == null) {
			filterItems.add(new FilterItemInfo(propName, value, compareType));
		} else {
			item.setValue(value);
			item.setCompareType(compareType);
		}
	}

	/** The value of a key, null when absent. */
	public Object getValue(String propName) {
		FilterItemInfo item = getFilterItem(propName);
		return item == null ? null : item.getValue();
	}

	public DynamicObject getDynamicObject(String propName) {
		return (DynamicObject) getValue(propName);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String propName) {
		return (DynamicObjectCollection) getValue(propName);
	}

	public String getString(String propName) {
		FilterItemInfo item = getFilterItem(propName);
		return item == null ? null : item.getString();
	}

	public Date getDate(String propName) {
		return (Date) getValue(propName);
	}

	/** Null reads as false; "true"/"1" as true. */
	public boolean getBoolean(String propName) {
		Object v = getValue(propName);
		return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
	}

	/** Null reads as 0; a basedata value reads as its id. */
	public long getLong(String propName) {
		Object v = getValue(propName);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
	}
}
