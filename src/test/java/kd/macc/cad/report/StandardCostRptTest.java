package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The product standard cost query (cad_standardmacqueryrpt, its recovery variant cad_stdmacrecoveryrpt) and the final
 * cost analysis (cad_finalstdanalysisrpt) through the stand-in host on example/stdcost.json: products 101 and 102 share
 * component 201; cost type 2 is simulated (with an older simulation of 101), 1 calculating (query date 2026-11-15) with
 * other prices, an expired result and two purchase prices of product 103 that are left out (unaudited, of 2025).
 */
class StandardCostRptTest {
	private static final String MAC = "cad_standardmacqueryrpt";
	private static final String FINAL = "cad_finalstdanalysisrpt";

	private static String run(String form, String... steps) {
		return Host.run("example/stdcost.json", null, form, steps);
	}

	/** Each row's values of the columns (by column key) of the last query, joined by spaces. */
	private static List<String> cols(String out, String... keys) {
		List<String> list = new ArrayList<>();
		for (Map<String, String> row : Host.rowsByColumn(out)) {
			list.add(String.join(" ", Arrays.stream(keys).map(row::get).toList()));
		}
		return list;
	}

	@Test
	void summaryOfASimulatedAndOfACalculatingCostType() {
		String out = run(MAC, "costtype=2", "mulmaterial=101,102", "query");
		// Products come 102 first, each with its 小计 ahead of its elements: 53 = 23 + 30 and 70 =
		// 10 + 60.
		assertEquals(List.of("水泵 [102] 小计 53", "水泵 [102] 材料 23", "水泵 [102] 人工 30", "电机 [101] 小计 70", "电机 [101] 材料 10",
				"电机 [101] 人工 60"), cols(out, "material", "element", "stdprice"), out);
		// the calculating cost type's prices at 2026-11-15: the 2025 result (8) and the unaudited (100) and expired (50)
		// purchase prices of 103 are left out
		out = run(MAC, "costtype=1", "mulmaterial=101,102,103", "query");
		// 63 = 27 + 36 and 84 = 12 + 72. Product 103 has only its purchase price of 4.
		assertEquals(List.of("电源 [103] 小计 4", "电源 [103] 材料 4", "水泵 [102] 小计 63", "水泵 [102] 材料 27", "水泵 [102] 人工 36",
				"电机 [101] 小计 84", "电机 [101] 材料 12", "电机 [101] 人工 72"), cols(out, "material", "element", "stdprice"), out);
	}

	@Test
	void detailGroupAndSumModes() {
		// All three queries print into one output. The slices at "> showgroup" and "> showsum"
		// below pick out each query's rows.
		String out = run(MAC, "costtype=2", "mulmaterial=101,102", "isdetail=true", "query", "showgroup=true", "query", "showsum=true",
				"query");
		// labour by the minute shows per hour: 120 minutes at 0.5 are 2 hours at 30; the route of the product's row
		List<String> detail = cols(out.substring(0, out.indexOf("> showgroup")), "material", "submaterial", "qty", "price", "stdprice",
				"baseunit", "routenumber");
		// Row index 5 is the sixth row: 2 米 of 铜线 at 5 makes 10.
		assertEquals("电机 [101] 铜线 [201] 2 5 10 米 ", detail.get(5), out);
		// The labour row has no submaterial, hence the double space. 120 minutes at 0.5 is 2 hours
		// at 30, so 60.
		assertEquals("电机 [101]  2 30 60 小时 RT-01", detail.get(6), out);
		String group = out.substring(out.indexOf("> showgroup"), out.indexOf("> showsum"));
		// the two components of 102 sum up in their group; the labour rows go by the product's group
		assertEquals(List.of("水泵 [102]  53", "水泵 [102] 原材料 [32] 23", "水泵 [102] 成品 [31] 30", "电机 [101]  70", "电机 [101] 原材料 [32] 10",
				"电机 [101] 成品 [31] 60"), cols(group, "material", "materialgroup", "stdprice"), group);
		// cols reads only the last query (showsum), which leaves just the 小计 rows.
		assertEquals(List.of("水泵 [102] 小计 53", "电机 [101] 小计 70"), cols(out, "material", "element", "stdprice"), out);
	}

