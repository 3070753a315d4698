package kd.macc.cad.report;

import static kd.macc.cad.report.Host.contains;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The collection check summary (cad_collectioncheck) on example/collection.json, app sca: accounting org
 * 100, factories 200 and 210, November 2026. Worked out by hand: A misses OM-001's cost object and CO-004 has no
 * order, CO-002 holds the wrong material; B misses the split log 5101, PO-002 and PO-007 (change log MOX-002) differ
 * in quantity; C misses WWRK-001, FO-001 line 2 differs; D misses GXHB-002, GXHB-001-2-1 differs; E has CL-004
 * without an issue, CL-002 differs. The October bills and logs stay out.
 */
class CollectionCheckRptTest {

	private static final String[] QUERY = { "multargetbill=A,B,C,D,E", "startdate=2026-11-01", "enddate=2026-11-30",
			"mulbizorg=200,210", "query" };

	private static String run(String... steps) {
		return Host.run("example/collection.json", "sca", "cad_collectioncheck", Host.with(QUERY, steps));
	}

	@Test
	void summaryCountsPerTargetOrgAndSourceBill() {
		String out = run();
		// target | source bill | transaction type | 来源单据数 | 归集单据数 | 数量异常 | 内容异常
		contains(out, "1 | 华东核算组织 [100] | 一厂 [200] | 一厂 | A |  |  | 0 | 1 | 1 | 0",
				"2 | 华东核算组织 [100] | 一厂 [200] | 一厂 | A | 生产工单 | 普通生产 | 2 | 2 | 0 | 1",
				"3 | 华东核算组织 [100] | 二厂 [210] | 二厂 | A | 委外工单 | 委外加工 | 1 | 0 | 1 | 0",
				"6 | 华东核算组织 [100] | 一厂 [200] | 一厂 | B | 生产工单 | 普通生产 | 4 | 4 | 0 | 2",
				"8 | 华东核算组织 [100] | 二厂 [210] | 二厂 | B | 生产工单 | 普通生产 | 2 | 1 | 1 | 0",
				"11 | 华东核算组织 [100] | 二厂 [210] | 二厂 | C | 委外完工入库单 |  | 1 | 0 | 1 | 0",
				"15 | 华东核算组织 [100] | 二厂 [210] | 二厂 | D | 工序汇报 | 工序汇报 | 1 | 0 | 1 | 0",
				"17 | 华东核算组织 [100] | 一厂 [200] | 一厂 | E | 生产领料单 | 生产领料 | 2 | 2 | 0 | 1",
				"5 |  |  | 合计 | A |  |  | 4 | 4 | 2 | 1", "21 |  |  | 总计 |  |  |  | 21 | 19 | 6 | 6", "21 row(s)");
	}

	@Test
	void numabnormalOpensTheQuantityVarianceReportOfTheRow() {
		String out = run("link:8:numabnormal");
		contains(out, "opens cad_collectquantityvarrpt (MainNewTabPage)", "org=100", "mulbizorg=210", "multargetbill=B",
				"transactiontypeid=901", "sourcebill=生产工单", "startdate=2026-11-01", "enddate=2026-11-30", "ishyperlink=true");
	}

	/**
	 * example/collection-cases.json: the resource-use bill GXHB-009-1-1 has no process report; the summary counts it under the
	 * bill it names, as the quantity variance report lists it, so the row's link finds it.
	 */
	@Test
	void collectedOnlyResourceUseDrillsToItsRow() {
		String out = Host.run("example/collection-cases.json", "sca", "cad_collectioncheck", "multargetbill=D", "startdate=2026-11-01",
				"enddate=2026-11-30", "mulbizorg=200", "query", "link:1:numabnormal");
		contains(out, "1 | 华东核算组织 [100] | 一厂 [200] | 一厂 | D | 工序汇报 |  | 0 | 1 | 1 | 0", "sourcebill=工序汇报", "transactiontypeid=0");
		out = Host.run("example/collection-cases.json", "sca", "cad_collectquantityvarrpt", "param:org=100", "param:mulbizorg=[200]",
				"param:multargetbill=D", "param:transactiontypeid=0", "param:sourcebill=工序汇报", "param:startdate=2026-11-01",
				"param:enddate=2026-11-30", "param:ishyperlink=true", "query");
		contains(out, "1 | 一厂 [200] | D | 工序汇报 |  |  |  | GXHB-009-1-1 | 一厂车间 [501] | 1", "1 row(s)");
	}

	@Test
	void contentabnormalOpensTheDifferenceReportOfTheTargetBill() {
		String out = run("link:2:contentabnormal", "link:10:contentabnormal", "link:17:contentabnormal");
		contains(out, "opens cad_costobjectlogarithm (MainNewTabPage)", "multargetbill=A, transactiontypeid=901",
				"sourcebill=生产工单, mulbizorg=200", "opens cad_factoutputlogarithm", "sourcebill=生产入库单",
				"opens cad_matcollectlogarithm", "transactiontypeid=905");
	}

	@Test
	void totalRowLinksShowTheTip() {
		String out = run("link:5:numabnormal", "link:21:contentabnormal");
		contains(out, "cell 5:numabnormal shows no link", "cell 21:contentabnormal shows no link");
		assertTrue(out.split("tip: 合计行的数量异常为总数，不能通过链接查看数量差异表。", -1).length == 3, out);
		assertFalse(out.contains("opens "), out);
	}

	/** The summary's and the quantity variance report's factory pickers offer only the chosen accounting org's factories. */
	@Test
	void bizorgPickerFollowsTheAccountingOrg() {
		for (String form : new String[] { "cad_collectioncheck", "cad_collectquantityvarrpt" }) {
			String out = Host.run("example/collection.json", "sca", form, "f7:mulbizorg", "org=110", "f7:mulbizorg");
			contains(out, "picker of mulbizorg (bos_org): 2 row(s)", "  200  FAC-1  一厂\n  210  FAC-2  二厂\n> org=110",
					"picker of mulbizorg (bos_org): 1 row(s)", "  220  FAC-3  三厂");
		}
	}

	@Test
	void requiredFieldsStopTheQuery() {
		String out = Host.run("example/collection.json", "sca", "cad_collectioncheck", "query",
				"mulbizorg=200", "query");
		contains(out, "message: 请选择业务组织。", "message: 请选择成本目标单据。");
		assertFalse(out.contains("row(s)"), out);
	}
}
