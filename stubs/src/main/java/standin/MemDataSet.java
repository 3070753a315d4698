/* Stand-in for the host platform's data-set engine (kd.bos.algo.DataSet over rows in memory): not the real engine, only what this project calls. */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A data set over rows in memory. The rows never change: every operation reads all of them from the start
 * and returns a new set, so a set can be used by several operations; hasNext/next keep a cursor and
 * {@link #copy()} gives a fresh one. Expressions are evaluated by {@link Expr}.
 */
public class MemDataSet implements DataSet {

	private final RowMeta meta;
	private final List<Object[]> rows;
	private int cursor;

	/** Rows in row-meta order; the list and the arrays are not changed afterwards. */
	public MemDataSet(RowMeta meta, List<Object[]> rows) {
		this.meta = meta;
		this.rows = Collections.unmodifiableList(rows);
	}

	/** Any data set as a MemDataSet (all of its rows, read from a copy). */
	public static MemDataSet of(DataSet ds) {
		if (ds instanceof MemDataSet) {
			return (MemDataSet) ds;
		}
		DataSet c = ds.copy();
		int n = c.getRowMeta().getFieldCount();
		List<Object[]> rows = new ArrayList<>();
		while (c.hasNext()) {
			Row r = c.next();
			Object[] v = new Object[n];
			for (int i = 0; i < n; i++) {
				v[i] = r.get(i);
			}
			rows.add(v);
		}
		return new MemDataSet(c.getRowMeta(), rows);
	}

	/** All rows, whatever the cursor (read-only). */
	public List<Object[]> rows() {
		return rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return meta;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public DataSet copy() {
		return new MemDataSet(meta, rows);
	}

	@Override
	public boolean hasNext() {
		return cursor < rows.size();
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException("no more rows");
		}
		return new MemRow(meta, rows.get(cursor++));
	}

	/** This set's own cursor: iterating reads the set once. */
	@Override
	public java.util.Iterator<Row> iterator() {
		return this;
	}

	@Override
	public DataSet select(String... exprs) {
		List<String> items = new ArrayList<>();
		for (String e : exprs) {
			items.addAll(Expr.splitTopLevel(e));
		}
		Projection p = new Projection();
		Function<String, DataType> types = types(meta, null);
		for (String item : items) {
			p.add(item, types);
		}
		return p.apply(rows, meta);
	}

	@Override
	public DataSet filter(String expr) {
		return filter(expr, null);
	}

	@Override
	public DataSet filter(String expr, Map<String, Object> params) {
		Expr e = Expr.parse(expr);
		e.type(types(meta, params));
		Names names = new Names(meta, params);
		List<Object[]> out = new ArrayList<>();
		for (Object[] r : rows) {
			names.row = r;
			if (Expr.isTrue(e.eval(names))) {
				out.add(r);
			}
		}
		return new MemDataSet(meta, out);
	}

	@Override
	public DataSet addField(String expr, String alias) {
		return addFields(new String[] { expr }, new String[] { alias });
	}

	@Override
	public DataSet addFields(String[] exprs, String[] aliases) {
		Projection p = all(meta);
		for (int i = 0; i < exprs.length; i++) {
			p.add(Expr.parse(exprs[i]), aliases[i], types(meta, null));
		}
		return p.apply(rows, meta);
	}

	@Override
	public DataSet addNullField(String... fields) {
		Projection p = all(meta);
		for (String f : fields) {
			p.add(Expr.parse("null"), f, null);
			p.types.set(p.types.size() - 1, DataType.StringType);
		}
		return p.apply(rows, meta);
	}

	@Override
	public DataSet removeFields(String... fields) {
		Projection p = new Projection();
		Field[] in = meta.getFields();
		for (int i = 0; i < in.length; i++) {
			boolean drop = false;
			for (String f : fields) {
				drop |= in[i].getName().equalsIgnoreCase(f.trim());
			}
			if (!drop) {
				p.column(i, in[i]);
			}
		}
		return p.apply(rows, meta);
	}

	@Override
	public DataSet orderBy(String[] fields) {
		return new MemDataSet(meta, sort(meta, rows, fields));
	}

	static List<Object[]> sort(RowMeta meta, List<Object[]> rows, String[] fields) {
		List<Expr> keys = new ArrayList<>();
		List<Boolean> desc = new ArrayList<>();
		List<String> items = new ArrayList<>();
		for (String f : fields) {
			// an item may itself list several keys ("a desc,b")
			items.addAll(Expr.splitTopLevel(f));
		}
		for (String f : items) {
			String s = f.trim();
			String low = s.toLowerCase(Locale.ROOT);
			boolean d = low.endsWith(" desc");
			if (d || low.endsWith(" asc")) {
				s = s.substring(0, s.lastIndexOf(' ')).trim();
			}
			Expr e = Expr.parse(s);
			e.type(types(meta, null));
			keys.add(e);
			desc.add(d);
		}
		List<Object[]> out = new ArrayList<>(rows);
		Names a = new Names(meta, null);
		Names b = new Names(meta, null);
		out.sort((x, y) -> {
			a.row = x;
			b.row = y;
			for (int i = 0; i < keys.size(); i++) {
				int c = Expr.compare(keys.get(i).eval(a), keys.get(i).eval(b));
				if (c != 0) {
					return desc.get(i) ? -c : c;
				}
			}
			return 0;
		});
		return out;
	}

	@Override
	public GroupbyDataSet groupBy(String... fields) {
		return new Grouping(this, fields);
	}

	@Override
	public JoinDataSet join(DataSet right) {
		return join(right, JoinType.INNER);
	}

	@Override
	public JoinDataSet join(DataSet right, JoinType type) {
		return new Join(this, of(right), type);
	}

	@Override
	public JoinDataSet leftJoin(DataSet right) {
		return join(right, JoinType.LEFT);
	}

	@Override
	public DataSet union(DataSet... others) {
		List<Object[]> out = new ArrayList<>(rows);
		for (DataSet o : others) {
			MemDataSet m = of(o);
			if (m.meta.getFieldCount() != meta.getFieldCount()) {
				throw new IllegalArgumentException("union of " + meta.getFieldCount() + " and " + m.meta.getFieldCount()
						+ " columns: " + Arrays.toString(meta.getFieldNames()) + " / " + Arrays.toString(m.meta.getFieldNames()));
			}
			for (Object[] r : m.rows) {
				out.add(widen(r));
			}
		}
		return new MemDataSet(meta, out);
	}

	/** Another set's row in this set's column types: whole numbers widened to Long or BigDecimal where the column says so. */
	private Object[] widen(Object[] r) {
		Object[] c = r;
		for (int i = 0; i < r.length; i++) {
			DataType t = meta.getFields()[i].getDataType();
			boolean whole = r[i] instanceof Integer || r[i] instanceof Long;
			if (r[i] instanceof Integer && t == DataType.LongType || whole && t == DataType.BigDecimalType) {
				c = c == r ? r.clone() : c;
				c[i] = t == DataType.LongType ? (Object) Long.valueOf((Integer) r[i]) : BigDecimal.valueOf(((Number) r[i]).longValue());
			}
		}
		return c;
	}

	@Override
	public DataSet distinct() {
		Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
		for (Object[] r : rows) {
			seen.putIfAbsent(key(r, null), r);
		}
		return new MemDataSet(meta, new ArrayList<>(seen.values()));
	}

	private static final Pattern AGG = Pattern.compile("(?is)(sum|max|min|avg|count)\\s*\\((.*)\\)");

	/** "select items [group by keys]" over this set (no FROM); aggregate items are sum/max/min/avg/count(expr). */
	@Override
	public DataSet executeSql(String sql) {
		String s = sql.trim();
		if (!s.toLowerCase(Locale.ROOT).startsWith("select ")) {
			throw new IllegalArgumentException("executeSql needs 'select ...': " + sql);
		}
		s = s.substring(7);
		Matcher g = Pattern.compile("(?is)\\sgroup\\s+by\\s").matcher(s);
		List<String> keys = new ArrayList<>();
		if (g.find()) {
			keys = Expr.splitTopLevel(s.substring(g.end()));
			s = s.substring(0, g.start());
		}
		List<String> items = Expr.splitTopLevel(s);
		List<String> aggs = new ArrayList<>();
		Projection p = new Projection();
		Function<String, DataType> types = types(meta, null);
		for (String item : items) {
			String[] ea = Expr.splitAlias(item);
			Matcher m = AGG.matcher(ea[0]);
			boolean agg = m.matches();
			Expr e = Expr.parse(agg ? m.group(2) : ea[0]);
			// without an alias an aggregate of a column keeps the column's name, of anything else the item's text
			p.add(e, ea[1] == null && e.identifier() == null ? ea[0] : ea[1], types);
			String kind = agg ? m.group(1).toLowerCase(Locale.ROOT) : null;
			aggs.add(kind);
			if (kind != null) {
				int last = p.types.size() - 1;
				p.types.set(last, aggType(kind, p.types.get(last)));
			}
		}
		if (keys.isEmpty() && !aggs.stream().anyMatch(a -> a != null)) {
			return select(items.toArray(new String[0]));
		}
		Map<List<Object>, List<Object[]>> groups = group(rows, meta, keys.toArray(new String[0]));
		if (keys.isEmpty() && groups.isEmpty()) {
			groups.put(Collections.emptyList(), new ArrayList<>());
		}
		Names n = new Names(meta, null);
		List<Object[]> out = new ArrayList<>();
		for (List<Object[]> grp : groups.values()) {
			Object[] o = new Object[items.size()];
			for (int i = 0; i < o.length; i++) {
				if (aggs.get(i) == null) {
					n.row = grp.isEmpty() ? null : grp.get(0);
					o[i] = p.exprs.get(i).eval(n);
				} else {
					List<Object> vals = new ArrayList<>();
					for (Object[] r : grp) {
						n.row = r;
						vals.add(p.exprs.get(i).eval(n));
					}
					o[i] = aggregate(aggs.get(i), vals);
				}
			}
			out.add(o);
		}
		return new MemDataSet(p.meta(out), out);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(Arrays.toString(meta.getFieldNames()));
		for (Object[] r : rows) {
			sb.append('\n').append(Arrays.toString(r));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ engine helpers

	/** The type of column {@code col}: the static one if known, else the first non-null value's, else String. */
	static DataType typeOf(DataType known, List<Object[]> rows, int col) {
		if (known != null) {
			return known;
		}
		for (Object[] r : rows) {
			if (r[col] != null) {
				return Expr.typeOf(r[col]);
			}
		}
		return DataType.StringType;
	}

	/** Column types by name (exactly, then ignoring case); a parameter has no type; any other name fails. */
	static Function<String, DataType> types(RowMeta meta, Map<String, Object> params) {
		return name -> {
			int i = meta.getFieldIndex(name, false);
			if (i >= 0) {
				return meta.getFields()[i].getDataType();
			}
			if (params != null && param(params, name) != NO_PARAM) {
				return Expr.typeOf(param(params, name));
			}
			throw new IllegalArgumentException("Field '" + name + "' not found in " + Arrays.toString(meta.getFieldNames()));
		};
	}

	private static final Object NO_PARAM = new Object();

	private static Object param(Map<String, Object> params, String name) {
		if (params.containsKey(name)) {
			return params.get(name);
		}
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getKey().equalsIgnoreCase(name)) {
				return e.getValue();
			}
		}
		return NO_PARAM;
	}

	/** Resolves names against one row (set {@link #row}); a null row gives null for every column. */
	static final class Names implements Function<String, Object> {
		final RowMeta meta;
		final Map<String, Object> params;
		final Map<String, Integer> index = new HashMap<>();
		Object[] row;

		Names(RowMeta meta, Map<String, Object> params) {
			this.meta = meta;
			this.params = params;
		}

		int indexOf(String name) {
			return index.computeIfAbsent(name, n -> meta.getFieldIndex(n, false));
		}

		@Override
		public Object apply(String name) {
			int i = indexOf(name);
			if (i >= 0) {
				return row == null ? null : row[i];
			}
			Object p = params == null ? NO_PARAM : param(params, name);
			if (p == NO_PARAM) {
				throw new IllegalArgumentException("Field '" + name + "' not found in " + Arrays.toString(meta.getFieldNames()));
			}
			return p;
		}
	}

	/** Output columns: expressions with names and types. */
	static final class Projection {
		final List<Expr> exprs = new ArrayList<>();
		final List<String> names = new ArrayList<>();
		final List<DataType> types = new ArrayList<>();
		final List<Integer> columns = new ArrayList<>(); // an input column copied as it is, or null

		void column(int index, Field f) {
			exprs.add(null);
			names.add(f.getName());
			types.add(f.getDataType());
			columns.add(index);
		}

		/** "expr [as] alias" item; the name is the alias, else the column name, else the text. */
		void add(String item, Function<String, DataType> columnTypes) {
			String[] ea = Expr.splitAlias(item);
			add(Expr.parse(ea[0]), ea[1], columnTypes);
		}

		/** {@code columnTypes} gives the type of a name in the expression (null: the type is set afterwards). */
		void add(Expr e, String alias, Function<String, DataType> columnTypes) {
			exprs.add(e);
			names.add(alias != null ? alias.trim() : e.identifier() != null ? e.identifier() : e.toString().trim());
			types.add(columnTypes == null ? null : e.type(columnTypes));
			columns.add(null);
		}

		/** The projection of each row of {@code meta}. */
		MemDataSet apply(List<Object[]> rows, RowMeta meta) {
			Names n = new Names(meta, null);
			List<Object[]> out = new ArrayList<>(rows.size());
			for (Object[] r : rows) {
				n.row = r;
				Object[] o = new Object[exprs.size()];
				for (int i = 0; i < o.length; i++) {
					o[i] = columns.get(i) != null ? r[columns.get(i)] : exprs.get(i).eval(n);
				}
				out.add(o);
			}
			return new MemDataSet(meta(out), out);
		}

		RowMeta meta(List<Object[]> out) {
			Field[] fields = new Field[exprs.size()];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new Field(names.get(i), typeOf(types.get(i), out, i));
			}
			return new RowMeta(fields);
		}
	}

	/** A projection of all columns as they are. */
	static Projection all(RowMeta meta) {
		Projection p = new Projection();
		Field[] in = meta.getFields();
		for (int i = 0; i < in.length; i++) {
			p.column(i, in[i]);
		}
		return p;
	}

	/** A row's values at the indexes (all when null) as a key: equal numbers of any type are equal. */
	static List<Object> key(Object[] r, int[] idx) {
		List<Object> k = new ArrayList<>();
		if (idx == null) {
			for (Object v : r) {
				k.add(Expr.key(v));
			}
		} else {
			for (int i : idx) {
				k.add(Expr.key(r[i]));
			}
		}
		return k;
	}

	static int[] indexes(RowMeta meta, String[] fields) {
		int[] idx = new int[fields.length];
		for (int i = 0; i < fields.length; i++) {
			idx[i] = meta.getFieldIndex(fields[i].trim());
		}
		return idx;
	}

	/** Rows by key tuple, groups in order of first appearance. */
	static Map<List<Object>, List<Object[]>> group(List<Object[]> rows, RowMeta meta, String[] keys) {
		int[] idx = indexes(meta, keys);
		Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] r : rows) {
			groups.computeIfAbsent(key(r, idx), k -> new ArrayList<>()).add(r);
		}
		return groups;
	}

	/** sum / avg / max / min / count of values; sum, avg, max and min skip nulls and give null for no values. */
	static Object aggregate(String kind, List<Object> values) {
		if ("count".equals(kind)) {
			return values.stream().filter(v -> v != null).count();
		}
		Object best = null;
		BigDecimal sum = null;
		boolean integral = true;
		int n = 0;
		for (Object v : values) {
			if (v == null) {
				continue;
			}
			n++;
			if ("max".equals(kind) || "min".equals(kind)) {
				int c = best == null ? 1 : Expr.compare(v, best);
				if ("max".equals(kind) ? c > 0 : c < 0) {
					best = v;
				}
			} else {
				integral &= v instanceof Long || v instanceof Integer;
				sum = sum == null ? Expr.toDecimal(v) : sum.add(Expr.toDecimal(v));
			}
		}
		if ("max".equals(kind) || "min".equals(kind)) {
			return best;
		}
		if (sum == null) {
			return null;
		}
		if ("avg".equals(kind)) {
			return trim(sum.divide(BigDecimal.valueOf(n), Math.max(Expr.DIV_SCALE, sum.scale()), RoundingMode.HALF_UP), sum.scale());
		}
		return integral ? (Object) sum.longValue() : sum;
	}

	/** The column type of an aggregate over a column of type {@code in}; null when unknown (the values then tell). */
	static DataType aggType(String kind, DataType in) {
		switch (kind) {
			case "count":
				return DataType.LongType;
			case "avg":
				return DataType.BigDecimalType;
			case "sum":
				return in == DataType.LongType || in == DataType.IntegerType ? DataType.LongType : in == null ? null : DataType.BigDecimalType;
			default:
				return in; // max, min, maxP
		}
	}

	/** Drops trailing zeros down to {@code minScale} digits. */
	static BigDecimal trim(BigDecimal d, int minScale) {
		BigDecimal s = d.stripTrailingZeros();
		return s.scale() < minScale ? s.setScale(minScale) : s.scale() < 0 ? s.setScale(0) : s;
	}

	// ------------------------------------------------------------------ row, grouping, join

	/** A row of a MemDataSet. */
	static final class MemRow implements Row {
		private final RowMeta meta;
		private final Object[] values;

		MemRow(RowMeta meta, Object[] values) {
			this.meta = meta;
			this.values = values;
		}

		@Override
		public Object get(int index) {
			return values[index];
		}

		@Override
		public Object get(String field) {
			return values[meta.getFieldIndex(field)];
		}

		@Override
		public String toString() {
			return Arrays.toString(values);
		}
	}

	/** groupBy(keys) with aggregators: the key columns then one column per aggregator. */
	static final class Grouping implements GroupbyDataSet {
		private final MemDataSet src;
		private final String[] keys;
		private final String[] aliases; // "field alias" keys name their column anew
		private final List<String[]> aggs = new ArrayList<>(); // kind, field, output name, value field (maxP)

		Grouping(MemDataSet src, String[] keys) {
			this.src = src;
			this.keys = keys == null ? new String[0] : keys.clone();
			this.aliases = new String[this.keys.length];
			for (int i = 0; i < this.keys.length; i++) {
				String[] ea = Expr.splitAlias(this.keys[i]);
				this.keys[i] = ea[0];
				this.aliases[i] = ea[1];
			}
			indexes(src.meta, this.keys);
		}

		/** True once an aggregator was added. */
		boolean aggregates() {
			return !aggs.isEmpty();
		}

		private GroupbyDataSet agg(String kind, String field, String alias, String valueField) {
			if (!"count".equals(kind)) {
				src.meta.getFieldIndex(field.trim());
			}
			aggs.add(new String[] { kind, field.trim(), alias.trim(), valueField });
			return this;
		}

		@Override
		public GroupbyDataSet sum(String field) {
			return agg("sum", field, field, null);
		}

		@Override
		public GroupbyDataSet sum(String field, String alias) {
			return agg("sum", field, alias, null);
		}

		@Override
		public GroupbyDataSet max(String field) {
			return agg("max", field, field, null);
		}

		@Override
		public GroupbyDataSet max(String field, String alias) {
			return agg("max", field, alias, null);
		}

		@Override
		public GroupbyDataSet avg(String field) {
			return agg("avg", field, field, null);
		}

		/** As the host: the number of the group's rows in a column named {@code field}; no column is read. */
		@Override
		public GroupbyDataSet count(String field) {
			return agg("count", field, field, null);
		}

		@Override
		public GroupbyDataSet maxP(String maxField, String valueField) {
			src.meta.getFieldIndex(valueField.trim());
			return agg("maxP", maxField, valueField, valueField.trim());
		}

		@Override
		public DataSet finish() {
			RowMeta meta = src.meta;
			int[] keyIdx = indexes(meta, keys);
			List<Object[]> out = new ArrayList<>();
			for (List<Object[]> grp : group(src.rows, meta, keys).values()) {
				Object[] o = new Object[keyIdx.length + aggs.size()];
				for (int i = 0; i < keyIdx.length; i++) {
					o[i] = grp.get(0)[keyIdx[i]];
				}
				for (int a = 0; a < aggs.size(); a++) {
					String[] ag = aggs.get(a);
					if ("count".equals(ag[0])) {
						o[keyIdx.length + a] = (long) grp.size();
						continue;
					}
					int f = meta.getFieldIndex(ag[1]);
					if ("maxP".equals(ag[0])) {
						int v = meta.getFieldIndex(ag[3]);
						Object[] best = null;
						for (Object[] r : grp) {
							if (r[f] != null && (best == null || Expr.compare(r[f], best[f]) > 0)) {
								best = r;
							}
						}
						o[keyIdx.length + a] = best == null ? null : best[v];
					} else {
						List<Object> vals = new ArrayList<>();
						for (Object[] r : grp) {
							vals.add(r[f]);
						}
						o[keyIdx.length + a] = aggregate(ag[0], vals);
					}
				}
				out.add(o);
			}
			Field[] fields = new Field[keyIdx.length + aggs.size()];
			Field[] in = meta.getFields();
			for (int i = 0; i < keyIdx.length; i++) {
				fields[i] = new Field(aliases[i] != null ? aliases[i] : in[keyIdx[i]].getName(), in[keyIdx[i]].getDataType());
			}
			for (int a = 0; a < aggs.size(); a++) {
				String[] ag = aggs.get(a);
				DataType t = "count".equals(ag[0]) ? DataType.LongType : aggType(ag[0], in[meta.getFieldIndex(ag[3] != null ? ag[3] : ag[1])].getDataType());
				fields[keyIdx.length + a] = new Field(ag[2], typeOf(t, out, keyIdx.length + a));
			}
			return new MemDataSet(new RowMeta(fields), out);
		}
	}

	/** A join: key pairs (null keys match nothing), then the output columns of each side. */
	static final class Join implements JoinDataSet {
		private final MemDataSet left;
		private final MemDataSet right;
		private final JoinType type;
		private final List<String[]> on = new ArrayList<>();
		private String[] leftSel;
		private String[] rightSel;
		private String[] bothSel;

		Join(MemDataSet left, MemDataSet right, JoinType type) {
			this.left = left;
			this.right = right;
			this.type = type;
		}

		@Override
		public JoinDataSet on(String leftField, String rightField) {
			left.meta.getFieldIndex(leftField.trim());
			right.meta.getFieldIndex(rightField.trim());
			on.add(new String[] { leftField.trim(), rightField.trim() });
			return this;
		}

		@Override
		public JoinDataSet select(String[] leftFields, String[] rightFields) {
			leftSel = leftFields == null ? new String[0] : leftFields;
			rightSel = rightFields == null ? new String[0] : rightFields;
			bothSel = null;
			return this;
		}

		@Override
		public JoinDataSet select(String... fields) {
			bothSel = fields;
			return this;
		}

		@Override
		public DataSet finish() {
			String[] lk = new String[on.size()];
			String[] rk = new String[on.size()];
			for (int i = 0; i < lk.length; i++) {
				lk[i] = on.get(i)[0];
				rk[i] = on.get(i)[1];
			}
			int[] li = indexes(left.meta, lk);
			int[] ri = indexes(right.meta, rk);
			Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
			for (Object[] r : right.rows) {
				List<Object> k = key(r, ri);
				if (!k.contains(null)) {
					byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
				}
			}
			List<Object[][]> pairs = new ArrayList<>();
			Set<Object[]> matchedRight = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
			for (Object[] l : left.rows) {
				List<Object> k = key(l, li);
				List<Object[]> m = k.contains(null) ? null : byKey.get(k);
				if (m != null) {
					for (Object[] r : m) {
						pairs.add(new Object[][] { l, r });
						matchedRight.add(r);
					}
				} else if (type == JoinType.LEFT) {
					pairs.add(new Object[][] { l, null });
				}
			}
			if (type == JoinType.RIGHT) {
				for (Object[] r : right.rows) {
					if (!matchedRight.contains(r)) {
						pairs.add(new Object[][] { null, r });
					}
				}
			}
			return project(pairs);
		}

		private MemDataSet project(List<Object[][]> pairs) {
			Projection p = new Projection();
			List<Integer> side = new ArrayList<>(); // 0 left first, 1 right first
			if (bothSel == null && leftSel == null) {
				leftSel = left.meta.getFieldNames();
				rightSel = right.meta.getFieldNames();
			}
			String[][] lists = bothSel != null ? new String[][] { bothSel } : new String[][] { leftSel, rightSel };
			for (int s = 0; s < lists.length; s++) {
				RowMeta first = s == 0 ? left.meta : right.meta;
				Function<String, DataType> firstTypes = types(first, null);
				Function<String, DataType> secondTypes = types(s == 0 ? right.meta : left.meta, null);
				for (String sel : lists[s]) {
					for (String item : Expr.splitTopLevel(sel)) {
						p.add(item, n -> first.getFieldIndex(n, false) >= 0 ? firstTypes.apply(n) : secondTypes.apply(n));
						side.add(s);
					}
				}
			}
			Names ln = new Names(left.meta, null);
			Names rn = new Names(right.meta, null);
			// an item of a side's list reads that side's columns, and the other side's when it has no such column
			Function<String, Object> leftFirst = n -> ln.indexOf(n) >= 0 ? ln.apply(n) : rn.apply(n);
			Function<String, Object> rightFirst = n -> rn.indexOf(n) >= 0 ? rn.apply(n) : ln.apply(n);
			List<Object[]> out = new ArrayList<>();
			for (Object[][] pair : pairs) {
				ln.row = pair[0];
				rn.row = pair[1];
				Object[] o = new Object[p.exprs.size()];
				for (int i = 0; i < o.length; i++) {
					o[i] = p.exprs.get(i).eval(side.get(i) == 0 ? leftFirst : rightFirst);
				}
				out.add(o);
			}
			return new MemDataSet(p.meta(out), out);
		}
	}
}
