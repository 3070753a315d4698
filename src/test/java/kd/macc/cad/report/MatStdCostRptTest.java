package kd.macc.cad.report;

import static kd.macc.cad.report.Host.rows;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Material standard cost trace-up (cad_matstdcostup), trace-down (cad_matstdcostdown) and full cost BOM
 * (cad_matcostbom) through the stand-in host on example/costbom.json: product P (1001) = 2 S + 1 R1, semi-finished
 * S (1002) = 3 R1 + 1 R2 with labor 6, P's own labor 8; R1 costs 10, R2 4 (cost type 1, in effect on 2026-11-15; R2's
 * older bill of 4.5, in effect too, gives way to the latest);
 * an expired result of S (2025: 5 R2) must be left out.
 */
class MatStdCostRptTest {

	/**
	 * All tests in this class read example/costbom.json in the sca app, so costs follow from it: S
	 * = 3 × 10 + 4 + 6 = 40, and P = 2 × 40 + 10 + 8 = 98.
	 */
	private static String run(String formId, String... steps) {
		return Host.run("example/costbom.json", "sca", formId, steps);
	}

	@Test
	void traceUpListsEveryProductThatUsesTheMaterialLevelByLevel() {
		// The first query runs before any material is chosen and only yields the message checked
		// below; the second, with R1 (1003), gives the rows.
		String out = run("cad_matstdcostup", "costtype=1", "f7:material", "query", "material=1003", "query");
		// the material picker offers the materials of the cost type's cost BOMs, not the bag 1005
		assertTrue(out.contains("filter [(id in [1001, 1002, 1003, 1004])]"), out);
		assertTrue(out.contains("message: 请先选择物料"), out);
		List<List<String>> rows = rows(out);
		// Every query of this BOM prints 13 rows; later index lookups depend on that order.
		assertEquals(13, rows.size(), out);
		// columns: query material, level, path, material, component, bom, element, subelement, amount, datatype
		assertEquals(List.of("原料R1 [1003]", "0", "1003", "原料R1 [1003]", "原料R1 [1003]", "", "物料", "小计", "10", "0"),
				rows.get(0).subList(0, 10), out);
		// P's subtotal 98 = 2 S at 40 + R1 at 10 + labor 8; datatype 1 marks a subtotal row.
		assertEquals(List.of("--1", "1003@1001", "成品P [1001]", "原料R1 [1003]", "BOM-P [302]", "", "小计", "98", "1"),
				rows.get(2).subList(1, 10), out);
		// S in effect now costs 40 (34 material, 6 labor), not the expired 25
		assertEquals(List.of("--1", "1003@1002", "半成品S [1002]", "原料R1 [1003]", "BOM-S [301]", "", "小计", "40", "1"),
				rows.get(6).subList(1, 10), out);
		// S's direct material 34 = 3 R1 at 10 + 1 R2 at 4, on a row with datatype 4.
		assertEquals(List.of("材料", "直接材料", "34", "4"), rows.get(8).subList(6, 10), out);
		// A level-2 path chains the material, its parent and the top product with @.
		assertEquals(List.of("----2", "1003@1002@1001", "成品P [1001]", "半成品S [1002]"), rows.get(9).subList(1, 5), out);
		// The total of the expired S result must not appear in any cell.
		assertFalse(out.contains("| 25 |"), out);
	}

	@Test
	void traceUpTakesLotNumbersFromTheLotDialog() {
		// The first dialog returns L01 with OK. The second is cancelled, so L01 stays and is
		// passed to the dialog again. Then L09 is typed straight into the field.
		String out = run("cad_matstdcostup", "costtype=1", "material=1003", "click:mullot", "return:{content=L01,operateType=btnok}",
				"query", "click:mullot", "return:{content=L09,operateType=btncancel}", "mullot=L09", "query");
		assertTrue(out.contains("opens sca_billnos \"批号\" (Modal) params {params=} callback mullot"), out);
		assertTrue(out.contains("opens sca_billnos \"批号\" (Modal) params {params=L01} callback mullot"), out);
		// both uses of R1 carry lot L01; no component carries L09
		assertTrue(out.contains("13 row(s)"), out);
		// rows() parses the last query only, here the one with L09.
		assertTrue(rows(out).isEmpty(), out);
	}

