package kd.macc.cad.algox.mfgfee.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;

/**
 * Post-processing of the auxiliary production allocation report (辅助生产分配报表) rows: period merge, per-cost-centre
 * subtotals, a total row and the row number (seq).
 * <p>
 * The input holds one row per allocation entry (id, sid) and benefiting sub row (eid), the entry's figures (allocamount,
 * costdriverqty, actualrate, allocsum) repeated on each of its sub rows. The output shows an entry's figures on its first
 * sub row only (the following ones have a blank expense item), then a 小计 row per period and auxiliary cost centre and a
 * 合计 row at the end.
 */
public class MfgAuxAllocRptAlogxService {

	private static final String[] FIELDS = { "period", "manuorg", "allocmethod", "costcenter", "publicaux", "expenseitem",
			"costdriver", "allocamount", "baseunit", "costdriverqty", "actualrate", "allocsum", "subcostcenter", "subexpenseitem",
			"subcostdriver", "subbaseunit", "subinqty", "subinamt", "suboutqty", "suboutamt", "costcenternumber",
			"expenseitemnumber", "subcostcenternumber", "periodorder", "seq", "manuorgnumber" };

	private static final DataType[] TYPES = { DataType.StringType, DataType.LongType, DataType.StringType, DataType.LongType,
			DataType.BooleanType, DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.LongType,
			DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.LongType, DataType.LongType,
			DataType.LongType, DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType,
			DataType.IntegerType, DataType.StringType };

	private static final String[] SUMS = { "subinqty", "subinamt", "suboutqty", "suboutamt" };

	/**
	 * @param periodMerge      merge the periods; may be null (= no)
	 * @param carryToNextLevel carry method "A" (to the next-level cost centre): a fee that an auxiliary centre received
	 *                         from another (its "in" amount) is allocated again, so the 合计 row counts it once
	 */
	public DataSet auxRptDataDeal(DataSet rows, Boolean periodMerge, boolean carryToNextLevel) {
		boolean merge = Boolean.TRUE.equals(periodMerge);
		// allocation entries (merged over the periods when asked), each with its sub rows
		Map<List<Object>, Entry> entries = new LinkedHashMap<>();
		for (Row row : rows) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (String field : rows.getRowMeta().getFieldNames()) {
				values.put(field, row.get(field));
			}
			// Merging blanks the period and sets periodorder to 0, so all periods sort and
			// subtotal as one.
			if (merge) {
				values.put("period", null);
				values.put("periodorder", 0L);
			}
			// Merged entries are keyed by codes rather than by id and sid. The same org, centre,
			// method, expense item, driver and unit in different periods become one entry.
			List<Object> key = merge
					? List.of(str(values.get("manuorgnumber")), str(values.get("costcenternumber")), str(values.get("allocmethod")),
							str(values.get("publicaux")), str(values.get("expenseitemnumber")), str(values.get("costdriver")),
							str(values.get("baseunit")))
					: List.of(str(values.get("id")), str(values.get("sid")));
			Entry entry = entries.computeIfAbsent(key, k -> new Entry(values));
			entry.add(values);
		}
		List<Entry> sorted = new ArrayList<>(entries.values());
		// The subtotal loop closes a block whenever periodorder, manuorg or costcenter changes, so
		// this order decides where the 小计 rows fall.
		sorted.sort(Comparator.comparing((Entry e) -> num(e.head.get("periodorder")))
				.thenComparing(e -> str(e.head.get("manuorgnumber")))
				.thenComparing(e -> str(e.head.get("costcenternumber")))
				.thenComparing(e -> str(e.head.get("expenseitemnumber"))));

