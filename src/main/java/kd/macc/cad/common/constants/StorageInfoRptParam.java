/*
 * Bundles the storage information report's values in one serializable bean: scalar ids for the
 * org, cost account, currency and start and end periods, two int precisions, three dates, and nine
 * lists of Long values. Callers fill it through the setters and read it back through the getters.
 * Each list setter passes its argument through ParamValues.toLongList, while each getter hands out
 * the stored field itself. No method depends on another, so fields can be set in any order.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parameters of the storage information report (cost update results per stock). Carried in the
 * query's custom parameters and, when another form opens the report, as JSON. The id setters
 * take the numbers of a JSON array as Long ids.
 */
public class StorageInfoRptParam implements Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still deserialize; changing it makes Java
	 * serialization reject those streams with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Unset Long ids stay null rather than 0, so readers must check for null before unboxing.
	 */
	private Long orgId;

	private Long costAccountId;

	private Long currencyId;

	private Long startPeriodId;

	private Long endPeriodId;

	/**
	 * A primitive int reads 0 when never set, so an explicit 0 cannot be told apart from an unset
	 * value.
	 */
	private int pricePrecision;

	private int amtPrecision;

	/** Start date of the start period. */
	private Date startDate;

	/** End date of the end period. */
	private Date endDate;

	private Date bookDate;

	/**
	 * Each list field starts as an empty ArrayList, so on a fresh instance the getters return an
	 * empty list, not null, until a setter replaces it.
	 */
	private List<Long> updateBillIds = new ArrayList<>();

	private List<Long> calRangeIds = new ArrayList<>();

	private List<Long> storageOrgUnitIds = new ArrayList<>();

	private List<Long> warehouseGroupIds = new ArrayList<>();

	private List<Long> warehouseIds = new ArrayList<>();

	private List<Long> locationIds = new ArrayList<>();

	private List<Long> materialIds = new ArrayList<>();

	private List<Long> configuredCodes = new ArrayList<>();

	private List<Long> trackNumbers = new ArrayList<>();

	/**
	 * The public no-argument constructor lets JSON binding create the object and then fill it
	 * through the setters.
	 */
	public StorageInfoRptParam() {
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

	public int getPricePrecision() {
		return pricePrecision;
	}

	public void setPricePrecision(int pricePrecision) {
		this.pricePrecision = pricePrecision;
	}

	public int getAmtPrecision() {
		return amtPrecision;
	}

	public void setAmtPrecision(int amtPrecision) {
		this.amtPrecision = amtPrecision;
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

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getBookDate() {
		return bookDate;
	}

	public void setBookDate(Date bookDate) {
		this.bookDate = bookDate;
	}

	/**
	 * Returns the stored list itself, so adding to or clearing the result changes this parameter
	 * object.
	 */
	public List<Long> getUpdateBillIds() {
		return updateBillIds;
	}

	public void setUpdateBillIds(List<Long> updateBillIds) {
		// The field becomes whatever ParamValues.toLongList returns for the argument, replacing
		// the initial empty list; the other eight list setters work the same way.
		this.updateBillIds = ParamValues.toLongList(updateBillIds);
	}

	public List<Long> getCalRangeIds() {
		return calRangeIds;
	}

	public void setCalRangeIds(List<Long> calRangeIds) {
		this.calRangeIds = ParamValues.toLongList(calRangeIds);
	}

	public List<Long> getStorageOrgUnitIds() {
		return storageOrgUnitIds;
	}

	public void setStorageOrgUnitIds(List<Long> storageOrgUnitIds) {
		this.storageOrgUnitIds = ParamValues.toLongList(storageOrgUnitIds);
	}

	public List<Long> getWarehouseGroupIds() {
		return warehouseGroupIds;
	}

	public void setWarehouseGroupIds(List<Long> warehouseGroupIds) {
		this.warehouseGroupIds = ParamValues.toLongList(warehouseGroupIds);
	}

	public List<Long> getWarehouseIds() {
		return warehouseIds;
	}

	public void setWarehouseIds(List<Long> warehouseIds) {
		this.warehouseIds = ParamValues.toLongList(warehouseIds);
	}

	public List<Long> getLocationIds() {
		return locationIds;
	}

	public void setLocationIds(List<Long> locationIds) {
		this.locationIds = ParamValues.toLongList(locationIds);
	}

	public List<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(List<Long> materialIds) {
		this.materialIds = ParamValues.toLongList(materialIds);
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
}
