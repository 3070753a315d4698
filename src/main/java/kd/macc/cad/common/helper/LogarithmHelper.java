package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.constants.MultiLanguageConstants;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Data of the collection "logarithm" (reconciliation) reports. The "source" members give the
 * business bills that should be collected, the others the rows of the collection bills; target
 * bills: A cost object, B planned output, C completed output, D resource use, E material use.
 */
public class LogarithmHelper {

	private LogarithmHelper() {
	}

	/**
	 * The half-open query range of the filter's {@code startdate} and {@code enddate}:
	 * "startDate" = the start of the start day, "endDate" = the start of the day after the end
	 * day (exclusive). A missing date gives null.
	 */
	public static Map<String, Date> getQueryTime(FilterInfo filter) {
		Map<String, Date> time = new HashMap<>(4);
		time.put("startDate", DateUtils.getDayStartTime(filter.getDate("startdate")));
		// endDate is exclusive, so with "<" it covers the whole end day.
		time.put("endDate", DateUtils.getLastSeveralDay(DateUtils.getDayStartTime(filter.getDate("enddate")), 1));
		return time;
	}

	/**
	 * Pre-queries the source-bill data that several target bills share: the production and
	 * outsourcing order entries of the param's production orgs and window (targets A and B). The
	 * per-target members of the same query on this thread reuse them; an org id of 0 clears them.
	 */
	public static void queryObjSourceBill(LogarithmParam param, long orgId) {
		// The cache is cleared first, so a previous query's orders on this thread are never
		// reused, even when this call returns early.
		ORDER_CACHE.remove();
		// An org of 0 only clears the cache; the per-target members then query for themselves.
		if (orgId == 0L) {
			return;
		}
		// An org already set on the param wins, and it is part of the cache key.
		if (param.getOrgId() == null) {
			param.setOrgId(orgId);
		}
		// The param instance and its key are stored as they are now. orderEntries reuses the rows
		// only for this same object with unchanged values.
		ORDER_CACHE.set(new Object[] { param, orderKey(param), queryOrders(param, LogarithmHelper.class.getName()) });
	}

	/**
	 * The assist-accounting dimension keys of the accounts (bd_accountview): the flex fields of the
	 * assist types in their {@code checkitementry}, each once, in the order met.
	 */
	public static List<String> getAccountFlex(DynamicObjectCollection accounts) {
		List<String> flexs = new ArrayList<>();
		for (DynamicObject item : accountAssistTypes(accounts)) {
			String flex = item.getString("flexfield");
			// Empty flex fields are skipped. contains keeps each field once, in the order it is
			// first met.
			if (flex != null && !flex.isEmpty() && !flexs.contains(flex)) {
				flexs.add(flex);
			}
		}
		return flexs;
	}

	/**
	 * The assist type (bd_asstacttype: id, flexfield) among the flex fields whose values come from
	 * the entity {@code entityNumber} (its value source); null when none.
	 */
	public static DynamicObject getFlexPropertyId(String entityNumber, List<String> accountFlexs) {
		// Without flex fields nothing is queried and null is returned.
		if (accountFlexs == null || accountFlexs.isEmpty()) {
			return null;
		}
		QFilter filter = new QFilter("valuesource.number", "=", entityNumber);
		filter.and(new QFilter("flexfield", "in", accountFlexs));
		return QueryServiceHelper.queryOne("bd_asstacttype", "id,flexfield", filter.toArray());
	}

	/** The cost-centre assist type of the accounts: > 0 when they carry it, else 0 (never null). */
	public static Long getCostCenterAccountId(DynamicObjectCollection accounts) {
		return assistTypeId(accounts, "bos_costcenter");
	}

	/** The expense-item assist type of the accounts: > 0 when they carry it, else 0 (never null). */
	public static Long getExpenseitemeditAccountId(DynamicObjectCollection accounts) {
		return assistTypeId(accounts, "er_expenseitemedit");
	}

	private static Long assistTypeId(DynamicObjectCollection accounts, String entityNumber) {
		for (DynamicObject item : accountAssistTypes(accounts)) {
			// source holds the value source's entity number; the first matching check item wins.
			if (entityNumber.equals(item.getString("source"))) {
				return item.getLong("id");
			}
		}
		// The result is 0, never null, when no check item matches, so callers compare it with 0.
		return 0L;
	}

