/* Stand-in for the host platform's data-set expression language: the one evaluator used by the data-set engine, the ORM select lists and the filters. */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;

/**
 * One parsed expression of the data-set expression language: literals (0, 0L, 0.00, 'text', null, true,
 * false), column names and dotted paths (case-insensitive lookup is the caller's), + - * /, comparisons
 * (= == != <> < <= > >=, "= null" is a null test), is [not] null, [not] in (...), [not] like, and/or/not,
 * case when ... end, cast(x as String|Integer|Long|BigDecimal|Timestamp) and the functions concat, round,
 * abs, contains, to_date, now. Comparisons with null give null, and a filter keeps only true rows.
 */
public final class Expr {

	/** Digits kept by a division (and an average). */
	static final int DIV_SCALE = 10;

	private final String text;
	private final Node root;

	private Expr(String text, Node root) {
		this.text = text;
		this.root = root;
	}

	/** One expression, no alias. */
	public static Expr parse(String text) {
		Parser p = new Parser(text);
		Node n = p.expr();
		if (p.peek().kind != 'E') {
			throw p.error("unexpected '" + p.peek().text + "'");
		}
		return new Expr(text, n);
	}

	/** The value for one row; {@code names} gives the value of a column, path or parameter name. */
	public Object eval(Function<String, Object> names) {
		return root.eval(names);
	}

	/** The name when the expression is a bare column name or path, else null. */
	public String identifier() {
		return root instanceof Ident ? ((Ident) root).name : null;
	}

	/** The result's column type as far as it is known without data ({@code names} gives a column's type or null). */
	public DataType type(Function<String, DataType> names) {
		return root.type(names);
	}

	@Override
	public String toString() {
		return text;
	}

	// ------------------------------------------------------------------ list helpers

