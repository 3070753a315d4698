package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Cost accounts (cost books, cal_bd_costaccount): multi-factory flag, linked ledger book, payables start, main account.
 */
public class CostAccountHelper {

	/** The multi-factory flag of a cost account (boolean field of cal_bd_costaccount). */
	static final String MUL_FACTORY = "ismulfactory";

	private CostAccountHelper() {
	}

	/** Multi-factory flag of the cost account; false for null or an unknown account. */
	public static boolean isEnableMulFactory(Long costAccountId) {
		// A null or 0 id gives false without querying.
		if (costAccountId == null || costAccountId.longValue() == 0L) {
			return false;
		}
		QFilter filter = new QFilter("id", "=", costAccountId);
		// A single exists query covers both the id and the flag, so an unknown account also gives
		// false.
		filter.and(new QFilter(MUL_FACTORY, "=", Boolean.TRUE));
		return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
	}

	/**
	 * The general-ledger account book (gl_accountbook: id, basecurrency, bookstype, exratetable,
	 * accounttable) of the org of the cost account's book type (cal_bd_costaccount.bookstype; any
	 * book of the org when the account names none); null when none.
	 */
	public static DynamicObject getGlAccountBook(Long orgId, Long costAccountId) {
		QFilter filter = new QFilter("org", "=", orgId);
		DynamicObject costAccount = costAccountId == null ? null
				: QueryServiceHelper.queryOne("cal_bd_costaccount", "bookstype", new QFilter("id", "=", costAccountId).toArray());
		// A book type of 0 means the account names none. The filter is then left at org only.
		if (costAccount != null && costAccount.getLong("bookstype") != 0L) {
			filter.and(new QFilter("bookstype", "=", costAccount.getLong("bookstype")));
		}
		// Sorted by id, so when several books match, the one with the lowest id is returned.
		return first(QueryServiceHelper.query("gl_accountbook", "id,basecurrency,bookstype,exratetable,accounttable", filter.toArray(), "id"));
	}

	/** The payables initialisation of the org (ap_init: id, currency, exratetable); null when the org has none. */
	public static DynamicObject getApInit(Long orgId) {
		// Sorted by id, so when the org has several initialisation rows, the one with the lowest
		// id is returned.
		return first(QueryServiceHelper.query("ap_init", "id,currency,exratetable", new QFilter("org", "=", orgId).toArray(), "id"));
	}

	/** The main cost account of the accounting org for the app; 0 (never null) when none. */
	public static Long getCostAccountByAccoutOrg(Long orgId, String appId) {
		// The result comes straight from OrgHelper.
		return OrgHelper.getCostAccountByOrg(orgId, appId);
	}

	private static DynamicObject first(java.util.List<DynamicObject> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}
}
