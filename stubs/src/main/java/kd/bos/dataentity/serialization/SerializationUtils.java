/* Stand-in for the host platform's SerializationUtils (kd.bos.dataentity.serialization): not the real API, only the members this project calls. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

/** JSON to objects. Whole numbers read as Long (they are ids); arrays as List (Set when a Set is asked for). */
public class SerializationUtils {

	private SerializationUtils() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> cls) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		Object parsed = JSONSerializer.toJSON(json);
		if (Set.class.isAssignableFrom(cls)) {
			return (T) new LinkedHashSet<>((Collection<Object>) plain(parsed));
		}
		if (Collection.class.isAssignableFrom(cls) || Map.class.isAssignableFrom(cls)) {
			return (T) plain(parsed);
		}
		return (T) JSONObject.toBean((JSONObject) parsed, cls);
	}

	/** JSON values to plain Java ones. */
	private static Object plain(Object v) {
		if (v instanceof JSONArray) {
			List<Object> list = new ArrayList<>();
			for (Object item : (JSONArray) v) {
				list.add(plain(item));
			}
			return list;
		}
		if (v instanceof JSONObject) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Object key : ((JSONObject) v).keySet()) {
				map.put((String) key, plain(((JSONObject) v).get(key)));
			}
			return map;
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return ((Number) v).longValue();
		}
		return v instanceof JSONNull ? null : v;
	}
}
