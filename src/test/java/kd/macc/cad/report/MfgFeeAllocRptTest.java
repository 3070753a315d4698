package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.report.MfgAuxAllocRptAlogxService;
import kd.macc.cad.algox.mfgfee.report.MfgCostcenterRptAlgoxService;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import standin.DataStore;

/**
 * The manufacturing-fee allocation reports through the stand-in host on example/feealloc.json (org 100, book 31, app
 * sca; periods 202401-202402; the auxiliary centre CC03 shares its repair fee between CC01 and CC02 by machine hours):
 * auxiliary production allocation (cad_mfgauxallocrpt), cost-centre allocation (cad_mfgcsallocrpt) and internal
 * distribution (cad_innerdistribution) with its drill to the allocation bill; then the rules of their services.
 */
class MfgFeeAllocRptTest {

	/**
	 * Data for every report test in this class: org 100, book 31, with CC03 spreading its repair
	 * fee by machine hours.
	 */
	private static String run(String formId, String... steps) {
		return Host.run("example/feealloc.json", "sca", formId, steps);
	}

	/** The printed rows of the last query, each as its trimmed cells by column caption. */
	private static List<Map<String, String>> rows(String out) {
		return Host.rowsByColumn(out);
	}

	/** The row's cells under the captions (a caption not shown gives null). */
	private static List<String> pick(Map<String, String> row, String... captions) {
		List<String> cells = new ArrayList<>();
		for (String caption : captions) {
			cells.add(row.get(caption));
		}
		return cells;
	}

	private static final String[] AUX = { "期间", "成本中心编码", "费用项目", "待分配金额", "动因数量", "分配率", "分配金额", "受益成本中心编码",
			"转出数量", "转出金额" };

	@Test
	void auxiliaryAllocationPerPeriodAndMerged() {
		String out = run("cad_mfgauxallocrpt", "beginperiod=202401", "query");
		List<Map<String, String>> rows = rows(out);
		// AUX-003 (not allocated) and AUX-004 (202403) are left out; an entry's figures show on its first sub row
		assertEquals(List.of("2024年第1期", "CC03", "修理费", "1000", "100", "10", "1000", "CC01", "60", "600"), pick(rows.get(0), AUX), out);
		assertEquals(List.of("2024年第1期", "CC03", "", "", "", "", "", "CC02", "40", "400"), pick(rows.get(1), AUX), out);
		assertEquals(List.of("2024年第1期", "CC03", "小计", "1000", "", "", "1000", "", "100", "1000"), pick(rows.get(2), AUX), out);
		// 202402: 800 over 50 hours is a rate of 16, so CC01's 30 hours take 480, leaving 320 for
		// CC02.
		assertEquals(List.of("2024年第2期", "CC03", "修理费", "800", "50", "16", "800", "CC01", "30", "480"), pick(rows.get(3), AUX), out);
		// The grand total adds both periods: 1000 + 800 = 1800 over 100 + 50 hours.
		assertEquals(List.of("", "", "合计", "1800", "", "", "1800", "", "150", "1800"), pick(rows.get(6), AUX), out);
		assertEquals(7, rows.size(), out);

		// periods merged: one entry of 1800 over 150 hours (rate 12); merge-same blanks the repeated centre
		rows = rows(run("cad_mfgauxallocrpt", "beginperiod=202401", "periodmerge=true", "mergesame=true", "query"));
		// Merged: CC01 takes 60 + 30 = 90 hours × 12 = 1080. The period column is not shown, so
		// its cell is null.
		assertEquals(Arrays.asList(null, "机修车间 [503]", "修理费", "1800", "150", "12", "1800", "CC01", "90", "1080"),
				pick(rows.get(0), "期间", "辅助成本中心", "费用项目", "待分配金额", "动因数量", "分配率", "分配金额", "受益成本中心编码", "转出数量", "转出金额"));
		// CC02: 40 + 20 = 60 hours × 12 = 720.
		assertEquals(List.of("", "CC02", "60", "720"), pick(rows.get(1), "辅助成本中心", "受益成本中心编码", "转出数量", "转出金额"));
		assertEquals(List.of("合计", "1800", "150", "1800"), pick(rows.get(3), "费用项目", "待分配金额", "转出数量", "转出金额"));
	}

