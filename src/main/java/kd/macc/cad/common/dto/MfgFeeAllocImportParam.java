/*
 * Carries three values between callers as a serializable bean with plain getters and setters and
 * no checks.
 */
package kd.macc.cad.common.dto;

import java.io.Serializable;

/**
 * Input of the manufacturing-fee allocation standards lookup: accounting org, app and period.
 */
public class MfgFeeAllocImportParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * org and period are primitive longs, so an unset value reads 0, never null; appnum stays null
	 * until set.
	 */
	private long org;

	private String appnum;

	private long period;

	public MfgFeeAllocImportParam() {
	}

	public long getOrg() {
		return org;
	}

	public void setOrg(long org) {
		this.org = org;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}
}
