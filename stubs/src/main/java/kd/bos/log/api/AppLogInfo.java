/* Stand-in for the host platform's AppLogInfo (kd.bos.log.api): not the real API, only the members this project calls. */
package kd.bos.log.api;

import java.util.Date;

/** One entry of the business log. */
public class AppLogInfo {
	private Long userID;
	private long orgID;
	private Date opTime;
	private String clientType;
	private String clientIP;
	private String clientName;
	private String bizAppID;
	private String bizObjID;
	private String opName;
	private String opDescription;

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	public void setOrgID(long orgID) {
		this.orgID = orgID;
	}

	public void setOpTime(Date opTime) {
		this.opTime = opTime;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setBizAppID(String bizAppID) {
		this.bizAppID = bizAppID;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	@Override
	public String toString() {
		return "log[user=" + userID + ", org=" + orgID + ", time=" + opTime + ", client=" + clientType + "/" + clientIP
				+ "/" + clientName + ", app=" + bizAppID + ", entity=" + bizObjID + ", op=" + opName + ": " + opDescription
				+ "]";
	}
}
