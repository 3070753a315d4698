package kd.macc.cad.report;

import static kd.macc.cad.report.Host.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The input/output report (cad_inputoutputrpt: InputOutputRptPlugin + InputOutputRptQueryPlugin) through the stand-in
 * host on example/inputoutput.json: planned output bills of accounting org 100 in app cad (org 200's bill and the sca
 * bill are left out), received quantities from the completed output bills.
 */
class InputOutputRptTest {

	private static String run(String... steps) {
		return Host.run("example/inputoutput.json", null, "cad_inputoutputrpt", steps);
	}

	@Test
	void summaryModeGivesOneTotalRowPerCostObjectAndMaterial() {
		// With no isshowdetail, only the total rows print.
		String out = run("accountorg=100", "query");
		List<List<String>> rows = rows(out);
		// plan qty 100 + 50; received 30 + 20 + 5 and 10; in process (100 - 55) + (50 - 10)
		assertEquals(List.of("华东核算组织 [100]", "一厂 [101]", "装配车间 [301]", "电机成本对象 [401]", "电机 [501]", "", "",
				"150", "65", "85"), rows.get(0), out);
		// the org shows only on its first total row; the closed bill has no quantity in process
		assertEquals(List.of("", "一厂 [101]", "装配车间 [301]", "铜线成本对象 [402]", "铜线 [502]", "", "", "20.5", "5.25", ""),
				rows.get(1).subList(0, 10), out);
		// Exactly two total rows, one per cost object and material, must print.
		assertEquals(2, rows.size(), out);
		assertFalse(out.contains("计划产出单号"), out);
		// choosing the production org that holds all of org 100's bills keeps them all
		assertEquals(rows, rows(run("accountorg=100", "manuorg=101", "query")));
	}

	@Test
	void detailModeAddsTheBillsPlannedInTheDateRange() {
		String out = run("accountorg=100", "isshowdetail=true", "planneddate_startdate=2026-11-01",
				"planneddate_enddate=2026-11-30", "query");
		List<List<String>> rows = rows(out);
		// Planned 100 here, not 150, since PO-002 is out of range; in process is 100 - 55 = 45.
		assertEquals(4, rows.size(), out);
		// PO-002 (planned 2026-12-03) is out of the range; the latest completion dated on or after the plan's date
		assertEquals(List.of("华东核算组织 [100]", "一厂 [101]", "装配车间 [301]", "电机成本对象 [401]", "电机 [501]", "", "", "",
				"100", "55", "45", "", "", ""), rows.get(0), out);
		assertEquals(List.of("", "一厂 [101]", "", "", "", "", "件 [601]", "PO-001", "100", "55", "45", "false", "2026-11-05",
				"2026-11-25"), rows.get(1), out);
		assertEquals(List.of("", "一厂 [101]", "", "", "", "", "千克 [602]", "PO-003", "20.5", "5.25", "", "true", "2026-11-08",
				"2026-11-10"), rows.get(3), out);
	}

	@Test
	void aReceivedQuantityOpensTheCompletedOutputBillsOfItsPlanOrCostObject() {
		// Row 4 is PO-003's bill row and row 3 is its total row. The bill row filters by plan
		// number, and the total row by cost object.
		String out = run("accountorg=100", "isshowdetail=true", "planneddate_startdate=2026-11-01",
				"planneddate_enddate=2026-11-30", "query", "link:4:totalinqty", "link:3:totalinqty");
		// PO-003's bill row: only FO-001 received it; its total row: only FO-001 holds cost object 402
		String list = "cad_factnedoutputbill (MainNewTabPage) filter [] (((appnum = cad) AND (org = 100)) AND ";
		assertTrue(out.contains(list + "(entryentity.plannedoutput.billno = PO-003)) ids [2001] params {org=100, source=HyperLink}"), out);
		assertTrue(out.contains(list + "(entryentity.costobject.id = 402)) ids [2001] params {org=100, source=HyperLink}"), out);
	}

	@Test
	void anEmptyAccountingOrgStopsTheQueryWithItsMessage() {
		// No accounting org is set, so no rows may print.
		String out = run("query");
		assertTrue(out.contains("请选择核算组织。"), out);
		assertTrue(rows(out).isEmpty(), out);
	}
}
