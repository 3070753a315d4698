package kd.macc.cad.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ReportHost;

/**
 * The plan resource rate calculation (cad_planresourceratecalrpt, template handler PlanResourceRateCalRptSourceCf)
 * on example/tplreports.json: plan scheme 61's rates of 2025 against the fee allocations of 2024 of book 31, cost
 * centers 501 (driver 801 on resource RES01) and 502 (driver 802 on the resource type of RES02).
 */
class PlanResourceRateCalRptTest {

	/**
	 * Builds the arguments as data file, app "sca" and form key, then appends the steps in the
	 * order given.
	 */
	static String run(String... steps) {
		List<String> args = new ArrayList<>(List.of("--data", "example/tplreports.json", "--app", "sca", "cad_planresourceratecalrpt"));
		args.addAll(Arrays.asList(steps));
		return ReportHost.run(args.toArray(new String[0]));
	}

	/**
	 * Each line only has to occur somewhere in the output, so neither order nor extra lines are
	 * checked. A failure prints the missing line and the whole output.
	 */
	static void assertLines(String out, String... lines) {
		for (String line : lines) {
			assertTrue(out.contains(line), line + "\n" + out);
		}
	}

	@Test
	void ratesPerPeriodAndPerYearAgainstThePlanWithTheYearCombosAndTheirGuard() {
		// The element columns shared by every row, so each row literal spells out only the cost
		// center, sub element, resource and figures.
		String head = "| E04 | 制造费用 | ";
		// per period: plan period 202501-202502 against 202401-202402 (not 202503, 202403, scheme 62 or book 32);
		// 1100/100 = 11 against 10, 1000/80 = 12.5 against 12, 300/50 = 6 against 5; 200/40 = 5 has no plan
		String out = run("org=", "click:planperiodyear", "click:periodyear", "org=100", "planperiodyear=2025",
				"periodyear=2024", "planstartperiod=202501", "planendperiod=202502", "query");
		// The last two columns are actual less plan and that over the plan: (11 - 10) / 10 =
		// 10.00%, (12.5 - 12) / 12 = 4.17%. Row 4 has no plan, so it shows a difference of 0 and
		// no percentage.
		assertLines(out, "tip: 请先选择成本账簿。", "click on planperiodyear cancelled", "click on periodyear cancelled",
				"  planperiodyear items: 2025", "  periodyear items: 2024, 2025", "  startperiod = 2024年第1期 [202401]",
				"  endperiod = 2024年第2期 [202402]",
				"1 | CC01 | 一车间 " + head + "SE01 | 折旧费 | RES01 | 数控机床 | 2025 | 1 | 10 | 2024 | 1 | 11 | 1 | 10.00%",
				"2 | CC02 | 二车间 " + head + "SE02 | 人工费 | RES02 | 操作工 | 2025 | 1 | 5 | 2024 | 1 | 6 | 1 | 20.00%",
				"3 | CC01 | 一车间 " + head + "SE01 | 折旧费 | RES01 | 数控机床 | 2025 | 2 | 12 | 2024 | 2 | 12.5 | 0.5 | 4.17%",
				"4 | CC02 | 二车间 " + head + "SE02 | 人工费 | RES02 | 操作工 | 2025 | 2 |  | 2024 | 2 | 5 | 0 | ", "4 row(s)");
		// summary: 2200/200 = 11 against 2100/180; 500/100 = 5 against 500/90
		out = run("calcmethod=SUMMARY", "planperiodyear=2025", "periodyear=2024", "planstartperiod=202501", "planendperiod=202502", "query");
		// 2100/180 = 11.6666666667 to ten places; less 11 gives 0.6666666667, which over 11 is
		// 6.06%. Likewise 500/90 less 5 = 0.5555555556, which over 5 is 11.11%.
		assertLines(out, "1 | CC01 | 一车间 " + head + "SE01 | 折旧费 | RES01 | 数控机床 | 2025 | 11 | 2024 | 11.6666666667 | 0.6666666667 | 6.06%",
				"2 | CC02 | 二车间 " + head + "SE02 | 人工费 | RES02 | 操作工 | 2025 | 5 | 2024 | 5.5555555556 | 0.5555555556 | 11.11%", "2 row(s)");
		// an element chosen after a sub element clears the sub element
		out = run("mulsubelement=1001", "mulelement=701");
		// The two field lines must be the last output, so the cleared sub element prints as an
		// empty value.
		assertTrue(out.endsWith("  mulelement = 制造费用 [701]\n  mulsubelement = \n"), out);
	}
}