	/** The assist types of the accounts' check items: id, flexfield, source (the value source's number). */
	private static DynamicObjectCollection accountAssistTypes(DynamicObjectCollection accounts) {
		Set<Object> ids = new HashSet<>();
		if (accounts != null) {
			// Each account's primary key is collected, and duplicate accounts collapse in the set.
			accounts.forEach(a -> ids.add(a.getPkValue()));
		}
		// Without accounts an empty collection is returned and nothing is queried.
		if (ids.isEmpty()) {
			return new DynamicObjectCollection();
		}
		// The rows are ordered by account number, which fixes the order in which the callers meet
		// the assist types.
		return QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem id,checkitementry.asstactitem.flexfield flexfield,"
				+ "checkitementry.asstactitem.valuesource.number source", new QFilter("id", "in", ids).toArray(), "number");
	}

	// ---- source rows (business bills) ----

	/**
	 * Source rows of target A: the entries of the audited production and outsourcing orders of the
	 * production orgs dated in the window (one cost object is expected per order entry).
	 */
	public static DataSet getCostObjectSource(LogarithmParam param, String algoKey) {
		// srcbillnum 1 marks a business row. After the pair join, a null srcbillnum means there is
		// no business row.
		return orderEntries(param, algoKey).addFields(new String[] { "'A'", "1" }, new String[] { "targetbill", "srcbillnum" });
	}

	/** Source rows of target B: the order entries of target A, as rows that are not from a log (fromlogid 0). */
	public static DataSet getPlannedOutputSource(LogarithmParam param, String algoKey) {
		// fromlogid 0 lets order rows pair with planned output bills whose fromlogid is 0 or null
		// (see getPlannedOutput).
		return markPlanned(orderEntries(param, algoKey));
	}

	/**
	 * The order source rows with one row per change or split log of a related order merged in: the
	 * log rows carry the order's columns, the log id in {@code fromlogid}, the log quantity in
	 * {@code bizqty} and the log as the bill (change log: its xbillno; split log: its id). Only the
	 * logs of orders passing {@code relatedOrders} that are in the window or were collected before
	 * ({@code collectMap}) count. The result has the columns of {@code orderSource}.
	 */
	public static DataSet getManuBillDataSet(DataSet orderSource, DataSet changeLogs, DataSet splitLogs, QFilter relatedOrders,
			boolean isOm, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
		String orderEntity = isOm ? OM_ORDER : POM_ORDER;
		String changeEntity = isOm ? "om_xmftorderlog" : "pom_xmftorderlog";
		String splitEntity = isOm ? "om_mftorder_splitog" : "pom_mftorder_splitlog";
		String[] fields = orderSource.getRowMeta().getFieldNames();
		// Both log kinds are brought to one column shape before the union. Split logs have no
		// xbillno, so their id cast to text fills logbillno.
		DataSet logs = changeLogs.select("logid, xbillno logbillno, orderid, orderentryid, qty logqty")
				.addFields(new String[] { quote(changeEntity), quote(billName(changeEntity)) }, new String[] { "logtype", "logname" })
				.union(splitLogs.select("logid, cast(logid as String) logbillno, orderid, orderentryid, qty logqty")
						.addFields(new String[] { quote(splitEntity), quote(billName(splitEntity)) }, new String[] { "logtype", "logname" }));
		// the orders of the logs that the collection is expected to follow
		Set<Long> allowed = new HashSet<>(ids(orderSource.copy(), "id"));
		// Orders already collected from any of the three entities also qualify, so their logs show
		// even when the order is outside the window.
		if (collectMap != null) {
			for (String entity : new String[] { orderEntity, changeEntity, splitEntity }) {
				Map<String, Set<Long>> byField = collectMap.get(entity);
				if (byField != null && byField.get("sourcebill") != null) {
					allowed.addAll(byField.get("sourcebill"));
				}
			}
		}
		// The copy keeps logs usable for the join below.
		Set<Long> orderIds = ids(logs.copy(), "orderid");
		orderIds.retainAll(allowed);
		// When no log belongs to an allowed order, the order rows come back unchanged and nothing
		// more is queried.
		if (orderIds.isEmpty()) {
			return orderSource;
		}
		// Orders are re-queried by id under relatedOrders, without the date window, so a log's
		// order may be dated outside it.
		DataSet orders = markPlanned(orderRows(algoKey, orderEntity,
				new QFilter[] { relatedOrders, new QFilter("id", "in", orderIds) }));
		// Inner join on the order entry: each log row takes its entry's order columns, and logs of
		// entries that fail relatedOrders drop out.
		DataSet logRows = logs.join(orders, JoinType.INNER).on("orderentryid", "entryId")
				.select(new String[] { "logid fromlogid", "logbillno bizbillno", "logqty bizqty", "logtype srcbilltype", "logname sourcebilltype" },
						new String[] { "id", "entryId", "bizorg", "entryseq", "transactiontype", "transactiontypename", "bizmaterial",
								"bizbaseunit", "bizstatus", "bizclosetime", "targetbill", "srcbillnum" })
				.finish().select(fields);
		// The union needs both sides to have the same columns in the same order, which is why
		// select(fields) comes first.
		return orderSource.union(logRows);
	}

	/** Source rows of target C: the entries of the audited completion and return inbound bills in the window. */
	public static DataSet getFactoutputSource(LogarithmParam param, String algoKey) {
		return billEntries(algoKey, C_BILLS, "id, billentry.id entryId, org bizorg, billentry.manubillno manubillno, billno bizbillno, "
				+ "billentry.seq entryseq, transactiontype, transactiontype.name transactiontypename, billentry.material bizmaterial, "
				+ "billentry.baseunit bizbaseunit, billentry.qty bizqty", bizBillFilter(param), "C");
	}

	/**
	 * Source rows of target D: one row per resource sub-entry of the audited process reports,
	 * resource adjustments, production reports and outsourcing process reports in the window.
	 */
	public static DataSet getResourceUseSource(LogarithmParam param, String algoKey) {
		// There is one row per sub-entry. Bill number, entry seq and sub-entry seq together form
		// the key matched against resourceusebillno.
		return billEntries(algoKey, D_BILLS, "id, billno bizbillno, entryentity.seq seq, entryentity.subentryentity.seq subseq, "
				+ "org bizorg, entryentity.manubillno manubillno, entryentity.material bizmaterial, entryentity.oprunit oprunit, "
				+ "entryentity.completqty completqty, entryentity.subentryentity.resource entryresource, "
				+ "entryentity.subentryentity.unit subentryunit, entryentity.subentryentity.sumqty subentrysumqty, "
				+ "transactiontype, transactiontype.name transactiontypename", bizBillFilter(param), "D");
	}

	/**
	 * Source rows of target E: the entries of the audited material issue, return and feed bills in
	 * the window; without the warehouse-point option only the entries of the org's production cost
	 * centres (when it has any). A param whose caller left the option unset (the material-use
	 * report) reads it from the org's system parameters of the app, as the other callers do.
	 */
	public static DataSet getMatUseCollectSource(LogarithmParam param, String algoKey) {
		List<QFilter> filters = new ArrayList<>(Arrays.asList(bizBillFilter(param)));
		Boolean wareHousePoint = param.getIsWareHousePoint();
		// Null means the caller left the option unset. exists is true only for a system parameter
		// row of this org and app with the option on.
		if (wareHousePoint == null) {
			wareHousePoint = QueryServiceHelper.exists("cad_sysparam", new QFilter("accountorg", "=", param.getOrgId())
					.and("warehousepoint", "=", Boolean.TRUE).and("appnum", "=", param.getAppnum()).toArray());
		}
		// Cost centres are restricted only when the option is off and cost centres are given;
		// otherwise all cost centres pass.
		if (!wareHousePoint && param.getCostCenterIds() != null && !param.getCostCenterIds().isEmpty()) {
			filters.add(new QFilter("billentry.costcenter", "in", param.getCostCenterIds()));
		}
		return billEntries(algoKey, E_BILLS, "id, billentry.id entryId, org bizorg, billentry.manubillno manubillno, billno bizbillno, "
				+ "billentry.seq entryseq, transactiontype, transactiontype.name transactiontypename, billentry.material bizmaterial, "
				+ "billentry.baseunit bizbaseunit, billentry.qty bizqty", filters.toArray(new QFilter[0]), "E");
	}

	// ---- collected rows (collection bills) ----

	/** Cost objects (cad_costobject) passing the filter; {@code probill} is the order entry id. */
	public static DataSet getCostObject(QFilter filter, String algoKey) {
		// billnum 1 marks a collected row. After the pair join, a null billnum means there is no
		// collected row.
		return QueryServiceHelper.queryDataSet(algoKey, "cad_costobject",
				"probill, org, manuorg, costcenter, billno costobjectbillno, material, bizstatus", new QFilter[] { filter }, null)
				.addField("1", "billnum");
	}

	/** Planned output bills (cad_plannedoutputbill) passing the filter; {@code sourceType} is the source entity, fromlogid 0 when not from a log. */
	public static DataSet getPlannedOutput(QFilter filter, String algoKey) {
		return QueryServiceHelper.queryDataSet(algoKey, "cad_plannedoutputbill",
				"sourcebill, sourcebillentry, fromlogid, accountorg, manuorg, costcenter, billno plannedoutputbillno, material, "
						+ "baseunit, qty, closestatu closestatus, closetime, srcbilltype sourceType", new QFilter[] { filter }, null)
				.select("sourcebill, sourcebillentry, case when fromlogid = null then 0L else fromlogid end fromlogid, accountorg, "
						+ "manuorg, costcenter, plannedoutputbillno, material, baseunit, qty, closestatus, closetime, 1 billnum, sourceType");
	}

	/** Production order change logs (pom_xmftorderlog) passing the filter: logid, xbillno, orderid, orderentryid, qty. */
	public static DataSet getPomXmftOrderLog(QFilter filter, String algoKey) {
		return QueryServiceHelper.queryDataSet(algoKey, "pom_xmftorderlog", CHANGE_LOG_FIELDS, new QFilter[] { filter }, null);
	}

	/** Outsourcing order change logs (om_xmftorderlog) passing the filter, as {@link #getPomXmftOrderLog}. */
	public static DataSet getOmXmftOrderLog(QFilter filter, String algoKey) {
		return QueryServiceHelper.queryDataSet(algoKey, "om_xmftorderlog", CHANGE_LOG_FIELDS, new QFilter[] { filter }, null);
	}

	/** Production order split logs (pom_mftorder_splitlog) passing the filter: logid, orderid, orderentryid, qty. */
	public static DataSet getPomMftOrderSplitLog(QFilter filter, String algoKey) {
		return QueryServiceHelper.queryDataSet(algoKey, "pom_mftorder_splitlog", SPLIT_LOG_FIELDS, new QFilter[] { filter }, null);
	}

	/** Outsourcing order split logs (om_mftorder_splitog) passing the filter, as {@link #getPomMftOrderSplitLog}. */
	public static DataSet getOmMftOrderSplitLog(QFilter filter, String algoKey) {
		return QueryServiceHelper.queryDataSet(algoKey, "om_mftorder_splitog", SPLIT_LOG_FIELDS, new QFilter[] { filter }, null);
	}

	/**
	 * Completed output entries of {@code entity} passing the filter. {@code completetype} holds the
	 * completion type code (WIPCOMPELETE, WIPCOMPELETEBACK, WWGRK, CONFIG).
	 */
	public static DataSet getFactoutput(QFilter filter, String algoKey, String entity) {
		return QueryServiceHelper.queryDataSet(algoKey, entity,
				"entryentity.sourcebill sourcebill, entryentity.sourcebillentry sourcebillentry, org, manuorg, costcenter, "
						+ "billno factoutputbillno, entryentity.material material, entryentity.baseunit baseunit, "
						+ "entryentity.qty completeqty, entryentity.costobject costobject, completetype",
				new QFilter[] { filter }, null).addField("1", "billnum");
	}

	/**
	 * Resource-use bills of {@code entity} passing the filter; the bill number is
	 * "source bill no-entry seq-sub-entry seq" and {@code sourcebilltype} the source bill's name.
	 */
	public static DataSet getResourceUse(QFilter filter, String algoKey, String entity) {
		StringBuilder name = new StringBuilder("case");
		// Each D entity code is mapped to its display name; any other srcbilltype keeps its code.
		for (String bill : D_BILLS) {
			name.append(" when srcbilltype = ").append(quote(bill)).append(" then ").append(quote(billName(bill)));
		}
		name.append(" else srcbilltype end");
		return QueryServiceHelper.queryDataSet(algoKey, entity, "srcbillid, billno resourceusebillno, org, manuorg, costcenter, "
				+ "material, resource, workhour, facthour, factuse, factbatch, costobject, srcbilltype", new QFilter[] { filter }, null)
				.addFields(new String[] { name.toString(), "1" }, new String[] { "sourcebilltype", "billnum" });
	}

	/** Material-use collection bills of {@code entity} passing the filter; {@code srcbill} is the source entity. */
	public static DataSet getMatUseCollect(QFilter filter, String algoKey, String entity) {
		return QueryServiceHelper.queryDataSet(algoKey, entity, "sourcebillid, sourceentryid sourceEntryId, org, manuorg, costcenter, "
				+ "billno matcollectbillno, material, unit, qty, appnum, srcbilltype srcbill", new QFilter[] { filter }, null)
				.addField("1", "billnum");
	}

	// ---- the difference reports ----

	/**
	 * Rows of the cost-object collection difference: the order entries whose cost object (of
	 * type PB, passing the filter) differs in material.
	 */
	public static DataSet getCostObjectLogarithm(LogarithmParam param, QFilter filter, String algoKey) {
		// Only matched pairs that differ are kept. Unmatched rows have contentdiff 0 and are
		// counted through numdiff by other callers.
		return pairs("A", param, filter, algoKey, null, Collections.emptySet()).filter("contentdiff = 1").select(A_COLUMNS);
	}

	/**
	 * Rows of the planned-output collection difference: the order entries (and logs) whose planned
	 * output bill differs in material, unit or quantity; log rows show their order's bill type in
	 * {@code sourcebilltype} (see {@link #summaryBillType()}) and the log entity in {@code srcbilltype}.
	 */
	public static DataSet getPlannedOutputLogarithm(LogarithmParam param, QFilter filter, String algoKey, Set<String> innerSys) {
		return pairs("B", param, filter, algoKey, null, innerSys).filter("contentdiff = 1")
				.select(B_COLUMNS.replace(", sourcebilltype,", ", " + summaryBillType() + " sourcebilltype,"));
	}

	/**
	 * Rows of the completed-output collection difference: the inbound entries whose completed
	 * output entry in {@code entity} differs in material, unit or quantity.
	 */
	public static DataSet getFactoutputLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		return pairs("C", param, filter, algoKey, entity, innerSys).filter("contentdiff = 1").select(C_COLUMNS);
	}

	/**
	 * Rows of the resource-use collection difference: the report resource rows whose resource-use
	 * bill in {@code entity} differs in material, resource or quantity (work hours).
	 */
	public static DataSet getResourceUseLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		return pairs("D", param, filter, algoKey, entity, innerSys).filter("contentdiff = 1").select(D_COLUMNS);
	}

	/**
	 * Rows of the material-use collection difference: the issue entries whose collection bill in
	 * {@code entity} differs in material, unit or quantity.
	 */
	public static DataSet getMatUseCollectLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		return pairs("E", param, filter, algoKey, entity, innerSys).filter("contentdiff = 1").select(E_COLUMNS);
	}

	/**
	 * All pairs of target {@code target} (A-E) with the filters of the collection check: as
	 * {@link #pairs}, for {@link NumDiffHelper}. Null for an unknown target.
	 */
	static DataSet pairsOf(String target, LogarithmParam param, String algoKey) {
		Long orgId = param.getOrgId();
		String appNum = param.getAppnum();
		// Planned output bills carry accountorg and bizdate; the other targets carry org and
		// bookdate.
		String orgField = "B".equals(target) ? "accountorg" : "org";
		String dateField = "B".equals(target) ? "bizdate" : "bookdate";
		QFilter filter = new QFilter(orgField, "=", orgId);
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("manuorg", "in", param.getBizorgIds()));
		window(filter, dateField, param);
		String entity = null;
		Set<String> innerSys = Collections.emptySet();
		// Target A has no entity and an empty innerSys, so nothing is narrowed for it.
		switch (target) {
		case "A":
			break;
		case "B":
			filter.and(new QFilter("srcbilltype", "in", new String[] { POM_ORDER, "pom_xmftorderlog", "pom_mftorder_splitlog",
					OM_ORDER, "om_xmftorderlog", "om_mftorder_splitog" }));
			filter.and(new QFilter("appnum", "=", appNum));
			innerSys = OldCollectConfigHelper.getInnerSys(orgId, "cad_plannedoutputbill", appNum);
			break;
		case "C":
			entity = "cad_factnedoutputbill";
			filter.and(new QFilter("completetype", "in", new String[] { "WIPCOMPELETE", "WIPCOMPELETEBACK", "WWGRK", "CONFIG" }));
			filter.and(new QFilter("appnum", "=", appNum));
			innerSys = OldCollectConfigHelper.getInnerSys(orgId, entity, appNum);
			break;
		case "D":
			entity = "sca_resourceuse";
			filter.and(new QFilter("source", "in", new String[] { "OBJECTRULE", "CONFIG" }));
			filter.and(new QFilter("appnum", "=", appNum));
			innerSys = OldCollectConfigHelper.getInnerSys(orgId, entity, appNum);
			break;
		case "E":
			// The aca app reads its own collection entity; any other app reads the sca one.
			entity = "aca".equalsIgnoreCase(appNum) ? "aca_matusecollect" : "sca_matusecollect";
			filter.and(new QFilter("srcbilltype", "in", E_BILLS));
			filter.and(new QFilter("appnum", "=", appNum));
			innerSys = OldCollectConfigHelper.getInnerSys(orgId, entity, appNum);
			break;
		// An unknown target returns null before anything is queried.
		default:
			return null;
		}
		return pairs(target, param, filter, algoKey, entity, innerSys);
	}

	/**
	 * Business rows of the target paired with the collected rows passing {@code filter}, both
	 * narrowed to the enabled internal sources (when any): the matched pairs, the business rows
	 * without a collected row (collected columns null, billnum null) and the collected rows
	 * without a business row (business columns null but those the collected row has itself, as
	 * resource use's srcbilltype and sourcebilltype; srcbillnum null). Added columns: entryorg
	 * (the accounting org), entrybizorg (the production org of either side), numdiff (1 for an
	 * unmatched row) and contentdiff (1 for a matched pair whose compared content differs).
	 */
	private static DataSet pairs(String target, LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		DataSet src;
		DataSet col;
		String[][] keys;
		String[] srcFields;
		String[] colFields;
		String diff;
		String[] common = { "bizorg", "bizbillno", "transactiontype", "transactiontypename", "sourcebilltype", "srcbilltype",
				"bizmaterial", "srcbillnum" };
		// Any target other than A to D takes the E branch; pairsOf has already rejected unknown
		// targets.
		switch (target) {
		case "A":
			src = getCostObjectSource(param, algoKey);
			col = QueryServiceHelper.queryDataSet(algoKey, "cad_costobject", "probill, manuorg, costcenter, billno costobjectbillno, "
					+ "material, bizstatus", new QFilter[] { filter, new QFilter("sotype", "=", "PB") }, null).addField("1", "billnum");
			// Cost objects are matched to order entries by entry id alone.
			keys = new String[][] { { "entryId", "probill" } };
			srcFields = concat(common, "entryseq");
			colFields = new String[] { "manuorg", "costcenter", "costobjectbillno", "material", "bizstatus", "billnum" };
			diff = ne("bizmaterial", "material");
			break;
		case "B":
			src = plannedSource(param, algoKey);
			col = getPlannedOutput(filter, algoKey);
			// Only for aca is the planned-output side narrowed to the enabled SCGD and WWGD
			// sources.
			if ("aca".equals(param.getAppnum())) {
				List<String> types = entitiesOf(innerSys, "SCGD", "WWGD");
				src = narrow(src, "srcbilltype", types);
				col = narrow(col, "sourceType", types);
			}
			// fromlogid is part of the key, so an order entry and each of its logs pair with
			// separate planned output bills.
			keys = new String[][] { { "id", "sourcebill" }, { "entryId", "sourcebillentry" }, { "fromlogid", "fromlogid" } };
			srcFields = concat(common, "entryseq", "bizbaseunit", "bizqty", "bizstatus", "bizclosetime");
			colFields = new String[] { "manuorg", "costcenter", "plannedoutputbillno", "material", "baseunit", "qty", "closestatus",
					"closetime", "billnum" };
			diff = ne("bizmaterial", "material") + " or " + ne("bizbaseunit", "baseunit") + " or " + ne("bizqty", "qty");
			break;
		case "C":
			List<String> cTypes = entitiesOf(innerSys, "WIPCOMPELETE", "WWGRK");
			src = narrow(getFactoutputSource(param, algoKey), "srcbilltype", cTypes);
			// The collected side is narrowed by completion type rather than entity, so an enabled
			// WIPCOMPELETE also admits WIPCOMPELETEBACK.
			col = narrow(getFactoutput(filter, algoKey, entity), "completetype", completeTypesOf(innerSys));
			keys = new String[][] { { "id", "sourcebill" }, { "entryId", "sourcebillentry" } };
			srcFields = concat(common, "entryseq", "manubillno", "bizbaseunit", "bizqty");
			colFields = new String[] { "manuorg", "costcenter", "factoutputbillno", "material", "baseunit", "completeqty", "costobject",
					"billnum" };
			diff = ne("bizmaterial", "material") + " or " + ne("bizbaseunit", "baseunit") + " or " + ne("bizqty", "completeqty");
			break;
		case "D":
			List<String> dTypes = entitiesOf(innerSys, "PROCESSREPORT", "PROCESSADJUST", "MFTORDERREPORT", "WGXHB");
			src = narrow(getResourceUseSource(param, algoKey), "srcbilltype", dTypes)
					.addField("bizbillno+'-'+cast(seq as String)+'-'+cast(subseq as String)", "selectKey");
			col = narrow(getResourceUse(filter, algoKey, entity), "srcbilltype", dTypes);
			keys = new String[][] { { "id", "srcbillid" }, { "selectKey", "resourceusebillno" } };
			srcFields = concat(common, "seq entryseq", "subseq", "manubillno", "oprunit", "completqty", "entryresource", "subentryunit",
					"subentrysumqty");
			colFields = new String[] { "manuorg", "costcenter", "resourceusebillno", "material", "resource", "workhour", "facthour",
					"factuse", "factbatch", "costobject", "billnum" };
			// The resource quantity is compared with the work hours.
			diff = ne("bizmaterial", "material") + " or " + ne("entryresource", "resource") + " or " + ne("subentrysumqty", "workhour");
			break;
		default:
			List<String> eTypes = entitiesOf(innerSys, "PRO_GET", "GET_OUTSTORAGE", "WLL");
			src = narrow(getMatUseCollectSource(param, algoKey), "srcbilltype", eTypes);
			col = narrow(getMatUseCollect(filter, algoKey, entity), "srcbill", eTypes);
			keys = new String[][] { { "id", "sourcebillid" }, { "entryId", "sourceEntryId" } };
			srcFields = concat(common, "entryseq", "manubillno", "bizbaseunit", "bizqty");
			colFields = new String[] { "manuorg", "costcenter", "matcollectbillno", "material", "unit", "qty", "appnum", "billnum" };
			diff = ne("bizmaterial", "material") + " or " + ne("bizbaseunit", "unit") + " or " + ne("bizqty", "qty");
			break;
		}
		// The copies keep src and col usable for the RIGHT join below.
		DataSet left = join(src.copy(), col.copy(), JoinType.LEFT, keys, srcFields, colFields);
		// as the quantity variance report's RIGHT joins list them (collected fields first): a collected row without a
		// business row keeps the business columns it has itself (resource use: its source bill)
		DataSet right = join(src, col, JoinType.RIGHT, keys, colFields, srcFields).filter("srcbillnum = null")
				.select(left.getRowMeta().getFieldNames());
		// A null org becomes 0, so the constant expression stays valid.
		Long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
		// numdiff and contentdiff never are both 1: an unmatched row gets numdiff 1 and
		// contentdiff 0.
		return left.union(right).addFields(new String[] { orgId + "L", "case when bizorg = null then manuorg else bizorg end",
				"case when srcbillnum = null or billnum = null then 1 else 0 end",
				"case when srcbillnum = null or billnum = null then 0 when " + diff + " then 1 else 0 end" },
				new String[] { "entryorg", "entrybizorg", "numdiff", "contentdiff" });
	}

	/** The planned-output source with the order logs merged in when the collection range includes the order entity. */
	private static DataSet plannedSource(LogarithmParam param, String algoKey) {
		DataSet all = getPlannedOutputSource(param, algoKey);
		// The copy is needed because all is filtered twice.
		DataSet pom = all.copy().filter("srcbilltype = 'pom_mftorder'");
		DataSet om = all.filter("srcbilltype = 'om_mftorder'");
		Map<String, Map<String, Set<Long>>> collectMap = null;
		QFilter logFilter = new QFilter("changestatus", "=", "B");
		window(logFilter, "biztime", param);
		QFilter splitFilter = new QFilter("orderstatus", "=", "C");
		window(splitFilter, "createtime", param);
		QFilter related = new QFilter("org", "in", param.getBizorgIds());
		related.and(new QFilter("treeentryentity.taskstatus", "!=", "A"));
		if ("sca".equals(param.getAppnum())) {
			related.and(new QFilter("treeentryentity.producttype", "=", "C"));
		}
		// Logs are merged only for the order entities in the collection range. collectMap is read
		// once and shared by both order types.
		if (CollectRangeHelper.checkContainsEntity(param, "cad_plannedoutputbill", POM_ORDER)) {
			collectMap = OldCollectConfigHelper.getCollectBillBizIdsMap(param.getOrgId(), "cad_plannedoutputbill", param.getAppnum());
			pom = getManuBillDataSet(pom, getPomXmftOrderLog(logFilter, algoKey), getPomMftOrderSplitLog(splitFilter, algoKey),
					related, false, algoKey, collectMap);
		}
		if (CollectRangeHelper.checkContainsEntity(param, "cad_plannedoutputbill", OM_ORDER)) {
			if (collectMap == null) {
				collectMap = OldCollectConfigHelper.getCollectBillBizIdsMap(param.getOrgId(), "cad_plannedoutputbill", param.getAppnum());
			}
			om = getManuBillDataSet(om, getOmXmftOrderLog(logFilter, algoKey), getOmMftOrderSplitLog(splitFilter, algoKey),
					related, true, algoKey, collectMap);
		}
		// om is reordered to pom's columns for the union.
		return pom.union(om.select(pom.getRowMeta().getFieldNames()));
	}

	private static DataSet join(DataSet src, DataSet col, JoinType type, String[][] keys, String[] srcFields, String[] colFields) {
		JoinDataSet join = src.join(col, type);
		for (String[] key : keys) {
			// Several key pairs combine into one join condition, all of which must match.
			join = join.on(key[0], key[1]);
		}
		return join.select(srcFields, colFields).finish();
	}

	// ---- small parts ----

	/** Per thread: {param, its values, order entries} that queryObjSourceBill pre-queried for the query of that param. */
	private static final ThreadLocal<Object[]> ORDER_CACHE = new ThreadLocal<>();

	private static final String PROJECT = "macc-cad-common";

	private static final String POM_ORDER = "pom_mftorder";

	private static final String OM_ORDER = "om_mftorder";

	private static final String[] C_BILLS = { "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill" };

	private static final String[] D_BILLS = { "sfc_processreportbill", "sfc_reportresource_adjust", "pom_mftorderreport",
			"om_processreport" };

	private static final String[] E_BILLS = { "im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder",
			"im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill" };

	private static final String ORDER_FIELDS = "id, treeentryentity.id entryId, org bizorg, billno bizbillno, "
			+ "treeentryentity.seq entryseq, transactiontype, transactiontype.name transactiontypename, "
			+ "treeentryentity.material bizmaterial, treeentryentity.baseunit bizbaseunit, treeentryentity.qty bizqty, "
			+ "treeentryentity.bizstatus bizstatus, treeentryentity.closetime bizclosetime";

	private static final String CHANGE_LOG_FIELDS = "id logid, xbillno, orderid, orderentryid, qty";

	private static final String SPLIT_LOG_FIELDS = "id logid, orderid, orderentryid, qty";

	private static final String BASE_COLUMNS = "entryorg, entrybizorg, manuorg, bizbillno, entryseq, srcbilltype, sourcebilltype, "
			+ "transactiontype, transactiontypename, costcenter, bizmaterial, material";

	private static final String A_COLUMNS = BASE_COLUMNS + ", costobjectbillno, bizstatus";

	private static final String B_COLUMNS = BASE_COLUMNS + ", plannedoutputbillno, bizbaseunit, baseunit, bizqty, qty, bizstatus, "
			+ "closestatus, bizclosetime, closetime";

	private static final String C_COLUMNS = BASE_COLUMNS + ", factoutputbillno, manubillno, bizbaseunit, baseunit, bizqty, "
			+ "completeqty, costobject";

	private static final String D_COLUMNS = BASE_COLUMNS + ", resourceusebillno, subseq, manubillno, oprunit, completqty, "
			+ "entryresource, resource, subentryunit, subentrysumqty, workhour, facthour, factuse, factbatch, costobject";

	private static final String E_COLUMNS = BASE_COLUMNS + ", matcollectbillno, manubillno, bizbaseunit, unit, bizqty, qty, appnum";

	/** Internal source codes of the collection configuration and the business entities they stand for. */
	private static final Map<String, String[]> INNER_SYS = new HashMap<>();

	static {
		// One internal code can stand for several entities; an order code covers its change and
		// split logs too.
		INNER_SYS.put("SCGD", new String[] { POM_ORDER, "pom_xmftorderlog", "pom_mftorder_splitlog" });
		INNER_SYS.put("WWGD", new String[] { OM_ORDER, "om_xmftorderlog", "om_mftorder_splitog" });
		INNER_SYS.put("WIPCOMPELETE", new String[] { "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill" });
		INNER_SYS.put("WWGRK", new String[] { "im_mdc_omcmplinbill" });
		INNER_SYS.put("PROCESSREPORT", new String[] { "sfc_processreportbill" });
		INNER_SYS.put("PROCESSADJUST", new String[] { "sfc_reportresource_adjust" });
		INNER_SYS.put("MFTORDERREPORT", new String[] { "pom_mftorderreport" });
		INNER_SYS.put("WGXHB", new String[] { "om_processreport" });
		INNER_SYS.put("PRO_GET", new String[] { "im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder" });
		INNER_SYS.put("GET_OUTSTORAGE", new String[] { "im_materialreqoutbill" });
		INNER_SYS.put("WLL", new String[] { "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill" });
	}

	/** The display name of a business bill entity, as the source bill type columns hold it. */
	static String billName(String entity) {
		switch (entity) {
		case POM_ORDER:
			return MultiLanguageConstants.getCadMftOrder();
		case "pom_xmftorderlog":
			return MultiLanguageConstants.getCadMftOrderLog();
		case "pom_mftorder_splitlog":
			return MultiLanguageConstants.getCadMftOrderSplitLog();
		case OM_ORDER:
			return MultiLanguageConstants.getCadOmMftOrder();
		case "om_xmftorderlog":
			return MultiLanguageConstants.getCadOmMftOrderLog();
		case "om_mftorder_splitog":
			return ResManager.loadKDString("委外工单拆分日志", "LogarithmHelper_0", PROJECT);
		case "sfc_processreportbill":
			return MultiLanguageConstants.getCadProcessReportBill();
		case "sfc_reportresource_adjust":
			return MultiLanguageConstants.getCadReportResourceAdjust();
		case "pom_mftorderreport":
			return MultiLanguageConstants.getCadMftOrderReport();
		case "om_processreport":
			return MultiLanguageConstants.getCadProcessReport();
		case "im_mdc_mftmanuinbill":
			return ResManager.loadKDString("生产入库单", "LogarithmHelper_1", PROJECT);
		case "im_mdc_mftreturnbill":
			return ResManager.loadKDString("生产退库单", "LogarithmHelper_2", PROJECT);
		case "im_mdc_omcmplinbill":
			return ResManager.loadKDString("委外完工入库单", "LogarithmHelper_3", PROJECT);
		case "im_materialreqoutbill":
			return ResManager.loadKDString("领料出库单", "LogarithmHelper_4", PROJECT);
		case "im_mdc_mftproorder":
			return ResManager.loadKDString("生产领料单", "LogarithmHelper_5", PROJECT);
		case "im_mdc_mftreturnorder":
			return ResManager.loadKDString("生产退料单", "LogarithmHelper_6", PROJECT);
		case "im_mdc_mftfeedorder":
			return ResManager.loadKDString("生产补料单", "LogarithmHelper_7", PROJECT);
		case "im_mdc_omoutbill":
			return ResManager.loadKDString("委外领料单", "LogarithmHelper_8", PROJECT);
		case "im_mdc_omreturnbill":
			return ResManager.loadKDString("委外退料单", "LogarithmHelper_9", PROJECT);
		case "im_mdc_omfeedbill":
			return ResManager.loadKDString("委外补料单", "LogarithmHelper_10", PROJECT);
		default:
			// An unknown entity is shown by its own code.
			return entity;
		}
	}

	/**
	 * The source bill type as the summary groups it: the production order's change and split logs
	 * under the production order, the outsourcing order's change logs under the outsourcing order
	 * (as the quantity variance report widens a drill on an order type), else the row's own.
	 */
	static String summaryBillType() {
		// om_mftorder_splitog is not grouped here, so those rows keep their own bill type.
		return "case when srcbilltype = 'pom_xmftorderlog' or srcbilltype = 'pom_mftorder_splitlog' then "
				+ quote(billName(POM_ORDER)) + " when srcbilltype = 'om_xmftorderlog' then " + quote(billName(OM_ORDER))
				+ " else sourcebilltype end";
	}

	/** The completion types of the enabled completion ranges (WIPCOMPELETE takes its returns, WIPCOMPELETEBACK, too). */
	private static List<String> completeTypesOf(Set<String> innerSys) {
		List<String> types = new ArrayList<>();
		// A null or empty innerSys gives an empty list, which narrow reads as no narrowing.
		if (innerSys != null && innerSys.contains("WIPCOMPELETE")) {
			types.addAll(Arrays.asList("WIPCOMPELETE", "WIPCOMPELETEBACK"));
		}
		if (innerSys != null && innerSys.contains("WWGRK")) {
			types.add("WWGRK");
		}
		return types;
	}

	/** The business entities of the enabled codes among {@code codes}. */
	private static List<String> entitiesOf(Set<String> innerSys, String... codes) {
		List<String> entities = new ArrayList<>();
		for (String code : codes) {
			if (innerSys != null && innerSys.contains(code)) {
				entities.addAll(Arrays.asList(INNER_SYS.get(code)));
			}
		}
		return entities;
	}

	/** Keeps the rows whose {@code field} is one of {@code values}; all rows when there are none. */
	private static DataSet narrow(DataSet rows, String field, List<String> values) {
		// An empty list means no restriction, not no rows, so with no enabled source all rows are
		// kept.
		if (values.isEmpty()) {
			return rows;
		}
		StringBuilder in = new StringBuilder();
		for (String value : values) {
			// Each value is quoted straight into the filter expression.
			in.append(in.length() == 0 ? "" : ",").append(quote(value));
		}
		return rows.filter(field + " in (" + in + ")");
	}

	/** Null-safe "differs" of two columns. */
	private static String ne(String a, String b) {
		// Two nulls count as equal, and null against a value counts as different.
		return "((" + a + " = null and " + b + " != null) or (" + a + " != null and " + b + " = null) or (" + a + " != null and "
				+ b + " != null and " + a + " != " + b + "))";
	}

	private static String[] concat(String[] head, String... tail) {
		String[] all = Arrays.copyOf(head, head.length + tail.length);
		System.arraycopy(tail, 0, all, head.length, tail.length);
		return all;
	}

	private static String quote(String text) {
		return "'" + text + "'";
	}

	private static Set<Long> ids(DataSet rows, String field) {
		Set<Long> ids = new HashSet<>();
		for (Row row : rows) {
			Long id = row.getLong(field);
			// Null and 0 ids are skipped.
			if (id != null && id != 0L) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** Adds {@code field >= startDate} and {@code field < endDate} for the dates the param has. */
	private static void window(QFilter filter, String field, LogarithmParam param) {
		// The start is inclusive and the end exclusive; each bound is added only when set.
		if (param.getStartDate() != null) {
			filter.and(new QFilter(field, ">=", param.getStartDate()));
		}
		if (param.getEndDate() != null) {
			filter.and(new QFilter(field, "<", param.getEndDate()));
		}
	}

	/** Audited business bills of the production orgs dated in the window. */
	private static QFilter[] bizBillFilter(LogarithmParam param) {
		QFilter filter = new QFilter("org", "in", param.getBizorgIds());
		filter.and(new QFilter("billstatus", "=", "C"));
		window(filter, "bizdate", param);
		return new QFilter[] { filter };
	}

	/** The entry rows of several business bill entities, marked with their entity, name and target bill. */
	private static DataSet billEntries(String algoKey, String[] entities, String fields, QFilter[] filters, String target) {
		DataSet all = null;
		for (String entity : entities) {
			DataSet rows = QueryServiceHelper.queryDataSet(algoKey, entity, fields, filters, null)
					.addFields(new String[] { quote(entity), quote(billName(entity)), quote(target), "1" },
							new String[] { "srcbilltype", "sourcebilltype", "targetbill", "srcbillnum" });
			// One fields string is used for all entities, so the union sees the same columns from
			// each.
			all = all == null ? rows : all.union(rows);
		}
		return all;
	}

	private static String orderKey(LogarithmParam param) {
		// These are the values that decide the order query; a param changed after caching no
		// longer matches.
		return param.getOrgId() + "|" + param.getBizorgIds() + "|" + param.getStartDate() + "|" + param.getEndDate() + "|"
				+ param.getAppnum();
	}

	/** The order entries of the param: pre-queried by queryObjSourceBill for the same param and values, else queried now. */
	private static DataSet orderEntries(LogarithmParam param, String algoKey) {
		Object[] cached = ORDER_CACHE.get();
		// Both the identity and the key must match, so another param with equal values queries
		// anew. The cached set is copied, so each caller gets its own.
		if (cached != null && cached[0] == param && cached[1].equals(orderKey(param))) {
			return ((DataSet) cached[2]).copy();
		}
		return queryOrders(param, algoKey);
	}

	/**
	 * Entries of the audited production and outsourcing orders of the production orgs dated in the
	 * window, whose task status is not A (sca: product type C only).
	 */
	private static DataSet queryOrders(LogarithmParam param, String algoKey) {
		QFilter filter = new QFilter("org", "in", param.getBizorgIds());
		filter.and(new QFilter("billstatus", "=", "C"));
		window(filter, "bizdate", param);
		// Entries with task status A are left out.
		filter.and(new QFilter("treeentryentity.taskstatus", "!=", "A"));
		if ("sca".equals(param.getAppnum())) {
			filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
		}
		QFilter[] filters = { filter };
		// Both entities use the same filter, and pom rows come first.
		return orderRows(algoKey, POM_ORDER, filters).union(orderRows(algoKey, OM_ORDER, filters));
	}

	private static DataSet orderRows(String algoKey, String entity, QFilter[] filters) {
		return QueryServiceHelper.queryDataSet(algoKey, entity, ORDER_FIELDS, filters, null).addFields(
				new String[] { quote(entity), quote(billName(entity)) }, new String[] { "srcbilltype", "sourcebilltype" });
	}

	private static DataSet markPlanned(DataSet orders) {
		// fromlogid 0 marks order rows that do not come from a log.
		return orders.addFields(new String[] { "'B'", "1", "0L" }, new String[] { "targetbill", "srcbillnum", "fromlogid" });
	}
}
