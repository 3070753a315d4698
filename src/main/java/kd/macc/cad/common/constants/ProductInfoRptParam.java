/*
 * Holds the product information report's query choices: org, cost account, currency, a period
 * range, amount precision, book date, business status, a difference switch and eight id lists.
 * Only the id-list setters convert. They run their input through ParamValues.toLongList into a new
 * list of Long, while the scalar setters store values as given.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parameters of the product information report (cost update results per cost object). Carried in
 * the query's custom parameters and, when another form opens the report, as JSON. The id setters
 * take the numbers of a JSON array as Long ids.
 */
public class ProductInfoRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long orgId;

	private Long costAccountId;

	private Long currencyId;

	/**
	 * Start and end periods are separate ids; nothing here checks their order.
	 */
	private Long startPeriodId;

	private Long endPeriodId;

	/**
	 * A primitive int, so it reads 0 until set.
	 */
	private int amtPrecision;

	private Date bookDate;

	private String bizStatus;

	/**
	 * Boxed, unlike the primitive flag in CostInfoRptParam, so it is null until set and needs a
	 * null check before unboxing.
	 */
	private Boolean isShowDiff;

	/**
	 * Starts empty. Setting null leaves the field null, because toLongList passes null through.
	 */
	private List<Long> manuOrgIds = new ArrayList<>();

	private List<Long> costCenterIds = new ArrayList<>();

	private List<Long> updateBillIds = new ArrayList<>();

	private List<Long> costObjectIds = new ArrayList<>();

	private List<Long> configuredCodes = new ArrayList<>();

	private List<Long> trackNumbers = new ArrayList<>();

	private List<Long> elementIds = new ArrayList<>();

	private List<Long> subElementIds = new ArrayList<>();

	public ProductInfoRptParam() {
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public Long getStartPeriodId() {
		return startPeriodId;
	}

	public void setStartPeriodId(Long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}

	public Long getEndPeriodId() {
		return endPeriodId;
	}

	public void setEndPeriodId(Long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
	}

	public Date getBookDate() {
		return bookDate;
	}

	public void setBookDate(Date bookDate) {
		this.bookDate = bookDate;
	}

	public String getBizStatus() {
		return bizStatus;
	}

	public void setBizStatus(String bizStatus) {
		this.bizStatus = bizStatus;
	}

	public Boolean getIsShowDiff() {
		return isShowDiff;
	}

	public void setIsShowDiff(Boolean isShowDiff) {
		this.isShowDiff = isShowDiff;
	}

	public List<Long> getManuOrgIds() {
		// Returns the held list, not a copy, so adding to it changes this parameter.
		return manuOrgIds;
	}

	public void setManuOrgIds(List<Long> manuOrgIds) {
		// A list read as Integers [101, 102] becomes a new list [101L, 102L]. The string "7"
		// becomes 7L and a Double 7.5 becomes 7L. Text such as "x" throws NumberFormatException,
		// leaving the old list in place.
		this.manuOrgIds = ParamValues.toLongList(manuOrgIds);
	}

	public List<Long> getCostCenterIds() {
		return costCenterIds;
	}

	public void setCostCenterIds(List<Long> costCenterIds) {
		this.costCenterIds = ParamValues.toLongList(costCenterIds);
	}

	public List<Long> getUpdateBillIds() {
		return updateBillIds;
	}

	public void setUpdateBillIds(List<Long> updateBillIds) {
		this.updateBillIds = ParamValues.toLongList(updateBillIds);
	}

	public List<Long> getCostObjectIds() {
		return costObjectIds;
	}

	public void setCostObjectIds(List<Long> costObjectIds) {
		this.costObjectIds = ParamValues.toLongList(costObjectIds);
	}

	public List<Long> getConfiguredCodes() {
		return configuredCodes;
	}

	public void setConfiguredCodes(List<Long> configuredCodes) {
		this.configuredCodes = ParamValues.toLongList(configuredCodes);
	}

	public List<Long> getTrackNumbers() {
		return trackNumbers;
	}

	public void setTrackNumbers(List<Long> trackNumbers) {
		this.trackNumbers = ParamValues.toLongList(trackNumbers);
	}

	public List<Long> getElementIds() {
		return elementIds;
	}

	public void setElementIds(List<Long> elementIds) {
		this.elementIds = ParamValues.toLongList(elementIds);
	}

	public List<Long> getSubElementIds() {
		return subElementIds;
	}

	public void setSubElementIds(List<Long> subElementIds) {
		// Uses the same conversion as the other list setters; a null element stays null in the new
		// list.
		this.subElementIds = ParamValues.toLongList(subElementIds);
	}
}
