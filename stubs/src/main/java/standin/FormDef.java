/* Stand-in for the host platform's form metadata: not the real API, the plainest definition the forms runtime reads. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * A form's definition, read from the class path as {@code forms/<formId>.json}: id, caption, app, type ("report",
 * "form" or "list"), plugin classes, query plugin, template (kept raw for the template framework), filter fields,
 * entries with their fields, other control keys and report columns.
 */
public final class FormDef {
	/**
	 * A field of the data model: key, kind, base entity (basedata kinds), combo items, default value and the caption
	 * the host shows in the filter text (null when the definition gives none).
	 */
	public static final class Field {
		public final String key;
		public final String kind;
		public final String caption;
		public final String entity;
		public final List<String> items;
		public final Object dflt;

		Field(JSONObject o) {
			key = o.getString("key");
			kind = o.optString("kind", "text");
			caption = str(o, "caption");
			entity = str(o, "entity");
			items = strings(o.opt("items"));
			Object d = o.opt("default");
			dflt = d instanceof JSONNull ? null : d;
		}
	}

	/** A report column: key, caption, kind (text, number, date, basedata), base entity of a basedata column. */
	public static final class Column {
		public final String key;
		public final String caption;
		public final String kind;
		public final String entity;
		/** The caption of the column group this column stands in (consecutive columns of one group form it). */
		public final String group;
		public final boolean hide;

		Column(JSONObject o) {
			key = o.getString("key");
			caption = o.optString("caption", key);
			kind = o.optString("kind", "text");
			entity = str(o, "entity");
			group = str(o, "group");
			hide = o.optBoolean("hide");
		}
	}

	public final String id;
	public final String name;
	public final String app;
	public final String type;
	public final List<String> plugins;
	public final String query;
	/** The template report's handler and blocks as read (a JSON object), null when none. */
	public final Map<String, Object> template;
	public final List<Field> fields = new ArrayList<>();
	/** Entry key to its fields, in order. */
	public final Map<String, List<Field>> entries = new LinkedHashMap<>();
	public final List<String> controls;
	public final List<Column> columns = new ArrayList<>();

	@SuppressWarnings("unchecked")
	private FormDef(JSONObject o) {
		id = o.getString("id");
		name = o.optString("name", id);
		app = str(o, "app");
		type = o.optString("type", "report");
		plugins = strings(o.opt("plugins"));
		query = str(o, "query");
		Object t = o.opt("template");
		template = t instanceof JSONObject ? (Map<String, Object>) t : null;
		for (Object f : array(o.opt("fields"))) {
			fields.add(new Field((JSONObject) f));
		}
		Object e = o.opt("entries");
		if (e instanceof JSONObject) {
			for (Object k : ((JSONObject) e).keySet()) {
				List<Field> list = new ArrayList<>();
				for (Object f : array(((JSONObject) e).get(k))) {
					list.add(new Field((JSONObject) f));
				}
				entries.put(k.toString(), list);
			}
		}
		controls = strings(o.opt("controls"));
		for (Object c : array(o.opt("columns"))) {
			columns.add(new Column((JSONObject) c));
		}
	}

	/** The definition of the form, from {@code forms/<formId>.json} on the class path. */
	public static FormDef load(String formId) {
		try (InputStream in = FormDef.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("no form definition forms/" + formId + ".json on the class path");
			}
			return new FormDef(JSONObject.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
		} catch (IOException ex) {
			throw new IllegalStateException("cannot read the definition of " + formId, ex);
		}
	}

	/** The field of that key, in the header or in an entry; null when none. */
	public Field field(String key) {
		for (Field f : fields) {
			if (f.key.equals(key)) {
				return f;
			}
		}
		for (List<Field> list : entries.values()) {
			for (Field f : list) {
				if (f.key.equals(key)) {
					return f;
				}
			}
		}
		return null;
	}

	/** The entry holding the field, null for a header field. */
	public String entryOf(String key) {
		for (Map.Entry<String, List<Field>> e : entries.entrySet()) {
			for (Field f : e.getValue()) {
				if (f.key.equals(key)) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	private static String str(JSONObject o, String key) {
		Object v = o.opt(key);
		return v == null || v instanceof JSONNull ? null : v.toString();
	}

	private static List<?> array(Object v) {
		return v instanceof JSONArray ? (JSONArray) v : Collections.emptyList();
	}

	private static List<String> strings(Object v) {
		List<String> list = new ArrayList<>();
		for (Object x : array(v)) {
			list.add(x.toString());
		}
		return list;
	}
}