	@Test
	void planAndPeriodChecks() {
		List<Map<String, String>> rows = rows(run("cad_mfgauxallocrpt", "param:isplandata=true", "query"));
		// the scheme PS01 and its periods are filled in; its plan bill allocates 1200 by 70 and 50 hours
		assertEquals(List.of("2024年第1期", "1200", "120", "CC01", "700"), pick(rows.get(0), "期间", "待分配金额", "动因数量", "受益成本中心编码", "转出金额"));
		assertEquals(List.of("CC02", "500"), pick(rows.get(1), "受益成本中心编码", "转出金额"));
		assertEquals(4, rows.size());
		// Clearing the filled-in scheme must stop the query with a tip.
		String out = run("cad_mfgauxallocrpt", "param:isplandata=true", "planscheme=", "query");
		assertTrue(out.contains("tip: “计划方案”不能为空。"), out);
		out = run("cad_mfgauxallocrpt", "param:isplandata=true", "export");
		// Plan data exports under a title marked （计划）.
		assertTrue(out.contains("export file: 辅助生产分配表（计划）"), out);
		// an end period before the begin period is put back to the begin period
		out = run("cad_mfgauxallocrpt", "endperiod=202401", "query");
		assertTrue(out.contains("beginperiod: 2024年第2期 [202402]; endperiod: 2024年第2期 [202402]"), out);
	}

	private static final String[] CS = { "成本中心编码", "费用项目", "成本动因", "分配系数", "归集金额", "已分配金额", "未分配金额" };

	private static final String[] BENEF = { "成本中心编码", "费用项目", "分配系数", "受益成本中心编码", "归集金额", "已分配金额", "未分配金额" };

	@Test
	void costCenterAllocationFromBillsAndFromFeeBills() {
		// allocmold lists the chosen kinds between commas, with a comma at each end.
		String out = run("cad_mfgcsallocrpt", "beginperiod=202401", "allocmold=,A,B,C,D,", "showbenefcostcenter=true", "query");
		List<Map<String, String>> rows = rows(out);
		// BA-001 (basic, not yet allocated): 450 collected once, on its first benefiting row
		assertEquals(List.of("CC01", "折旧费", "30", "CC01", "450", "0", "450"), pick(rows.get(0), BENEF), out);
		assertEquals(List.of("CC01", "折旧费", "20", "CC02", "", "0", ""), pick(rows.get(1), BENEF), out);
		// MFA-002 with its unabsorbed difference (shown as MFA-006 is not allocated)
		assertEquals(List.of("CC02", "修理费", "30", "CC02", "400", "400", "0", "15"), pick(rows.get(5), "成本中心编码", "费用项目", "分配系数",
				"受益成本中心编码", "归集金额", "已分配金额", "未分配金额", "未吸收差异"), out);
		// NP-001 (non-production): 500 allocated 300 + 200 by 60 and 40 labour hours
		assertEquals(List.of("CC04", "办公费", "60", "CC01", "500", "300", "0"), pick(rows.get(9), BENEF), out);
		assertEquals(List.of("CC04", "办公费", "40", "CC02", "", "200", ""), pick(rows.get(10), BENEF), out);
		// Unallocated total = 3000 collected − 2500 allocated.
		assertEquals(List.of("合计", "3000", "2500", "500"), pick(rows.get(12), "成本中心编码", "归集金额", "已分配金额", "未分配金额"), out);
		assertEquals(13, rows.size(), out);

		// 202402 has no non-production or basic bill: the fee bills with the valid standards and the driver quantities
		// (custom 25 + 15 for CC04; resource use 12 + 8 for CC01, the unaudited and the March bills left out)
		out = run("cad_mfgcsallocrpt", "allocmold=,A,B,C,D,", "query");
		rows = rows(out);
		// CC01's coefficient 20 = resource use 12 + 8 machine hours.
		assertEquals(List.of("CC01", "折旧费", "机器工时 [801]", "20", "240", "0", "240"), pick(rows.get(0), CS), out);
		assertEquals(List.of("CC03", "电费", "机器工时 [801]", "7", "70", "0", "70"), pick(rows.get(3), CS), out);
		// CC04's coefficient 40 = custom quantities 25 + 15.
		assertEquals(List.of("CC04", "办公费", "人工工时 [802]", "40", "360", "0", "360"), pick(rows.get(6), CS), out);
		// 1950 − 1280 = 670 left unallocated.
		assertEquals(List.of("合计", "", "", "", "1950", "1280", "670"), pick(rows.get(8), CS), out);
	}

