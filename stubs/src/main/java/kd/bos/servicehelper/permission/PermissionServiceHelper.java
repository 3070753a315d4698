/* Stand-in for the host platform's PermissionServiceHelper (kd.bos.servicehelper.permission): not the real API, only the members this project calls. */
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

/** Permissions of users. */
public class PermissionServiceHelper {

	private PermissionServiceHelper() {
	}

	/** The orgs where the user holds the permission item on the entity. */
	public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entityName, String permItemId) {
		throw new UnsupportedOperationException("PermissionServiceHelper.getAllPermOrgs: not yet implemented (issue 3)");
	}
}
