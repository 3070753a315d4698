package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.macc.cad.algox.function.TimeConverter;
import standin.DataStore;

/**
 * The actual rate reports through the stand-in host on example/actualrate.json (app sca, org 100, book 31, periods
 * 2026-10 and 2026-11): allocations of cost centers CC01 and CC02 to the drivers 机器工时 (resource rated per hour) and
 * 人工工时 (rated per minute), driver quantities in minutes shown in hours.
 */
class ActualRateRptTest {

	private static String run(String form, String... steps) {
		// Every run starts from period 2026-10, and the given steps follow.
		return Host.run("example/actualrate.json", "sca", form, Host.with(new String[] { "startperiod=202610" }, steps));
	}

	/** The rows the n-th query printed, from the fourth cell on, cells joined by "|" without spaces. */
	private static List<String> rows(String out, int query) {
		// Drops the cells at index 0 and 1 and all spaces, so expected rows can be written
		// compactly.
		return Host.rows(out, query).stream().map(cells -> String.join("|", cells.subList(2, cells.size())).replace(" ", "")).toList();
	}

	@Test
	void actualRateReportGivesRatesPerPeriodAndTheirPeriodAverage() {
		// Three queries run: plain, with isperiodavg, and with the cost account cleared. Actual
		// rate is amount over hours, 1300 / 10 = 130; the difference is 130 - 120 = 10, and its
		// share is 10 / 120 = 8.33%, shown unsigned (-4.5 / 72 = 6.25%). Subtotals add the rates:
		// 130 + 67.5 = 197.5. In the average query the standard comes first: 115 - 120 = -5, 5 /
		// 120 = 4.17%.
		String out = run("cad_actualraterpt", "query", "isperiodavg=true", "query", "costaccount=", "query");
		// standard rates valid on the query date 2026-11-30: 120/h (CC01 machine), 1.2/min (CC01 labour), 1.1/min (CC02)
		assertEquals(List.of(
				"CC01|机加车间|机器工时[801]||制造费用[1101]|设备折旧[1201]|数控机床||分钟[9]|人民币[1]|1300|10|130|120|10|8.33%",
				"CC01|机加车间|人工工时[802]||制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|540|8|67.5|72|-4.5|6.25%",
				"小计|||||||||人民币[1]|1840|18|197.5|192|5.5|2.86%",
				"CC01|机加车间|机器工时[801]||制造费用[1101]|设备折旧[1201]|数控机床||分钟[9]|人民币[1]|1500|15|100|120|-20|16.67%",
				"CC02|装配车间|人工工时[802]||制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|700|10|70|66|4|6.06%",
				"小计|||||||||人民币[1]|2200|25|170|186|-16|8.60%",
				"|||||||||人民币[1]|4040|43|367.5|378|-10.5|2.78%"), rows(out, 1), out);
		// period average: the two periods of CC01's machine hours give (130 + 100) / 2
		assertEquals(List.of(
				"机加车间|机器工时[801]|制造费用[1101]|设备折旧[1201]|数控机床||分钟[9]|人民币[1]|2800|25|120|115|-5|4.17%",
				"机加车间|人工工时[802]|制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|540|8|72|67.5|-4.5|6.25%",
				"装配车间|人工工时[802]|制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|700|10|66|70|4|6.06%",
				"|||||||人民币[1]|4040|43|258|252.5|-5.5|2.13%"), rows(out, 2), out);
		// The third query has no cost account, so it stops at the message and prints no rows.
		assertTrue(out.contains("message: 请填写“成本账簿”。") && rows(out, 3).isEmpty(), out);
	}

