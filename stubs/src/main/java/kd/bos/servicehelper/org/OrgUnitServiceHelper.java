/* Stand-in for the host platform's OrgUnitServiceHelper (kd.bos.servicehelper.org): not the real API, only the members this project calls. */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.DataStore;

/**
 * Organization structure, read from the data store's "bos_org" rows: "orgfunctions" lists an org's functions
 * ("10,04": accounting and production), the multi-basedata "toorgs" the orgs it delegates to.
 */
public class OrgUnitServiceHelper {

	private OrgUnitServiceHelper() {
	}

	/** True when the org has the function (e.g. "10" accounting, "04" production, "05" inventory). */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		DynamicObject org = orgId == null ? null : DataStore.get().loadSingle("bos_org", orgId);
		String functions = org == null ? null : org.getString("orgfunctions");
		return functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(orgFunction);
	}

	/** The orgs of the list that have the function. */
	public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
		List<Long> out = new ArrayList<>();
		for (Long id : orgIds) {
			if (checkOrgFunction(id, orgFunction)) {
				out.add(id);
			}
		}
		return out;
	}

	/**
	 * The orgs of the target function that the org, when it has the source function, delegates to ("toorgs"); the org
	 * itself first when {@code includeSelf} and it has the target function. Empty when the org lacks the source function.
	 */
	public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
		List<Long> out = new ArrayList<>();
		if (!checkOrgFunction(orgId, fromFunction)) {
			return out;
		}
		if (includeSelf && checkOrgFunction(orgId, toFunction)) {
			out.add(orgId);
		}
		QFilter[] self = new QFilter("id", "=", orgId).toArray();
		for (DynamicObject row : DataStore.get().query("bos_org", "toorgs.fbasedataid toorg", self, null)) {
			Long to = row.get("toorg") == null ? null : row.getLong("toorg");
			if (to != null && !out.contains(to) && checkOrgFunction(to, toFunction)) {
				out.add(to);
			}
		}
		return out;
	}
}
