/*
 * Drives the record picker form through Host on example/picker.json with scripted steps, then
 * checks the printed output: the grid rows listed when the form opens, the value returned and the
 * close on confirm, and the tip that cancels confirm when no row is chosen.
 */
package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The standard-calculation-record picker (cad_stdcalcrecord_text, StdCalcRecordPlugin) through the stand-in host. */
class StdCalcRecordPickerTest {
	private static final String TIP = "tip: 请选择数据后再确定。";

	private static String pick(String... steps) {
		return Host.run("example/picker.json", null, "cad_stdcalcrecord_text", steps);
	}

	/** The grid's rows as printed after the form opened. */
	private static List<String> grid(String out) {
		// Keeps only lines printed before the first echoed step ("> "), shaped as "  N | text",
		// and drops the number: "  2 | R2026-02" gives "R2026-02".
		return Arrays.stream(out.split("\n")).takeWhile(l -> !l.startsWith("> "))
				.filter(l -> l.matches("  \\d+ \\| .*")).map(l -> l.replaceFirst("  \\d+ \\| ", ""))
				.collect(Collectors.toList());
	}

	@Test
	void listsEachNameOfTheCostTypeOnceInNameOrderAndReturnsTheSelectedOne() {
		// cost type 1 has R2026-02 twice, an empty name and R2026-03 (material 103); cost type 2's R2025-12 is left out
		assertEquals(List.of("R2026-01", "R2026-02", "R2026-03"), grid(pick("param:costTypeId=1")));

		// Adding material ids shrinks the list to two names, so select:2 picks R2026-02, which
		// confirm returns.
		String out = pick("param:costTypeId=1", "param:materialIds=[101,102]", "select:2", "op:confirm");
		assertEquals(List.of("R2026-01", "R2026-02"), grid(out));
		assertTrue(out.contains("returns to caller: R2026-02\nform closed\n"), out);
		assertFalse(out.contains(TIP), out);
	}

	@Test
	void noRecordOfTheCostTypeLeavesTheGridEmptyAndConfirmAsksForARow() {
		// Cost type 3 has no records, so select:1 finds no row and confirm is cancelled with the
		// tip.
		String out = pick("param:costTypeId=3", "select:1", "op:confirm");
		assertEquals(List.of(), grid(out));
		assertTrue(out.contains("stdCalcRecordlist has 0 row(s), no row 1"), out);
		assertTrue(out.contains(TIP + "\noperation confirm cancelled\n"), out);
		assertFalse(out.contains("returns to caller"), out);
	}

	@Test
	void confirmWithNoRowSelectedShowsTheTipAndKeepsTheFormOpen() {
		String out = pick("param:costTypeId=1", "op:confirm");
		assertEquals(3, grid(out).size());
		assertTrue(out.contains(TIP + "\noperation confirm cancelled\n"), out);
		assertFalse(out.contains("returns to caller"), out);
		assertFalse(out.contains("form closed"), out);
	}
}
