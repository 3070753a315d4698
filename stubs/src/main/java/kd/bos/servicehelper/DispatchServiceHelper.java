/* Stand-in for the host platform's DispatchServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Calls a business service of another cloud/app by name. The stand-in answers the services the files call from the
 * data store: IMasterDataStandardService.getGroupStandardByOrgs and getGroupByOrgs.
 */
public class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	/**
	 * getGroupStandardByOrgs(entity, orgIds, flag): the ids (Set of Long) of the "bd_materialgroupstandard" rows that one of
	 * the orgs may use; getGroupByOrgs(entity, orgIds, standardId, flag): a QFilter for the "bd_materialgroup" rows of
	 * that standard ("standard") that one of the orgs may use. Both use the rule of
	 * {@link BaseDataServiceHelper#getBaseDataFilter}.
	 */
	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		if ("IMasterDataStandardService".equals(serviceName) && "getGroupStandardByOrgs".equals(methodName)) {
			Set<Long> ids = new LinkedHashSet<>();
			for (Object id : usable("bd_materialgroupstandard", (Collection<?>) args[1])) {
				ids.add(((Number) id).longValue());
			}
			return ids;
		}
		if ("IMasterDataStandardService".equals(serviceName) && "getGroupByOrgs".equals(methodName)) {
			return new QFilter("standard", "=", args[2]).and(new QFilter("id", "in", usable("bd_materialgroup", (Collection<?>) args[1])));
		}
		throw new UnsupportedOperationException("DispatchServiceHelper: " + serviceName + "." + methodName + " is not in the stand-in");
	}

	/** The ids of the entity's rows that one of the orgs may use. */
	private static Set<Object> usable(String entity, Collection<?> orgIds) {
		Set<Object> ids = new LinkedHashSet<>();
		for (Object org : orgIds) {
			QFilter f = BaseDataServiceHelper.getBaseDataFilter(entity, org == null ? null : ((Number) org).longValue());
			ids.addAll(QueryServiceHelper.queryPrimaryKeys(entity, f == null ? null : f.toArray(), null, -1));
		}
		return ids;
	}
}
