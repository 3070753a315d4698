/* Stand-in for the host platform's DataEntityPropertyCollection (kd.bos.dataentity.metadata): not the real API, only the members this project calls. */
package kd.bos.dataentity.metadata;

import java.util.ArrayList;

/** The properties of a type, in order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;

	/** The property of that name, null when none. */
	public IDataEntityProperty get(String name) {
		for (IDataEntityProperty p : this) {
			if (p.getName() != null && p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