		RowMeta meta = rowMeta();
		DataSetBuilder builder = Algo.create(getClass().getName() + ".auxRptDataDeal").createDataSetBuilder(meta);
		String subtotal = ResManager.loadKDString("小计", "MfgAuxAllocRptAlogxService_0", "macc-cad-algox");
		String total = ResManager.loadKDString("合计", "MfgAuxAllocRptAlogxService_1", "macc-cad-algox");
		int seq = 0;
		Map<String, Object> block = null;
		// The total row carries no period, org or centre, only its label and its sums.
		Map<String, Object> grand = sumRow(null, total);
		for (Entry entry : sorted) {
			// A new period, org or cost centre closes the running block, and its 小计 row is written
			// before this entry's rows.
			if (block != null && !sameBlock(block, entry.head)) {
				builder.append(toArray(block, ++seq));
				block = null;
			}
			if (block == null) {
				block = sumRow(entry.head, subtotal);
			}
			boolean first = true;
			for (Map<String, Object> sub : entry.subs.values()) {
				Map<String, Object> out = new LinkedHashMap<>(entry.head);
				out.putAll(sub);
				if (!first) {
					// the entry's figures show on its first sub row only
					for (String field : new String[] { "costdriver", "allocamount", "baseunit", "costdriverqty", "actualrate", "allocsum" }) {
						out.put(field, null);
					}
					out.put("expenseitem", "");
					out.put("expenseitemnumber", "");
				}
				first = false;
				builder.append(toArray(out, ++seq));
				// The sub-row sums go into the block and the total once per sub row.
				for (String field : SUMS) {
					add(block, field, sub.get(field));
					add(grand, field, sub.get(field));
				}
			}
			// allocamount and allocsum are added once per entry, taken from head, because they
			// show on the first sub row only. costdriverqty and actualrate are not summed.
			for (String field : new String[] { "allocamount", "allocsum" }) {
				add(block, field, entry.head.get(field));
				add(grand, field, entry.head.get(field));
			}
		}
		if (block != null) {
			builder.append(toArray(block, ++seq));
		}
		// With no rows there is no total row, so an empty input gives an empty DataSet.
		if (seq > 0) {
			// Example: centre X allocates 100, of which 20 goes to auxiliary centre Y, and Y
			// allocates 50 including those 20. The summed allocamount of 150, less subinamt 20,
			// gives 130.
			if (carryToNextLevel) {
				// a fee carried on to another auxiliary centre shows again in that centre's allocation amount
				add(grand, "allocamount", neg(grand.get("subinamt")));
				add(grand, "allocsum", neg(grand.get("subinamt")));
			}
			builder.append(toArray(grand, ++seq));
		}
		return builder.build();
	}

	/** An allocation entry: its own values (of the first row) and its sub rows by benefiting key, summed. */
	private static class Entry {

		final Map<String, Object> head = new LinkedHashMap<>();

		final Map<List<Object>, Map<String, Object>> subs = new LinkedHashMap<>();

		/** (id, sid) pairs already counted, so that the entry's figures repeated on each sub row add once. */
		final List<List<Object>> counted = new ArrayList<>();

		/**
		 * head keeps the non-sub fields of the first row. The three amounts restart at null, so
		 * add() builds them only from the (id, sid) pairs it counts.
		 */
		Entry(Map<String, Object> first) {
			for (String field : FIELDS) {
				if (!field.startsWith("sub")) {
					head.put(field, first.get(field));
				}
			}
			head.put("allocamount", null);
			head.put("costdriverqty", null);
			head.put("allocsum", null);
		}

		void add(Map<String, Object> row) {
			List<Object> entryKey = List.of(str(row.get("id")), str(row.get("sid")));
			if (!counted.contains(entryKey)) {
				counted.add(entryKey);
				for (String field : new String[] { "allocamount", "costdriverqty", "allocsum" }) {
					head.put(field, plus(head.get(field), row.get(field)));
				}
				BigDecimal qty = dec(head.get("costdriverqty"));
				// A single pair keeps the row's own rate. After a merge the rate is amount over
				// quantity, e.g. 300 / 120 = 2.5, and null when the quantity sums to zero.
				head.put("actualrate", counted.size() == 1 ? row.get("actualrate")
						: qty.signum() == 0 ? null : dec(head.get("allocamount")).divide(qty, 10, RoundingMode.HALF_UP).stripTrailingZeros());
			}
			if (row.get("eid") == null && row.get("subcostcenter") == null) {
				// an entry without benefiting rows still shows once
				subs.computeIfAbsent(List.of(), k -> new LinkedHashMap<>());
				return;
			}
			// Sub rows with the same centre, expense item, driver and unit are summed into one,
			// whatever their period or (id, sid).
			List<Object> subKey = List.of(str(row.get("subcostcenter")), str(row.get("subexpenseitem")), str(row.get("subcostdriver")),
					str(row.get("subbaseunit")));
			Map<String, Object> sub = subs.computeIfAbsent(subKey, k -> {
				Map<String, Object> m = new LinkedHashMap<>();
				for (String field : new String[] { "subcostcenter", "subcostcenternumber", "subexpenseitem", "subcostdriver", "subbaseunit" }) {
					m.put(field, row.get(field));
				}
				return m;
			});
			for (String field : SUMS) {
				sub.put(field, plus(sub.get(field), row.get(field)));
			}
		}
	}

	/** A subtotal row of the block of {@code head} (period, org, cost centre), or the total row when head is null. */
	private static Map<String, Object> sumRow(Map<String, Object> head, String label) {
		Map<String, Object> row = new LinkedHashMap<>();
		if (head != null) {
			for (String field : new String[] { "period", "periodorder", "manuorg", "manuorgnumber", "allocmethod", "costcenter",
					"costcenternumber", "publicaux" }) {
				row.put(field, head.get(field));
			}
		}
		row.put("expenseitem", label);
		row.put("expenseitemnumber", "");
		return row;
	}

	private static boolean sameBlock(Map<String, Object> block, Map<String, Object> head) {
		return Objects.equals(str(block.get("periodorder")), str(head.get("periodorder")))
				&& Objects.equals(str(block.get("manuorg")), str(head.get("manuorg")))
				&& Objects.equals(str(block.get("costcenter")), str(head.get("costcenter")));
	}

	private static Object[] toArray(Map<String, Object> row, int seq) {
		Object[] values = new Object[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			// seq is never read from the row. It is the running row number passed in.
			values[i] = "seq".equals(FIELDS[i]) ? Integer.valueOf(seq) : row.get(FIELDS[i]);
		}
		return values;
	}

	private static RowMeta rowMeta() {
		Field[] fields = new Field[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			fields[i] = new Field(FIELDS[i], TYPES[i]);
		}
		return new RowMeta(fields);
	}

	private static void add(Map<String, Object> row, String field, Object value) {
		row.put(field, plus(row.get(field), value));
	}

	private static Object plus(Object a, Object b) {
		// The result is null only when both sides are null, so a field that never got a value
		// stays blank instead of showing 0.
		if (a == null && b == null) {
			return null;
		}
		return dec(a).add(dec(b));
	}

	private static BigDecimal neg(Object value) {
		return dec(value).negate();
	}

	private static BigDecimal dec(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	private static long num(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}

	private static String str(Object value) {
		return value == null ? "" : value.toString();
	}
}