	/** Splits on the commas outside parentheses and quotes; items trimmed, empty ones dropped. */
	public static List<String> splitTopLevel(String list) {
		List<String> out = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i <= list.length(); i++) {
			char c = i < list.length() ? list.charAt(i) : ',';
			if (quoted) {
				quoted = c != '\'';
			} else if (c == '\'') {
				quoted = true;
			} else if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				String item = list.substring(start, i).trim();
				if (!item.isEmpty()) {
					out.add(item);
				}
				start = i + 1;
			}
		}
		return out;
	}

	/** "x + 1 as y" and "x + 1 y" give {"x + 1", "y"}; no alias gives {"x", null}. */
	public static String[] splitAlias(String item) {
		List<Token> toks = new Parser(item).tokens;
		int n = toks.size() - 1; // last is the end token
		if (n >= 2) {
			Token last = toks.get(n - 1);
			Token before = toks.get(n - 2);
			if (last.kind == 'I' && last.text.indexOf('.') < 0) {
				if (before.isKeyword("AS") && n >= 3) {
					return new String[] { item.substring(0, before.pos).trim(), last.text };
				}
				boolean endsOperand = before.kind == 'I' || before.kind == 'N' || before.kind == 'S' || before.isOp(")")
						|| before.isKeyword("END") || before.isKeyword("NULL") || before.isKeyword("TRUE")
						|| before.isKeyword("FALSE");
				if (endsOperand) {
					return new String[] { item.substring(0, last.pos).trim(), last.text };
				}
			}
		}
		return new String[] { item.trim(), null };
	}

	// ------------------------------------------------------------------ value rules

	/** Orders two values: numbers across Long/Integer/BigDecimal, strings, dates, booleans; null first. */
	public static int compare(Object a, Object b) {
		a = a instanceof Character ? a.toString() : a;
		b = b instanceof Character ? b.toString() : b;
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			Boolean x = toBoolean(a);
			Boolean y = toBoolean(b);
			if (x != null && y != null) {
				return Boolean.compare(x, y);
			}
		}
		if (a instanceof Number || b instanceof Number) {
			BigDecimal x = parseDecimal(a);
			BigDecimal y = parseDecimal(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		if (a instanceof Date || b instanceof Date) {
			Date x = toDate(a);
			Date y = toDate(b);
			if (x != null && y != null) {
				return Long.compare(x.getTime(), y.getTime());
			}
		}
		return toText(a).compareTo(toText(b));
	}

	/** True only for Boolean true, a non-zero number or the text "true". */
	public static boolean isTrue(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toDecimal(v).signum() != 0;
		}
		return v instanceof String && "true".equalsIgnoreCase(((String) v).trim());
	}

	/** SQL like: % any run of characters, _ one character; null never matches. */
	public static boolean like(Object value, String pattern) {
		if (value == null || pattern == null) {
			return false;
		}
		StringBuilder re = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(toText(value)).matches();
	}

	/** A value as a key for grouping, joining and distinct: equal numbers of any type and equal dates are equal. */
	public static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = toDecimal(v);
			return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return v instanceof Character ? v.toString() : v;
	}

	/** Text of a value: numbers without exponent, dates as yyyy-MM-dd HH:mm:ss. */
	public static String toText(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return v.toString();
	}

	/** The column type of a value (null for null). */
	public static DataType typeOf(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof Long) {
			return DataType.LongType;
		}
		if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return DataType.IntegerType;
		}
		if (v instanceof Number) {
			return DataType.BigDecimalType;
		}
		if (v instanceof Date) {
			return DataType.DateType;
		}
		return v instanceof Boolean ? DataType.BooleanType : DataType.StringType;
	}

	static BigDecimal toDecimal(Object v) {
		if (v == null || v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
			return BigDecimal.valueOf(((Number) v).longValue());
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		BigDecimal d = parseDecimal(v);
		if (d == null) {
			throw new IllegalArgumentException("not a number: '" + v + "'");
		}
		return d;
	}

	private static BigDecimal parseDecimal(Object v) {
		if (v instanceof Number) {
			return toDecimal(v);
		}
		try {
			return new BigDecimal(v.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Boolean toBoolean(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return toDecimal(v).signum() != 0;
		}
		String s = v.toString().trim();
		if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
			return true;
		}
		return "0".equals(s) || "false".equalsIgnoreCase(s) ? false : null;
	}

	/** A date, or text starting "yyyy-MM-dd[ HH:mm[:ss]]" read as one; null for other text. */
	static Date toDate(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		String s = v.toString().trim();
		for (String p : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(p).parse(s);
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	private static boolean integral(Object v) {
		return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
	}

	static Object arith(char op, Object a, Object b) {
		if (op == '+' && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)) {
			return (a == null ? "" : toText(a)) + (b == null ? "" : toText(b));
		}
		if (a == null || b == null) {
			return null;
		}
		if (op != '/' && integral(a) && integral(b)) {
			long x = ((Number) a).longValue();
			long y = ((Number) b).longValue();
			long r = op == '+' ? x + y : op == '-' ? x - y : x * y;
			return a instanceof Integer && b instanceof Integer && r == (int) r ? (Object) (int) r : (Object) r;
		}
		BigDecimal x = toDecimal(a);
		BigDecimal y = toDecimal(b);
		switch (op) {
			case '+':
				return x.add(y);
			case '-':
				return x.subtract(y);
			case '*':
				return x.multiply(y);
			default:
				return y.signum() == 0 ? null : MemDataSet.trim(x.divide(y, Math.max(DIV_SCALE, x.scale()), RoundingMode.HALF_UP), Math.max(0, x.scale()));
		}
	}

	static Object cast(Object v, String type) {
		if (v == null) {
			return null;
		}
		switch (type.toLowerCase(Locale.ROOT)) {
			case "string":
			case "varchar":
				return toText(v);
			case "integer":
			case "int":
				return toDecimal(v instanceof String ? ((String) v).trim() : v).intValue();
			case "long":
				return toDecimal(v instanceof String ? ((String) v).trim() : v).longValue();
			case "bigdecimal":
			case "decimal":
				return toDecimal(v);
			case "timestamp":
			case "date":
				Date d = toDate(v);
				if (d == null) {
					throw new IllegalArgumentException("not a date: '" + v + "'");
				}
				return new Timestamp(d.getTime());
			case "boolean":
				return toBoolean(v);
			default:
				throw new IllegalArgumentException("cast to unknown type " + type);
		}
	}

	/** The column type of a type name (cast's Java names, the data file's declared types); String for any other. */
	static DataType typeName(String type) {
		switch (type.toLowerCase(Locale.ROOT)) {
			case "integer":
			case "int":
				return DataType.IntegerType;
			case "long":
				return DataType.LongType;
			case "bigdecimal":
			case "decimal":
				return DataType.BigDecimalType;
			case "timestamp":
			case "date":
				return DataType.DateType;
			case "boolean":
				return DataType.BooleanType;
			default:
				return DataType.StringType;
		}
	}

	/** Whether a comparison {@code op} (= == != <> < <= > >=) holds for the result {@code c} of {@link #compare}. */
	static boolean holds(String op, int c) {
		switch (op) {
			case "=":
			case "==":
				return c == 0;
			case "!=":
			case "<>":
				return c != 0;
			case "<":
				return c < 0;
			case "<=":
				return c <= 0;
			case ">":
				return c > 0;
			case ">=":
				return c >= 0;
			default:
				throw new IllegalArgumentException("comparison operator not known: " + op);
		}
	}

	// ------------------------------------------------------------------ tree

	private interface Node {
		Object eval(Function<String, Object> names);

		/** The static type, null when unknown. */
		default DataType type(Function<String, DataType> names) {
			return DataType.BooleanType;
		}
	}

	private static final class Lit implements Node {
		final Object value;

		Lit(Object value) {
			this.value = value;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			return value;
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			return typeOf(value);
		}
	}

	private static final class Ident implements Node {
		final String name;

		Ident(String name) {
			this.name = name;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			return names.apply(name);
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			return names.apply(name);
		}
	}

	private static final class Arith implements Node {
		final char op;
		final Node l;
		final Node r;

		Arith(char op, Node l, Node r) {
			this.op = op;
			this.l = l;
			this.r = r;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			return arith(op, l.eval(names), r.eval(names));
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			DataType a = l.type(names);
			DataType b = r.type(names);
			if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
				return DataType.StringType;
			}
			if (op == '/' || a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
				return DataType.BigDecimalType;
			}
			if (a == DataType.LongType || b == DataType.LongType) {
				return DataType.LongType; // Integer with Long gives a Long value
			}
			return a == DataType.IntegerType && b == DataType.IntegerType ? DataType.IntegerType : a == null ? b : a;
		}
	}

	private static final class Neg implements Node {
		final Node e;

		Neg(Node e) {
			this.e = e;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			Object v = e.eval(names);
			if (v == null) {
				return null;
			}
			if (v instanceof Integer) {
				return -(Integer) v;
			}
			return v instanceof Long ? (Object) (-(Long) v) : toDecimal(v).negate();
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			return e.type(names);
		}
	}

	/** Comparison; with a null literal on one side it is a null test. */
	private static final class Cmp implements Node {
		final String op;
		final Node l;
		final Node r;

		Cmp(String op, Node l, Node r) {
			this.op = op;
			this.l = l;
			this.r = r;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			Object a = l.eval(names);
			Object b = r.eval(names);
			if (a == null || b == null) {
				return null;
			}
			return holds(op, compare(a, b));
		}
	}

	private static final class IsNull implements Node {
		final Node e;
		final boolean not;

		IsNull(Node e, boolean not) {
			this.e = e;
			this.not = not;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			return (e.eval(names) == null) != not;
		}
	}

	private static final class In implements Node {
		final Node e;
		final List<Node> items;
		final boolean not;

		In(Node e, List<Node> items, boolean not) {
			this.e = e;
			this.items = items;
			this.not = not;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			Object v = e.eval(names);
			if (v == null) {
				return null;
			}
			for (Node item : items) {
				Object x = item.eval(names);
				if (x != null && compare(v, x) == 0) {
					return !not;
				}
			}
			return not;
		}
	}

	private static final class Like implements Node {
		final Node e;
		final Node pattern;
		final boolean not;

		Like(Node e, Node pattern, boolean not) {
			this.e = e;
			this.pattern = pattern;
			this.not = not;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			Object v = e.eval(names);
			Object p = pattern.eval(names);
			return v == null || p == null ? null : like(v, toText(p)) != not;
		}
	}

	/** and / or / not with SQL's three values (null = unknown). */
	private static final class Logic implements Node {
		final String op;
		final Node l;
		final Node r;

		Logic(String op, Node l, Node r) {
			this.op = op;
			this.l = l;
			this.r = r;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			Boolean a = truth(l.eval(names));
			if ("NOT".equals(op)) {
				return a == null ? null : !a;
			}
			boolean and = "AND".equals(op);
			if (a != null && a != and) {
				return a;
			}
			Boolean b = truth(r.eval(names));
			if (b != null && b != and) {
				return b;
			}
			return a == null || b == null ? null : and;
		}

		private static Boolean truth(Object v) {
			return v == null ? null : isTrue(v);
		}
	}

	private static final class Case implements Node {
		final List<Node> whens = new ArrayList<>();
		final List<Node> thens = new ArrayList<>();
		Node otherwise;

		@Override
		public Object eval(Function<String, Object> names) {
			for (int i = 0; i < whens.size(); i++) {
				if (isTrue(whens.get(i).eval(names))) {
					return thens.get(i).eval(names);
				}
			}
			return otherwise == null ? null : otherwise.eval(names);
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			List<Node> all = new ArrayList<>(thens);
			if (otherwise != null) {
				all.add(otherwise);
			}
			DataType t = null;
			for (Node n : all) {
				DataType x = n.type(names);
				if (x == DataType.BigDecimalType || x != null && t == null) {
					t = x;
				}
			}
			return t;
		}
	}

	private static final class Cast implements Node {
		final Node e;
		final String type;

		Cast(Node e, String type) {
			this.e = e;
			this.type = type;
		}

		@Override
		public Object eval(Function<String, Object> names) {
			return cast(e.eval(names), type);
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			return typeName(type);
		}
	}

	private static final class Call implements Node {
		final String fn;
		final List<Node> args;

		Call(String fn, List<Node> args) {
			this.fn = fn;
			this.args = args;
			int want = "now".equals(fn) ? 0 : "abs".equals(fn) ? 1 : "concat".equals(fn) ? -1 : 2;
			if (want >= 0 && args.size() != want || want < 0 && args.isEmpty()) {
				throw new IllegalArgumentException("function " + fn + " takes " + want + " argument(s), got " + args.size());
			}
		}

		@Override
		public Object eval(Function<String, Object> names) {
			List<Object> v = new ArrayList<>();
			for (Node a : args) {
				v.add(a.eval(names));
			}
			switch (fn) {
				case "concat":
					StringBuilder sb = new StringBuilder();
					for (Object x : v) {
						sb.append(x == null ? "" : toText(x));
					}
					return sb.toString();
				case "now":
					return kd.bos.servicehelper.TimeServiceHelper.now();
				case "abs":
					Object x = v.get(0);
					if (x instanceof Integer) {
						return Math.abs((Integer) x);
					}
					return x == null ? null : x instanceof Long ? (Object) Math.abs((Long) x) : toDecimal(x).abs();
				case "round":
					return v.get(0) == null ? null : toDecimal(v.get(0)).setScale(toDecimal(v.get(1)).intValue(), RoundingMode.HALF_UP);
				case "contains":
					return v.get(0) == null || v.get(1) == null ? null : toText(v.get(0)).contains(toText(v.get(1)));
				case "to_date":
					return v.get(0) == null ? null : toDate(toText(v.get(0)), toText(v.get(1)));
				default:
					throw new IllegalArgumentException("unknown function " + fn);
			}
		}

		private static Date toDate(String s, String pattern) {
			SimpleDateFormat f = new SimpleDateFormat(pattern.replace("hh", "HH"));
			f.setLenient(true);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException("to_date: '" + s + "' does not match '" + pattern + "'");
			}
		}

		@Override
		public DataType type(Function<String, DataType> names) {
			switch (fn) {
				case "concat":
					return DataType.StringType;
				case "now":
				case "to_date":
					return DataType.DateType;
				case "contains":
					return DataType.BooleanType;
				case "round":
					return DataType.BigDecimalType;
				default:
					return args.get(0).type(names);
			}
		}
	}

	// ------------------------------------------------------------------ parser

	private static final class Token {
		final char kind; // N number, S string, I identifier/path, K keyword, O operator, E end
		final String text;
		final Object value;
		final int pos;

		Token(char kind, String text, Object value, int pos) {
			this.kind = kind;
			this.text = text;
			this.value = value;
			this.pos = pos;
		}

		boolean isKeyword(String k) {
			return kind == 'K' && text.equals(k);
		}

		boolean isOp(String o) {
			return kind == 'O' && text.equals(o);
		}
	}

	private static final String KEYWORDS = " AND OR NOT IS NULL IN LIKE CASE WHEN THEN ELSE END CAST AS TRUE FALSE ";

	private static final class Parser {
		final String src;
		final List<Token> tokens = new ArrayList<>();
		int at;

		Parser(String src) {
			this.src = src;
			int i = 0;
			int n = src.length();
			while (i < n) {
				char c = src.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) {
					i++;
				} else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
					while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.')) {
						i++;
					}
					String num = src.substring(start, i);
					Object v;
					if (i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l') && num.indexOf('.') < 0) {
						v = Long.valueOf(num);
						i++;
					} else if (num.indexOf('.') >= 0) {
						v = new BigDecimal(num);
					} else {
						long l = Long.parseLong(num);
						v = l == (int) l ? (Object) (int) l : (Object) l;
					}
					tokens.add(new Token('N', src.substring(start, i), v, start));
				} else if (c == '\'') {
					StringBuilder sb = new StringBuilder();
					i++;
					while (true) {
						if (i >= n) {
							throw new IllegalArgumentException("unclosed quote in expression: " + src);
						}
						if (src.charAt(i) == '\'') {
							if (i + 1 < n && src.charAt(i + 1) == '\'') {
								sb.append('\'');
								i += 2;
								continue;
							}
							i++;
							break;
						}
						sb.append(src.charAt(i++));
					}
					tokens.add(new Token('S', src.substring(start, i), sb.toString(), start));
				} else if (Character.isLetter(c) || c == '_') {
					while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_'
							|| src.charAt(i) == '.' && i + 1 < n && (Character.isLetter(src.charAt(i + 1)) || src.charAt(i + 1) == '_'))) {
						i++;
					}
					String word = src.substring(start, i);
					String upper = word.toUpperCase(Locale.ROOT);
					boolean kw = word.indexOf('.') < 0 && KEYWORDS.contains(" " + upper + " ");
					tokens.add(new Token(kw ? 'K' : 'I', kw ? upper : word, null, start));
				} else {
					String two = i + 1 < n ? src.substring(i, i + 2) : "";
					String op = "==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two) ? two
							: String.valueOf(c);
					if ("=<>!+-*/(),".indexOf(op.charAt(0)) < 0 || "!".equals(op)) {
						throw new IllegalArgumentException("unexpected '" + c + "' at " + i + " in expression: " + src);
					}
					i += op.length();
					tokens.add(new Token('O', op, null, start));
				}
			}
			tokens.add(new Token('E', "<end>", null, n));
		}

		Token peek() {
			return tokens.get(at);
		}

		Token next() {
			return tokens.get(at++);
		}

		boolean acceptKeyword(String k) {
			if (peek().isKeyword(k)) {
				at++;
				return true;
			}
			return false;
		}

		boolean acceptOp(String o) {
			if (peek().isOp(o)) {
				at++;
				return true;
			}
			return false;
		}

		void expectOp(String o) {
			if (!acceptOp(o)) {
				throw error("expected '" + o + "' but found '" + peek().text + "'");
			}
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + peek().pos + " in expression: " + src);
		}

		Node expr() {
			Node n = and();
			while (acceptKeyword("OR")) {
				n = new Logic("OR", n, and());
			}
			return n;
		}

		Node and() {
			Node n = not();
			while (acceptKeyword("AND")) {
				n = new Logic("AND", n, not());
			}
			return n;
		}

		Node not() {
			return acceptKeyword("NOT") ? new Logic("NOT", not(), null) : predicate();
		}

		Node predicate() {
			Node l = add();
			Token t = peek();
			if (t.kind == 'O' && "= == != <> < <= > >=".contains(t.text)) {
				at++;
				Node r = add();
				boolean eq = "=".equals(t.text) || "==".equals(t.text);
				boolean ne = "!=".equals(t.text) || "<>".equals(t.text);
				if ((eq || ne) && (isNullLit(r) || isNullLit(l))) {
					return new IsNull(isNullLit(r) ? l : r, ne);
				}
				return new Cmp(t.text, l, r);
			}
			if (acceptKeyword("IS")) {
				boolean not = acceptKeyword("NOT");
				if (!acceptKeyword("NULL")) {
					throw error("expected NULL");
				}
				return new IsNull(l, not);
			}
			boolean not = acceptKeyword("NOT");
			if (acceptKeyword("IN")) {
				expectOp("(");
				List<Node> items = new ArrayList<>();
				if (!acceptOp(")")) {
					do {
						items.add(add());
					} while (acceptOp(","));
					expectOp(")");
				}
				return new In(l, items, not);
			}
			if (acceptKeyword("LIKE")) {
				return new Like(l, add(), not);
			}
			if (not) {
				throw error("expected IN or LIKE after NOT");
			}
			return l;
		}

		private static boolean isNullLit(Node n) {
			return n instanceof Lit && ((Lit) n).value == null;
		}

		Node add() {
			Node n = mul();
			while (peek().isOp("+") || peek().isOp("-")) {
				n = new Arith(next().text.charAt(0), n, mul());
			}
			return n;
		}

		Node mul() {
			Node n = unary();
			while (peek().isOp("*") || peek().isOp("/")) {
				n = new Arith(next().text.charAt(0), n, unary());
			}
			return n;
		}

		Node unary() {
			if (acceptOp("-")) {
				return new Neg(unary());
			}
			acceptOp("+");
			return primary();
		}

		Node primary() {
			Token t = next();
			switch (t.kind) {
				case 'N':
				case 'S':
					return new Lit(t.value);
				case 'I':
					if (acceptOp("(")) {
						List<Node> args = new ArrayList<>();
						if (!acceptOp(")")) {
							do {
								args.add(expr());
							} while (acceptOp(","));
							expectOp(")");
						}
						return new Call(t.text.toLowerCase(Locale.ROOT), args);
					}
					return new Ident(t.text);
				case 'O':
					if ("(".equals(t.text)) {
						Node n = expr();
						expectOp(")");
						return n;
					}
					break;
				case 'K':
					switch (t.text) {
						case "NULL":
							return new Lit(null);
						case "TRUE":
							return new Lit(Boolean.TRUE);
						case "FALSE":
							return new Lit(Boolean.FALSE);
						case "CASE":
							Case c = new Case();
							while (acceptKeyword("WHEN")) {
								c.whens.add(expr());
								if (!acceptKeyword("THEN")) {
									throw error("expected THEN");
								}
								c.thens.add(expr());
							}
							if (c.whens.isEmpty()) {
								throw error("expected WHEN");
							}
							if (acceptKeyword("ELSE")) {
								c.otherwise = expr();
							}
							if (!acceptKeyword("END")) {
								throw error("expected END");
							}
							return c;
						case "CAST":
							expectOp("(");
							Node e = expr();
							if (!acceptKeyword("AS") || peek().kind != 'I') {
								throw error("expected AS <type>");
							}
							String type = next().text;
							expectOp(")");
							return new Cast(e, type);
						default:
							break;
					}
					break;
				default:
					break;
			}
			at--;
			throw error("unexpected '" + t.text + "'");
		}
	}
}
