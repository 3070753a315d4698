/* Stand-in for the host platform's data store: the in-memory database behind the ORM and the service helpers (not a host API). */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory store read from a JSON data file (format: README.md, "Data file"): rows per entity id, each entity
 * declaring its references (basedata), multi-basedata fields and entries. Queries take ORM select lists (dotted
 * paths through references, entries and multi-basedata items; aliases; expressions evaluated by {@link Expr}),
 * {@link QFilter} conditions and an order by; an entry or multi-basedata field named in the select list, the filters
 * or the order by flattens the result to one row per item (a header without items gives one row with nulls).
 */
public class DataStore {
	private static DataStore current;

	private static final Pattern PATH = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}(:\\d{2})?)?");

	/** An entity's or an entry's declaration; an entity also holds its rows. */
	static final class Def {
		final String name;
		final Map<String, String> refs = new LinkedHashMap<>();
		final Map<String, String> multi = new LinkedHashMap<>();
		final Map<String, String> types = new LinkedHashMap<>();
		final Map<String, Def> entries = new LinkedHashMap<>();
		final Set<String> fields = new LinkedHashSet<>();
		final List<Map<String, Object>> rows = new ArrayList<>();
		String app;
		String masterid;
		Map<String, Object> emptyRow; // what an empty reference reads, made when first needed

		Def(String name) {
			this.name = name;
		}
	}

	/** One result row before selection: the header row and the current item of each flattened collection path. */
	private static final class Ctx {
		final Map<String, Object> header;
		final Map<String, Object> bound;

		Ctx(Map<String, Object> header, Map<String, Object> bound) {
			this.header = header;
			this.bound = bound;
		}

		Ctx with(String path, Object item) {
			Map<String, Object> b = new HashMap<>(bound);
			b.put(path, item);
			return new Ctx(header, b);
		}
	}

	/** A select list item: output name, and a path or an expression. */
	private static final class Item {
		String name;
		String path;
		Expr expr;
	}

	private final Map<String, Def> entities = new LinkedHashMap<>();
	private final Map<String, Object> context = new LinkedHashMap<>();
	private final Map<String, Map<String, Map<String, Object>>> index = new HashMap<>();
	private final Map<String, MainEntityType> typeCache = new HashMap<>();
	private final Map<String, Expr> exprCache = new HashMap<>();

	/** Reads the data file, makes it the current store and returns it. */
	public static DataStore load(Path file) {
		try {
			current = fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			return current;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read data file " + file, e);
		}
	}

	/** A store from the data file's text (not made current). */
	@SuppressWarnings("unchecked")
	public static DataStore fromJson(String json) {
		DataStore store = new DataStore();
		Map<String, Object> top = (Map<String, Object>) StoreJson.parse(json);
		Map<String, Object> ctx = (Map<String, Object>) top.get("context");
		if (ctx != null) {
			ctx.forEach((k, v) -> store.context.put(k, scalar(null, v)));
		}
		Map<String, Object> ents = (Map<String, Object>) top.get("entities");
		if (ents != null) {
			ents.forEach((k, v) -> store.entities.put(k, readDef(k, (Map<String, Object>) v)));
		}
		for (Def d : store.entities.values()) {
			d.rows.forEach(r -> store.fillEmpty(d, r));
		}
		return store;
	}

	/** The current store (an empty one if none was loaded). */
	public static synchronized DataStore get() {
		if (current == null) {
			current = new DataStore();
		}
		return current;
	}

	/** The data file's "context" object: userId, orgId, now, ... */
	public Map<String, Object> settings() {
		return context;
	}

	// ------------------------------------------------------------------ reading the file

	@SuppressWarnings("unchecked")
	private static Def readDef(String name, Map<String, Object> m) {
		Def d = new Def(name);
		strings(m.get("refs"), d.refs);
		strings(m.get("multi"), d.multi);
		strings(m.get("types"), d.types);
		Map<String, Object> entries = (Map<String, Object>) m.get("entries");
		if (entries != null) {
			entries.forEach((k, v) -> d.entries.put(k, readDef(k, (Map<String, Object>) v)));
		}
		d.app = (String) m.get("app");
		d.masterid = (String) m.get("masterid");
		List<Object> rows = (List<Object>) m.get("rows");
		if (rows != null) {
			for (Object r : rows) {
				d.rows.add(convertRow(d, (Map<String, Object>) r));
			}
		}
		return d;
	}

	@SuppressWarnings("unchecked")
	private static void strings(Object m, Map<String, String> into) {
		if (m != null) {
			((Map<String, Object>) m).forEach((k, v) -> into.put(k, String.valueOf(v)));
		}
	}

	/** A row of the file as stored: typed scalars, ids for references, id lists for multi-basedata, entry row lists. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> convertRow(Def d, Map<String, Object> raw) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : raw.entrySet()) {
			String k = e.getKey();
			Object v = e.getValue();
			d.fields.add(k);
			if (d.entries.containsKey(k)) {
				List<Object> items = new ArrayList<>();
				int seq = 1;
				for (Object item : v instanceof List ? (List<Object>) v : Collections.emptyList()) {
					Map<String, Object> r = convertRow(d.entries.get(k), (Map<String, Object>) item);
					r.putIfAbsent("seq", seq);
					d.entries.get(k).fields.add("seq");
					seq++;
					items.add(r);
				}
				row.put(k, items);
			} else if (d.multi.containsKey(k)) {
				row.put(k, v instanceof List ? new ArrayList<>((List<Object>) v) : v == null ? new ArrayList<>() : new ArrayList<>(List.of(v)));
			} else {
				row.put(k, scalar(d.types.get(k), v));
			}
		}
		for (String k : d.entries.keySet()) {
			row.putIfAbsent(k, new ArrayList<>());
		}
		for (String k : d.multi.keySet()) {
			row.putIfAbsent(k, new ArrayList<>());
		}
		return row;
	}

	/**
	 * Gives the declared fields ("refs", "types") that a row leaves out or holds as null the value the host's tables hold
	 * for an empty field (see {@link #emptyValue}), and so on in its entry rows. Fields that nothing declares stay as the
	 * row holds them.
	 */
	@SuppressWarnings("unchecked")
	private void fillEmpty(Def d, Map<String, Object> row) {
		Set<String> declared = new LinkedHashSet<>(d.refs.keySet());
		declared.addAll(d.types.keySet());
		for (String k : declared) {
			Object v = emptyValue(d, k, null);
			if (v != null && row.get(k) == null) {
				row.put(k, v);
			}
		}
		for (Map.Entry<String, Def> e : d.entries.entrySet()) {
			for (Object item : (List<Object>) row.get(e.getKey())) {
				fillEmpty(e.getValue(), (Map<String, Object>) item);
			}
		}
	}

	/**
	 * An empty field as the host's tables hold it: a reference 0 ('' when the referenced entity's ids are text), a number
	 * 0, text '', a boolean false; null for a date and for a field of unknown kind. The kind is the declared one, else
	 * that of {@code held}, a value the rows hold.
	 */
	private Object emptyValue(Def d, String field, Object held) {
		if (d.refs.containsKey(field)) {
			Def target = entities.get(d.refs.get(field));
			return target != null && !target.rows.isEmpty() && target.rows.get(0).get("id") instanceof String ? "" : (Object) 0L;
		}
		String type = d.types.get(field);
		if (type != null) {
			return "date".equals(type) ? null : scalar(type, "boolean".equals(type) ? Boolean.FALSE : "string".equals(type) ? "" : 0L);
		}
		if (held instanceof Number) {
			return held instanceof BigDecimal ? BigDecimal.ZERO : held instanceof Integer ? (Object) 0 : 0L;
		}
		return held instanceof String ? "" : held instanceof Boolean ? Boolean.FALSE : null;
	}

	/** What an empty reference (id 0 or '') reads in its entity: each field declared or held by the rows as an empty one. */
	private Map<String, Object> emptyRow(Def d) {
		if (d.emptyRow != null) {
			return d.emptyRow;
		}
		Set<String> names = new LinkedHashSet<>(d.fields);
		names.addAll(d.refs.keySet());
		names.addAll(d.types.keySet());
		Map<String, Object> row = new HashMap<>();
		for (String k : names) {
			if (!d.entries.containsKey(k) && !d.multi.containsKey(k) && !"id".equals(k)) {
				row.put(k, emptyValue(d, k, sample(d, d, k)));
			}
		}
		d.emptyRow = row;
		return row;
	}

	/** A scalar of the file as stored: by the declared type, else dates from "yyyy-MM-dd[ HH:mm[:ss]]" text. */
	private static Object scalar(String type, Object v) {
		if (v == null) {
			return null;
		}
		if (type == null) {
			return v instanceof String && DATE.matcher((String) v).matches() ? parseDate((String) v) : v;
		}
		switch (type) {
		case "date":
			return v instanceof String ? parseDate((String) v) : v;
		case "decimal":
			return new BigDecimal(v.toString());
		case "long":
			return new BigDecimal(v.toString()).longValueExact();
		case "int":
			return new BigDecimal(v.toString()).intValueExact();
		case "string":
			return v.toString();
		case "boolean":
			return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
		default:
			throw new IllegalArgumentException("data file: unknown type '" + type + "'");
		}
	}

	private static Date parseDate(String s) {
		Date d = Expr.toDate(s);
		if (d == null) {
			throw new IllegalArgumentException("data file: bad date " + s);
		}
		return d;
	}

	// ------------------------------------------------------------------ rows by id

	/** Ids compare by value: 5, 5L and "5" are one key. */
	private static String idKey(Object id) {
		if (id instanceof DynamicObject) {
			id = ((DynamicObject) id).getPkValue();
		}
		if (id instanceof Number) {
			BigDecimal d = new BigDecimal(id.toString());
			return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
		}
		return String.valueOf(id).trim();
	}

	/** The stored row of the entity with that id, null when none. */
	private Map<String, Object> row(String entity, Object id) {
		Def d = entities.get(entity);
		if (d == null || id == null) {
			return null;
		}
		Map<String, Map<String, Object>> byId = index.computeIfAbsent(entity, e -> {
			Map<String, Map<String, Object>> m = new HashMap<>();
			for (Map<String, Object> r : d.rows) {
				m.putIfAbsent(idKey(r.get("id")), r);
			}
			return m;
		});
		return byId.get(idKey(id));
	}

	// ------------------------------------------------------------------ queries

	/** As QueryServiceHelper.query: one DynamicObject per result row, values under the item names (aliases or the text). */
	public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
		List<Item> items = items(selectFields);
		List<Object[]> rows = select(entity, items, filters, orderBy, -1);
		DynamicObjectType type = new DynamicObjectType(entity);
		DynamicObjectCollection out = new DynamicObjectCollection(type, null);
		for (Object[] r : rows) {
			DynamicObject o = new DynamicObject(type);
			for (int i = 0; i < items.size(); i++) {
				o.set(items.get(i).name, r[i]);
			}
			out.add(o);
		}
		return out;
	}

	/** As QueryServiceHelper.queryDataSet; {@code top} limits the rows (-1 for all). */
	public DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
		List<Item> items = items(selectFields);
		List<Object[]> rows = select(entity, items, filters, orderBy, top);
		Field[] fields = new Field[items.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(items.get(i).name, columnType(entity, items.get(i), rows, i));
		}
		return new MemDataSet(new RowMeta(fields), rows);
	}

	/** The ids of the matching header rows, each once, in order; {@code limit} -1 for all. */
	public List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
		List<Object[]> rows = select(entity, items("id"), filters, orderBy, -1);
		Map<String, Object> ids = new LinkedHashMap<>();
		for (Object[] r : rows) {
			if (limit >= 0 && ids.size() >= limit) {
				break;
			}
			ids.putIfAbsent(idKey(r[0]), r[0]);
		}
		return new ArrayList<>(ids.values());
	}

	/** Whole objects (as {@link #loadSingle}) of the header rows that pass the filters, in order. */
	public DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object id : queryPrimaryKeys(entity, filters, orderBy, -1)) {
			out.add(loadSingle(entity, id));
		}
		return out.toArray(new DynamicObject[0]);
	}

	private List<Item> items(String selectFields) {
		List<Item> items = new ArrayList<>();
		for (String part : Expr.splitTopLevel(selectFields == null ? "" : selectFields)) {
			String[] ea = Expr.splitAlias(part);
			Item it = new Item();
			String text = ea[0].trim();
			it.name = ea[1] != null ? ea[1].trim() : text;
			if (PATH.matcher(text).matches() && !text.matches("(?i)null|true|false")) {
				it.path = text;
			} else {
				it.expr = expr(text);
			}
			items.add(it);
		}
		return items;
	}

	private Expr expr(String text) {
		return exprCache.computeIfAbsent(text, Expr::parse);
	}

	/** The selected rows: flattened, filtered, evaluated, ordered and cut to {@code top}. */
	private List<Object[]> select(String entity, List<Item> items, QFilter[] filters, String orderBy, int top) {
		Def d = entities.get(entity);
		if (d == null) {
			return new ArrayList<>();
		}
		Set<String> paths = new LinkedHashSet<>();
		for (Item it : items) {
			namesIn(it.path != null ? it.path : it.expr.toString(), paths);
		}
		List<QFilter> fs = new ArrayList<>();
		for (QFilter f : filters == null ? new QFilter[0] : filters) {
			if (f != null) {
				fs.add(f);
				filterNames(f, paths);
			}
		}
		List<String[]> order = new ArrayList<>();
		for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
			String[] w = part.trim().split("\\s+");
			if (!w[0].isEmpty()) {
				order.add(new String[] { w[0], w.length > 1 ? w[1].toLowerCase() : "asc" });
				if (itemIndex(items, w[0]) < 0) {
					paths.add(w[0]);
				}
			}
		}
		List<Object[][]> rows = new ArrayList<>(); // the row, its order-by keys
		for (Ctx c : contexts(d, paths)) {
			Function<String, Object> names = n -> resolve(c, d, n);
			boolean pass = true;
			for (int i = 0; pass && i < fs.size(); i++) {
				pass = test(names, fs.get(i));
			}
			if (!pass) {
				continue;
			}
			Object[] r = new Object[items.size()];
			for (int i = 0; i < r.length; i++) {
				Item it = items.get(i);
				r[i] = it.path != null ? resolve(c, d, it.path) : it.expr.eval(names);
			}
			Object[] k = new Object[order.size()];
			for (int i = 0; i < k.length; i++) {
				int at = itemIndex(items, order.get(i)[0]);
				k[i] = at >= 0 ? r[at] : resolve(c, d, order.get(i)[0]);
			}
			rows.add(new Object[][] { r, k });
		}
		rows.sort((a, b) -> {
			for (int i = 0; i < order.size(); i++) {
				int r = Expr.compare(a[1][i], b[1][i]);
				if (r != 0) {
					return "desc".equals(order.get(i)[1]) ? -r : r;
				}
			}
			return 0;
		});
		List<Object[]> out = new ArrayList<>();
		for (Object[][] p : rows.subList(0, top >= 0 ? Math.min(top, rows.size()) : rows.size())) {
			out.add(p[0]);
		}
		return out;
	}

	private static int itemIndex(List<Item> items, String name) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).name.equals(name)) {
				return i;
			}
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).name.equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The identifiers and paths of an expression text (quoted text skipped); extra words do no harm. */
	private static void namesIn(String text, Set<String> into) {
		Matcher m = PATH.matcher(text.replaceAll("'[^']*'", "''"));
		while (m.find()) {
			into.add(m.group());
		}
	}

	private static void filterNames(QFilter f, Set<String> into) {
		if (f.isExpression() || f.getProperty() != null) {
			namesIn(f.getProperty(), into);
		}
		for (QFilter.QFilterNest n : f.getNests()) {
			filterNames(n.getFilter(), into);
		}
	}

	/** One context per header row, multiplied out over every collection (entry, multi-basedata) that the paths cross. */
	@SuppressWarnings("unchecked")
	private List<Ctx> contexts(Def d, Set<String> paths) {
		Set<String> colls = new LinkedHashSet<>();
		for (String p : paths) {
			collections(d, p, colls);
		}
		List<String> sorted = new ArrayList<>(colls);
		sorted.sort(Comparator.comparingInt(p -> p.split("\\.").length));
		List<Ctx> list = new ArrayList<>();
		for (Map<String, Object> r : d.rows) {
			list.add(new Ctx(r, new HashMap<>()));
		}
		for (String cp : sorted) {
			int dot = cp.lastIndexOf('.');
			String parent = dot < 0 ? "" : cp.substring(0, dot);
			String last = cp.substring(dot + 1);
			List<Ctx> next = new ArrayList<>();
			for (Ctx c : list) {
				Object holder = parent.isEmpty() ? c.header : c.bound.get(parent);
				Object items = holder instanceof Map ? ((Map<String, Object>) holder).get(last) : null;
				if (items instanceof List && !((List<Object>) items).isEmpty()) {
					for (Object item : (List<Object>) items) {
						next.add(c.with(cp, item));
					}
				} else {
					next.add(c.with(cp, null));
				}
			}
			list = next;
		}
		return list;
	}

	/** Adds the collection paths ("entryentity", "entryentity.subentryentity", "mulfield") that a path crosses. */
	private static void collections(Def d, String path, Set<String> into) {
		Def cur = d;
		String prefix = "";
		for (String s : path.split("\\.")) {
			String full;
			String e = find(cur.entries.keySet(), s);
			if (e != null) {
				full = prefix.isEmpty() ? e : prefix + "." + e;
				into.add(full);
				cur = cur.entries.get(e);
				prefix = full;
				continue;
			}
			String m = find(cur.multi.keySet(), s);
			if (m != null) {
				into.add(prefix.isEmpty() ? m : prefix + "." + m);
			}
			return;
		}
	}

	/** The declared name that matches, exactly or else ignoring case; null when none. */
	private static String find(Collection<String> names, String name) {
		if (names.contains(name)) {
			return name;
		}
		for (String n : names) {
			if (n.equalsIgnoreCase(name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * The value of a path in a context. A reference reads as its id ("org", "org.id", "org_id") and is followed into
	 * the referenced row ("org.name", "costaccount.calpolicy.currency"); an entry reads the context's current entry
	 * row ("entryentity.qty", "entryentity" alone is its id); a multi-basedata field the current item's id
	 * ("mulfield", "mulfield.fbasedataid", "mulfield.fbasedataid_id") or a field of that item ("mulfield.fbasedataid.number").
	 * Entries and multi-basedata fields of a referenced row read as null; an empty reference (0 or '') reads its entity's
	 * fields as empty ones ({@link #emptyRow}).
	 */
	@SuppressWarnings("unchecked")
	private Object resolve(Ctx c, Def top, String path) {
		String[] segs = path.trim().split("\\.");
		Def cur = top;
		Object holder = c.header;
		String prefix = "";
		boolean viaRef = false;
		for (int k = 0; k < segs.length; k++) {
			if (!(holder instanceof Map)) {
				return null;
			}
			Map<String, Object> h = (Map<String, Object>) holder;
			String s = segs[k];
			boolean last = k == segs.length - 1;
			String e = find(cur.entries.keySet(), s);
			if (e != null) {
				String full = prefix.isEmpty() ? e : prefix + "." + e;
				Object item = viaRef ? null : c.bound.get(full);
				if (last) {
					return item instanceof Map ? ((Map<String, Object>) item).get("id") : null;
				}
				holder = item;
				cur = cur.entries.get(e);
				prefix = full;
				continue;
			}
			String m = find(cur.multi.keySet(), s);
			String r = m != null ? null : find(cur.refs.keySet(), s);
			if (m != null || r != null) {
				Object id;
				String target;
				if (m != null) {
					id = viaRef ? null : c.bound.get(prefix.isEmpty() ? m : prefix + "." + m);
					target = cur.multi.get(m);
					if (!last && (segs[k + 1].equalsIgnoreCase("fbasedataid") || segs[k + 1].equalsIgnoreCase("fbasedataid_id"))) {
						k++;
						last = k == segs.length - 1;
					}
				} else {
					id = h.get(r);
					target = cur.refs.get(r);
				}
				if (last || (k == segs.length - 2 && segs[k + 1].equalsIgnoreCase("id"))) {
					return id;
				}
				holder = row(target, id);
				cur = entities.get(target);
				viaRef = true;
				if (cur == null) {
					return null;
				}
				if (holder == null && ("0".equals(idKey(id)) || "".equals(idKey(id)))) {
					holder = emptyRow(cur);
				}
				continue;
			}
			if (last && s.length() > 3 && s.toLowerCase().endsWith("_id")) {
				String base = find(cur.refs.keySet(), s.substring(0, s.length() - 3));
				if (base != null) {
					return h.get(base);
				}
			}
			String f = find(h.keySet(), s);
			return last && f != null ? h.get(f) : null;
		}
		return null;
	}

	/** A result column's type: from the values, else from the declaration or the data. */
	private DataType columnType(String entity, Item it, List<Object[]> rows, int col) {
		for (Object[] r : rows) {
			if (r[col] != null) {
				return Expr.typeOf(r[col]);
			}
		}
		DataType t = it.path != null ? declaredType(entity, it.path) : it.expr.type(n -> declaredType(entity, n));
		if (t == null && it.path != null && it.path.toLowerCase().matches("(.*[._])?id")) {
			t = DataType.LongType;
		}
		return t == null ? DataType.StringType : t;
	}

	/** The type of a path without a result row: references and ids are Long; plain fields by "types" or any stored value. */
	private DataType declaredType(String entity, String path) {
		Def cur = entities.get(entity);
		String[] segs = path.split("\\.");
		for (int k = 0; cur != null && k < segs.length; k++) {
			String s = segs[k];
			boolean last = k == segs.length - 1;
			String e = find(cur.entries.keySet(), s);
			if (e != null) {
				cur = cur.entries.get(e);
				if (last) {
					return DataType.LongType;
				}
				continue;
			}
			String m = find(cur.multi.keySet(), s);
			String r = m != null ? null : find(cur.refs.keySet(), s);
			if (m != null || r != null) {
				if (m != null && !last && segs[k + 1].toLowerCase().startsWith("fbasedataid")) {
					k++;
					last = k == segs.length - 1;
				}
				if (last || (k == segs.length - 2 && segs[k + 1].equalsIgnoreCase("id"))) {
					return DataType.LongType;
				}
				cur = entities.get(m != null ? cur.multi.get(m) : cur.refs.get(r));
				continue;
			}
			if (!last) {
				return null;
			}
			if (s.toLowerCase().endsWith("_id") || s.equalsIgnoreCase("id")) {
				return DataType.LongType;
			}
			String ty = cur.types.get(find(cur.types.keySet(), s));
			if (ty != null) {
				return Expr.typeName(ty);
			}
			return Expr.typeOf(sample(entities.get(entity), cur, s));
		}
		return null;
	}

	/** Any stored non-null value of the field in the (entity or entry) declaration, null when none. */
	@SuppressWarnings("unchecked")
	private static Object sample(Def d, Def target, String field) {
		for (Map<String, Object> r : d.rows) {
			Object v = sampleIn(d, r, target, field);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Object sampleIn(Def d, Map<String, Object> r, Def target, String field) {
		if (d == target) {
			String f = find(r.keySet(), field);
			return f == null ? null : r.get(f);
		}
		for (Map.Entry<String, Def> e : d.entries.entrySet()) {
			for (Object item : (List<Object>) r.getOrDefault(e.getKey(), Collections.emptyList())) {
				Object v = sampleIn(e.getValue(), (Map<String, Object>) item, target, field);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ filters

	/** A filter with its nested filters, left to right: ((cond op1 nest1) op2 nest2) ... */
	private boolean test(Function<String, Object> names, QFilter f) {
		if (f == null) {
			return true;
		}
		boolean r = cond(names, f);
		for (QFilter.QFilterNest n : f.getNests()) {
			r = QFilter.OR.equalsIgnoreCase(n.getOp()) ? r || test(names, n.getFilter()) : r && test(names, n.getFilter());
		}
		return r;
	}

	private boolean cond(Function<String, Object> names, QFilter f) {
		if (f.isExpression()) {
			return Expr.isTrue(expr(f.getProperty()).eval(names));
		}
		String p = f.getProperty().trim();
		Object left = p.matches("-?\\d+") ? (Object) Long.valueOf(p) : names.apply(p);
		return compare(left, f.getCP(), f.getValue());
	}

	/**
	 * One condition: {@code =, ==, !=, <>, <, <=, >, >=, in, not in, is null, is not null, like, not like}. A missing value
	 * compares as the empty value of the other side's kind (0, '', false), as in the host's tables where empty fields
	 * hold those; "is null" holds for null and blank text. "in" takes a collection, an array or a single value.
	 */
	private static boolean compare(Object left, String cp, Object value) {
		String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
		left = plain(left);
		switch (op) {
		case "is null":
			return left == null || left instanceof String && ((String) left).trim().isEmpty();
		case "is not null":
			return !compare(left, "is null", null);
		case "in":
		case "not in":
			boolean found = false;
			for (Object v : values(value)) {
				found |= v != null && Expr.compare(orEmpty(left, v), v) == 0;
			}
			return found == "in".equals(op);
		case "like":
		case "not like":
			return left != null && Expr.like(left, String.valueOf(plain(value))) == "like".equals(op);
		default:
			Object v = plain(value);
			if (v == null) {
				return false;
			}
			Object l = orEmpty(left, v);
			if (l == null) {
				return "!=".equals(op) || "<>".equals(op);
			}
			return Expr.holds(op, Expr.compare(l, v));
		}
	}

	private static Object orEmpty(Object left, Object other) {
		if (left != null) {
			return left;
		}
		if (other instanceof Number) {
			return 0L;
		}
		if (other instanceof Boolean) {
			return Boolean.FALSE;
		}
		return other instanceof String ? "" : null;
	}

	private static List<Object> values(Object value) {
		List<Object> out = new ArrayList<>();
		if (value instanceof Collection) {
			for (Object v : (Collection<?>) value) {
				out.add(plain(v));
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				out.add(plain(Array.get(value, i)));
			}
		} else {
			out.add(plain(value));
		}
		return out;
	}

	/** Objects as their ids, characters as text. */
	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof Character ? v.toString() : v;
	}

	// ------------------------------------------------------------------ whole objects

	/**
	 * The whole row as a DynamicObject of the entity's type: references as the referenced rows' objects (so
	 * "costaccount.calpolicy.currency" resolves), multi-basedata fields as collections of rows holding "fbasedataid"
	 * and "fbasedataid_id", entries as collections; null when there is no such row. Each call gives new objects.
	 */
	public DynamicObject loadSingle(String entity, Object id) {
		return object(entity, id, new HashMap<>());
	}

	private DynamicObject object(String entity, Object id, Map<String, DynamicObject> made) {
		Map<String, Object> r = row(entity, id);
		if (r == null) {
			return null;
		}
		String key = entity + "#" + idKey(id);
		DynamicObject o = made.get(key);
		if (o == null) {
			o = new DynamicObject(entityType(entity));
			made.put(key, o);
			fill(o, entities.get(entity), r, made);
		}
		return o;
	}

	@SuppressWarnings("unchecked")
	private void fill(DynamicObject o, Def d, Map<String, Object> r, Map<String, DynamicObject> made) {
		DynamicObjectType t = o.getDynamicObjectType();
		for (String k : d.refs.keySet()) {
			o.set(k, object(d.refs.get(k), r.get(k), made));
		}
		for (Map.Entry<String, Object> e : r.entrySet()) {
			String k = e.getKey();
			if (d.entries.containsKey(k)) {
				DynamicObjectType it = (DynamicObjectType) ((EntryProp) t.getProperty(k)).getDynamicCollectionItemPropertyType();
				DynamicObjectCollection c = new DynamicObjectCollection(it, null);
				for (Object item : (List<Object>) e.getValue()) {
					DynamicObject row = new DynamicObject(it);
					fill(row, d.entries.get(k), (Map<String, Object>) item, made);
					c.add(row);
				}
				o.set(k, c);
			} else if (d.multi.containsKey(k)) {
				DynamicObjectType it = (DynamicObjectType) ((MulBasedataProp) t.getProperty(k)).getItemType();
				MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(it, null);
				for (Object id : (List<Object>) e.getValue()) {
					DynamicObject row = new DynamicObject(it);
					row.set("fbasedataid", object(d.multi.get(k), id, made));
					row.set("fbasedataid_id", id);
					c.add(row);
				}
				o.set(k, c);
			} else if (!d.refs.containsKey(k)) {
				o.set(k, e.getValue());
			}
		}
	}

	/** Writes an object back: the row with its id gets the object's values (a new row when there is none). */
	public void save(DynamicObject o) {
		String entity = o.getDynamicObjectType() == null ? null : o.getDynamicObjectType().getName();
		Def d = entities.get(entity);
		if (d == null) {
			throw new IllegalArgumentException("cannot save: entity " + entity + " is not in the data file");
		}
		Map<String, Object> values = rowOf(d, o);
		Map<String, Object> r = row(entity, values.get("id"));
		d.emptyRow = null;
		if (r == null) {
			d.rows.add(convertRow(d, values));
			fillEmpty(d, d.rows.get(d.rows.size() - 1));
			index.remove(entity);
		} else {
			r.putAll(values);
			fillEmpty(d, r);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> rowOf(Def d, DynamicObject o) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			String k = p.getName();
			Object v = o.get(k);
			if (d.entries.containsKey(k)) {
				List<Object> items = new ArrayList<>();
				for (DynamicObject item : v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v) {
					items.add(rowOf(d.entries.get(k), item));
				}
				r.put(k, items);
			} else if (d.multi.containsKey(k)) {
				List<Object> ids = new ArrayList<>();
				for (DynamicObject item : v == null ? new DynamicObjectCollection() : (DynamicObjectCollection) v) {
					ids.add(item.get("fbasedataid_id") != null ? item.get("fbasedataid_id") : plain(item.get("fbasedataid")));
				}
				r.put(k, ids);
			} else if (!(v instanceof DynamicObjectCollection) && !k.endsWith("_id")) {
				r.put(k, plain(v));
			}
		}
		return r;
	}

	// ------------------------------------------------------------------ entity types

	/**
	 * The entity's type from its declaration: "id" (the primary key: LongProp, VarcharProp for text ids), plain fields,
	 * references (BasedataProp with "<name>_id"), multi-basedata (MulBasedataProp) and entries (EntryProp). With
	 * "masterid" declared it is a BasedataEntityType. An entity the file lacks but a form definition
	 * (forms/&lt;id&gt;.json on the class path) has gets a bare type with the form's app; else null.
	 */
	public synchronized MainEntityType entityType(String entity) {
		MainEntityType t = typeCache.get(entity);
		if (t != null || entity == null) {
			return t;
		}
		Def d = entities.get(entity);
		if (d == null) {
			FormDef form = formDef(entity);
			if (form == null) {
				return null;
			}
			t = new MainEntityType(entity, form.app);
			t.getProperties().add(idProp(false));
		} else {
			t = d.masterid != null ? new BasedataEntityType(entity, d.app, d.masterid, 1) : new MainEntityType(entity, d.app);
			Object anId = d.rows.isEmpty() ? null : d.rows.get(0).get("id");
			t.getProperties().add(idProp(anId instanceof String));
			fillType(t, d);
		}
		typeCache.put(entity, t);
		return t;
	}

	private static DynamicSimpleProperty idProp(boolean text) {
		DynamicSimpleProperty p = text ? new VarcharProp() : new LongProp();
		p.setName("id");
		p.setPrimaryKey(true);
		return p;
	}

	private static void fillType(DynamicObjectType t, Def d) {
		Set<String> names = new LinkedHashSet<>(d.fields);
		names.addAll(d.types.keySet());
		names.addAll(d.refs.keySet());
		names.addAll(d.multi.keySet());
		names.addAll(d.entries.keySet());
		for (String k : names) {
			if (t.getProperty(k) != null) {
				continue;
			}
			if (d.refs.containsKey(k)) {
				t.getProperties().add(basedataProp(k, d.refs.get(k)));
			} else if (d.multi.containsKey(k)) {
				DynamicObjectType it = new DynamicObjectType(k);
				it.getProperties().add(basedataProp("fbasedataid", d.multi.get(k)));
				MulBasedataProp p = new MulBasedataProp(k, it);
				p.setBaseEntityId(d.multi.get(k));
				t.getProperties().add(p);
			} else if (d.entries.containsKey(k)) {
				DynamicObjectType it = new DynamicObjectType(k);
				it.getProperties().add(idProp(false));
				fillType(it, d.entries.get(k));
				t.getProperties().add(new EntryProp(k, it));
			} else {
				DynamicSimpleProperty p = "string".equals(d.types.get(k)) ? new VarcharProp() : new DynamicSimpleProperty();
				p.setName(k);
				t.getProperties().add(p);
			}
		}
	}

	/** A reference property and, after it in the type, its id property "<name>_id" (a LongProp). */
	private static BasedataProp basedataProp(String name, String entity) {
		BasedataProp p = new BasedataProp();
		p.setName(name);
		p.setBaseEntityId(entity);
		LongProp id = new LongProp();
		id.setName(name + "_id");
		p.setRefIdProp(id);
		return p;
	}

	/** The form definition of that id, null when there is none. */
	private static FormDef formDef(String formId) {
		try {
			return FormDef.load(formId);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
