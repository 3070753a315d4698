/* Stand-in for the host platform's ComboProp (kd.bos.entity.property): not the real API, only the members this project calls. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

/** A combo (drop-down) field and its items. */
public class ComboProp extends DynamicSimpleProperty {
	private static final long serialVersionUID = 1L;

	private List<ValueMapItem> comboItems = new ArrayList<>();

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	public void setComboItems(List<ValueMapItem> comboItems) {
		this.comboItems = comboItems;
	}
}
