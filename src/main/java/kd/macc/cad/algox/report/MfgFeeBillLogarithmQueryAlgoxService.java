package kd.macc.cad.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.algox.constants.MfgFeeBillLogarithmParam;
import kd.macc.cad.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.helper.CostAccountHelper;

/**
 * Data of the manufacturing fee collection difference report (制造费用归集差异表): general ledger and/or payables
 * amounts against the manufacturing fee bills (cad_mfgfeebill) per account, cost centre and expense item.
 * <p>
 * General ledger (srcsys A): the posted vouchers (gl_voucher, billstatus C) of the org's ledger book in the period,
 * entries on the chosen accounts, the cost centre and expense item read from the entry's assist group (assgrp) under
 * the accounts' flex fields, amount debitlocal - creditlocal in the book's base currency. Payables (srcsys B): the
 * audited payables bills (ap_finapbill) of the org dated in the period, entries' localamount in the payables base
 * currency, cost centre and expense item of the entry; their rows have no account. Fee bills: the audited
 * cad_mfgfeebill of the org, cost account and period, totalamount in the report currency; with A those on the chosen
 * accounts, with B those without an account. A dimension an account does not carry (by its own assist items) is left
 * out of that account's key on both sides.
 */
public class MfgFeeBillLogarithmQueryAlgoxService {

	/** Row kinds in {@code periodname}, turned into names by the form. */
	static final String DETAIL = "0";
	static final String SUBTOTAL = "1";
	static final String TOTAL = "2";

	private static final int SCALE = 2;

	private static final String COST_CENTER = "bos_costcenter";

	private static final String EXPENSE_ITEM = "er_expenseitemedit";

	/**
	 * @return rows with accountorg, costaccountfield, period, periodname ("0" detail, "1" account subtotal, "2" total),
	 *         accountnumber, accountname, costcenter, expenseitem, billno (comma list), feeamount (fee bills),
	 *         biztotalamount (ledger / payables, in the report currency), diffamount (biztotalamount - feeamount); by
	 *         account number, then cost centre and expense item, each account followed by its subtotal, the total last
	 */
	public DataSet getQueryDataSet(MfgFeeBillLogarithmParam param) {
		// A null source system selects neither side; "A" and "B" may both be set, as in "AB", to
		// compare fee bills against both sources.
		String srcsys = param.getSrcsys() == null ? "" : param.getSrcsys();
		boolean gl = srcsys.contains("A");
		boolean ap = srcsys.contains("B");
		// Lines are keyed by account, cost centre and expense item, with 0 for a missing one, so
		// ledger, payables and fee-bill amounts of equal key add up on one line.
		Map<List<Long>, Line> lines = new HashMap<>();
		// Read once and used by both the ledger and the fee-bill side, so a dimension an account
		// does not carry is dropped from both keys alike.
		Map<Long, Set<String>> assists = assistSources(param.getAccountViewIds());
		// Without a book or any chosen account the ledger side adds nothing, but fee bills are
		// still read.
		if (gl && param.getAccountBookId() != null && param.getAccountViewIds() != null && !param.getAccountViewIds().isEmpty()) {
			addLedger(param, assists, lines);
		}
		if (ap && param.getApBasecurrency() != null) {
			addPayables(param, lines);
		}
		addFeeBills(param, gl, ap, assists, lines);

		List<Line> details = new ArrayList<>();
		for (Line line : lines.values()) {
			// With "only differences" the lines whose rounded difference is zero are dropped
			// before the subtotals are built, so subtotals and total sum the shown lines only.
			if (!Boolean.TRUE.equals(param.getOnlyShowDiff()) || line.diff().signum() != 0) {
				details.add(line);
			}
		}
		Map<Long, DynamicObject> accounts = accounts(details);
		Comparator<Line> order = Comparator.comparing((Line l) -> l.account == 0L ? "\uffff" : number(accounts, l.account))
				.thenComparing(l -> l.costCenter).thenComparing(l -> l.expenseItem);
		details.sort(order);
		return toDataSet(param, details, accounts);
	}

