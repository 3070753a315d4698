package kd.macc.cad.algox.mfgfee.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Post-processing of the cost-centre allocation report (成本中心间分配报表) rows: allocation figures, cost-centre sums,
 * subtotal and total rows.
 * <p>
 * The input holds the allocation rows of the four allocation kinds (billtype A non-production, B auxiliary, C basic,
 * D cost-centre internal; id 0 for rows worked out from fee bills that have no allocation bill yet), a bill's collected
 * amount (collectamt) repeated on each of its benefiting rows. The output has one row per bill, expense item and
 * benefiting cost centre with the collected, allocated and unallocated amounts (the collected amount counted once per
 * bill), a 小计 row per cost centre and a 合计 row; codes are shown in the base columns (costcenter, benefcostcenter,
 * targetexpenseitem, element, subelement) and names in the *name columns.
 */
public class MfgCostcenterRptAlgoxService {

	private static final String[] FIELDS = { "org", "account", "period", "periodorder", "billtype", "manuorg", "manuorgname",
			"costcenter", "costcentername", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemname",
			"costdriver", "qty", "element", "elementname", "subelement", "subelementname", "benefcostcenter",
			"benefcostcentername", "benefcostcenterduty", "collectamt", "allocamt", "unallocamt", "unabsorbeddiff" };

	private static final DataType[] TYPES = { DataType.LongType, DataType.LongType, DataType.StringType, DataType.LongType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.LongType,
			DataType.BigDecimalType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
			DataType.StringType, DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType,
			DataType.BigDecimalType, DataType.BigDecimalType };

	/** The input columns that make a report row (besides the amounts and the quantity). */
	private static final String[] KEYS = { "billtype", "id", "org", "account", "period", "periodorder", "manuorg", "costcenter",
			"expenseitem", "targetexpenseitem", "costdriver", "element", "subelement", "benefcostcenter" };

	private static final String[] AMOUNTS = { "collectamt", "allocamt", "unallocamt", "unabsorbeddiff" };

