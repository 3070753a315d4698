package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Query parameters of the collection reconciliation ("logarithm") and collection check reports:
 * the accounting org, production orgs, date window, app and the narrowing choices. The id
 * collections start empty and may be added to directly.
 */
public class LogarithmParam implements Serializable {

	/**
	 * Part of the serialized form; change it when a field change makes old streams unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** Accounting org. */
	private Long orgId;

	/** Production orgs; empty means all. */
	private List<Long> bizorgIds = new ArrayList<>();

	/** Start of the window (inclusive). */
	private Date startDate;

	/** End of the window (exclusive). */
	private Date endDate;

	/** App number: "sca", "aca" or "eca". */
	private String appnum;

	/** Production cost centres of the org. */
	private List<Long> costCenterIds = new ArrayList<>();

	/** Whether the org's system parameters choose the warehouse point. */
	private Boolean isWareHousePoint;

	/** Whether rows show the production org (multi-factory). */
	private boolean showBizOrg;

	/** "1" when the query is narrowed to the bill entries in entryIds. */
	private String entryIdSearchType;

	/** Bill entry ids the query is narrowed to. */
	private List<Long> entryIds = new ArrayList<>();

	/** Source bill type (entity) ids the query is narrowed to. */
	private List<String> billTypes = new ArrayList<>();

	/** Cost account. */
	private Long costaccountId;

	/** Project (eca). */
	private Long projectId;

	/** Whether only rows with a difference are shown. */
	private Boolean showdiffonly = Boolean.FALSE;

	public LogarithmParam() {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public List<Long> getBizorgIds() {
		return bizorgIds;
	}

	public void setBizorgIds(List<Long> bizorgIds) {
		// Replaces the empty default with the caller's own list. Later additions go into that
		// list, and null here makes later additions throw.
		this.bizorgIds = bizorgIds;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	/**
	 * The end is exclusive. A window of one day runs from 00:00 of that day to 00:00 of the next.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = costCenterIds;
	}

	/**
	 * Null until set, so unboxing it before the org's parameters are read throws
	 * NullPointerException.
	 */
	public Boolean getIsWareHousePoint() {
		return isWareHousePoint;
	}

	public void setIsWareHousePoint(Boolean isWareHousePoint) {
		this.isWareHousePoint = isWareHousePoint;
	}

	public boolean isShowBizOrg() {
		return showBizOrg;
	}

	public void setShowBizOrg(boolean showBizOrg) {
		this.showBizOrg = showBizOrg;
	}

	public String getEntryIdSearchType() {
		return entryIdSearchType;
	}

	public void setEntryIdSearchType(String entryIdSearchType) {
		// The entry ids narrow the query only when this is "1".
		this.entryIdSearchType = entryIdSearchType;
	}

	public List<Long> getEntryIds() {
		return entryIds;
	}

	public void setEntryIds(List<Long> entryIds) {
		// Keeps the caller's list itself, so additions through either reference are seen by both.
		this.entryIds = entryIds;
	}

	public List<String> getBillTypes() {
		return billTypes;
	}

	public void setBillTypes(List<String> billTypes) {
		this.billTypes = billTypes;
	}

	public Long getCostaccountId() {
		return costaccountId;
	}

	public void setCostaccountId(Long costaccountId) {
		this.costaccountId = costaccountId;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	/**
	 * Starts as FALSE, so it unboxes without a null check unless a setter was given null.
	 */
	public Boolean getShowdiffonly() {
		return showdiffonly;
	}

	public void setShowdiffonly(Boolean showdiffonly) {
		this.showdiffonly = showdiffonly;
	}
}
