package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.OrgHelper;
import standin.DataStore;

/**
 * The cost-update template reports (cost info cad_costinforpt, product info cad_productinforpt, storage info
 * cad_storageinforpt) through the stand-in host on example/costupdate.json: target cost type 61 with the updated bill
 * CU-001 (71, cost-element update bill CE-001) and the bill CU-002 not yet updated; products A and B with the elements
 * 直接材料 and 直接人工; cost objects 401 and 402; stock in the warehouses 701 and 702.
 */
class CostUpdateInfoRptTest {

	/**
	 * A null app passes no --app.
	 */
	private static String run(String formId, String... steps) {
		return Host.run("example/costupdate.json", null, formId, steps);
	}

	/** The printed rows of the last query, from the column captions to the row count. */
	private static String rows(String out) {
		// From the last column caption line; +1 skips its newline.
		String rows = out.substring(out.lastIndexOf("\n# | ") + 1);
		// +8 keeps " row(s)\n", so the count line must end with a newline.
		return rows.substring(0, rows.indexOf(" row(s)\n") + 8);
	}

	@Test
	void costInfoShowsTheUpdatedBillsPricesPerMaterialWithItsElementsInDetailAndOnlyTheDifferencesInDiffMode() {
		// The first query has no target cost type and is stopped with the tip.
		String out = run("cad_costinforpt", "query", "multargetcosttype=61", "query");
		assertTrue(out.contains("> query\ntip: 请输入目标成本类型。\nquery stopped by CostInfoRptPlugin"), out);
		// the target's next period (March) as effect dates; CE-002 (bill not updated) keeps no target and is left out
		assertTrue(out.contains("  starttime = 2024-03-01\n  endtime = 2024-03-31\n"), out);
		String head = "# | 更新申请单单据编号 | 目标成本类型 | 来源成本类型 | 物料 | 辅助属性 | 配置号 | 跟踪号";
		// Price differences: 17 - 15 = 2 and 12 - 12 = 0.
		String sums = "1 | CU-001 [71] | 标准成本 [61] | 模拟成本 [62] | 产品A [101] |  |  |  | 2024-03-01 | 人民币 [1] | 15 | 17 | 2\n"
				+ "2 | CU-001 [71] | 标准成本 [61] | 模拟成本 [62] | 产品B [102] |  |  |  | 2024-03-01 | 人民币 [1] | 12 | 12 | 0\n2 row(s)\n";
		assertEquals(head + " | 生效日期 | 币别 | 原单价 | 新单价 | 单价差异\n" + sums, rows(out));

		out = run("cad_costinforpt", "multargetcosttype=61", "isshowdetail=true", "isshowdiff=true", "query");
		String cu = "CU-001 [71] | 标准成本 [61] | 模拟成本 [62] | ";
		// Product A is 15 = material 10 + labour 5, but labour (5 to 5) has no difference, so diff
		// mode drops it. Product B's -0.5 and 0.5 sum to its 0.
		assertEquals(head + " | 成本要素编码 | 成本要素名称 | 成本子要素编码 | 成本子要素名称 | 生效日期 | 币别 | 原单价 | 新单价 | 单价差异\n"
				+ "1 | " + cu + "产品A [101] |  |  |  |  |  |  |  | 2024-03-01 | 人民币 [1] | 15 | 17 | 2\n"
				+ "2 | " + cu + "产品A [101] |  |  |  | E01 | 直接材料 | SE01 | 材料费 | 2024-03-01 | 人民币 [1] | 10 | 12 | 2\n"
				+ "3 | " + cu + "产品B [102] |  |  |  |  |  |  |  | 2024-03-01 | 人民币 [1] | 12 | 12 | 0\n"
				+ "4 | " + cu + "产品B [102] |  |  |  | E01 | 直接材料 | SE01 | 材料费 | 2024-03-01 | 人民币 [1] | 8 | 7.5 | -0.5\n"
				+ "5 | " + cu + "产品B [102] |  |  |  | E02 | 直接人工 | SE02 | 人工费 | 2024-03-01 | 人民币 [1] | 4 | 4.5 | 0.5\n5 row(s)\n", rows(out));

		// opened from elsewhere with the parameter: filled in and searched at once, the same rows
		out = run("cad_costinforpt", "param:kd.macc.cad.common.constants.CostInfoRptParam={\"targetCostTypeIds\":[61],\"updateBillIds\":[71]}");
		assertTrue(out.contains("view: setEnable(false, effectdate)\nview: updateView(mulupdatebillno)\nfilter: "), out);
		// Drilled in, it must give exactly the rows of the same filter typed in.
		assertEquals(rows(run("cad_costinforpt", "multargetcosttype=61", "mulupdatebillno=71", "query")), rows(out));
		assertTrue(rows(out).endsWith(sums), out);
	}

