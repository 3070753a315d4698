package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Collection check summary: per target bill, production org, source bill type and transaction
 * type, the rows whose number or content differs between business bills and collected bills.
 */
public class NumDiffHelper {

	private static final String PROJECT = "macc-cad-common";

	private static final String[] KEYS = { "entryorg", "entrybizorg", "targetbill", "sourcebilltype", "transactiontypeid",
			"transactiontype" };

	private static final String[] COUNTS = { "srcbillnum", "billnum", "numabnormal", "contentabnormal" };

	private NumDiffHelper() {
	}

	/**
	 * Rows (entryorg, entrybizorg, entrybizorgname, targetbill, sourcebilltype, transactiontypeid,
	 * transactiontype, srcbillnum, billnum, numabnormal, contentabnormal) for the target bills
	 * (A-E): srcbillnum counts the business rows, billnum the collected rows, numabnormal the rows
	 * of either side without a counterpart (the quantity variance report lists them) and
	 * contentabnormal the pairs whose content differs (the target's difference report lists them).
	 * The order logs count under their order's bill type (see LogarithmHelper.summaryBillType);
	 * collected rows without a business row have transaction type 0 and no source bill type but
	 * their own (resource use: the bill they name, as the quantity variance report shows). After
	 * the rows of each target bill a subtotal row ("合计" in entrybizorgname), at the end a total
	 * row ("总计").
	 */
	public static DataSet getNumDiff(LogarithmParam param, String[] targetBills) {
		String algoKey = NumDiffHelper.class.getName() + ".getNumDiff";
		DataSet all = null;
		// Targets are trimmed, and blank ones are dropped. The set keeps the caller's order and
		// collapses duplicates, so a repeated target is not unioned twice and its counts are not
		// doubled.
		Set<String> targets = new LinkedHashSet<>();
		for (String target : targetBills) {
			if (target != null && !target.trim().isEmpty()) {
				targets.add(target.trim());
			}
		}
		for (String target : targets) {
			DataSet pairs = LogarithmHelper.pairsOf(target, param, algoKey);
			// A target without pairs adds nothing. When no target yields pairs, the result is an
			// empty data set with the same columns and no subtotal or total row.
			if (pairs == null) {
				continue;
			}
			// The target is written into the select as a string literal, so every row of this part
			// carries its own target bill.
			DataSet part = pairs.select("entryorg, entrybizorg, '" + target + "' targetbill, "
					+ LogarithmHelper.summaryBillType() + " sourcebilltype, "
					+ "case when transactiontype = null then 0L else transactiontype end transactiontypeid, "
					+ "transactiontypename transactiontype, srcbillnum, billnum, numdiff numabnormal, contentdiff contentabnormal");
			all = all == null ? part : all.union(part);
		}
		RowMeta meta = new RowMeta(new Field[] { new Field("entryorg", DataType.LongType), new Field("entrybizorg", DataType.LongType),
				new Field("entrybizorgname", DataType.StringType), new Field("targetbill", DataType.StringType),
				new Field("sourcebilltype", DataType.StringType), new Field("transactiontypeid", DataType.LongType),
				new Field("transactiontype", DataType.StringType), new Field("srcbillnum", DataType.IntegerType),
				new Field("billnum", DataType.IntegerType), new Field("numabnormal", DataType.IntegerType),
				new Field("contentabnormal", DataType.IntegerType) });
		List<Object[]> rows = new ArrayList<>();
		if (all != null) {
			// Rows must be sorted by targetbill first, because addRows closes a subtotal whenever
			// targetbill changes from one row to the next.
			DataSet groups = all.groupBy(KEYS).sum(COUNTS[0]).sum(COUNTS[1]).sum(COUNTS[2]).sum(COUNTS[3]).finish()
					.orderBy(new String[] { "targetbill", "entrybizorg", "sourcebilltype", "transactiontypeid" });
			addRows(rows, groups);
		}
		return Algo.create(algoKey).createDataSet(rows, meta);
	}

	/** Appends the group rows with the org names, a subtotal row after each target bill and the total row. */
	private static void addRows(List<Object[]> rows, DataSet groups) {
		List<Object[]> detail = new ArrayList<>();
		Set<Long> orgIds = new LinkedHashSet<>();
		for (Row row : groups) {
			// The 11 slots follow the meta order. Slot 2 (entrybizorgname) is filled once all
			// names are loaded, and slots 7 to 10 hold the counts in COUNTS order.
			Object[] values = new Object[11];
			values[0] = row.getLong("entryorg");
			values[1] = row.getLong("entrybizorg");
			values[3] = row.getString("targetbill");
			values[4] = row.getString("sourcebilltype");
			values[5] = row.getLong("transactiontypeid");
			values[6] = row.getString("transactiontype");
			for (int i = 0; i < COUNTS.length; i++) {
				Object count = row.get(COUNTS[i]);
				// A null sum becomes 0, so the later (Integer) unboxing never meets null.
				values[7 + i] = count == null ? 0 : ((Number) count).intValue();
			}
			if (values[1] != null) {
				orgIds.add((Long) values[1]);
			}
			detail.add(values);
		}
		// With no group rows, neither a subtotal nor a total row is added.
		if (detail.isEmpty()) {
			return;
		}
		Map<Long, String> names = new HashMap<>();
		// All org names are fetched in one query. An org id not found in bos_org leaves its name
		// null.
		for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, name", new QFilter[] { new QFilter("id", "in", orgIds) })) {
			names.put(org.getLong("id"), org.getString("name"));
		}
		String subtotal = ResManager.loadKDString("合计", "NumDiffHelper_0", PROJECT);
		int[] total = new int[COUNTS.length];
		int[] sum = new int[COUNTS.length];
		for (int r = 0; r < detail.size(); r++) {
			Object[] values = detail.get(r);
			values[2] = names.get(values[1]);
			rows.add(values);
			for (int i = 0; i < COUNTS.length; i++) {
				// sum restarts for each target bill, while total runs over every detail row.
				sum[i] += (Integer) values[7 + i];
				total[i] += (Integer) values[7 + i];
			}
			// For example, targets A with two rows and B with one row give A1, A2, subtotal A, B1,
			// subtotal B, total.
			if (r == detail.size() - 1 || !values[3].equals(detail.get(r + 1)[3])) {
				rows.add(totalRow(subtotal, (String) values[3], sum));
				sum = new int[COUNTS.length];
			}
		}
		rows.add(totalRow(ResManager.loadKDString("总计", "NumDiffHelper_1", PROJECT), null, total));
	}

	/**
	 * Only the name, the target bill and the counts are set; the org and type columns stay null.
	 */
	private static Object[] totalRow(String name, String targetBill, int[] counts) {
		Object[] values = new Object[11];
		values[2] = name;
		values[3] = targetBill;
		for (int i = 0; i < counts.length; i++) {
			values[7 + i] = counts[i];
		}
		return values;
	}
}