	@Test
	void recoveryVariantShowsCompositions2And3() {
		String out = run("cad_stdmacrecoveryrpt", "costtype=2", "mulmaterial=101,102", "query");
		// The material figures match the main query; labour is lower, giving 51 = 23 + 28 and 65 =
		// 10 + 55.
		assertEquals(List.of("水泵 [102] 小计 51", "水泵 [102] 材料 23", "水泵 [102] 人工 28", "电机 [101] 小计 65", "电机 [101] 材料 10",
				"电机 [101] 人工 55"), cols(out, "material", "element", "stdprice"), out);
	}

	@Test
	void productsFromProductGroupsOrFromTheOpeningCalculation() {
		// group 31 holds 101 and 102, not 103
		String out = run(MAC, "costtype=1", "mulproductgroup=31", "query");
		// Only the 小计 rows are compared. They equal the cost type 1 figures of the product query.
		assertEquals(List.of("水泵 [102] 小计 63", "电机 [101] 小计 84"), cols(out, "material", "element", "stdprice").stream()
				.filter(s -> s.contains("小计")).toList(), out);
		// The matIds parameter fills mulmaterial before the query runs, as the next assertion
		// checks.
		out = run(MAC, "param:matIds='[101]'", "costtype=2", "query");
		assertTrue(out.contains("  mulmaterial = 电机 [101]\n"), out);
		assertEquals(List.of("电机 [101] 小计 70", "电机 [101] 材料 10", "电机 [101] 人工 60"), cols(out, "material", "element", "stdprice"));
	}

	@Test
	void drillOpensTheResultListOfTheRowsMaterial() {
		// Rows count from 1, and row 5 is 电机's 材料 row. The simulated cost type opens the
		// simulation results, while the calculating one below opens the effective results.
		String out = run(MAC, "costtype=2", "mulmaterial=101,102", "query", "link:5:stdprice");
		assertTrue(out.contains("opens cad_calcsimulationresult (MainNewTabPage) filter [(costtype = 2), (material = 101)]"), out);
		out = run(MAC, "costtype=1", "mulmaterial=102", "query", "link:1:element");
		assertTrue(out.contains("opens cad_calceffectiveresult (MainNewTabPage) filter [(costtype = 1), (material = 102)]"), out);
	}

	@Test
	void pickedCalculationRecordNarrowsTheSimulation() {
		// The picker is given the chosen materials, and record R2026-11 leaves only 101's material
		// row at 14.
		String out = run(MAC, "costtype=2", "mulmaterial=101,102", "click:calcrecord", "return:R2026-11", "query");
		assertTrue(out.contains("opens cad_stdcalcrecord_text (Modal) params {costTypeId=2, materialIds=101, 102} callback calcrecord"), out);
		assertTrue(out.contains("  calcrecord = R2026-11\n"), out);
		assertEquals(List.of("电机 [101] 小计 14", "电机 [101] 材料 14"), cols(out, "material", "element", "stdprice"), out);
		// select:2 picks the second listed record, R2026-11, which is the one the caller receives.
		out = run("cad_stdcalcrecord_text", "param:costTypeId=2", "param:materialIds=[101,102]", "select:2", "op:confirm");
		assertTrue(out.contains("  1 | R2026-10\n  2 | R2026-11\n") && out.contains("returns to caller: R2026-11"), out);
	}

	@Test
	void enteredLotsNarrowTheQuery() {
		// The two lines of content come back joined by a comma. The second dialog is cancelled, so
		// mullot keeps L01,L02.
		String out = run(MAC, "costtype=2", "mulmaterial=101,102", "click:mullot", "return:{content=L01\\nL02,operateType=btnok}", "query",
				"click:mullot", "return:{content=L09,operateType=btncancel}");
		assertTrue(out.contains("opens sca_billnos \"批号\" (Modal) params {params=} callback mullot"), out);
		assertTrue(out.contains("  mullot = L01,L02\n") && !out.contains("L09\n"), out);
		// Only 101's rows carry lot L01.
		assertEquals(List.of("电机 [101] L01 70", "电机 [101] L01 10", "电机 [101] L01 60"), cols(out, "material", "lot", "stdprice"), out);
	}

