/* Stand-in for the host platform itself: not the real API, the program's start that plays the host's part. */
package standin;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;

/**
 * Opens a form as a user would and runs the given steps in order, printing what each shows:
 * <pre>
 * ReportHost --data example/file.json [--app cad] formId step...
 *   param:name=value   a custom parameter the form is opened with (before any other step)
 *   field=value        sets a field (basedata by id, several ids comma-separated, dates yyyy-MM-dd)
 *   f7:field           opens a basedata field's picker and prints the rows it offers
 *   query              checks and runs the report's query, prints the columns and rows
 *   export             exports the shown rows, prints the file name and the exported rows
 *   link:row:field     clicks a hyperlink cell (rows from 1)
 *   click:key          clicks a control
 *   return:value       answers the form opened last with that text ({k=v,...} gives a map, [..] a list, nothing null)
 *   select:row[,row]   selects rows (from 1) of the form's entry grid
 *   op:key             runs an operation (confirm, cancel, ...)
 * </pre>
 * A parameter value in [..] is a list; whole numbers are Longs, true/false Booleans, the rest text.
 */
public final class ReportHost {
	private ReportHost() {
	}

	public static void main(String[] args) {
		if (!run(System.out::println, args)) {
			System.exit(1);
		}
	}

	/** Runs the same steps and returns everything printed. */
	public static String run(String... args) {
		StringBuilder s = new StringBuilder();
		run(line -> s.append(line).append('\n'), args);
		return s.toString();
	}

	/** Runs the arguments, printing each line to {@code out}; false when the form could not be opened. */
	public static boolean run(Consumer<String> out, String... args) {
		String data = null;
		String app = null;
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
			if ("--data".equals(args[i])) {
				data = args[i + 1];
			} else if ("--app".equals(args[i])) {
				app = args[i + 1];
			} else {
				break;
			}
		}
		if (i >= args.length) {
			out.accept("usage: ReportHost --data <file.json> [--app <app>] <formId> step...");
			return false;
		}
		String formId = args[i++];
		Map<String, Object> params = new LinkedHashMap<>();
		for (; i < args.length && args[i].startsWith("param:"); i++) {
			String p = args[i].substring("param:".length());
			int eq = p.indexOf('=');
			params.put(eq < 0 ? p : p.substring(0, eq), eq < 0 ? null : value(p.substring(eq + 1)));
		}
		FormView view;
		try {
			DataStore store = data == null ? DataStore.get() : DataStore.load(Path.of(data));
			context(store.settings());
			FormDef def = FormDef.load(formId);
			view = new FormView(def, app != null ? app : def.app != null ? def.app : "cad", params, out);
		} catch (RuntimeException ex) {
			out.accept("cannot open " + formId + ": " + ex.getMessage());
			return false;
		}
		try {
			view.open();
		} catch (Throwable t) {
			view.failure(t);
		}
		for (; i < args.length; i++) {
			out.accept("> " + args[i]);
			Map<String, String> before = view.snapshot();
			try {
				view.refreshType();
				step(view, args[i]);
			} catch (Throwable t) {
				view.failure(t);
			}
			Map<String, String> after = view.snapshot();
			before.forEach((k, v) -> {
				if (!after.get(k).equals(v)) {
					out.accept(after.get(k));
				}
			});
		}
		return true;
	}

	private static void step(FormView view, String step) throws Throwable {
		int colon = step.indexOf(':');
		int eq = step.indexOf('=');
		String verb = colon > 0 && (eq < 0 || colon < eq) ? step.substring(0, colon) : step;
		String arg = verb.length() < step.length() ? step.substring(colon + 1) : "";
		switch (verb) {
		case "query":
			view.query();
			break;
		case "export":
			view.export();
			break;
		case "f7":
			view.f7(arg);
			break;
		case "link":
			int c = arg.indexOf(':');
			view.link(Integer.parseInt(arg.substring(0, c).trim()), arg.substring(c + 1));
			break;
		case "click":
			view.click(arg);
			break;
		case "return":
			String r = arg.trim();
			view.answer(r.isEmpty() ? null : r.startsWith("{") || r.startsWith("[") ? value(r) : r.replace("\\n", "\n"));
			break;
		case "select":
			view.select(arg.isBlank() ? new int[0]
					: java.util.Arrays.stream(arg.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray());
			break;
		case "op":
			view.operate(arg);
			break;
		case "param":
			throw new IllegalArgumentException("param: steps come before the others: the form is already open");
		default:
			if (eq < 0) {
				throw new IllegalArgumentException("unknown step " + step);
			}
			view.setField(step.substring(0, eq), step.substring(eq + 1));
		}
	}

	/**
	 * A parameter or return value: [a,b] a list, {k=v,...} a map ({k:v,...}, JSON, stays text), whole numbers Longs,
	 * true/false Booleans, '...' the text as it is, \n a line break.
	 */
	static Object value(String text) {
		String t = text.trim();
		if (t.isEmpty()) {
			return null;
		}
		if (t.length() >= 2 && t.startsWith("'") && t.endsWith("'")) {
			// quoted: the text as it is (e.g. a JSON list that the form parses itself)
			return t.substring(1, t.length() - 1);
		}
		if (t.startsWith("[") && t.endsWith("]")) {
			List<Object> list = new ArrayList<>();
			for (String s : t.substring(1, t.length() - 1).split(",")) {
				if (!s.isBlank()) {
					list.add(value(s));
				}
			}
			return list;
		}
		if (t.startsWith("{") && t.endsWith("}") && (t.contains("=") || !t.contains(":"))) {
			Map<String, Object> map = new LinkedHashMap<>();
			for (String s : t.substring(1, t.length() - 1).split(",")) {
				int eq = s.indexOf('=');
				if (eq > 0) {
					map.put(s.substring(0, eq).trim(), value(s.substring(eq + 1)));
				}
			}
			return map;
		}
		if (t.matches("-?\\d{1,18}")) {
			return Long.valueOf(t);
		}
		if ("true".equals(t) || "false".equals(t)) {
			return Boolean.valueOf(t);
		}
		return t.replace("\\n", "\n");
	}

	/** The current user and org from the data file's "context". */
	private static void context(Map<String, Object> settings) {
		RequestContext rc = new RequestContext();
		if (settings != null && settings.get("userId") != null) {
			rc.setUserId(settings.get("userId").toString());
		}
		if (settings != null && settings.get("orgId") != null) {
			rc.setOrgId(Long.parseLong(settings.get("orgId").toString()));
		}
		RequestContext.set(rc);
	}
}