	@Test
	void traceDownMultipliesTheComponentsByTheirQuantitiesDownTheBom() {
		// Here quantity and amount grow down the levels instead of staying at the unit cost.
		List<List<String>> rows = rows(run("cad_matstdcostdown", "costtype=1", "materials=1001", "query"));
		assertEquals(13, rows.size());
		// columns: level, material, model, unit, bom, element, subelement, qty, price, amount
		assertEquals(List.of("0", "成品P [1001]", "P100", "件 [91]", "BOM-P [302]", "", "小计", "1", "98", "98"), rows.get(0).subList(0, 10));
		// S: 2 per P at 40 each gives 80.
		assertEquals(List.of("--1", "半成品S [1002]", "S200", "件 [91]", "BOM-S [301]", "", "小计", "2", "40", "80"), rows.get(4).subList(0, 10));
		// 3 R1 and 1 R2 per S, 2 S per P; the expired S (5 R2) is left out
		assertEquals(List.of("----2", "原料R1 [1003]", "6", "10", "60"), List.of(rows.get(7).get(0), rows.get(7).get(1), rows.get(7).get(7),
				rows.get(7).get(8), rows.get(7).get(9)));
		// R2 under S: 2 S × 1 R2 = 2, at 4 each gives 8.
		assertEquals(List.of("----2", "原料R2 [1004]", "2", "4", "8"), List.of(rows.get(9).get(0), rows.get(9).get(1), rows.get(9).get(7),
				rows.get(9).get(8), rows.get(9).get(9)));
		// R1 used by P directly: 1 at 10.
		assertEquals(List.of("--1", "原料R1 [1003]", "1", "10", "10"), List.of(rows.get(11).get(0), rows.get(11).get(1), rows.get(11).get(7),
				rows.get(11).get(8), rows.get(11).get(9)));
		// Column 12 chains the node keys from the root down to this row.
		assertEquals("root-1001@KP-1002@KS-1004@KR2", rows.get(9).get(12));
	}

	@Test
	void traceDownTakesLotNumbersFromTheLotDialog() {
		// The dialog content holds two lots on separate lines; the field joins them with commas in
		// the order given.
		String out = run("cad_matstdcostdown", "costtype=1", "materials=1001", "click:mullot", "return:{content=L09\\nL01,operateType=btnok}",
				"query", "mullot=L09", "query");
		assertTrue(out.contains("mullot = L09,L01"), out);
		assertTrue(out.contains("13 row(s)"), out);
		assertTrue(rows(out).isEmpty(), out);
	}

	@Test
	void fullCostBomShowsEachNodesUnitCostAndCountOnlyItsSubtotals() {
		// The first query has no material and must stop with a tip. Then the full tree is queried,
		// then count-only.
		String out = run("cad_matcostbom", "costtype=1", "query", "materials=1001", "query", "iscountonly=true", "query");
		assertTrue(out.contains("tip: 请选择物料。"), out);
		// The output between the materials step and the iscountonly step belongs to the full query
		// alone.
		String full = out.substring(out.indexOf("> materials"), out.indexOf("> iscountonly"));
		assertTrue(full.contains("13 row(s)"), out);
		// S's direct material under P: qty 4 = 3 R1 + 1 R2, price 34 / 4 = 8.5, amount 34.
		assertTrue(full.contains("7 | 成品P [1001] | 成品P [1001] | --1 | 半成品S [1002] | 成品P [1001] | 1001@1002 | BOM-S [301] | 材料 | 直接材料 | 4 | 8.5 | 34 | 4"),
				out);
		// columns: query material, root, level, material, parent, path, bom, element, subelement, qty, price, amount, datatype
		List<List<String>> rows = rows(out);
		// Count-only keeps one subtotal row per node: P, S, R1 and R2 under S, and R1 under P.
		assertEquals(5, rows.size(), out);
		// Unit cost per node: quantity stays 1 instead of being multiplied by the parent's 2.
		assertEquals(List.of("0", "成品P [1001]", "", "1001", "BOM-P [302]", "", "小计", "1", "98", "98", "1"), rows.get(0).subList(2, 13), out);
		assertEquals(List.of("--1", "半成品S [1002]", "成品P [1001]", "1001@1002", "BOM-S [301]", "", "小计", "1", "40", "40", "1"),
				rows.get(1).subList(2, 13), out);
		// R2 at its latest bill's 4 alone, not 4 + 4.5 from both of its bills
		assertEquals(List.of("----2", "原料R2 [1004]", "半成品S [1002]", "1001@1002@1004", "", "物料", "小计", "1", "4", "4", "0"),
				rows.get(3).subList(2, 13), out);
		assertEquals(List.of("--1", "原料R1 [1003]", "成品P [1001]"), rows.get(4).subList(2, 5), out);
	}

