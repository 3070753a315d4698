/* Stand-in for the host platform's OrgUnitServiceHelper (kd.bos.servicehelper.org): not the real API, only the members this project calls. */
package kd.bos.servicehelper.org;

import java.util.List;

/** Organization structure. */
public class OrgUnitServiceHelper {

	private OrgUnitServiceHelper() {
	}

	/** True when the org has the function (e.g. "10" accounting, "04" production). */
	public static boolean checkOrgFunction(Long orgId, String orgFunction) {
		throw new UnsupportedOperationException("OrgUnitServiceHelper.checkOrgFunction: not yet implemented (issue 3)");
	}

	/** The orgs of the list that have the function. */
	public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
		throw new UnsupportedOperationException("OrgUnitServiceHelper.filterOrgDuty: not yet implemented (issue 3)");
	}

	/** The orgs of the target function that the org of the source function delegates to. */
	public static List<Long> getAllToOrg(String fromFunction, String toFunction, Long orgId, boolean includeSelf) {
		throw new UnsupportedOperationException("OrgUnitServiceHelper.getAllToOrg: not yet implemented (issue 3)");
	}
}