	@Test
	void costInfoShowingTheLastUpdateMatchesRowsWithoutConfiguredCodeTrackNumberOrAuxProperty() {
		// the update entries leave these out: the store reads them as the host's empty values, so the rows find their latest
		String out = run("cad_costinforpt", "multargetcosttype=61", "isshowlast=true", "query");
		assertTrue(rows(out).endsWith("| 产品A [101] |  |  |  | 2024-03-01 | 人民币 [1] | 15 | 17 | 2\n"
				+ "2 | CU-001 [71] | 标准成本 [61] | 模拟成本 [62] | 产品B [102] |  |  |  | 2024-03-01 | 人民币 [1] | 12 | 12 | 0\n2 row(s)\n"), out);
	}

	@Test
	void productInfoShowsTheStandardCostsPerCostObjectWithPeriodSubtotalsAndATotal() {
		// The total is 36 = 9 + 27. March's 27 = 10 + 5 + 8 + 4 and 29 = 12 + 5 + 7.5 + 4.5.
		String out = run("cad_productinforpt", "startperiod=202402", "query");
		String a = "一厂 [200] | 一车间 [501] | 产品A成本对象 [401] | 产品A [101] | A-100 |  |  | ";
		String b = "一厂 [200] | 二车间 [502] | 产品B成本对象 [402] | 产品B [102] | B-200 |  |  | ";
		String blank = " |  |  |  |  |  |  |  |  |  |  |  | ";
		String factory = " | 一厂 [200] |  |  |  |  |  |  |  |  |  |  | ";
		// book 32's row is left out; the total (period cleared) sorts first, each period and factory's subtotal before its rows
		assertTrue(rows(out).endsWith("\n1 | " + blank + "36 | 39 | 3 | 人民币 [1]\n"
				+ "2 | 2024年第2期 [202402]" + factory + "9 | 10 | 1 | 人民币 [1]\n"
				+ "3 | 2024年第2期 [202402] | " + a + "直接材料 [1] | 材料费 [11] | 钢板 [103] |  | 9 | 10 | 1 | 人民币 [1]\n"
				+ "4 | 2024年第3期 [202403]" + factory + "27 | 29 | 2 | 人民币 [1]\n"
				+ "5 | 2024年第3期 [202403] | " + a + "直接材料 [1] | 材料费 [11] | 钢板 [103] |  | 10 | 12 | 2 | 人民币 [1]\n"
				+ "6 | 2024年第3期 [202403] | " + a + "直接人工 [2] | 人工费 [21] |  | 人工工时 [651] | 5 | 5 | 0 | 人民币 [1]\n"
				+ "7 | 2024年第3期 [202403] | " + b + "直接材料 [1] | 材料费 [11] | 螺丝 [104] |  | 8 | 7.5 | -0.5 | 人民币 [1]\n"
				+ "8 | 2024年第3期 [202403] | " + b + "直接人工 [2] | 人工费 [21] |  | 人工工时 [651] | 4 | 4.5 | 0.5 | 人民币 [1]\n8 row(s)\n"), out);

		// drilled in with CU-001: only its rows (CE-001), as the same filter entered by hand
		out = run("cad_productinforpt", "param:kd.macc.cad.common.constants.ProductInfoRptParam="
				+ "{\"orgId\":100,\"costAccountId\":31,\"startPeriodId\":202402,\"endPeriodId\":202403,\"updateBillIds\":[71]}");
		assertEquals(rows(run("cad_productinforpt", "startperiod=202402", "mulupdatebillno=71", "query")), rows(out));
		// Only March's rows come from CU-001, so the total equals March's subtotal, 27 and 29.
		assertTrue(rows(out).contains("\n1 | " + blank + "27 | 29 | 2 | 人民币 [1]\n2 | 2024年第3期 [202403]" + factory + "27 | 29 | 2 |"), out);
		assertTrue(rows(out).endsWith("\n6 row(s)\n"), out);
	}

