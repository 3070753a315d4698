package kd.macc.cad.report;

import static kd.macc.cad.report.Host.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The cost detail report (cad_costdetailrpt: CostDetailRpt + the template handler CostDetailRptSourceCf) through the
 * stand-in host on example/costdetail.json: book 31, periods 202401-202402, cost centers and cost objects shown.
 */
class CostDetailRptTest {

	private static String run(String app, String... steps) {
		return Host.run("example/costdetail.json", app, "cad_costdetailrpt", steps);
	}

	/** Each row holds its expected cells in order (other cells may come between; numbers compare by value). */
	private static void assertRows(String out, String[]... expected) {
		List<List<String>> rows = rows(out);
		assertEquals(expected.length, rows.size(), out);
		for (int i = 0; i < expected.length; i++) {
			int at = 0;
			for (String cell : expected[i]) {
				// A matched cell is consumed, so a value expected twice needs two cells.
				while (at < rows.get(i).size() && !same(cell, rows.get(i).get(at))) {
					at++;
				}
				assertTrue(at < rows.get(i).size(), "row " + (i + 1) + " lacks " + cell + " in order: " + rows.get(i) + "\n" + out);
				at++;
			}
		}
	}

	private static boolean same(String expected, String cell) {
		// Numbers match by value: "40" matches "40.00" and "1,040" matches "1040". An expected
		// value with a comma compares as text.
		if (expected.matches("-?\\d+(\\.\\d+)?") && cell.matches("-?[\\d,]+(\\.\\d+)?")) {
			return new BigDecimal(expected).compareTo(new BigDecimal(cell.replace(",", ""))) == 0;
		}
		return expected.equals(cell);
	}

	private static String[] row(String... cells) {
		return cells;
	}

	@Test
	void rowsPerPeriodCostCenterAndCostObjectWithSubtotalsFromTheAppsMaterialAllocationAndTheFees() {
		// sca period 1: 6×10 = 60 plus 50 plus fee 20 gives 130, and with product B's 40 the total
		// is 170.
		String[] steps = {"startperiod=202401", "endperiod=202402", "showkeycols=costcentername,costobjectname,materialname,submaterialname", "query"};
		// sca: sca_matalloc (not its zero entry, period 202403 or book 32) and cad_mfgfeeallocco (not its zero entry);
		// per period the cost objects descending, each cost center's detail rows, its subtotal, the cost object's, then the total
		assertRows(run("sca", steps),
				row("2024年第1期", "一车间", "产品B成本对象", "4", "40"),
				row("小计", "40"),
				row("小计", "40"),
				row("2024年第1期", "一车间", "产品A成本对象", "6", "60"),
				row("2024年第1期", "一车间", "产品A成本对象", "5", "50"),
				row("2024年第1期", "一车间", "产品A成本对象", "20"),
				row("小计", "130"),
				row("小计", "130"),
				row("合计", "170"),
				row("2024年第2期", "二车间", "产品A成本对象", "3", "30"),
				row("2024年第2期", "二车间", "产品A成本对象", "15"),
				row("小计", "45"),
				row("小计", "45"),
				row("合计", "45"));
		// any other app: aca_matalloc instead of sca_matalloc
		assertRows(run("aca", steps),
				row("2024年第1期", "一车间", "产品A成本对象", "8", "88"),
				row("2024年第1期", "一车间", "产品A成本对象", "20"),
				row("小计", "108"),
				row("小计", "108"),
				row("合计", "108"),
				row("2024年第2期", "一车间", "产品B成本对象", "2", "22"),
				row("小计", "22"),
				row("小计", "22"),
				row("2024年第2期", "二车间", "产品A成本对象", "15"),
				row("小计", "15"),
				row("小计", "15"),
				row("合计", "37"));
	}

	@Test
	void aCostAccountWhosePolicyHasNoCurrencyStopsTheQuery() {
		// Book 32's policy has no currency, so no rows may print.
		String out = run("sca", "costaccount=32", "query");
		assertTrue(out.contains("message: 成本账簿未维护币种。"), out);
		assertTrue(rows(out).isEmpty(), out);
	}
}
