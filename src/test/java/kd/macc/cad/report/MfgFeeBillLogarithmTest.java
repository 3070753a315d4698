package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The actual fee vs. account comparison (cad_mfgfeebilllogarithm: MfgFeeBillLogarithmPlugin +
 * MfgFeeBillLogarithmQueryPlugin) through the stand-in host on example/mfgfeebill.json: org 100, cost book 31 (CNY),
 * period 2026-11, ledger book 81 in USD at 7 (the rate of 2026; 6.5 is the older one). Account 5101 carries cost
 * centre and expense item: CC01/EI01 100 USD against fee bills 400 + 300, CC02/EI02 60 - 10 USD against 300. Account 6602
 * (302) carries the expense item only: 40 USD on each of EI02 and EI03 against MF-008 and MF-009 (280 each).
 */
class MfgFeeBillLogarithmTest {

	/**
	 * Data for every test in this class: ledger amounts in USD are converted at 7 for comparison
	 * with the CNY fee bills.
	 */
	private static String run(String... steps) {
		return Host.run("example/mfgfeebill.json", "sca", "cad_mfgfeebilllogarithm", steps);
	}

	/** The printed rows of the last query, each as its first nine trimmed cells without the row number. */
	private static List<List<String>> rows(String out) {
		return Host.rows(out).stream().map(cells -> cells.subList(0, 9)).toList();
	}

	/**
	 * 100 USD × 7 = 700, against bills 400 + 300 = 700: no difference.
	 */
	private static final List<String> AGREE = List.of("2026年第11期", "制造费用 [301]", "制造费用", "一车间 [501]", "水电费 [601]",
			"MF-001,MF-002", "700", "700", "0");
	/**
	 * (60 − 10) USD × 7 = 350, against 300: a difference of 50.
	 */
	private static final List<String> DIFFER = List.of("2026年第11期", "制造费用 [301]", "制造费用", "二车间 [502]", "折旧费 [602]",
			"MF-003", "300", "350", "50");

	@Test
	void ledgerAgainstFeeBillsWithSubtotalAndTotal() {
		String out = run("srcsys=A", "query", "account=301", "query");
		// no account yet: the form's own message, no query
		assertTrue(out.contains("tip: 请选择科目。"), out);
		// Subtotal: 700 + 300 = 1000 on the bills against 700 + 350 = 1050 in the ledger.
		assertEquals(List.of(AGREE, DIFFER,
				List.of("科目小计", "制造费用 [301]", "制造费用", "", "", "", "1000", "1050", "50"),
				List.of("合计", "", "", "", "", "", "1000", "1050", "50")), rows(out), out);
	}

	/**
	 * 6602 carries the expense item only: chosen with 5101, its fee bills MF-008 and MF-009 (with cost centres) still
	 * meet their voucher entries; the export blanks MF-009's amounts, which repeat MF-008's in the merged columns.
	 */
	@Test
	void eachAccountKeysByItsOwnAssistItemsAndExportBlanksRepeatedAmounts() {
		// 6602 adds 40 USD × 7 = 280 against each bill, so the totals become 1000 + 560 and 1050 +
		// 560.
		String out = run("srcsys=A", "account=301,302", "query", "export");
		String grid = out.substring(0, out.indexOf("> export"));
		assertEquals(List.of(AGREE, DIFFER, List.of("科目小计", "制造费用 [301]", "制造费用", "", "", "", "1000", "1050", "50"),
				List.of("2026年第11期", "管理费用 [302]", "管理费用", "", "折旧费 [602]", "MF-008", "280", "280", "0"),
				List.of("2026年第11期", "管理费用 [302]", "管理费用", "", "办公费 [603]", "MF-009", "280", "280", "0"),
				List.of("科目小计", "管理费用 [302]", "管理费用", "", "", "", "560", "560", "0"),
				List.of("合计", "", "", "", "", "", "1560", "1610", "50")), rows(grid), out);
		// The four merged columns are why MF-009's repeated amounts are blanked in the export.
		Host.contains(grid, "7 row(s)\nmerged columns: accountnumber, accountname, biztotalamount, diffamount\n");
		Host.contains(out.substring(out.indexOf("> export")), "export file: 实际费用科目对比表",
				"4 | 2026年第11期 | 管理费用 [302] | 管理费用 |  | 折旧费 [602] | MF-008 | 280 | 280 | 0 |",
				"5 | 2026年第11期 | 管理费用 [302] | 管理费用 |  | 办公费 [603] | MF-009 | 280 |  |  |");
	}

	@Test
	void linksOpenEachFeeBillAndTheFeeBillList() {
		// Row 1's bill link opens MF-001 and MF-002 one by one; row 2's expense item opens a list.
		String out = run("srcsys=A", "account=301", "query", "link:1:billno", "link:2:expenseitem");
		assertTrue(out.contains("opens cad_mfgfeebill (MainNewTabPage) pk 1 status VIEW\nopens cad_mfgfeebill (MainNewTabPage) pk 2 status VIEW\n"), out);
		// the list of the row's org, book, period, cost centre, expense item and account: MF-003 and the unaudited MF-004
		assertTrue(out.contains("opens list of cad_mfgfeebill (MainNewTabPage) ids [3, 4]"), out);
	}

	@Test
	void payablesOnlyDifferencesAndAssistValues() {
		// payables: AP-001's 80 CNY against MF-007 (no account); the October bill is left out
		List<String> ap = List.of("2026年第11期", "", "", "一车间 [501]", "水电费 [601]", "MF-007", "80", "80", "0");
		assertEquals(List.of(ap, List.of("科目小计", "", "", "", "", "", "80", "80", "0"), List.of("合计", "", "", "", "", "", "80", "80", "0")),
				rows(run("srcsys=B", "query")));
		String both = run("srcsys=A,B", "account=301", "query");
		assertEquals(List.of(AGREE, DIFFER), rows(both).subList(0, 2), both);
		// Adding the payables: 1000 + 80 = 1080 and 1050 + 80 = 1130.
		assertEquals(List.of("合计", "", "", "", "", "", "1080", "1130", "50"), rows(both).get(5), both);
		// only differences: the agreeing rows go, the subtotal and total follow the rest
		String diff = run("srcsys=A,B", "account=301", "isonlyshowdiff=true", "query");
		assertEquals(List.of(DIFFER, List.of("科目小计", "制造费用 [301]", "制造费用", "", "", "", "300", "350", "50"),
				List.of("合计", "", "", "", "", "", "300", "350", "50")), rows(diff), diff);
		// a value picked on the cost-centre assist row limits the query to that cost centre
		String cc = run("srcsys=A", "account=301", "select:1", "value=502", "query");
		assertTrue(cc.contains("mulcostcenter = 二车间 [502]"), cc);
		assertEquals(DIFFER, rows(cc).get(0), cc);
		// Only DIFFER, its subtotal and the total remain.
		assertEquals(3, rows(cc).size(), cc);
		// an account with the expense item only: no cost-centre assist row
		String ei = run("srcsys=A", "account=302");
		assertTrue(ei.contains("view: setEnable(false, mulcostcenter)") && ei.contains("1 | 费用项目 [72]"), ei);
	}
}
