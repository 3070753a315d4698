package kd.macc.cad.report;

import static kd.macc.cad.report.PlanResourceRateCalRptTest.assertLines;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.ReportHost;

/**
 * The cost comparison analysis (cad_costcomanalyzerpt, template handler CostComAnalyzeRptSourceCf) of
 * product 101 on example/tplreports.json, current period 202502 of book 31: per unit of product, the standard against
 * this period, last period (202501), the same period last year (202402), this year to date and last year.
 */
class CostComAnalyzeRptTest {

	/**
	 * Unlike Host.run, this always passes --app, so app must not be null.
	 */
	private static String run(String app, String... steps) {
		List<String> args = new ArrayList<>(List.of("--data", "example/tplreports.json", "--app", app, "cad_costcomanalyzerpt"));
		args.addAll(Arrays.asList(steps));
		return ReportHost.run(args.toArray(new String[0]));
	}

	@Test
	void scaComparesTheEffectiveStandardWithTheFinalCostsOfEachPeriodGroup() throws IOException {
		// effective result 1 (not the expired one, nor its entry of type 3) and sca_diffcalcresult of 2024 and of 2025 up to
		// 202502 (not 202503 nor book 32); this period 560/10, the part 22/10 at 330/22, the fee 230/10
		String p = "产品A [101] | P001 | A-1 | ";
		// The first query has no product and only gives the message. Row 2 this period: 22/10 =
		// 2.2 per unit at 15 gives 33, and ×10 gives 330.
		assertLines(run("sca", "query", "materialgrpstd=1", "mulmaterial=101", "query"), "message: 请先选择产品",
				"1 | " + p + "FG | 产品A [101] | P001 | 物料 | 产品级 | 件 [801] | 1 | 50 | 50 | 1 | 10 | 56 | 56 | 560 | 1 | 10 | 52 | 52 | 520 | 1 | 10 | 50 | 50 | 500"
						+ " | 1 | 20 | 54 | 54 | 1080 | 1 | 30 | 50 | 50 | 1500",
				"2 | " + p + "RM | 钢板 [201] | M001 | 直接材料 | 原材料 | 千克 [802] | 2 | 15 | 30 | 2.2 | 22 | 15 | 33 | 330 | 2 | 20 | 15 | 30 | 300"
						+ " | 2 | 20 | 15 | 30 | 300 | 2.1 | 42 | 15 | 31.5 | 630 | 2 | 60 | 15 | 30 | 900",
				"3 | " + p + " |  |  | 制造费用 | 折旧费 | 件 [801] | 0 | 0 | 20 | 0 | 0 | 0 | 23 | 230 | 0 | 0 | 0 | 22 | 220 | 0 | 0 | 0 | 20 | 200"
						+ " | 0 | 0 | 0 | 22.5 | 450 | 0 | 0 | 0 | 20 | 600",
				"4 |  |  |  |  |  |  | 合计 |  | 件 [801] | 0 | 0 | 50 | 0 | 0 | 0 | 56 | 560 | 0 | 0 | 0 | 52 | 520 | 0 | 0 | 0 | 50 | 500"
						+ " | 0 | 0 | 0 | 54 | 1080 | 0 | 0 | 0 | 50 | 1500", "4 row(s)");

		// a book without a calculation policy has no currency: the cost type list does not open
		Path data = Files.createTempFile("tplreports-nopolicy", ".json");
		data.toFile().deleteOnExit();
		// This drops the calpolicy from the book's entry. If the JSON's spacing changes, the
		// replace does nothing and the tip assertion fails.
		Files.writeString(data, Files.readString(Path.of("example/tplreports.json"))
				.replace("\"calpolicy\": 11, \"enable\": true, \"ismainaccount\": false", "\"enable\": true, \"ismainaccount\": false"));
		// Host.run is used because the data is the temporary file.
		assertLines(Host.run(data.toString(), "sca", "cad_costcomanalyzerpt", "costaccount=32", "f7:costtype"), "  currency = \n> f7:costtype\ntip: 成本账簿未维护币种。\npicker of costtype does not open");
	}

	@Test
	void otherAppsCompareTheSimulationOfThePickedCalcRecordWithTheCalcResults() {
		// cost type 72's simulation result of record R2025-02 (52, part 2 x 16) and aca_calcresult of 202501-202502
		String out = run("aca", "materialgrpstd=1", "mulmaterial=101", "click:calcrecord", "costtype=72", "click:calcrecord", "return:R2025-02", "query");
		assertLines(out, "tip: 请填写“成本类型”。", "opens cad_stdcalcrecord_text (Modal) params {costTypeId=72, materialIds=101} callback calcrecord",
				"  calcrecord = R2025-02", "| 物料 | 产品级 | 件 [801] | 1 | 52 | 52 | 1 | 10 | 60 | 60 | 600 | 1 | 10 | 50 | 50 | 500 | 0 | 0 | 0 | 0 | 0 | 1 | 20 | 55",
				"| 钢板 [201] | M001 | 直接材料 | 原材料 | 千克 [802] | 2 | 16 | 32 | 2.2 | 22 | 16 | 35.2 | 352 | 2 | 20 | 15 | 30 | 300", "4 row(s)");
	}
}
