/* Stand-in for the host platform's IDataModel (kd.bos.entity.datamodel): not the real API, only the members this project calls. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/**
 * A form's field model: the values of its fields and entries, held in one data entity. Setting a value fires the
 * plugins' propertyChanged unless between beginInit and endInit. Implemented by the forms runtime.
 */
public interface IDataModel {

	Object getValue(String key);

	/** The value of an entry field on a row. */
	Object getValue(String key, int row);

	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	/** The data entity that holds the field values (the same values as getValue). */
	DynamicObject getDataEntity();

	/** The form's type; its name is the form id. */
	MainEntityType getDataEntityType();

	/** Value changes from here until endInit fire no events. */
	void beginInit();

	void endInit();

	/** Appends a row to an entry; returns its index. */
	int createNewEntryRow(String entryKey);

	/** Removes every row of an entry. */
	void deleteEntryData(String entryKey);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int row);
}