	@Test
	void fullCostBomOfAComponentListsEachNodeOfItsRootsBomOnce() {
		// S is P's component; the results' entries leave their aux property out, so it reads 0 as the header's does
		List<List<String>> rows = rows(run("cad_matcostbom", "costtype=1", "materials=1002", "query"));
		// Querying S still lists all 13 rows of P's BOM, with P as the root.
		assertEquals(13, rows.size(), rows.toString());
		assertEquals(List.of("半成品S [1002]", "成品P [1001]", "0", "成品P [1001]"), rows.get(0).subList(0, 4));
		assertEquals(List.of("小计", "1", "98", "98", "1"), rows.get(0).subList(8, 13));
		// R1's material row is a leaf: qty 1 at 10, datatype 0.
		assertEquals(List.of("物料", "小计", "1", "10", "10", "0"), rows.get(7).subList(7, 13));
	}

	@Test
	void fullCostBomTakesLotNumbersFromTheLotDialog() {
		String out = run("cad_matcostbom", "costtype=1", "materials=1001", "click:mullot", "return:{content=L01,operateType=btnok}",
				"query", "mullot=L09", "query");
		assertTrue(out.contains("mullot = L01"), out);
		assertTrue(out.contains("13 row(s)"), out);
		// L01 matched 13 rows; L09 matches none.
		assertTrue(rows(out).isEmpty(), out);
	}

	@Test
	void unionTakesTheSecondSetsColumnsByNameWhenItHoldsAllOfTheFirsts() {
		DataSet first = data(new String[] { "a", "b" }, new Object[] { "a1", "b1" });
		DataSet permuted = data(new String[] { "x", "b", "a" }, new Object[] { "x2", "b2", "a2" });
		List<String> got = new ArrayList<>();
		// The second set has an extra x and a reversed order, yet a and b are read by name.
		for (Row r : DataSetUtils.union(first, permuted)) {
			got.add(r.getString("a") + r.getString("b"));
		}
		assertEquals(List.of("a1b1", "a2b2"), got);
		// other names, same count: position by position as before
		DataSet other = data(new String[] { "c", "d" }, new Object[] { "c3", "d3" });
		// A DataSet is read once; copy() lets first feed a second union after the loop above.
		DataSet union = DataSetUtils.union(first.copy(), other);
		// The union keeps the first set's field names.
		assertArrayEquals(new String[] { "a", "b" }, union.getRowMeta().getFieldNames());
		got.clear();
		union.forEach(r -> got.add(r.getString("a") + r.getString("b")));
		assertEquals(List.of("a1b1", "c3d3"), got);
	}

	/**
	 * Builds a one-row DataSet with all columns typed as strings.
	 */
	private static DataSet data(String[] names, Object[] row) {
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i], DataType.StringType);
		}
		List<Object[]> rows = new ArrayList<>();
		rows.add(row);
		return Algo.create("test").createDataSet(rows.iterator(), new RowMeta(fields));
	}
}
