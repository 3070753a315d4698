/* Stand-in for the host platform's DispatchServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

/** Calls a business service of another cloud/app by name. */
public class DispatchServiceHelper {

	private DispatchServiceHelper() {
	}

	public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
		throw new UnsupportedOperationException("DispatchServiceHelper.invokeBizService: not yet implemented (issue 3)");
	}
}