	@Test
	void storageInfoShowsTheStockAmountsPerWarehouseAndMaterialWithAPeriodSubtotal() {
		String out = run("cad_storageinforpt", "query");
		String head = "2024年第3期 [202403] | 全部范围 [95] | 华南核算组织 [100] | 主账簿 [31] | 2024-03-01 | 华南仓储 [300] | ";
		String w1 = head + "东区 [711] | 一号成品仓 [701] |  | CU-001 [71] | 产品A [101] | A-100 |  |  |  | ";
		String w2 = head + "西区 [712] | 二号成品仓 [702] |  | CU-001 [71] | 产品B [102] | B-200 |  |  |  | ";
		// February's row (CU-003) and book 32's row are left out
		String expected = "1 | " + w1 + "直接材料 [1] | 材料费 [11] | 件 [801] | 10 | 10 | 12 | 100 | 120 | 20\n"
				+ "2 | " + w1 + "直接人工 [2] | 人工费 [21] | 件 [801] | 10 | 5 | 5 | 50 | 50 | 0\n"
				+ "3 | " + w2 + "直接材料 [1] | 材料费 [11] | 件 [801] | 20 | 8 | 7.5 | 160 | 150 | -10\n"
				+ "4 | " + w2 + "直接人工 [2] | 人工费 [21] | 件 [801] | 20 | 4 | 4.5 | 80 | 90 | 10\n"
				+ "5 | 2024年第3期 [202403] | 全部范围 [95] |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | 27 | 29 | 390 | 410 | 20\n"
				+ "5 row(s)\n";
		assertTrue(rows(out).endsWith("\n" + expected), out);

		// drilled in by the parameter JSON (February to March, CU-001) or by the calculation's parammap: the same rows
		String byHand = rows(run("cad_storageinforpt", "startperiod=202402", "mulupdatebillno=71", "query"));
		assertTrue(byHand.endsWith("\n" + expected), byHand);
		assertEquals(byHand, rows(run("cad_storageinforpt", "param:kd.macc.cad.common.constants.StorageInfoRptParam="
				+ "{\"orgId\":100,\"costAccountId\":31,\"startPeriodId\":202402,\"endPeriodId\":202403,\"updateBillIds\":[71]}")));
		// The parammap starts in March, yet it must match the February-start rows, since only
		// CU-001's March rows exist.
		assertEquals(byHand, rows(run("cad_storageinforpt",
				"param:parammap={org=100,costaccount=31,startperiod=202403,endperiod=202403,mulupdatebillno=71}")));
	}

	@Test
	void helpersFindTheUpdatedBillsNumbersBookAndCurrency() {
		// This loads the data straight into the store so the helpers run without a form.
		DataStore.load(Path.of("example/costupdate.json"));
		// only updated bills, keyed by the cost-element update bill they updated
		assertEquals(Map.of("CE-001", 71L), CostUpdateHelper.getUpdateIds(Set.of(61L)));
		assertEquals(Map.of("CE-001", 71L, "CE-003", 73L), CostUpdateHelper.getUpdateIds(Set.of(61L, 63L)));
		assertTrue(CostUpdateHelper.getUpdateIds(Set.of()).isEmpty());
		// The ids go in as 1202, 1201; the returned order is compared, whatever the order of the
		// ids.
		assertEquals(List.of("T-01", "T-02"), new ArrayList<>(CostUpdateHelper.getNumberByIds("bd_tracknumber", List.of(1202L, 1201L))));
		assertTrue(CostUpdateHelper.getNumberByIds("bd_tracknumber", List.of()).isEmpty());
		// two books started in cad: the main one; none started in sca
		assertEquals(31L, OrgHelper.getCostAccountByOrg(100L, "cad"));
		// 0 means no book started in the app.
		assertEquals(0L, OrgHelper.getCostAccountByOrg(100L, "sca"));
		assertEquals(1L, CalcRptHelper.getCurrency(BusinessDataServiceHelper.loadSingle(31L, "cal_bd_costaccount")));
	}
}
