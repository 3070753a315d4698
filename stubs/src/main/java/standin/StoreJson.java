/* Stand-in for the host platform's data store: a plain JSON reader for the data file (not a host API). */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON text into plain Java values: objects as LinkedHashMap (key order kept), arrays as ArrayList, whole numbers
 * as Long, other numbers as BigDecimal (exact, no double rounding), strings, Boolean and null.
 */
final class StoreJson {
	private final String s;
	private int i;

	private StoreJson(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		StoreJson p = new StoreJson(text);
		Object v = p.value();
		p.blank();
		if (p.i < p.s.length()) {
			throw p.error("end of text expected");
		}
		return v;
	}

	private Object value() {
		blank();
		if (i >= s.length()) {
			throw error("value expected");
		}
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			blank();
			if (peek('}')) {
				return map;
			}
			do {
				blank();
				String key = string();
				blank();
				expect(':');
				map.put(key, value());
				blank();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			i++;
			blank();
			if (peek(']')) {
				return list;
			}
			do {
				list.add(value());
				blank();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return "null".equals(word) ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		// BigDecimal also accepts what JSON forbids, such as a leading + or 012.
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String num = s.substring(start, i);
		if (num.isEmpty()) {
			throw error("unexpected character '" + c + "'");
		}
		BigDecimal d = new BigDecimal(num);
		return num.matches("-?\\d+") && d.toBigInteger().bitLength() < 64 ? (Object) d.longValueExact() : d;
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (i < s.length() && s.charAt(i) != '"') {
			char c = s.charAt(i++);
			if (c == '\\') {
				char e = s.charAt(i++);
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				// Any other escaped character is kept as it is, so \" \\ and \/ come out as JSON
				// defines them, but an escape such as \x is also accepted here, where JSON rejects
				// it.
				default: sb.append(e);
				}
			} else {
				sb.append(c);
			}
		}
		expect('"');
		return sb.toString();
	}

	private void blank() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private boolean peek(char c) {
		if (i < s.length() && s.charAt(i) == c) {
			i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("'" + c + "' expected");
		}
	}

	private IllegalArgumentException error(String what) {
		int line = 1;
		for (int k = 0; k < i && k < s.length(); k++) {
			if (s.charAt(k) == '\n') {
				line++;
			}
		}
		return new IllegalArgumentException("data file, line " + line + ": " + what);
	}
}
