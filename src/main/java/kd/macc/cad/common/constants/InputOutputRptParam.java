/*
 * Carries the input/output report's filter choices as a serializable bean whose setters store
 * values unchanged.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Parameters of the input/output report, built from the filter by InputOutputRptHelper.
 */
public class InputOutputRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The app number as a plain string; this bean does not check its value.
	 */
	private String appNum;

	/** Whether detail rows are shown. */
	private boolean isShowDetail;

	/** The filter's accounting org, production orgs, cost center, cost object, material (null: not chosen). */
	private Long accountOrgId;
	private List<Long> manuOrgIds;
	private Long costCenterId;
	private Long costObjectId;
	private Long materialId;

	/** The planned-date range (detail mode); null ends are open. */
	private Date plannedStartDate;
	private Date plannedEndDate;

	public InputOutputRptParam() {
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	/**
	 * The getIsShowDetail/setIsShowDetail pair names the bean property isShowDetail. The field is
	 * primitive, so it reads false until set.
	 */
	public boolean getIsShowDetail() {
		return isShowDetail;
	}

	public void setIsShowDetail(boolean isShowDetail) {
		this.isShowDetail = isShowDetail;
	}

	public Long getAccountOrgId() {
		return accountOrgId;
	}

	public void setAccountOrgId(Long accountOrgId) {
		this.accountOrgId = accountOrgId;
	}

	public List<Long> getManuOrgIds() {
		return manuOrgIds;
	}

	/**
	 * Keeps the caller's list itself, with no copy or Long conversion, and leaves the field null
	 * until set, unlike the id lists of the cost and product information parameters.
	 */
	public void setManuOrgIds(List<Long> manuOrgIds) {
		this.manuOrgIds = manuOrgIds;
	}

	public Long getCostCenterId() {
		return costCenterId;
	}

	public void setCostCenterId(Long costCenterId) {
		this.costCenterId = costCenterId;
	}

	public Long getCostObjectId() {
		return costObjectId;
	}

	public void setCostObjectId(Long costObjectId) {
		this.costObjectId = costObjectId;
	}

	public Long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(Long materialId) {
		this.materialId = materialId;
	}

	public Date getPlannedStartDate() {
		return plannedStartDate;
	}

	/**
	 * Nothing ties the start to the end, so a start later than the end is stored as given.
	 */
	public void setPlannedStartDate(Date plannedStartDate) {
		this.plannedStartDate = plannedStartDate;
	}

	public Date getPlannedEndDate() {
		return plannedEndDate;
	}

	public void setPlannedEndDate(Date plannedEndDate) {
		this.plannedEndDate = plannedEndDate;
	}
}