	/**
	 * @param costCenterSum       one row per cost centre (expense items, drivers and elements left out)
	 * @param showBenefCostCenter show the benefiting cost centres (else the rows of a bill are summed)
	 * @param appNum              the app; the unabsorbed difference is a standard-cost ("sca") figure
	 * @param isMergeBill         allocation bills merged: no target expense item
	 * @param planData            plan data: no unabsorbed difference
	 */
	@SuppressWarnings("unchecked")
	public DataSet costCenterRptDataDeal(DataSet rows, Boolean costCenterSum, Boolean showBenefCostCenter, String appNum,
			Boolean isMergeBill, boolean planData) {
		boolean sumByCenter = Boolean.TRUE.equals(costCenterSum);
		// Summing by cost centre always hides the benefiting centres.
		boolean showBenef = Boolean.TRUE.equals(showBenefCostCenter) && !sumByCenter;
		// A null app counts as sca.
		boolean withDiff = !planData && (appNum == null || "sca".equals(appNum));
		Names names = new Names();
		// report rows by key; a bill's collected amount and its unallocated rest show on the first of its rows
		Map<List<String>, Map<String, Object>> report = new LinkedHashMap<>();
		Map<List<String>, Object[]> bills = new LinkedHashMap<>();
		// the unabsorbed differences counted: one per period, cost centre and subelement
		Set<List<String>> diffs = new HashSet<>();
		for (Row row : rows) {
			Map<String, Object> in = new HashMap<>();
			for (String field : rows.getRowMeta().getFieldNames()) {
				in.put(field.toLowerCase(), row.get(field));
			}
			// rows worked out without a bill (id 0) each stand alone
			List<String> bill = num(in.get("id")) == 0L ? List.of(String.valueOf(bills.size()))
					: List.of(str(in.get("billtype")), str(in.get("id")), str(in.get("expenseitem")), str(in.get("targetexpenseitem")),
							str(in.get("costcenter")));
			// This key is built before the columns below are blanked. The difference is therefore
			// deduplicated per real cost centre and subelement, even when summing by centre.
			List<String> diff = List.of(str(in.get("org")), str(in.get("account")), str(in.get("periodorder")), str(in.get("costcenter")),
					str(in.get("subelement")));
			if (!showBenef) {
				// The value is 0, not null, so blankIfZero shows '' and the name lookup skips the
				// query.
				in.put("benefcostcenter", 0L);
			}
			if (Boolean.TRUE.equals(isMergeBill)) {
				in.put("targetexpenseitem", 0L);
			}
			if (sumByCenter) {
				for (String field : new String[] { "id", "expenseitem", "targetexpenseitem", "costdriver", "element", "subelement", "billtype" }) {
					in.put(field, null);
				}
			}
			List<String> key = new ArrayList<>();
			for (String field : KEYS) {
				key.add(str(in.get(field)));
			}
			// Input rows whose key columns match add into one report row.
			Map<String, Object> out = report.computeIfAbsent(key, k -> newRow(in, names));
			Object[] billSum = bills.get(bill);
			// A bill's collected amount goes to the first report row the bill reaches, once per
			// bill.
			if (billSum == null) {
				billSum = new Object[] { out, dec(in.get("collectamt")), BigDecimal.ZERO };
				bills.put(bill, billSum);
				add(out, "collectamt", dec(in.get("collectamt")));
			}
			billSum[2] = ((BigDecimal) billSum[2]).add(dec(in.get("allocamt")));
			add(out, "allocamt", dec(in.get("allocamt")));
			// qty is left out per cost centre, because the driver is blanked there and quantities
			// of different drivers do not add up.
			if (!sumByCenter) {
				add(out, "qty", dec(in.get("qty")));
			}
			if (withDiff && in.get("unabsorbeddiff") != null) {
				// joined on each row of the cost centre and subelement: counted once, on the first of them (0 on the others)
				add(out, "unabsorbeddiff", diffs.add(diff) ? in.get("unabsorbeddiff") : BigDecimal.ZERO);
			}
		}
		for (Object[] billSum : bills.values()) {
			// The unallocated rest is the collected amount less all allocations of the bill, on
			// the bill's first row. Example: collected 100, allocated 60 and 30, gives 10.
			add((Map<String, Object>) billSum[0], "unallocamt", ((BigDecimal) billSum[1]).subtract((BigDecimal) billSum[2]));
		}
		List<Map<String, Object>> sorted = new ArrayList<>(report.values());
		sorted.sort(Comparator.comparing((Map<String, Object> r) -> num(r.get("periodorder")))
				.thenComparing(r -> str(r.get("manuorg")))
				.thenComparing(r -> str(r.get("costcenter")))
				.thenComparing(r -> str(r.get("billtype")))
				.thenComparing(r -> str(r.get("expenseitemnumber")))
				.thenComparing(r -> str(r.get("benefcostcenter"))));

		DataSetBuilder builder = Algo.create(getClass().getName() + ".costCenterRptDataDeal").createDataSetBuilder(rowMeta());
		String subtotalLabel = ResManager.loadKDString("小计", "MfgCostcenterRptAlgoxService_0", "macc-cad-algox");
		String totalLabel = ResManager.loadKDString("合计", "MfgCostcenterRptAlgoxService_1", "macc-cad-algox");
		// The total row shows its label in costcenter, while subtotal rows show theirs in
		// costcentername.
		Map<String, Object> total = new HashMap<>();
		total.put("costcenter", totalLabel);
		Map<String, Object> subtotal = null;
		for (Map<String, Object> row : sorted) {
			// costcenter holds the centre code here, set by newRow, so blocks split by code.
			if (subtotal != null && !sameCenter(subtotal, row)) {
				builder.append(toArray(subtotal));
				subtotal = null;
			}
			// There are no 小计 rows when summing by cost centre, since each row already stands for
			// one centre.
			if (subtotal == null && !sumByCenter) {
				subtotal = new HashMap<>();
				for (String field : new String[] { "org", "account", "period", "periodorder", "manuorg", "manuorgname", "costcenter" }) {
					subtotal.put(field, row.get(field));
				}
				subtotal.put("costcentername", subtotalLabel);
			}
			builder.append(toArray(row));
			for (String field : AMOUNTS) {
				if (subtotal != null) {
					add(subtotal, field, row.get(field));
				}
				add(total, field, row.get(field));
			}
		}
		if (subtotal != null) {
			builder.append(toArray(subtotal));
		}
		// With no rows there is no total row.
		if (!sorted.isEmpty()) {
			builder.append(toArray(total));
		}
		return builder.build();
	}

