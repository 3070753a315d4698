/* Stand-in for the host platform's DynamicObjectCollection (kd.bos.dataentity.entity): not the real API, only the members this project calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of data entities (query result rows, entry rows, multi-basedata items). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;

	/** Type of the rows that {@link #addNew()} creates; may be null. */
	private DynamicObjectType itemType;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType itemType, Collection<DynamicObject> rows) {
		this.itemType = itemType;
		if (rows != null) {
			addAll(rows);
		}
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	/** Appends and returns a new empty row of the item type. */
	public DynamicObject addNew() {
		if (itemType == null) {
			itemType = new DynamicObjectType(null);
		}
		DynamicObject row = new DynamicObject(itemType);
		add(row);
		return row;
	}
}
