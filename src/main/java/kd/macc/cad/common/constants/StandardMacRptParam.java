/*
 * Holds the standard cost query report's choices: the cost type as a record and as id text, period
 * and date, several material id sets, tracking keys and a simulated cost type. It also holds
 * number and lot filters, material group records and three display switches. Each setter stores
 * its argument as given and each getter returns that same reference, so no conversion, copy or
 * check happens here.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Parameters of the standard cost query report, built from the filter by MacRptHelper. Collections
 * are null when not given.
 */
public class StandardMacRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private DynamicObject costType;

	/**
	 * costType is the full record while this id is a String, not a Long; nothing here keeps the
	 * two in step.
	 */
	private String costTypeId;

	private Long queryPeriodId;

	private Date queryDate;

	/** Materials of the chosen products or product groups. */
	private Set<Long> products;

	/** Materials handed over by the calculation that opened the report. */
	private Set<Long> calcMatIds;

	/**
	 * Kept apart from products and calcMatIds; this bean does not merge or intersect the material
	 * sets.
	 */
	private Set<Long> subMatIds;

	private Set<Long> matCostInfoIds;

	/**
	 * Tracking key columns are held as strings, while matCostInfoIds above holds Long ids.
	 */
	private Set<String> trackKeyCols;

	/** Simulated cost type that goes with the calculating cost type. */
	private Long simCosttypeId;

	/** Whether the cost type is simulated; null until known. */
	private Boolean analogCost;

	/**
	 * These id lists are stored as given, with no Long conversion, unlike the setters that go
	 * through ParamValues.
	 */
	private List<Long> configuredCodeIds;

	private List<Long> trackNumberIds;

	private List<Long> projectNumberIds;

	/**
	 * The lot filter is kept as one string; this bean does not split it.
	 */
	private String lots;

	private String calcRecordName;

	private DynamicObject materialgrpstd;

	private DynamicObjectCollection mulmaterialgroup;

	private DynamicObjectCollection mulgroupmaterial;

	/**
	 * A boxed Boolean that defaults to FALSE. setShowgroup(null) stores null, and unboxing that
	 * null throws NullPointerException; the same holds for showsum.
	 */
	private Boolean showgroup = Boolean.FALSE;

	private Boolean showsum = Boolean.FALSE;

	/** Whether detail rows are shown (sic). */
	private boolean dateial;

	public StandardMacRptParam() {
	}

	public DynamicObject getCostType() {
		return costType;
	}

	public void setCostType(DynamicObject costType) {
		this.costType = costType;
	}

	public String getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(String costTypeId) {
		this.costTypeId = costTypeId;
	}

	public Long getQueryPeriodId() {
		return queryPeriodId;
	}

	public void setQueryPeriodId(Long queryPeriodId) {
		this.queryPeriodId = queryPeriodId;
	}

	public Date getQueryDate() {
		return queryDate;
	}

	public void setQueryDate(Date queryDate) {
		this.queryDate = queryDate;
	}

	public Set<Long> getProducts() {
		return products;
	}

	public void setProducts(Set<Long> products) {
		this.products = products;
	}

	public Set<Long> getCalcMatIds() {
		return calcMatIds;
	}

	public void setCalcMatIds(Set<Long> calcMatIds) {
		this.calcMatIds = calcMatIds;
	}

	public Set<Long> getSubMatIds() {
		return subMatIds;
	}

	public void setSubMatIds(Set<Long> subMatIds) {
		this.subMatIds = subMatIds;
	}

	public Set<Long> getMatCostInfoIds() {
		return matCostInfoIds;
	}

	/**
	 * Stores the caller's set itself, so changes the caller makes later show through here.
	 */
	public void setMatCostInfoIds(Set<Long> matCostInfoIds) {
		this.matCostInfoIds = matCostInfoIds;
	}

	public Set<String> getTrackKeyCols() {
		return trackKeyCols;
	}

	public void setTrackKeyCols(Set<String> trackKeyCols) {
		this.trackKeyCols = trackKeyCols;
	}

	public Long getSimCosttypeId() {
		return simCosttypeId;
	}

	public void setSimCosttypeId(Long simCosttypeId) {
		this.simCosttypeId = simCosttypeId;
	}

	/**
	 * Named isAnalogCost, yet it returns a boxed Boolean that is null until set, so callers that
	 * unbox it must check for null first.
	 */
	public Boolean isAnalogCost() {
		return analogCost;
	}

	public void setAnalogCost(Boolean analogCost) {
		this.analogCost = analogCost;
	}

	public List<Long> getConfiguredCodeIds() {
		return configuredCodeIds;
	}

	public void setConfiguredCodeIds(List<Long> configuredCodeIds) {
		this.configuredCodeIds = configuredCodeIds;
	}

	public List<Long> getTrackNumberIds() {
		return trackNumberIds;
	}

	public void setTrackNumberIds(List<Long> trackNumberIds) {
		this.trackNumberIds = trackNumberIds;
	}

	public List<Long> getProjectNumberIds() {
		return projectNumberIds;
	}

	public void setProjectNumberIds(List<Long> projectNumberIds) {
		this.projectNumberIds = projectNumberIds;
	}

	public String getLots() {
		return lots;
	}

	public void setLots(String lots) {
		this.lots = lots;
	}

	public String getCalcRecordName() {
		return calcRecordName;
	}

	public void setCalcRecordName(String calcRecordName) {
		this.calcRecordName = calcRecordName;
	}

	public DynamicObject getMaterialgrpstd() {
		return materialgrpstd;
	}

	public void setMaterialgrpstd(DynamicObject materialgrpstd) {
		this.materialgrpstd = materialgrpstd;
	}

	public DynamicObjectCollection getMulmaterialgroup() {
		return mulmaterialgroup;
	}

	public void setMulmaterialgroup(DynamicObjectCollection mulmaterialgroup) {
		this.mulmaterialgroup = mulmaterialgroup;
	}

	public DynamicObjectCollection getMulgroupmaterial() {
		return mulgroupmaterial;
	}

	public void setMulgroupmaterial(DynamicObjectCollection mulgroupmaterial) {
		this.mulgroupmaterial = mulgroupmaterial;
	}

	public Boolean getShowgroup() {
		return showgroup;
	}

	public void setShowgroup(Boolean showgroup) {
		this.showgroup = showgroup;
	}

	public Boolean getShowsum() {
		return showsum;
	}

	public void setShowsum(Boolean showsum) {
		this.showsum = showsum;
	}

	/**
	 * isDateial/setDateial name the bean property dateial. The field is primitive, so it reads
	 * false until set.
	 */
	public boolean isDateial() {
		return dateial;
	}

	public void setDateial(boolean dateial) {
		this.dateial = dateial;
	}
}