	@Test
	void anEmptyCostTypeStopsEitherQueryWithItsMessage() {
		// An empty cost type stops the query before it reads anything.
		assertTrue(run(MAC, "query").contains("tip: 请输入成本类型。\nquery stopped"));
		// The first query runs without either cost type and the second without B, so the tips for
		// A and for B both appear.
		String out = run(FINAL, "query", "costtype_a=2", "query");
		assertTrue(out.contains("tip: 查询失败，“成本类型”不能为空。") && out.contains("tip: 查询失败，“比较成本类型”不能为空。"), out);
	}

	@Test
	void comparesCostTypesAAndBPerElement() {
		// diffcost = A - B, e.g. 51 - 60 = -9. Product 103 has no A cost, so its 小计 shows 0 and
		// its material cell is empty.
		String out = run(FINAL, "costtype_a=2", "costtype_b=1", "query");
		// diffcost is A less B; 103 has only B's purchase price
		assertEquals(List.of("水泵 [102] 小计 51 60 -9", " 材料 23 27 -4", " 人工 28 33 -5", "电机 [101] 小计 65 78 -13", " 材料 10 12 -2",
				" 人工 55 66 -11", "电源 [103] 小计 0 4 -4", " 材料  4 -4"), cols(out, "material", "elementname", "cost_a", "cost_b", "diffcost"), out);
		out = run(FINAL, "costtype_a=2", "costtype_b=1", "issubmaterial=true", "query");
		List<String> sub = cols(out, "submaterial", "qty_a", "price_a", "qty_b", "price_b", "diffcost", "unit");
		// 3 x 5 = 15 against 3 x 6 = 18 gives -3. The 外壳 row below gives 1 x 8 - 1 x 9 = -1.
		assertEquals("铜线 [201] 3 5 3 6 -3 件", sub.get(1), out);
		assertEquals("外壳 [202] 1 8 1 9 -1 件", sub.get(2), out);
	}

	@Test
	void readsPurchasePricesAtTheQueryDate() {
		// At this date B's purchase price of 103 is the 50 that had expired by the default date.
		String out = run(FINAL, "costtype_a=2", "costtype_b=1", "querydate=2025-06-01", "query");
		assertTrue(cols(out, "material", "cost_a", "cost_b").contains("电源 [103] 0 50"), out);
	}

	@Test
	void withAComponentFilterKeepsTheLatestSimulationAndTheEffectiveResultsBesideATrackedProduct() {
		// A's 电机: the latest simulation's 10, not the older one's 8 added
		String out = run(FINAL, "costtype_a=2", "costtype_b=1", "mulgroupmaterial=201", "query");
		// 10 and not 18: the older simulation is not added in.
		assertTrue(cols(out, "material", "cost_a").contains("电机 [101] 10"), out);
		// B's tracked 水泵 comes from the tracking results, 电机 still from the effective results
		out = Host.run("example/stdcost-track.json", null, FINAL, "costtype_a=2", "costtype_b=1", "mulgroupmaterial=201", "query");
		assertEquals(List.of("水泵 [102] 21 21", " 21 21", "电机 [101] 0 12", "  12"), cols(out, "material", "cost_a", "cost_b"), out);
	}

	@Test
	void pickedRecordsAndLotsOfTheComparison() {
		String out = run(FINAL, "costtype_a=2", "costtype_b=1", "click:calcrecord_a", "return:R2026-11", "click:calcrecord_b",
				"return:R2026-09", "click:mullot", "return:{content=L01,operateType=btnok}", "query");
		// This form has no material filter, so the picker receives empty materialIds.
		assertTrue(out.contains("opens cad_stdcalcrecord_text \"卷算档案\" (Modal) params {costTypeId=2, materialIds=} callback calcrecord_a"), out);
		assertTrue(out.contains("params {costTypeId=1, materialIds=} callback calcrecord_b"), out);
		assertTrue(out.contains("  calcrecord_a = R2026-11\n") && out.contains("  calcrecord_b = R2026-09\n"), out);
		assertTrue(out.contains("opens sca_billnos \"批号\" (Modal) params {params=} callback mullot\n> return:{content=L01,operateType=btnok}\n  mullot = L01\n"), out);
		// A reads record R2026-11 only; B (calculating) has no records; lot L01 leaves 电机 alone
		assertEquals(List.of("电机 [101] 小计 14 78", " 材料 14 12", " 人工  66"), cols(out, "material", "elementname", "cost_a", "cost_b"), out);
	}
}
