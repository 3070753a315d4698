package kd.macc.cad.common.constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Id values of the report parameters that travel as JSON: a JSON reader fills a List&lt;Long&gt;
 * or Map&lt;String, Long&gt; property with whatever number type it made, so the setters bring them
 * back to Long.
 */
final class ParamValues {

	/**
	 * Holds only static helpers, so instances are never made.
	 */
	private ParamValues() {
	}

	/** A new list of the values as Long (numbers by value, text parsed); null stays null. */
	static List<Long> toLongList(List<?> values) {
		if (values == null) {
			return null;
		}
		List<Long> result = new ArrayList<>(values.size());
		for (Object value : values) {
			result.add(toLong(value));
		}
		return result;
	}

	/** A new map with the values as Long; null stays null. */
	static Map<String, Long> toLongMap(Map<String, ?> values) {
		if (values == null) {
			return null;
		}
		// A LinkedHashMap keeps the source map's iteration order.
		Map<String, Long> result = new LinkedHashMap<>();
		for (Map.Entry<String, ?> entry : values.entrySet()) {
			result.put(entry.getKey(), toLong(entry.getValue()));
		}
		return result;
	}

	private static Long toLong(Object value) {
		// Null passes through, so the result may hold null entries.
		if (value == null || value instanceof Long) {
			return (Long) value;
		}
		if (value instanceof Number) {
			// Fractional values are truncated; for example, 12.9 becomes 12.
			return ((Number) value).longValue();
		}
		// Text is trimmed first, so " 42 " gives 42. Text that is not a number throws
		// NumberFormatException and fails the whole setter.
		return Long.valueOf(value.toString().trim());
	}
}
