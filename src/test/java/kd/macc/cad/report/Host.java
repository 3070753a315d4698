package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.ReportHost;

/** What the report tests share: running a form through the stand-in host and reading what it printed. */
final class Host {

	private Host() {
	}

	/** Runs {@code formId} on the data file {@code data} (in app {@code app} unless null) with the steps. */
	static String run(String data, String app, String formId, String... steps) {
		List<String> args = new ArrayList<>(List.of("--data", data));
		// When app is null, no --app is passed.
		if (app != null) {
			args.addAll(List.of("--app", app));
		}
		args.add(formId);
		args.addAll(Arrays.asList(steps));
		return ReportHost.run(args.toArray(new String[0]));
	}

	/** {@code first} followed by {@code more}. */
	static String[] with(String[] first, String... more) {
		// copyOf pads with nulls, which arraycopy then fills; first itself is left unchanged.
		String[] all = Arrays.copyOf(first, first.length + more.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	/** Fails unless {@code out} holds each of the parts. */
	static void contains(String out, String... parts) {
		for (String part : parts) {
			assertTrue(out.contains(part), "missing \"" + part + "\" in:\n" + out);
		}
	}

	/** The printed rows of the last query, each as its trimmed cells without the row number. */
	static List<List<String>> rows(String out) {
		// The output must hold "> query"; otherwise lastIndexOf gives -1 and substring throws.
		return rows(out.substring(out.lastIndexOf("> query")).split("\n"));
	}

	/** The printed rows of the n-th query (1 for the first), each as its trimmed cells without the row number. */
	static List<List<String>> rows(String out, int query) {
		// Piece 0 is the text before the first query, so query 1 is piece 1.
		return rows(out.split("> query")[query].split("\n"));
	}

	/** The rows of the last query, each as its trimmed cells by the column heading printed above them. */
	static List<Map<String, String>> rowsByColumn(String out) {
		List<Map<String, String>> rows = new ArrayList<>();
		List<String> head = null;
		for (String line : out.substring(out.lastIndexOf("> query")).split("\n")) {
			// Each caption line replaces head; row lines before any caption line are skipped.
			if (line.startsWith("# | ")) {
				head = cells(line);
			} else if (head != null && isRow(line)) {
				List<String> cells = cells(line);
				Map<String, String> row = new LinkedHashMap<>();
				// This starts at 1 to skip the "#" column. A row shorter than the captions throws.
				for (int i = 1; i < head.size(); i++) {
					row.put(head.get(i), cells.get(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<List<String>> rows(String[] lines) {
		List<List<String>> rows = new ArrayList<>();
		for (String line : lines) {
			if (isRow(line)) {
				List<String> cells = cells(line);
				// This drops the row number.
				rows.add(cells.subList(1, cells.size()));
			}
		}
		return rows;
	}

	/** A printed row: "N | a | b". */
	private static boolean isRow(String line) {
		// Caption lines ("# | ") and count lines ("3 row(s)") do not match.
		return line.matches("\\d+ \\| .*");
	}

	/** The line's trimmed cells, row number or "#" first. */
	private static List<String> cells(String line) {
		List<String> cells = new ArrayList<>();
		// The added space lets a trailing " |" split off an empty last cell, and -1 keeps trailing
		// empties.
		for (String c : (line + " ").split(" \\| ", -1)) {
			cells.add(c.trim());
		}
		return cells;
	}
}