	@Test
	void bookUpdatedPerPeriodAveragesTheStandardRateOverTheQueryPeriods(@TempDir Path dir) throws IOException {
		// the example's cost type updated per period: the query periods 2026-10 to 2026-11 replace the query date, and
		// each standard rate is the mean of the periods' rates (CC01 machine (90 + 120) / 2, labour (1 + 1.2) / 2 per minute)
		Path data = dir.resolve("actualrate-byperiod.json");
		// The replace needs this exact spacing; under other formatting the copy keeps the flag
		// false.
		Files.writeString(data, Files.readString(Path.of("example/actualrate.json")).replace("\"updatebyperiod\": false", "\"updatebyperiod\": true"));
		String out = Host.run(data.toString(), "sca", "cad_actualraterpt", "startperiod=202610", "queryperiod=202610", "query");
		List<String> rows = rows(out, 2); // "> queryperiod=" counts as the first
		assertEquals(7, rows.size(), out);
		// 130 - 105 = 25, 25 / 105 = 23.81%; labour (1 + 1.2) / 2 = 1.1 per minute is 66 per hour,
		// 1.5 / 66 = 2.27%.
		assertTrue(rows.get(0).endsWith("|1300|10|130|105|25|23.81%") && rows.get(1).endsWith("|540|8|67.5|66|1.5|2.27%"), out);
		// 105 + 66 + 105 + 66 = 342 against 367.5, a difference of 25.5 and 25.5 / 342 = 7.46%.
		assertTrue(rows.get(6).endsWith("|4040|43|367.5|342|25.5|7.46%"), out);
	}

	@Test
	void rateAnalysisTakesEachPeriodsStandardOrSumsThePeriods() {
		String out = run("cad_actualrateanalyrpt", "query", "showperiodsum=true", "actperiodsum=weightavg", "stdperiodsum=avg", "query");
		// each period's own standard rate: October 90/h and 1/min, November 120/h and 1.2/min; CC02 1.1/min in both
		List<String> perPeriod = rows(out, 1);
		assertEquals(7, perPeriod.size(), out);
		// 130 - 90 = 40, 40 / 90 = 44.44%.
		assertTrue(perPeriod.get(0).endsWith("|1300|10|130|90|40|44.44%"), out);
		// 1 per minute is 60 per hour; 67.5 - 60 = 7.5, 7.5 / 60 = 12.50%.
		assertTrue(perPeriod.get(1).endsWith("|540|8|67.5|60|7.5|12.50%"), out);
		// 90 + 60 + 120 + 66 = 336; 31.5 / 336 = 9.375, which rounds half up to 9.38%.
		assertTrue(perPeriod.get(6).endsWith("|4040|43|367.5|336|31.5|9.38%"), out);
		// period sums: amount over all driver hours (2800 / 25 h) against the mean of the periods' standards (90 + 120) / 2
		List<String> summed = rows(out, 2);
		// 2800 / 25 = 112, and 7 / 105 = 6.67%; the total adds the rates, 112 + 67.5 + 70 = 249.5
		// against 105 + 66 + 66 = 237, so 12.5 / 237 = 5.27%.
		assertEquals(List.of("机加车间|数控中心[901]|机器工时[801]|制造费用[1101]|设备折旧[1201]|数控机床||分钟[9]|人民币[1]|2800|25|112|105|7|6.67%",
				"机加车间|数控中心[901]|人工工时[802]|制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|540|8|67.5|66|1.5|2.27%",
				"装配车间|装配线[902]|人工工时[802]|制造费用[1101]|人工费用[1202]|装配工||分钟[9]|人民币[1]|700|10|70|66|4|6.06%",
				"||||||||人民币[1]|4040|43|249.5|237|12.5|5.27%"), summed, out);
	}

	@Test
	void timeConverterConvertsARatePerUnitWithinTheUnitGroup() {
		// The converter reads unit data from DataStore, so the example is loaded first.
		DataStore.load(Path.of("example/actualrate.json"));
		// 60 per hour is 1 per minute; the same unit keeps the price; an unknown unit gives none
		assertEquals(0, BigDecimal.ONE.compareTo(TimeConverter.convertPriceByConversionFactor(10L, 9L, new BigDecimal(60))));
		// assertEquals on BigDecimal also checks scale, so the same unit must return "1.5" with
		// its scale unchanged.
		assertEquals(new BigDecimal("1.5"), TimeConverter.convertPriceByConversionFactor(9L, 9L, new BigDecimal("1.5")));
		assertNull(TimeConverter.convertPriceByConversionFactor(10L, 99L, new BigDecimal(60)));
	}
}