	/** Ledger voucher entries of the chosen accounts, converted with the param's rate. */
	private void addLedger(MfgFeeBillLogarithmParam param, Map<Long, Set<String>> assists, Map<List<Long>, Line> lines) {
		String cc = param.getCostcentStr();
		String ei = param.getBizexpenseitemStr();
		QFilter filter = new QFilter("org", "=", param.getOrg().getLong("id"));
		filter.and(new QFilter("book", "=", param.getAccountBookId()));
		filter.and(new QFilter("period", "=", param.getMulPeriod().getLong("id")));
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("entries.account", "in", param.getAccountViewIds()));
		if (param.getFlexMap() != null) {
			// Each flex field with chosen values narrows the entries' assist group; an empty set
			// adds no condition.
			for (Map.Entry<String, HashSet> flex : param.getFlexMap().entrySet()) {
				if (flex.getValue() != null && !flex.getValue().isEmpty()) {
					filter.and(new QFilter("entries.assgrp." + flex.getKey(), "in", flex.getValue()));
				}
			}
		}
		// The cost centre and expense item filters apply only when the accounts' flex field for
		// that dimension is known.
		if (cc != null && param.getMulCostCenterIds() != null) {
			filter.and(new QFilter("entries.assgrp." + cc, "in", param.getMulCostCenterIds()));
		}
		if (ei != null && param.getMulExpenseItemIds() != null) {
			filter.and(new QFilter("entries.assgrp." + ei, "in", param.getMulExpenseItemIds()));
		}
		// An unknown flex field is selected as the constant 0L, so every entry falls into the key
		// without that dimension.
		String fields = "entries.account account," + (cc == null ? "0L" : "entries.assgrp." + cc) + " costcenter,"
				+ (ei == null ? "0L" : "entries.assgrp." + ei) + " expenseitem,entries.debitlocal debit,entries.creditlocal credit";
		// Without conversion the rate is 1; with it a missing rate throws rather than falling back
		// to 1.
		BigDecimal rate = Boolean.TRUE.equals(param.getIsExchangeRate()) ? rate(param.getExchangeRateMap()) : BigDecimal.ONE;
		for (DynamicObject row : QueryServiceHelper.query("gl_voucher", fields, filter.toArray())) {
			// Debit minus credit, a null side as zero: debit 100 and credit 30 give 70.
			BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("debit"))
					.subtract(BigDecimalUtil.getOrZero(row.getBigDecimal("credit")));
			long account = row.getLong("account");
			// Even with a known flex field, a dimension the account does not carry is keyed 0, as
			// on the fee-bill side.
			line(lines, account, carries(assists, account, COST_CENTER) ? row.getLong("costcenter") : 0L,
					carries(assists, account, EXPENSE_ITEM) ? row.getLong("expenseitem") : 0L).add(amount.multiply(rate), null);
		}
	}

	/** Payables bill entries dated in the period, converted from the payables base currency when it differs. */
	private void addPayables(MfgFeeBillLogarithmParam param, Map<List<Long>, Line> lines) {
		long orgId = param.getOrg().getLong("id");
		Date begin = param.getMulPeriod().getDate("begindate");
		Date end = param.getMulPeriod().getDate("enddate");
		BigDecimal rate = BigDecimal.ONE;
		if (Boolean.TRUE.equals(param.getIsApExchangeRate())) {
			DynamicObject apInit = CostAccountHelper.getApInit(orgId);
			// The rate date is the period end for a period already over, else today.
			Date now = new Date();
			rate = rate(BaseDataServiceHelper.getExchangeRateMap(param.getApBasecurrency(), param.getCurrency().getLong("id"),
					apInit == null ? 0L : apInit.getLong("exratetable"), now.after(end) ? end : now));
		}
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("bizdate", ">=", begin));
		filter.and(new QFilter("bizdate", "<=", end));
		if (param.getMulCostCenterIds() != null) {
			filter.and(new QFilter("detailentry.costcenter", "in", param.getMulCostCenterIds()));
		}
		if (param.getMulExpenseItemIds() != null) {
			filter.and(new QFilter("detailentry.expenseitem", "in", param.getMulExpenseItemIds()));
		}
		for (DynamicObject row : QueryServiceHelper.query("ap_finapbill",
				"detailentry.costcenter costcenter,detailentry.expenseitem expenseitem,detailentry.localamount amount", filter.toArray())) {
			// Entries without an expense item are skipped; the cost centre may still be 0.
			if (row.getLong("expenseitem") != 0L) {
				BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal("amount"));
				// Account 0, so payables lines meet only fee bills without an account.
				line(lines, 0L, row.getLong("costcenter"), row.getLong("expenseitem")).add(amount.multiply(rate), null);
			}
		}
	}

	/** The audited fee bills of the org, cost account and period: with A those on the accounts, with B those without one. */
	private void addFeeBills(MfgFeeBillLogarithmParam param, boolean gl, boolean ap, Map<Long, Set<String>> assists,
			Map<List<Long>, Line> lines) {
		QFilter filter = new QFilter("org", "=", param.getOrg().getLong("id"));
		filter.and(new QFilter("costaccount", "=", param.getCostAccount().getLong("id")));
		filter.and(new QFilter("period", "=", param.getMulPeriod().getLong("id")));
		filter.and(new QFilter("billstatus", "=", "C"));
		if (param.getMulCostCenterIds() != null) {
			filter.and(new QFilter("costcenter", "in", param.getMulCostCenterIds()));
		}
		if (param.getMulExpenseItemIds() != null) {
			filter.and(new QFilter("expenseitem", "in", param.getMulExpenseItemIds()));
		}
		Set<Long> accountIds = gl && param.getAccountViewIds() != null ? param.getAccountViewIds() : new HashSet<>();
		// -1 keeps the in-list from being empty when no account applies.
		QFilter source = new QFilter("account", "in", accountIds.isEmpty() ? Set.of(-1L) : accountIds);
		if (ap) {
			// With only B the account filter is replaced by account = 0; with both, bills without
			// an account are taken besides those on the chosen accounts.
			source = gl ? source.or(new QFilter("account", "=", 0L)) : new QFilter("account", "=", 0L);
		}
		filter.and(source);
		for (DynamicObject row : QueryServiceHelper.query("cad_mfgfeebill", "billno,account,costcenter,expenseitem,totalamount",
				filter.toArray(), "billno")) {
			// Bills without an account keep both dimensions, matching the payables keys.
			long account = row.getLong("account");
			// on the ledger side a dimension the bill's account does not carry is not in the key
			long costCenter = account != 0L && !carries(assists, account, COST_CENTER) ? 0L : row.getLong("costcenter");
			long expenseItem = account != 0L && !carries(assists, account, EXPENSE_ITEM) ? 0L : row.getLong("expenseitem");
			line(lines, account, costCenter, expenseItem).add(null, row);
		}
	}

	/** The value sources (bos_costcenter, er_expenseitemedit, ...) of each account's assist items (bd_accountview checkitementry). */
	private static Map<Long, Set<String>> assistSources(Set<Long> accountIds) {
		Map<Long, Set<String>> sources = new HashMap<>();
		if (accountIds != null && !accountIds.isEmpty()) {
			for (DynamicObject item : QueryServiceHelper.query("bd_accountview", "id,checkitementry.asstactitem.valuesource.number source",
					new QFilter("id", "in", accountIds).toArray())) {
				// One row per assist item. An account without assist items gets no entry, so
				// carries() is false and both its dimensions are keyed 0.
				sources.computeIfAbsent(item.getLong("id"), k -> new HashSet<>()).add(item.getString("source"));
			}
		}
		return sources;
	}

	private static boolean carries(Map<Long, Set<String>> assists, long account, String source) {
		return assists.getOrDefault(account, Set.of()).contains(source);
	}

	private static BigDecimal rate(Map<String, BigDecimal> rates) {
		// A null map and a map without the rate both end in a business error.
		BigDecimal rate = rates == null ? null : rates.get(BaseDataServiceHelper.EXCHANGE_RATE);
		if (rate == null) {
			throw new KDBizException(ResManager.loadKDString("未找到来源系统本位币到所选币别的汇率，请维护汇率表。", "MfgFeeBillLogarithmQueryAlgoxService_0",
					"macc-cad-algox", new Object[0]));
		}
		return rate;
	}

	private static Line line(Map<List<Long>, Line> lines, long account, long costCenter, long expenseItem) {
		// List.of compares and hashes by the three ids, so it serves as the composite key.
		return lines.computeIfAbsent(List.of(account, costCenter, expenseItem), k -> new Line(account, costCenter, expenseItem));
	}

	/** The accounts of the lines (bd_accountview: id, number, name) by id. */
	private static Map<Long, DynamicObject> accounts(List<Line> lines) {
		Set<Long> ids = new HashSet<>();
		lines.forEach(l -> ids.add(l.account));
		Map<Long, DynamicObject> accounts = new HashMap<>();
		for (DynamicObject a : QueryServiceHelper.query("bd_accountview", "id,number,name", new QFilter("id", "in", ids).toArray())) {
			accounts.put(a.getLong("id"), a);
		}
		return accounts;
	}

	private static String number(Map<Long, DynamicObject> accounts, long id) {
		DynamicObject a = accounts.get(id);
		return a == null ? "" : a.getString("number");
	}

	private static DataSet toDataSet(MfgFeeBillLogarithmParam param, List<Line> details, Map<Long, DynamicObject> accounts) {
		RowMeta meta = new RowMeta(new Field[] { new Field("accountorg", DataType.LongType), new Field("costaccountfield", DataType.LongType),
				new Field("period", DataType.LongType), new Field("periodname", DataType.StringType), new Field("accountnumber", DataType.LongType),
				new Field("accountname", DataType.StringType), new Field("costcenter", DataType.LongType), new Field("expenseitem", DataType.LongType),
				new Field("billno", DataType.StringType), new Field("feeamount", DataType.BigDecimalType),
				new Field("biztotalamount", DataType.BigDecimalType), new Field("diffamount", DataType.BigDecimalType) });
		Long org = param.getOrg().getLong("id");
		Long costAccount = param.getCostAccount().getLong("id");
		Long period = param.getMulPeriod().getLong("id");
		List<Object[]> rows = new ArrayList<>();
		Line total = new Line(0L, 0L, 0L);
		Map<Long, Line> subtotals = new LinkedHashMap<>();
		for (Line l : details) {
			// Subtotals and total are summed before any row is written, since a subtotal row
			// follows the last detail of its account.
			subtotals.computeIfAbsent(l.account, a -> new Line(a, 0L, 0L)).sum(l);
			total.sum(l);
		}
		for (int i = 0; i < details.size(); i++) {
			Line l = details.get(i);
			rows.add(row(org, costAccount, period, DETAIL, l, accounts, String.join(",", l.billnos)));
			// A subtotal is written when the next line has another account; this holds only while
			// the lines of an account are adjacent.
			if (i + 1 == details.size() || details.get(i + 1).account != l.account) {
				// Subtotal rows carry no period and the total row no org, cost account or period;
				// the form tells them apart by periodname.
				rows.add(row(org, costAccount, null, SUBTOTAL, subtotals.get(l.account), accounts, null));
			}
		}
		if (!details.isEmpty()) {
			// No total row when there are no lines.
			rows.add(row(null, null, null, TOTAL, total, accounts, null));
		}
		return Algo.create(MfgFeeBillLogarithmQueryAlgoxService.class.getName()).createDataSet(rows, meta);
	}

	private static Object[] row(Long org, Long costAccount, Long period, String kind, Line l, Map<Long, DynamicObject> accounts, String billnos) {
		// The total never shows an account; a line whose account is not found, account 0 included,
		// shows null number and name.
		DynamicObject account = TOTAL.equals(kind) ? null : accounts.get(l.account);
		// Only detail rows show cost centre and expense item, and a 0 id shows as null.
		return new Object[] { org, costAccount, period, kind, account == null ? null : l.account, account == null ? null : account.getString("name"),
				DETAIL.equals(kind) ? nullIfZero(l.costCenter) : null, DETAIL.equals(kind) ? nullIfZero(l.expenseItem) : null, billnos,
				l.fee.setScale(SCALE, RoundingMode.HALF_UP), l.source.setScale(SCALE, RoundingMode.HALF_UP),
				l.diff().setScale(SCALE, RoundingMode.HALF_UP) };
	}

	private static Long nullIfZero(long id) {
		return id == 0L ? null : Long.valueOf(id);
	}

	/** One report line: the source amount and the fee bills of an account, cost centre and expense item. */
	private static final class Line {
		final long account;
		final long costCenter;
		final long expenseItem;
		BigDecimal source = BigDecimal.ZERO;
		BigDecimal fee = BigDecimal.ZERO;
		/**
		 * A TreeSet keeps the bill numbers sorted and each once in the list; amounts are still
		 * added per row.
		 */
		final Set<String> billnos = new TreeSet<>();

		Line(long account, long costCenter, long expenseItem) {
			this.account = account;
			this.costCenter = costCenter;
			this.expenseItem = expenseItem;
		}

		/**
		 * Either argument may be null and is then skipped.
		 */
		void add(BigDecimal sourceAmount, DynamicObject feeBill) {
			if (sourceAmount != null) {
				source = source.add(sourceAmount);
			}
			if (feeBill != null) {
				fee = fee.add(BigDecimalUtil.getOrZero(feeBill.getBigDecimal("totalamount")));
				// A null bill number is listed as "".
				billnos.add(Objects.toString(feeBill.getString("billno"), ""));
			}
		}

		/**
		 * Bill numbers are not merged, so subtotal and total rows get no bill list.
		 */
		void sum(Line other) {
			source = source.add(other.source);
			fee = fee.add(other.fee);
		}

		/** The source amount, rounded to the amount scale, less the fee bills. */
		BigDecimal diff() {
			// Only the source is rounded here; the fee is taken as read.
			return source.setScale(SCALE, RoundingMode.HALF_UP).subtract(fee);
		}
	}
}
