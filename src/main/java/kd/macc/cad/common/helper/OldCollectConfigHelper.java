package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Collection range configuration of a collection data package (collection entity): the rows of
 * cad_collectconfig (org, appnum, collectentity, innersys, bizentity, enable), one per internal
 * source of the package, and the business bills the package already collected.
 */
public class OldCollectConfigHelper {

	/** Configuration of the data packages' internal sources. */
	static final String CONFIG_ENTITY = "cad_collectconfig";

	private OldCollectConfigHelper() {
	}

	/**
	 * The enabled internal source codes of the collection entity for the org and app ("SCGD",
	 * "WWGD", "WIPCOMPELETE", "WWGRK", "PROCESSREPORT", ...); never null, empty when none is
	 * configured.
	 */
	public static Set<String> getInnerSys(Long orgId, String collectEntity, String appNum) {
		// Codes from several configuration rows collapse into one entry, and their order is not
		// kept.
		Set<String> codes = new HashSet<>();
		for (DynamicObject row : QueryServiceHelper.query(CONFIG_ENTITY, "innersys", configFilter(orgId, collectEntity, appNum, true))) {
			codes.add(row.getString("innersys"));
		}
		return codes;
	}

	/**
	 * The business bills the collection entity already holds for the org and app: per source bill
	 * entity (the collected bills' srcbilltype), "sourcebill" → the ids of those bills. Empty for
	 * an entity without a source bill id.
	 */
	public static Map<String, Map<String, Set<Long>>> getCollectBillBizIdsMap(Long orgId, String collectEntity, String appNum) {
		Map<String, Map<String, Set<Long>>> map = new HashMap<>();
		String idField;
		String orgField = "org";
		// Each collection entity keeps its source bill id in its own field. The planned output
		// bill filters its org by accountorg instead of org. A null collectEntity throws
		// NullPointerException here.
		switch (collectEntity) {
		case "cad_plannedoutputbill":
			idField = "sourcebill";
			orgField = "accountorg";
			break;
		case "cad_factnedoutputbill":
			idField = "entryentity.sourcebill";
			break;
		case "sca_resourceuse":
			idField = "srcbillid";
			break;
		case "sca_matusecollect":
		case "aca_matusecollect":
			idField = "sourcebillid";
			break;
		default:
			// An entity not listed here returns the empty map without querying.
			return map;
		}
		QFilter filter = new QFilter(orgField, "=", orgId);
		// Only bills in status "C" count as collected.
		filter.and(new QFilter("billstatus", "=", "C"));
		filter.and(new QFilter("appnum", "=", appNum));
		for (DynamicObject row : QueryServiceHelper.query(collectEntity, "srcbilltype, " + idField + " billid",
				new QFilter[] { filter })) {
			long id = row.getLong("billid");
			// Rows whose bill id reads 0 are left out.
			if (id != 0L) {
				// The inner map only ever has the key "sourcebill".
				map.computeIfAbsent(row.getString("srcbilltype"), k -> new HashMap<>())
						.computeIfAbsent("sourcebill", k -> new HashSet<>()).add(id);
			}
		}
		return map;
	}

	/** The configuration rows of the package for the org and app; only the enabled ones when {@code enabledOnly}. */
	static QFilter[] configFilter(Long orgId, String collectEntity, String appNum, boolean enabledOnly) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("collectentity", "=", collectEntity));
		filter.and(new QFilter("appnum", "=", appNum));
		// With enabledOnly false, disabled rows are returned as well.
		if (enabledOnly) {
			filter.and(new QFilter("enable", "=", Boolean.TRUE));
		}
		return new QFilter[] { filter };
	}
}