	/** A report row of the input row's key columns, with the codes and names it shows. */
	private static Map<String, Object> newRow(Map<String, Object> in, Names names) {
		Map<String, Object> out = new HashMap<>();
		out.put("org", in.get("org"));
		out.put("account", in.get("account"));
		out.put("period", in.get("period"));
		out.put("periodorder", in.get("periodorder"));
		out.put("billtype", in.get("billtype"));
		out.put("manuorg", blankIfZero(in.get("manuorg"), in.get("manuorgnumber")));
		out.put("manuorgname", names.name("bos_org", in.get("manuorg")));
		out.put("costcenter", in.get("costcenternumber"));
		out.put("costcentername", in.get("costcentername"));
		out.put("expenseitem", names.name("er_expenseitemedit", in.get("expenseitem")));
		out.put("expenseitemnumber", blankIfZero(in.get("expenseitem"), in.get("expenseitemnumber")));
		out.put("targetexpenseitem", blankIfZero(in.get("targetexpenseitem"), in.get("targetexpenseitemnumber")));
		out.put("targetexpenseitemname", names.name("er_expenseitemedit", in.get("targetexpenseitem")));
		// This Long column takes null where the string columns take ''.
		out.put("costdriver", num(in.get("costdriver")) == 0L ? null : in.get("costdriver"));
		out.put("element", blankIfZero(in.get("element"), in.get("elementnumber")));
		out.put("elementname", names.name("cad_element", in.get("element")));
		out.put("subelement", blankIfZero(in.get("subelement"), in.get("subelementnumber")));
		out.put("subelementname", names.name("cad_subelement", in.get("subelement")));
		out.put("benefcostcenter", blankIfZero(in.get("benefcostcenter"), in.get("benefcostcenternumber")));
		out.put("benefcostcentername", names.name("bos_costcenter", in.get("benefcostcenter")));
		out.put("benefcostcenterduty", names.duty(in.get("benefcostcenter")));
		return out;
	}

	/** Names of base data rows by id, looked up once each. */
	private static class Names {

		private final Map<String, String> cache = new HashMap<>();

		String name(String entity, Object id) {
			return lookup(entity, "name", id);
		}

		/** The org duty name of a cost centre. */
		String duty(Object costCenterId) {
			return lookup("bos_costcenter", "orgduty.name", costCenterId);
		}

		/**
		 * An id that is 0, null or unparsable gives '' without a query. A missing row or missing
		 * name also gives '', and that result is cached like any other.
		 */
		private String lookup(String entity, String field, Object id) {
			long pk = num(id);
			if (pk == 0L) {
				return "";
			}
			// The key holds entity and field, so the same id in another entity, or a name versus a
			// duty, is cached apart.
			return cache.computeIfAbsent(entity + "|" + field + "|" + pk, k -> {
				DynamicObject row = QueryServiceHelper.queryOne(entity, field + " value", new QFilter("id", "=", pk).toArray());
				return row == null || row.getString("value") == null ? "" : row.getString("value");
			});
		}
	}

	private static boolean sameCenter(Map<String, Object> subtotal, Map<String, Object> row) {
		for (String field : new String[] { "org", "account", "periodorder", "manuorg", "costcenter" }) {
			if (!Objects.equals(str(subtotal.get(field)), str(row.get(field)))) {
				return false;
			}
		}
		return true;
	}

	private static Object[] toArray(Map<String, Object> row) {
		Object[] values = new Object[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			values[i] = row.get(FIELDS[i]);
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

	private static Object blankIfZero(Object id, Object number) {
		return num(id) == 0L ? "" : number;
	}

	private static void add(Map<String, Object> row, String field, Object value) {
		// A null value leaves the field as it was, possibly absent, which differs from adding 0.
		if (value != null) {
			row.put(field, dec(row.get(field)).add(dec(value)));
		}
	}

	private static BigDecimal dec(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}

	private static long num(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			// Strings are parsed after trimming. Anything unparsable counts as 0, the same as no
			// id.
			return value == null ? 0L : Long.parseLong(value.toString().trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	private static String str(Object value) {
		return value == null ? "" : value.toString();
	}
}
