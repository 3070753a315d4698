/* Stand-in for the host platform's PermissionServiceHelper (kd.bos.servicehelper.permission): not the real API, only the members this project calls. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** Permissions of users: in the stand-in every user may use every org of the data store ("bos_org" rows). */
public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/** The orgs where the user holds the permission item on the entity: all "bos_org" ids, listed (not "all orgs"). */
	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityName, String permItemId) {
		// This stub ignores all four arguments, unlike the platform, which answers per user and
		// permission item.
		List<Long> ids = new ArrayList<>();
		QueryServiceHelper.query("bos_org", "id", null).forEach(o -> ids.add(o.getLong("id")));
		return new HasPermOrgResult() {
			@Override
			public boolean hasAllOrgPerm() {
				return false;
			}

			@Override
			public List<Long> getHasPermOrgs() {
				return ids;
			}
		};
	}
}
