package kd.macc.cad.business.numcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Source bills against collected (target) bills of the cost collection: target bill types A cost object,
 * B planned output, C finished output, D resource use, E material use collection, F material allocation.
 * <p>
 * Per target type the audited source business bill entries are paired with the target bill (entry) that
 * records them as its source entry: a full outer pairing, so a source entry that was not collected and a
 * target whose source is out of range both give a row with the other side empty. Sources are taken by audit
 * date, targets by book (or business) date, both in the half-open range of the param; when the param asks for
 * the search by entry ids ("1" with ids), the sources are the entries of those production bills whatever
 * their date, and only their targets are paired.
 */
public final class CollNumCheckHelper {

	private static final String ALGO_KEY = CollNumCheckHelper.class.getName();

	/** Production orders (A, B). */
	private static final String[] ORDERS = { "pom_mftorder", "om_mftorder" };
	/** Completion inbound bills (C). */
	private static final String[] INBOUNDS = { "im_mdc_mftmanuinbill", "im_mdc_mftreturnbill", "im_mdc_omcmplinbill" };
	/** Process and resource reports (D). */
	private static final String[] REPORTS = { "sfc_processreportbill", "sfc_reportresource_adjust", "pom_mftorderreport",
			"om_processreport" };
	/** Material issue, return and feed bills (E, F). */
	private static final String[] ISSUES = { "im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder",
			"im_mdc_mftfeedorder", "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill" };

	/** Columns of a pair row (detail). */
	private static final String PAIR_FIELDS = "targetbilltype,billtype,manuorg,manuorgname,material,srcbillno,srcqty,srcamt,"
			+ "srcauditdate,tarbillno,tarqty,taramt,tarauditdate,diffqty,diffamt,bookdate,project,bizobject";

	private CollNumCheckHelper() {
	}

	/**
	 * Per target bill type, source bill type and (multi-factory) production org: source and target quantity
	 * (srcqty, tarqty) and count of bill entries (srcsize, tarsize), their differences (diffqty, diffsize) and
	 * the latest audit dates (srcauditdate, tarauditdate); null when no target type (or none of the narrowed
	 * source bill types) is given.
	 */
	public static DataSet queryTotalNumDataSet(LogarithmParam param, String[] targetBills) {
		DataSet pairs = queryPairs(param, targetBills);
		if (pairs == null) {
			return null;
		}
		// When the production org is not shown both columns are null, so all orgs fold into one
		// row per target and source type.
		String manuorg = param.isShowBizOrg() ? "manuorg,manuorgname" : "null as manuorg,null as manuorgname";
		// A missing side counts 0 quantity and 0 entries: a source without a target gives srcsize
		// 1, tarsize 0 and diffsize 1.
		return pairs.select("targetbilltype,billtype,billtypename," + manuorg
				+ ",case when srcbillno = null then 0 else srcqty end as srcqty"
				+ ",case when srcbillno = null then 0 else 1 end as srcsize"
				+ ",case when tarbillno = null then 0 else tarqty end as tarqty"
				+ ",case when tarbillno = null then 0 else 1 end as tarsize"
				+ ",diffqty,(case when srcbillno = null then 0 else 1 end)"
				+ " - (case when tarbillno = null then 0 else 1 end) as diffsize"
				+ ",srcauditdate,tarauditdate")
				.groupBy("targetbilltype", "billtype", "billtypename", "manuorg", "manuorgname")
				.sum("srcqty").sum("srcsize").sum("tarqty").sum("tarsize").sum("diffqty").sum("diffsize")
				.max("srcauditdate").max("tarauditdate").finish()
				.orderBy(new String[] { "targetbilltype", "billtype", "manuorg" });
	}

