package kd.macc.cad.report;

import static kd.macc.cad.report.PlanResourceRateCalRptTest.assertLines;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ReportHost;

/**
 * The product standard cost level (cad_stdcostlevelrpt, template handler StdCostLevelRptSourceCf) of product
 * 102 under the simulated cost type 73 on example/tplreports.json: the latest simulation result without a calc record
 * (2025-03-01, lot L1): the motor M002 (2 x 30, bought 60/40 from two suppliers at 30) and two resources of work center
 * WC01 (30 and 10), a subtotal of 100.
 */
class StdCostLevelRptTest {

	/**
	 * The filter shared by most queries below. The overload at 303 puts it ahead of the extra
	 * steps.
	 */
	private static final String[] FILTER = {"costtype=73", "materialgrpstd=1", "mulmaterial=102"};
	/**
	 * The product columns of every level row after the first.
	 */
	private static final String P = "| 1 | P002 | 产品B | B-1 |  |  | ";

	private static String run(String... steps) {
		List<String> args = new ArrayList<>(List.of("--data", "example/tplreports.json", "--app", "sca", "cad_stdcostlevelrpt"));
		args.addAll(Arrays.asList(steps));
		return ReportHost.run(args.toArray(new String[0]));
	}

	private static String run(String[] first, String... steps) {
		List<String> all = new ArrayList<>(Arrays.asList(first));
		all.addAll(Arrays.asList(steps));
		return run(all.toArray(new String[0]));
	}

	@Test
	void levelsWithSuppliersWorkCentersGroupsAndTheDrillIn() {
		// The first query lacks the cost type; the second has one but no product.
		assertLines(run("query", "costtype=73", "query"), "tip: 请填写“成本类型”。", "tip: “产品”不能为空。");
		// Row 1 is the total: 30 + 10 + 60 = 100. The supplier split is 60% and 40% of 30, so 18
		// and 12 per unit, and times 2 gives 36 and 24.
		assertLines(run(FILTER, "showsuppier=true", "showworkcenter=true", "query"),
				"1 |  | P002 | 产品B | B-1 |  |  |  |  |  |  |  |  |  |  | 0 |  | 100 |",
				"2 " + P + "FG | 产成品 | E04 | SE01 | RES01 | 数控机床 | 11 | 3 | 3 | 10 | 30 |  |  |  |  | WC01 | 装配中心 [621] | BOM-102",
				"3 " + P + "FG | 产成品 | E04 | SE02 | RES02 | 操作工 | 11 | 1 | 1 | 10 | 10 |  |  |  |  | WC01 | 装配中心 [621] | BOM-102",
				"4 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 30 | 60 |  |  | 0 | 0 |",
				"5 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 18 | 36 | 供应商甲 [951] | 供应商甲 | 60 | 30 |",
				"6 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 12 | 24 | 供应商乙 [952] | 供应商乙 | 40 | 30 |", "6 row(s)");
		// Grouped rows keep only the sums: 3 x 10 = 30, 1 x 10 = 10, 2 x 30 = 60.
		assertLines(run(FILTER, "showgroup=true", "query"), "2 " + P + "FG | 产成品 | E04 | SE01 | 30", "3 " + P + "FG | 产成品 | E04 | SE02 | 10",
				"4 " + P + "RM | 原材料 | E01 | SE11 | 60", "4 row(s)");
		// drilled in: the link's "param" fills the filter and searches at once
		assertLines(run("param:param={\"costtype\":73,\"materialgrpstd\":1,\"mulmaterial\":[102]}"), "  mulmaterial = 产品B [102]",
				"4 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 30 | 60 |", "4 row(s)");
	}

	@Test
	void aProductPricedOnlyByItsPurchasePriceListsThatPrice() {
		// product C (103): no simulation result, only its simulated purchase price 45; no 小计, as DiyTotalRow keeps the
		// subtotals of the latest calcdate and the purchase-price sums carry none
		assertLines(run("costtype=73", "materialgrpstd=1", "mulmaterial=103", "query"),
				"1 | 1 | P003 | 产品C | C-1 |  |  | FG | 产成品 |  |  |  |  |  | 1 | 1 | 45 | 45 |", "1 row(s)");
		// calculating cost type 71: its audited purchase price 40, summed into a 小计 (the sums lack qty: 0, not null)
		assertLines(run("costtype=71", "materialgrpstd=1", "mulmaterial=103", "query"),
				"1 |  | P003 | 产品C | C-1 |  |  |  |  |  |  |  |  |  |  | 0 |  | 40 |",
				"2 | 1 | P003 | 产品C | C-1 |  |  | FG | 产成品 |  |  |  |  |  | 1 | 1 | 40 | 40 |", "2 row(s)");
	}

	@Test
	void aLongProductFilterTextIsCut() throws IOException {
		// 150 more products: the filter text "产品：..." passes 2000 characters and the plugin cuts it to 1994 and "……"
		String materials = "\"bd_material\": {\"refs\": {\"baseunit\": \"bd_measureunits\"}, \"rows\": [";
		StringBuilder rows = new StringBuilder(materials);
		StringBuilder ids = new StringBuilder("mulmaterial=102");
		// Ids 5000 to 5149 are added both to the data and to the filter.
		for (int id = 5000; id < 5150; id++) {
			rows.append("{\"id\": ").append(id).append(", \"masterid\": ").append(id).append(", \"name\": \"产品").append(id).append("\"},");
			ids.append(',').append(id);
		}
		Path data = Files.createTempFile("stdcostlevel-products", ".json");
		data.toFile().deleteOnExit();
		Files.writeString(data, Files.readString(Path.of("example/tplreports.json")).replace(materials, rows));
		// Passes the app "sca" explicitly.
		String out = Host.run(data.toString(), "sca", "cad_stdcostlevelrpt", "costtype=73", "materialgrpstd=1", ids.toString(), "query");
		String filter = out.lines().filter(l -> l.startsWith("filter: ")).findFirst().orElseThrow();
		// The line is "filter: " plus 1994 characters of text plus the two-character "……".
		assertTrue(filter.startsWith("filter: costtype: ") && filter.contains("; 产品：产品B [102], 产品5000 [5000], ")
				&& filter.endsWith("……") && filter.length() == "filter: ".length() + 1994 + 2, filter);
	}

	@Test
	void theCalcRecordAndTheLotsPickedNarrowTheResults() {
		// record R2025-03's result (2 x 35, 36, 14); the subtotal stays the latest result's (getSmallHandData reads no record)
		assertLines(run(FILTER, "click:qcalcrecord", "return:R2025-03", "query"),
				"opens cad_stdcalcrecord_text (Modal) params {costTypeId=73, materialIds=102} callback qcalcrecord", "  qcalcrecord = R2025-03",
				"2 " + P + "FG | 产成品 | E04 | SE01 | RES01 | 数控机床 | 11 | 3 | 3 | 12 | 36 |",
				"4 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 35 | 70 |");
		// lot L2: the older result of 2025-01-10 (2 x 25)
		assertLines(run(FILTER, "click:mullot", "return:{operateType=btnok, content=L2}", "query"), "opens sca_billnos \"批号\" (Modal)",
				"  mullot = L2", "4 " + P + "RM | 原材料 | E01 | SE11 | M002 | 电机 | 件 [801] | 2 | 2 | 25 | 50 |");
	}
}