	@Test
	void planAndCostCenterSums() {
		// Plan data without kind D leaves only CC03's plan bill: 1200 by 120 hours, fully
		// allocated.
		List<Map<String, String>> rows = rows(run("cad_mfgcsallocrpt", "param:isplandata=true", "allocmold=,A,B,C,", "query"));
		assertEquals(List.of("CC03", "修理费", "机器工时 [801]", "120", "1200", "1200", "0"), pick(rows.get(0), CS));
		assertEquals(3, rows.size());
		String out = run("cad_mfgcsallocrpt", "param:isplandata=true", "allocmold=,A,B,C,", "query", "export");
		assertTrue(out.contains("export file: 成本中心分配表（计划）\n# | 核算组织") && out.endsWith("3 row(s)\n"), out);
		out = run("cad_mfgcsallocrpt", "beginperiod=202401", "allocmold=,A,B,C,D,", "costcentersum=true", "mergesame=true", "query");
		// CC01's 1050 = 600 allocated + BA-001's 450 not yet allocated. CC02's 450 = 400 + 50,
		// where MFA-006 is unallocated.
		assertEquals(List.of(List.of("CC01", "1050", "600", "450"), List.of("CC02", "450", "400", "50"), List.of("CC03", "1000", "1000", "0"),
				List.of("CC04", "500", "500", "0"), List.of("合计", "3000", "2500", "500")),
				rows(out).stream().map(r -> pick(r, "成本中心编码", "归集金额", "已分配金额", "未分配金额")).toList(), out);
		// merge-same blanks the org, book and period repeated from the row above
		assertEquals(Arrays.asList("", "", ""), pick(rows(out).get(1), "核算组织", "成本账簿", "期间"), out);
	}

	/** March: MFA-007 and MFA-008 on CC02/SE01 (difference 25), MFA-009 on CC02/SE02 (4); an empty kind stops the query. */
	@Test
	void unabsorbedDifferenceOncePerCentreAndSubelement() {
		// An empty kind list must give a tip and no failure; the second query with D then runs.
		String out = run("cad_mfgcsallocrpt", "beginperiod=202403", "endperiod=202403", "allocmold=", "query", "allocmold=,D,", "query");
		assertTrue(out.contains("tip: 请输入分配类型") && !out.contains("failed"), out);
		// SE01's difference 25 counts once across MFA-007 and MFA-008, plus SE02's 4, giving 29
		// rather than 54.
		assertEquals(List.of("CC02", "小计", "29"), pick(rows(out).get(5), "成本中心编码", "成本中心", "未吸收差异"), out);
		out = run("cad_mfgcsallocrpt", "beginperiod=202403", "endperiod=202403", "allocmold=,D,", "costcentersum=true", "query");
		assertEquals(List.of("CC02", "29"), pick(rows(out).get(1), "成本中心编码", "未吸收差异"), out);
	}

	private static final String[] INNER = { "单据编号", "期间", "成本中心编码", "子要素编码", "归集金额", "已分配金额", "未分配金额" };

	@Test
	void internalDistributionWithSubtotals() {
		String out = run("cad_innerdistribution", "beginperiod=202401", "query");
		List<Map<String, String>> rows = rows(out);
		// 400 collected − 300 allocated = 100 unallocated.
		assertEquals(List.of("MFA-002", "2024年第1期", "CC02", "SE01", "400", "300", "100"), pick(rows.get(2), INNER), out);
		assertEquals(List.of("MFA-006", "2024年第1期", "CC02", "SE02", "50", "0", "50"), pick(rows.get(3), INNER), out);
		assertEquals(List.of("", "2024年第1期", "小计", "", "450", "300", "150"), pick(rows.get(4), INNER), out);
		// 1050 collected − 900 allocated = 150.
		assertEquals(List.of("", "小计", "", "", "1050", "900", "150"), pick(rows.get(5), INNER), out);
		// MFA-004 (202403) and MFA-005 (org 200) are left out
		assertEquals(List.of("", "合计", "", "", "1530", "1380", "150"), pick(rows.get(9), INNER), out);
		assertEquals(10, rows.size(), out);

		// summed over the periods: one row per cost centre and subelement, subtotals per centre
		String[] sum = { "成本中心编码", "子要素编码", "归集金额", "已分配金额", "未分配金额" };
		rows = rows(run("cad_innerdistribution", "beginperiod=202401", "sumbyperiod=true", "query"));
		assertEquals(List.of("CC01", "SE01", "600", "600", "0"), pick(rows.get(0), sum));
		assertEquals(List.of("CC01", "SE02", "480", "480", "0"), pick(rows.get(1), sum));
		assertEquals(List.of("合计", "", "1530", "1380", "150"), pick(rows.get(rows.size() - 1), sum));
	}

