package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Builds an in-condition over a long value list in batches.
 */
public class InFilterHelper {

	private InFilterHelper() {
	}

	/**
	 * {@code field compare values}, the values split into chunks of {@code batchSize}: the chunk
	 * conditions are OR-ed ("in") or AND-ed ("not in"). An empty list gives one condition on the
	 * empty list ("in" matches nothing). A new filter on each call.
	 */
	public static QFilter getQFilterByBachSize(String field, List<?> values, String compare, int batchSize) {
		if (values == null || values.isEmpty()) {
			return new QFilter(field, compare, new ArrayList<>(0));
		}
		// A batch size of 0 or less puts all values into one chunk.
		int size = batchSize > 0 ? batchSize : values.size();
		// The operator text decides the joining: every "not in" chunk must hold, so they are
		// AND-ed, while "in" chunks are OR-ed. For example, 5 values in batches of 2 give chunks
		// of 2, 2 and 1.
		boolean negated = compare != null && compare.trim().toLowerCase().startsWith("not");
		QFilter result = null;
		for (int from = 0; from < values.size(); from += size) {
			// Each chunk is copied, so the filter holds no view of the caller's list.
			List<Object> chunk = new ArrayList<>(values.subList(from, Math.min(from + size, values.size())));
			QFilter part = new QFilter(field, compare, chunk);
			if (result == null) {
				result = part;
			} else if (negated) {
				result.and(part);
			} else {
				result.or(part);
			}
		}
		return result;
	}
}
