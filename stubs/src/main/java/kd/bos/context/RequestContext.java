/* Stand-in for the host platform's RequestContext (kd.bos.context): not the real API, only the members this project calls. */
package kd.bos.context;

/** Who is working and where: the current user and org, set by the host from its settings. */
public class RequestContext {
	private static volatile RequestContext current;

	private String userId = "0";
	private long orgId;
	private String loginIP = "127.0.0.1";
	private String client = "standin";

	/** The current context (created empty when none is set). */
	public static RequestContext get() {
		return getOrCreate();
	}

	public static synchronized RequestContext getOrCreate() {
		if (current == null) {
			current = new RequestContext();
		}
		return current;
	}

	/** Makes this the current context (host only). */
	public static void set(RequestContext context) {
		current = context;
	}

	/** The current user's id, as text. */
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The current org's id. */
	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getLoginIP() {
		return loginIP;
	}

	/** The kind of client the user works in. */
	public String getClient() {
		return client;
	}
}
