package kd.macc.cad.report;

import static kd.macc.cad.report.Host.contains;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Collection count summary and detail check on example/numcheck.json: accounting org 100 with
 * production org 101, November 2026. Worked out by hand: cost objects (A) collect every order entry; planned
 * output (B) misses MO-002's entry and PO-002 holds 45 of 50; completed output (C) holds FO-009 whose inbound
 * bill was audited in October; material use (E) matches; material allocation (F, eca) takes 900 of 960.
 */
class CollectNumCheckTest {

	private static final String DATA = "example/numcheck.json";

	/** The detail check's steps as the summary's row 5 (B, production orders) opens it. */
	private static final String[] DRILLED = { "param:org=100", "param:mulbizorg=101", "param:multargetbill=A,B,C,E",
			"param:sourcebill=pom_mftorder", "param:startdate=2026-11-01", "param:enddate=2026-11-30", "param:showdiffonly=true",
			"param:ishyperlink=true", "query" };

	/**
	 * diffqty and diffsize are source minus target: 180 - 145 = 35 and 3 - 2 = 1 for a missing
	 * entry, and 110 - 115 = -5 where the target holds more.
	 */
	@Test
	void summaryCountsPerTargetAndSourceBillType() {
		// The end date 2026-10-15 lies before the import range and gets put back; clearing forg
		// makes the second query stop at the org message.
		String out = Host.run(DATA, "sca", "cad_collectnumcheck", "multargetbill=A,B,C,E",
				"enddate=2026-10-15", "query", "forg=", "query");
		// the org's import scope fills the dates; an end date before it is put back to the range's end
		contains(out, "tip: 日期可选范围限制在2026-11-01~2026-11-30之间。", "enddate: 2026-11-30");
		// srcqty | srcsize | tarqty | tarsize | diffqty | diffsize
		contains(out, "| 180 | 3 | 180 | 3 | 0 | 0 |", "| 20 | 1 | 20 | 1 | 0 | 0 |", "| 200 | 4 | 200 | 4 | 0 | 0 |",
				"| 180 | 3 | 145 | 2 | 35 | 1 |", "| 200 | 4 | 165 | 3 | 35 | 1 |", "| 110 | 2 | 115 | 3 | -5 | -1 |",
				"| 290 | 3 | 290 | 3 | 0 | 0 |", "合计", "10 row(s)", "message: 请选择核算组织。");
		// an order of another accounting org, one of October and one not audited stay out
		assertFalse(out.contains("| 250 |") || out.contains("| 190 |") || out.contains("| 185 |"), out);
	}

	@Test
	void drillOpensDetailCheckNarrowedToTheRow() {
		String out = Host.run(DATA, "sca", "cad_collectnumcheck", "multargetbill=A,B,C,E", "query",
				"link:5:diffqty");
		// These values match DRILLED, which the detail tests feed to cad_collectconcheck, so the
		// two must be kept in step.
		contains(out, "opens cad_collectconcheck (MainNewTabPage)", "org=100", "mulbizorg=101", "multargetbill=A,B,C,E",
				"sourcebill=pom_mftorder", "startdate=2026-11-01", "enddate=2026-11-30", "showdiffonly=true", "ishyperlink=true");
	}

	@Test
	void drillOnASingleFactoryBookOrATotalRowLeavesTheEmptyFactoryAndBillTypeOut(@TempDir Path dir) throws IOException {
		// the book without multiple factories: the summary has no factory column, the total row no bill type
		Path data = dir.resolve("numcheck-singlefactory.json");
		// The replace needs this exact spacing; under other formatting the copy stays
		// multi-factory.
		Files.writeString(data, Files.readString(Path.of(DATA)).replace("\"ismulfactory\": true", "\"ismulfactory\": false"));
		String out = Host.run(data.toString(), "sca", "cad_collectnumcheck", "multargetbill=A,B,C,E", "query", "link:5:diffqty",
				"link:6:diffqty");
		// Each drill's output is cut at the next "> link:" marker, so each check sees only its own
		// drill.
		String row = out.substring(out.indexOf("> link:5:"), out.indexOf("> link:6:"));
		String total = out.substring(out.indexOf("> link:6:"));
		contains(row, "opens cad_collectconcheck (MainNewTabPage)", "org=100", "sourcebill=pom_mftorder");
		contains(total, "opens cad_collectconcheck (MainNewTabPage)", "org=100", "multargetbill=A,B,C,E");
		assertFalse(row.contains("mulbizorg") || total.contains("sourcebill"), out);
	}

	@Test
	void detailListsJustTheDifferingPairsInSca() {
		String out = Host.run(DATA, "sca", "cad_collectconcheck", DRILLED);
		contains(out, "fsrcbilltype = 生产工单 [pom_mftorder]", "showdiffonly = true", "MO-001", "PO-002", "MO-002",
				"2 row(s)");
		assertFalse(out.contains("CO-001") || out.contains("PO-001") || out.contains("FO-009"), out);
	}

	@Test
	void detailInEcaByCostAccountProjectAndProcessEntries() {
		// Three queries run: all entries, differences only, and project 701; between them they
		// print 2, 1 and 0 rows.
		String out = Host.run(DATA, "eca", "cad_collectconcheck", "query", "showdiffonly=true",
				"query", "fproject=701", "query");
		contains(out, "fcostaccount = 主账簿 [900]", "multargetbill = F", "entryids = 1001,1002", "核算组织", "MA-001", "OUT-001",
				"| 80 | 960 | F |", "CO-SW2 | 80 | 900 |", "2 row(s)", "1 row(s)", "0 row(s)");
	}

	/** The eca process window ends at the end date: CO-SW3 (2026-01-15, order entry 1003) falls before its 10 months. */
	@Test
	void ecaProcessWindowCountsBackFromTheEndDate() {
		// Counting 10 months back from 2026-11-30 starts after 2026-01-15, so entry 1003 and
		// OUT-002 stay out.
		String out = Host.run(DATA, "eca", "cad_collectconcheck", "query");
		contains(out, "entryids: 1001,1002\n", "2 row(s)");
		assertFalse(out.contains("OUT-002"), out);
	}

	@Test
	void opensSourceAndTargetBills() {
		// Each link names a row and a column: tarbillno opens the target bill, srcbillno the
		// source, both in VIEW status.
		String sca = Host.run(DATA, "sca", "cad_collectconcheck", Host.with(DRILLED, "link:1:tarbillno", "link:2:srcbillno",
				"link:2:tarbillno"));
		contains(sca, "opens cad_plannedoutputbill (MainNewTabPage) pk 42 status VIEW",
				"opens pom_mftorder (MainNewTabPage) pk 12 status VIEW");
		String eca = Host.run(DATA, "eca", "cad_collectconcheck", "query", "link:2:tarbillno",
				"link:2:srcbillno");
		contains(eca, "opens aca_matalloc (MainNewTabPage) pk 91 status VIEW",
				"opens im_materialreqoutbill (MainNewTabPage) pk 71 status VIEW");
	}
}