	/**
	 * Per source bill entry and target bill (entry): the pair with bill numbers (srcbillno, tarbillno), source
	 * bill type (billtype, billtypename), quantities, amounts and audit dates of both sides and their
	 * differences (diffqty, diffamt), production org, material, the target's book date, project and cost object
	 * (bizobject), and the accounting org's name (orgname). With "show differences only" just the pairs that
	 * differ or miss a side; null when no target type (or none of the narrowed source bill types) is given.
	 */
	public static DataSet queryDetailConDataSet(LogarithmParam param, String[] targetBills) {
		DataSet pairs = queryPairs(param, targetBills);
		if (pairs == null) {
			return null;
		}
		if (Boolean.TRUE.equals(param.getShowdiffonly())) {
			// Keeps pairs missing a side as well as pairs whose quantity or amount differs.
			pairs = pairs.filter("srcbillno = null or tarbillno = null or diffqty != 0 or diffamt != 0");
		}
		DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name",
				new QFilter[] { new QFilter("id", "=", param.getOrgId()) });
		// Quotes are removed because the name is put into the expression as a string literal; a
		// missing name becomes ''.
		String orgName = org == null || org.getString("name") == null ? "" : org.getString("name").replace("'", "");
		return pairs.addField("'" + orgName + "'", "orgname")
				.orderBy(new String[] { "targetbilltype", "billtype", "srcbillno", "tarbillno" });
	}

	/** The pairs of every given target type (blank and unknown codes skipped) with the bill type names. */
	private static DataSet queryPairs(LogarithmParam param, String[] targetBills) {
		DataSet result = null;
		Set<String> seen = new LinkedHashSet<>();
		// A null array gives no types and so a null result.
		for (String code : targetBills == null ? new String[0] : targetBills) {
			Check check = Check.of(code == null ? "" : code.trim(), param.getAppnum());
			// A repeated code is paired only once.
			if (check != null && seen.add(check.type)) {
				DataSet pairs = check.pairs(param);
				if (pairs != null) {
					// The union works because every type's pairs go through the same final select.
					result = result == null ? pairs : result.union(pairs);
				}
			}
		}
		if (result == null) {
			return null;
		}
		// Left join on the entity id, so a bill type not found keeps its rows with a null name.
		DataSet names = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_entityobject", "id,name", null, null);
		return result.join(names, JoinType.LEFT).on("billtype", "id")
				.select(PAIR_FIELDS.split(","), new String[] { "name as billtypename" }).finish();
	}

	/** Source bill types the param narrows to, with the order logs that the drill maps to their order. */
	private static Set<String> billTypes(LogarithmParam param) {
		Set<String> types = new LinkedHashSet<>();
		// Choosing an order type also admits its log types.
		for (String type : param.getBillTypes()) {
			types.add(type);
			if ("pom_mftorder".equals(type)) {
				types.addAll(Arrays.asList("pom_xmftorderlog", "pom_mftorder_splitlog"));
			} else if ("om_mftorder".equals(type)) {
				types.addAll(Arrays.asList("om_xmftorderlog", "om_mftorder_splitog"));
			}
		}
		return types;
	}

	private static boolean byEntryIds(LogarithmParam param) {
		return "1".equals(param.getEntryIdSearchType()) && !CadEmptyUtils.isEmpty(param.getEntryIds());
	}

	/** One target bill type: its source entities and fields, and its target entity and fields. */
	private static final class Check {
		final String type;
		final String[] sources;
		/** Source entry; its fields: id, material, the quantity, amount, production bill entry and project. */
		final String srcEntry;
		final String srcQty;
		final String srcAmt;
		final String srcProBill;
		final String srcProject;
		final String target;
		/** Target entry holding the link, or "" when the target header holds it. */
		final String tarEntry;
		final String tarLink;
		final String tarQty;
		final String tarAmt;
		final String tarOrg;
		final String tarDate;
		final String tarSrcType;
		final String tarProject;
		final String tarBizObject;

		private Check(String type, String[] sources, String[] src, String target, String[] tar) {
			this.type = type;
			this.sources = sources;
			srcEntry = src[0];
			srcQty = src[1];
			srcAmt = src[2];
			srcProBill = src[3];
			srcProject = src[4];
			this.target = target;
			tarEntry = tar[0];
			tarLink = tar[1];
			tarQty = tar[2];
			tarAmt = tar[3];
			tarOrg = tar[4];
			tarDate = tar[5];
			tarSrcType = tar[6];
			tarProject = tar[7];
			tarBizObject = tar[8];
		}

		/** The check of a target type code in the app (material bills are the sca ones in sca, else the aca ones). */
		static Check of(String code, String appnum) {
			// Any app other than "sca" uses the aca material bills.
			String app = "sca".equals(appnum) ? "sca" : "aca";
			// Source fields: entry, quantity, amount ("0" when none), production bill entry and
			// project ("null" when none).
			String[] order = { "treeentryentity", "treeentryentity.qty", "0", "treeentryentity.id", "null" };
			String[] inbound = { "billentry", "billentry.qty", "0", "billentry.manuentryid", "null" };
			String[] report = { "entryentity", "entryentity.workhour", "0", "entryentity.manuentryid", "null" };
			String[] issue = { "billentry", "billentry.qty", "billentry.amount", "billentry.manuentryid", "billentry.project" };
			switch (code) {
			// Target fields: entry ("" when the header links), link, quantity, amount, org, date,
			// source type, project and cost object bill number.
			case "A":
				return new Check(code, ORDERS, order, "cad_costobject",
						new String[] { "", "probill", "qty", "0", "org", "bookdate", "srcbilltype", "null", "billno" });
			case "B":
				return new Check(code, ORDERS, order, "cad_plannedoutputbill",
						new String[] { "", "sourcebillentry", "qty", "0", "accountorg", "bizdate", "srcbilltype", "null", "null" });
			case "C":
				return new Check(code, INBOUNDS, inbound, "cad_factnedoutputbill",
						new String[] { "", "sourcebillentry", "completeqty", "0", "org", "bookdate", "srcbilltype", "null",
								"costobject.billno" });
			case "D":
				return new Check(code, REPORTS, report, "sca_resourceuse",
						new String[] { "", "srcbillentryid", "workhour", "0", "org", "bookdate", "srcbilltype", "null",
								"costobject.billno" });
			case "E":
				return new Check(code, ISSUES, issue, app + "_matusecollect",
						new String[] { "entryentity", "entryentity.sourceentryid", "entryentity.qty", "entryentity.amount", "org",
								"bookdate", "srcbilltype", "null", "entryentity.costobject.billno" });
			case "F":
				return new Check(code, ISSUES, issue, app + "_matalloc",
						new String[] { "entryentity", "entryentity.srcbillentryid", "entryentity.qty", "entryentity.amount", "org",
								"bookdate", "entryentity.srcbilltype", "entryentity.project", "entryentity.costobject.billno" });
			default:
				return null;
			}
		}

		/**
		 * Full outer pairing of the sources with the targets (left pairing only when searching by entry ids);
		 * null when the param narrows to source bill types that this target type does not collect.
		 */
		DataSet pairs(LogarithmParam param) {
			DataSet src = sources(param);
			if (src == null) {
				return null;
			}
			DataSet tar = targets(param);
			// Each side is joined twice, once left and once right, so copies are taken first.
			DataSet srcAgain = src.copy();
			DataSet tarAgain = tar.copy();
			String[] srcFields = { "srcid", "billtype", "manuorg", "manuorgname", "material", "srcbillno", "srcqty", "srcamt",
					"srcauditdate", "project" };
			String[] tarFields = { "tarsrcid", "tarbilltype", "tarmanuorg", "tarmanuorgname", "tarmaterial", "tarbillno", "tarqty",
					"taramt", "tarauditdate", "bookdate", "tarproject", "bizobject" };
			// The left join keeps every source, paired or not.
			DataSet pairs = src.join(tar, JoinType.LEFT).on("srcid", "tarsrcid").select(srcFields, tarFields).finish();
			// By entry ids only the sources of those bills matter, so targets without a source are
			// left out.
			if (!byEntryIds(param)) {
				// The right join kept to srcid null adds only the targets without a source in
				// range; with the left join this gives a full outer pairing without repeating
				// matched pairs.
				DataSet targetsOnly = srcAgain.join(tarAgain, JoinType.RIGHT).on("srcid", "tarsrcid")
						.select(srcFields, tarFields).finish().filter("srcid = null");
				pairs = pairs.union(targetsOnly);
			}
			// For a target-only row the type, org, material and project come from the target side.
			return pairs.select("'" + type + "' as targetbilltype",
					"case when srcid = null then tarbilltype else billtype end as billtype",
					"case when srcid = null then tarmanuorg else manuorg end as manuorg",
					"case when srcid = null then tarmanuorgname else manuorgname end as manuorgname",
					"case when srcid = null then tarmaterial else material end as material",
					"srcbillno", "srcqty", "srcamt", "srcauditdate", "tarbillno", "tarqty", "taramt", "tarauditdate",
					"(case when srcqty = null then 0 else srcqty end) - (case when tarqty = null then 0 else tarqty end) as diffqty",
					"(case when srcamt = null then 0 else srcamt end) - (case when taramt = null then 0 else taramt end) as diffamt",
					"bookdate", "case when srcid = null then tarproject else project end as project", "bizobject");
		}

		/** The audited source entries of every source entity (of the narrowed bill types) in one set; null when none. */
		private DataSet sources(LogarithmParam param) {
			Set<String> types = billTypes(param);
			List<Long> orgs = param.getBizorgIds();
			if (CadEmptyUtils.isEmpty(orgs)) {
				// Without chosen production orgs, those the user may access under the accounting
				// org are used.
				orgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(param.getOrgId(), target, param.getAppnum());
			}
			DataSet result = null;
			for (String entity : sources) {
				// An empty type set means no narrowing.
				if (!types.isEmpty() && !types.contains(entity)) {
					continue;
				}
				List<QFilter> filters = new ArrayList<>();
				filters.add(new QFilter("billstatus", "=", "C"));
				// A null org list becomes an empty in-list.
				filters.add(new QFilter("org", "in", orgs == null ? new ArrayList<Long>() : orgs));
				if (byEntryIds(param)) {
					// The production bill entries replace the date range.
					filters.add(new QFilter(srcProBill, "in", param.getEntryIds()));
				} else {
					addRange(filters, "auditdate", param);
				}
				// The project filter applies only when the source has a project field.
				if (hasProject(param) && !"null".equals(srcProject)) {
					filters.add(new QFilter(srcProject, "=", param.getProjectId()));
				}
				String select = srcEntry + ".id as srcid,'" + entity + "' as billtype,org as manuorg,org.name as manuorgname,"
						+ srcEntry + ".material as material,billno as srcbillno," + srcQty + " as srcqty," + srcAmt
						+ " as srcamt,auditdate as srcauditdate," + srcProject + " as project";
				DataSet one = QueryServiceHelper.queryDataSet(ALGO_KEY, entity, select, filters.toArray(new QFilter[0]), null);
				result = result == null ? one : result.union(one);
			}
			return result;
		}

		/** The audited target bills (entries) of the accounting org. */
		private DataSet targets(LogarithmParam param) {
			String entry = tarEntry.isEmpty() ? "" : tarEntry + ".";
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter(tarOrg, "=", param.getOrgId()));
			filters.add(new QFilter("billstatus", "=", "C"));
			// Cost objects are limited to sotype PB.
			if ("A".equals(type)) {
				filters.add(new QFilter("sotype", "=", "PB"));
			}
			if (!CadEmptyUtils.isEmpty(param.getBizorgIds())) {
				filters.add(new QFilter("manuorg", "in", param.getBizorgIds()));
			}
			if (!byEntryIds(param)) {
				addRange(filters, tarDate, param);
			}
			// Only types B to E are filtered by appnum.
			if ("B".equals(type) || "C".equals(type) || "D".equals(type) || "E".equals(type)) {
				filters.add(new QFilter("appnum", "=", param.getAppnum()));
			}
			if ("F".equals(type) && param.getCostaccountId() != null && param.getCostaccountId().longValue() != 0L) {
				filters.add(new QFilter("costaccount", "=", param.getCostaccountId()));
			}
			if (hasProject(param) && !"null".equals(tarProject)) {
				filters.add(new QFilter(tarProject, "=", param.getProjectId()));
			}
			Set<String> types = billTypes(param);
			if (!types.isEmpty()) {
				// Targets are narrowed to the same source types, log types included.
				filters.add(new QFilter(tarSrcType, "in", new ArrayList<>(types)));
			}
			String select = tarLink + " as tarsrcid," + tarSrcType + " as tarbilltype,manuorg as tarmanuorg,"
					+ "manuorg.name as tarmanuorgname," + entry + "material as tarmaterial,billno as tarbillno," + tarQty
					+ " as tarqty," + tarAmt + " as taramt,auditdate as tarauditdate," + tarDate + " as bookdate," + tarProject
					+ " as tarproject," + tarBizObject + " as bizobject";
			return QueryServiceHelper.queryDataSet(ALGO_KEY, target, select, filters.toArray(new QFilter[0]), null);
		}

		private static boolean hasProject(LogarithmParam param) {
			return param.getProjectId() != null && param.getProjectId().longValue() != 0L;
		}

		private static void addRange(List<QFilter> filters, String field, LogarithmParam param) {
			// Start inclusive, end exclusive; a missing bound leaves that side open.
			if (param.getStartDate() != null) {
				filters.add(new QFilter(field, ">=", param.getStartDate()));
			}
			if (param.getEndDate() != null) {
				filters.add(new QFilter(field, "<", param.getEndDate()));
			}
		}
	}
}
