package kd.macc.cad.report;

import static kd.macc.cad.report.Host.contains;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The quantity variance report and the five difference reports on example/collection.json, app sca,
 * opened as the collection check summary's links open them (see CollectionCheckRptTest for the data).
 */
class LogarithmRptTest {

	/** Opens {@code form} with the parameters of a summary link on factory {@code bizorg}, then runs {@code steps}. */
	private static String drill(String data, String form, long bizorg, String target, String transactionType, String sourceBill,
			String... steps) {
		// These mirror the parameters a summary numabnormal link hands over, with mulbizorg as a
		// one-element list.
		String[] params = { "param:org=100", "param:mulbizorg=[" + bizorg + "]", "param:multargetbill=" + target,
				"param:transactiontypeid=" + transactionType, "param:sourcebill=" + sourceBill, "param:startdate=2026-11-01",
				"param:enddate=2026-11-30", "param:ishyperlink=true" };
		return Host.run(data, "sca", form, Host.with(params, steps));
	}

	@Test
	void quantityVarianceListsTheRowsOfTheDrillAndOpensTheirBills() {
		// Row 1 of factory 210's B drill is the split log 5101, which opens as its own form.
		String out = drill("example/collection.json", "cad_collectquantityvarrpt", 210, "B", "901", "生产工单", "query",
				"link:1:bizbillno");
		// the production order's split log counts under the production order
		contains(out, "mulbizorg: 二厂 [210]; multargetbill: B", "1 | 二厂 [210] | B | 生产工单拆分日志 | 5101 |", "1 row(s)",
				"opens pom_mftorder_splitlog (Modal) pk 5101", "ishyperlink = false");
		// Transaction type 0 with an empty source bill is the row without an order: CO-004.
		out = drill("example/collection.json", "cad_collectquantityvarrpt", 200, "A", "0", "", "query", "link:1:costbillno");
		contains(out, "1 | 一厂 [200] | A |  |  |  |  | CO-004 | 一厂车间 [501] | 1", "1 row(s)",
				"opens cad_costobject (MainNewTabPage) pk 3004");
		// completions are kept by their completion type: FO-001 and FO-002 pair with their receipts, WWRK-001 stays alone
		out = Host.run("example/collection.json", "sca", "cad_collectquantityvarrpt", "multargetbill=C", "mulbizorg=200,210",
				"startdate=2026-11-01", "enddate=2026-11-30", "query");
		contains(out, "1 | 二厂 [210] | C | 委外完工入库单 | WWRK-001 | 1 |", "1 row(s)");
	}