	@Test
	void billNumberOpensTheAllocationBill() {
		// Link indices are the printed row numbers: row 3 is MFA-002, and row 5 is the period
		// subtotal.
		String out = run("cad_innerdistribution", "beginperiod=202401", "query", "link:3:billno", "link:5:billno");
		assertTrue(out.contains("opens cad_mfgfeeallocco (MainNewTabPage) pk 22 status VIEW params {viewOnly=view}"), out);
		// the subtotal row has no bill number: nothing opens
		assertEquals(1, out.split("opens cad_mfgfeeallocco").length - 1, out);
	}

	private static DataSet dataSet(String[] names, DataType[] types, Object[]... rows) {
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i], types[i]);
		}
		return Algo.create("test").createDataSet(Arrays.asList(rows), new RowMeta(fields));
	}

	private static List<Object> column(DataSet ds, String field) {
		List<Object> values = new ArrayList<>();
		for (Row row : ds) {
			values.add(row.get(field));
		}
		return values;
	}

	/**
	 * The flags passed below decide whether a fee received from another centre adds to the total
	 * again.
	 */
	@Test
	void carryingToTheNextLevelCountsAReceivedFeeOnceInTheTotal() {
		String[] names = { "id", "sid", "eid", "period", "periodorder", "manuorg", "costcenter", "costcenternumber", "expenseitem",
				"expenseitemnumber", "allocamount", "costdriverqty", "actualrate", "allocsum", "subcostcenter", "subinamt", "suboutamt" };
		DataType l = DataType.LongType, s = DataType.StringType, d = DataType.BigDecimalType;
		DataType[] types = { l, l, l, s, l, l, l, s, s, s, d, d, d, d, l, d, d };
		BigDecimal b100 = BigDecimal.valueOf(100), b40 = BigDecimal.valueOf(40), b60 = BigDecimal.valueOf(60), b140 = BigDecimal.valueOf(140);
		// X gives 40 to the auxiliary centre Y and 60 out; Y allocates its 100 + 40 out; Z has an entry without sub rows
		Object[][] rows = { { 1L, 11L, 111L, "P1", 1L, 0L, 1L, "X", "修理费", "E1", b100, b100, BigDecimal.ONE, b100, 2L, b40, null },
				{ 1L, 11L, 112L, "P1", 1L, 0L, 1L, "X", "修理费", "E1", b100, b100, BigDecimal.ONE, b100, 3L, null, b60 },
				{ 2L, 21L, 211L, "P1", 1L, 0L, 2L, "Y", "修理费", "E1", b140, b140, BigDecimal.ONE, b140, 3L, null, b140 },
				{ 3L, 31L, null, "P1", 1L, 0L, 4L, "Z", "电费", "E2", BigDecimal.TEN, null, null, null, null, null, null } };
		// Each DataSet is read once, so every column() call below except the last works on a copy.
		DataSet carried = new MfgAuxAllocRptAlogxService().auxRptDataDeal(dataSet(names, types, rows), null, true);
		// X: 2 sub rows + 小计, Y: 1 + 小计, Z: its entry alone + 小计, 合计
		assertEquals(Arrays.asList("修理费", "", "小计", "修理费", "小计", "电费", "小计", "合计"), column(carried.copy(), "expenseitem"));
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), column(carried.copy(), "seq"));
		// Carried: 250 − X's 40 given to Y, which is already inside Y's 140, gives 210.
		assertEquals(0, new BigDecimal("210").compareTo((BigDecimal) column(carried, "allocamount").get(7)));
		DataSet parallel = new MfgAuxAllocRptAlogxService().auxRptDataDeal(dataSet(names, types, rows), false, false);
		// Not carried: X 100 + Y 140 + Z 10 = 250.
		assertEquals(0, new BigDecimal("250").compareTo((BigDecimal) column(parallel, "allocamount").get(7)));
	}

	@Test
	void costCenterRowsFollowTheMergeBillPlanAndAppSwitches() {
		// The input rows hold only ids and numbers; names, duty and org name come from the loaded
		// example data.
		DataStore.load(Path.of("example/feealloc.json"));
		String[] names = { "id", "org", "account", "period", "periodOrder", "costdriver", "collectamt", "qty", "billtype", "costcenter",
				"costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg", "manuorgnumber",
				"expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element", "elementnumber",
				"subelement", "subelementnumber", "allocamt", "unabsorbeddiff" };
		DataType l = DataType.LongType, s = DataType.StringType, d = DataType.BigDecimalType;
		DataType[] types = { l, l, l, s, l, l, d, d, s, l, s, s, l, s, l, s, l, s, l, s, l, s, l, s, d, d };
		Object[] row = { 22L, 100L, 31L, "P1", 202401L, 802L, BigDecimal.valueOf(400), BigDecimal.valueOf(30), "D", 502L, "CC02", "二车间",
				502L, "CC02", 100L, "1000", 702L, "EI02", 702L, "EI02", 1101L, "E01", 1201L, "SE01", BigDecimal.valueOf(300),
				BigDecimal.valueOf(15) };
		MfgCostcenterRptAlgoxService service = new MfgCostcenterRptAlgoxService();
		Row sca = service.costCenterRptDataDeal(dataSet(names, types, row), false, true, "sca", false, false).next();
		assertEquals(List.of("EI02", "修理费", "CC02", "二车间", "基本生产", "华南工厂"), List.of(sca.get("targetexpenseitem"),
				sca.get("targetexpenseitemname"), sca.get("benefcostcenter"), sca.get("benefcostcentername"), sca.get("benefcostcenterduty"),
				sca.get("manuorgname")));
		// Unallocated 400 − 300 = 100; the difference 15 passes through for sca.
		assertEquals(List.of(new BigDecimal("100"), new BigDecimal("15")), List.of(sca.get("unallocamt"), sca.get("unabsorbeddiff")));
		// merged bills have no target expense item; plan data and other apps no unabsorbed difference
		Row merged = service.costCenterRptDataDeal(dataSet(names, types, row), false, false, "aca", true, false).next();
		assertEquals(Arrays.asList("", "", "", null), Arrays.asList(merged.get("targetexpenseitem"), merged.get("targetexpenseitemname"),
				merged.get("benefcostcenter"), merged.get("unabsorbeddiff")));
		// Plan data in sca: the difference is null too.
		assertEquals(null, service.costCenterRptDataDeal(dataSet(names, types, row), false, false, "sca", false, true).next()
				.get("unabsorbeddiff"));
	}

	@Test
	void standardsAndResourceUseOfThePeriod() {
		DataStore.load(Path.of("example/feealloc.json"));
		// the internal standards: one for every cost centre (0) and one for CC02
		DataSet inner = new MfgFeeAllocBase().getMfgAllocInnerStd(100L, "sca", 202402L);
		assertEquals(List.of(0L, 502L), column(inner.copy(), "costcenter"));
		assertEquals(List.of(802L, 801L), column(inner, "costdriver"));
		// no standard of org 200; the basic standard STD-C-OLD expired before 202401 ended
		assertTrue(new MfgFeeAllocBase().getMfgAllocStd(200L, "A", "sca", 202402L).isEmpty());
		// Of the basic standards, only the one on driver 801 is still valid in 202402.
		assertEquals(List.of(801L), column(new MfgFeeBasicAllocService().getBasicAllocStd(param()), "costdriver"));
		// resource use of January has no bill; plan data has none
		QFilter january = new QFilter("bookdate", ">=", java.sql.Date.valueOf("2024-01-01")).and("bookdate", "<=", java.sql.Date.valueOf("2024-01-31"));
		MfgfeeAllocHelper helper = new MfgfeeAllocHelper();
		// January bounds bookdate; no resource-use bill falls inside it.
		assertTrue(helper.getCOResourceUse("sca", new QFilter("org", "=", 100L), january, null, Set.of(801L), 31L, 202401L, false, 0L).isEmpty());
		// Plan data returns nothing, even without a date filter.
		assertTrue(helper.getCOResourceUse("sca", new QFilter("org", "=", 100L), null, null, Set.of(801L), 31L, 202402L, true, 61L).isEmpty());
	}

	/**
	 * Org 100, app sca, period 202402: the only fields getBasicAllocStd is given here.
	 */
	private static MfgFeeAllocImportParam param() {
		MfgFeeAllocImportParam param = new MfgFeeAllocImportParam();
		param.setOrg(100L);
		param.setAppnum("sca");
		param.setPeriod(202402L);
		return param;
	}
}
