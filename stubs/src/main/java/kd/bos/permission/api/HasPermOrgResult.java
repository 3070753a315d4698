/* Stand-in for the host platform's HasPermOrgResult (kd.bos.permission.api): not the real API, only the members this project calls. */
package kd.bos.permission.api;

import java.util.List;

/** The orgs a user may use: all, or the listed ones. */
public interface HasPermOrgResult {

	boolean hasAllOrgPerm();

	List<Long> getHasPermOrgs();
}