	/** In aca the change logs' collected bills pair with their logs as the summary pairs them. */
	@Test
	void quantityVarianceInAcaKeepsTheOrderLogs() throws IOException {
		Path data = Files.createTempFile("collection-aca", ".json");
		data.toFile().deleteOnExit();
		// Every appnum becomes aca; the replace relies on this exact spacing.
		Files.writeString(data, Files.readString(Path.of("example/collection.json")).replace("\"appnum\": \"sca\"", "\"appnum\": \"aca\""));
		String out = Host.run(data.toString(), "aca", "cad_collectquantityvarrpt", "multargetbill=B",
				"mulbizorg=200,210", "startdate=2026-11-01", "enddate=2026-11-30", "query");
		contains(out, "| 5101 |", "1 row(s)");
		// These order numbers must not appear as rows in aca.
		assertFalse(out.contains("PO-005") || out.contains("PO-007"), out);
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
			"cad_costobjectlogarithm; A; 901; 生产工单; 1; MO-001 | 2 | 生产工单 | 普通生产 | 一厂车间 [501] | 成品B [102] | 成品A [101] | CO-002; 1; "
					+ "costobjectbillno; pom_mftorder (MainNewTabPage) pk 1001; cad_costobject (MainNewTabPage) pk 3002",
			"cad_plannedoutputlogarith; B; 901; 生产工单; 2; MOX-002 | 1 | 生产工单 | 普通生产 | 成品A [101] | 成品A [101] | 件 [1] | 件 [1] | 5 | 6 | PO-007; 2; "
					+ "plannedoutputbillno; pom_xmftorderlog (MainNewTabPage) pk 5002; cad_plannedoutputbill (MainNewTabPage) pk 4007",
			"cad_factoutputlogarithm; C; 903; 生产入库单; 1; RK-001 | 2 | 生产入库单 | 生产入库 | 成品B [102] | 成品B [102] | 件 [1] | 件 [1] | 50 | 48 | FO-001; 1; "
					+ "factoutputbillno; im_mdc_mftmanuinbill (MainNewTabPage) pk 6001; cad_factnedoutputbill (MainNewTabPage) pk 7001",
			"cad_resourceuselogarithm; D; 904; 工序汇报; 1; GXHB-001 | 2 | 1 | 工序汇报 | 工序汇报 | 成品B [102] | 成品B [102] | 人工 [301] | 人工 [301] | 10 | 9 | 50; 1; "
					+ "resourceusebillno; sfc_processreportbill (MainNewTabPage) pk 8001; sca_resourceuse (MainNewTabPage) pk 8102",
			"cad_matcollectlogarithm; E; 905; 生产领料单; 1; LL-001 | 2 | 生产领料单 | 生产领料 | 原料Y [202] | 原料Y [202] | 千克 [2] | 千克 [2] | 30 | 25 | CL-002; 1; "
					+ "matcollectbillno; im_mdc_mftproorder (MainNewTabPage) pk 9001; sca_matusecollect (MainNewTabPage) pk 9102" })
	void differenceReportListsTheDrilledRowsAndOpensTheirBills(String form, String target, String transactionType,
			String sourceBill, int rows, String row, int linkRow, String billField, String bizBill, String collectedBill) {
		// linkRow picks the expected row; for B it is row 2, PO-007.
		String out = drill("example/collection.json", form, 200, target, transactionType, sourceBill, "query",
				"link:" + linkRow + ":bizbillno", "link:" + linkRow + ":" + billField);
		contains(out, "mulbizorg: 一厂 [200]; startdate: 2026-11-01; enddate: 2026-11-30; ishyperlink: true", row, rows + " row(s)",
				"opens " + bizBill, "opens " + collectedBill, "ishyperlink = false");
		// another transaction type of the same factory has no differing rows
		contains(drill("example/collection.json", form, 200, target, "902", "委外工单", "query"), "0 row(s)");
	}

	/**
	 * example/collection-cases.json has the warehouse-point option on: LL-011's line of the warehouse cost centre (not a
	 * production one) holds 40 against CL-012's 35; the summary counts it and the material-use report lists it.
	 */
	@Test
	void materialUseFollowsTheWarehousePointOption() {
		// On this data the summary's E row must count one content anomaly.
		contains(Host.run("example/collection-cases.json", "sca", "cad_collectioncheck", "multargetbill=E", "startdate=2026-11-01",
				"enddate=2026-11-30", "mulbizorg=200", "query"), "| E | 生产领料单 | 生产领料 | 2 | 2 | 0 | 1");
		String out = drill("example/collection-cases.json", "cad_matcollectlogarithm", 200, "E", "905", "生产领料单", "query");
		// LL-011's 40 against CL-012's 35 is the one differing line.
		contains(out, "1 | 一厂 [200] | LL-011 | 2 | 生产领料单 | 生产领料 | 原料X [201] | 原料X [201] | 千克 [2] | 千克 [2] | 40 | 35 | CL-012 | sca", "1 row(s)");
	}

	@Test
	void acaHidesTheSupplyChainColumns() {
		String costObject = Host.run("example/collection.json", "aca", "cad_costobjectlogarithm",
				"mulbizorg=200", "query");
		// The whole caption line, up to the newline, is matched, so any extra column in aca fails.
		contains(costObject, "# | 核算组织 | 生产组织 | 业务单据编号 | 分录行号 | 来源单据 | 事务类型 | 成本中心 | 业务物料 | 物料 | 成本核算对象编码\n");
		String out = Host.run("example/collection.json", "aca", "cad_resourceuselogarithm", "mulbizorg=200", "query");
		contains(out, "| 归集工时 | 资源耗用单编号\n");
		// None of these supply-chain captions may print in aca.
		assertFalse(out.contains("完工数量") || out.contains("实际耗用") || out.contains("实际批次"), out);
	}
}
