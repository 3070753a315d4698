package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Collects long values (ids) from rows.
 */
public class DynamicObjectHelper {

	private DynamicObjectHelper() {
	}

	/** The distinct values of {@code field} over the rows, in row order. */
	public static Set<Long> getIdSet(DynamicObjectCollection rows, String field) {
		// A LinkedHashSet keeps the first occurrence of each id in row order and drops later
		// duplicates.
		return new LinkedHashSet<>(getIdList(rows, field));
	}

	/** The values of {@code field} over the rows, one per row. */
	public static List<Long> getIdList(DynamicObjectCollection rows, String field) {
		// Null rows give an empty, mutable list rather than null.
		List<Long> ids = new ArrayList<>(rows == null ? 0 : rows.size());
		if (rows != null) {
			for (DynamicObject row : rows) {
				// One entry per row with duplicates kept, so the list size always equals the row
				// count.
				ids.add(row.getLong(field));
			}
		}
		return ids;
	}

	/**
	 * The id of a basedata item, or of the item of a multi-basedata row (which holds it under
	 * {@code fbasedataid}, its id under {@code fbasedataid_id}).
	 */
	static long basedataId(DynamicObject row) {
		// A plain basedata object has no fbasedataid property, so its own id is the answer.
		if (!row.containsProperty("fbasedataid")) {
			return row.getLong("id");
		}
		// When the referenced item is not loaded, the stored id column is read instead.
		return row.get("fbasedataid") != null ? row.getLong("fbasedataid") : row.getLong("fbasedataid_id");
	}
}
