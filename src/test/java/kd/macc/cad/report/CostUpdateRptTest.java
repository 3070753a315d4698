package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The cost update query (cad_costupdatequeryrpt: CostUpdateRptPlugin + CostUpdateQueryRpt) through the stand-in host
 * on example/costbom.json: update bills CU-001 (simulation 2 to standard 1, three materials) and CU-002 (2 to plan 3).
 */
class CostUpdateRptTest {

	private static String run(String... steps) {
		return Host.run("example/costbom.json", "sca", "cad_costupdatequeryrpt", steps);
	}

	@Test
	void pickingAnUpdateBillFillsTheFormAndTheQueryListsItsMaterials() {
		// The first query lacks the bill and stops; picking 601 fills the form; the last query
		// keeps only material 1002.
		String out = run("query", "billno=601", "query", "querymaterial=1002", "query");
		assertTrue(out.contains("tip: 请填写更新申请单单号\nquery stopped by CostUpdateRptPlugin"), out);
		assertTrue(out.contains("  targetcosttype = 标准成本 [1]\n  srccosttype = 模拟成本 [2]\n  updatetime = 2026-11-10\n  currency = 人民币 [1]"), out);
		assertTrue(out.contains("# | 更新申请单号 | 物料 | 更新前单价 | 更新后单价 | 差异 | 币别\n"
				+ "1 | CU-001 | 成品P [1001] | 95 | 98 | 3 | 人民币 [1]\n"
				+ "2 | CU-001 | 半成品S [1002] | 41.5 | 40 | -1.5 | 人民币 [1]\n"
				+ "3 | CU-001 | 原料R1 [1003] | 9 | 10 | 1 | 人民币 [1]\n3 row(s)"), out);
		// endsWith checks that the last query, filtered to 1002, printed only that row.
		assertTrue(out.endsWith("1 | CU-001 | 半成品S [1002] | 41.5 | 40 | -1.5 | 人民币 [1]\n1 row(s)\n"), out);
	}

	@Test
	void pickersOfferTheEnabledScaCostTypesAndTheBillsOfTheChosenOnes() {
		// After both cost types are chosen, the bill picker filters on both, so only CU-002 is
		// offered.
		String out = run("f7:srccosttype", "srccosttype=2", "targetcosttype=3", "f7:billno");
		// CT-OLD is disabled and CT-ACA belongs to aca
		assertTrue(out.contains("3 row(s), filter [((appnum = sca) AND (enable = true))]\n  1  CT-STD  标准成本\n  2  CT-SIM  模拟成本\n  3  CT-PLAN  计划成本\n"), out);
		assertTrue(out.contains("1 row(s), filter [(srccosttype = 2), (targetcosttype = 3)]\n  602  CU-002\n"), out);
	}
}
