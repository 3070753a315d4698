/*
 * Holds what the final cost analysis report compares between its two sides. For each side it keeps
 * the cost type record, calculation record name, material cost info ids, tracking key columns and
 * simulated cost type id. It also keeps shared material, period, date, group and number filters
 * and three display switches. Every setter stores its argument as given and every getter returns
 * that same reference, so sets and collections are shared with whoever set them. Fields ending in
 * A and B, or _a and _b, pair up, and nothing here checks that both sides are filled alike.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Parameters of the final cost analysis (standard) report, which compares cost type A with cost
 * type B; built from the filter by FinalStdAnalysisRptHelper. Collections are null when not given.
 */
public class FinalStdAnalysisRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Side A's cost type as a whole record, unlike simCosttypeIdA, which holds only an id.
	 */
	private DynamicObject costType_a;

	private DynamicObject costType_b;

	private String calcRecordAName;

	private String calcRecordBName;

	private Set<Long> matCostInfoIdsA;

	private Set<Long> matCostInfoIdsB;

	private Set<String> trackKeyColsA;

	private Set<String> trackKeyColsB;

	private Long simCosttypeIdA;

	private Long simCosttypeIdB;

	private DynamicObject material;

	private Set<Long> subMatIds;

	/**
	 * The period id and the date below are separate fields; nothing here derives one from the
	 * other.
	 */
	private Long queryPeriodId;

	private Date queryDate;

	private DynamicObject materialgrpstd;

	private DynamicObjectCollection mulmaterialgroup;

	private DynamicObjectCollection mulgroupmaterial;

	/**
	 * Stored as given with no conversion through ParamValues, so the list holds whatever element
	 * objects the caller put in.
	 */
	private List<Long> configuredCodeIds;

	private List<Long> trackNumberIds;

	private List<Long> projectNumberIds;

	/**
	 * The lot filter is held as a single string rather than a list; this bean does not split or
	 * check it.
	 */
	private String lots;

	/**
	 * A boxed Boolean that defaults to FALSE, so an unset bean reads false. setShowgroup(null)
	 * still stores null, and unboxing that null throws NullPointerException; the same holds for
	 * showsum.
	 */
	private Boolean showgroup = Boolean.FALSE;

	private Boolean showsum = Boolean.FALSE;

	/** Whether detail rows are shown (sic). */
	private boolean dateial;

	public FinalStdAnalysisRptParam() {
	}

	public DynamicObject getCostType_a() {
		return costType_a;
	}

	public void setCostType_a(DynamicObject costType_a) {
		this.costType_a = costType_a;
	}

	public DynamicObject getCostType_b() {
		return costType_b;
	}

	public void setCostType_b(DynamicObject costType_b) {
		this.costType_b = costType_b;
	}

	public String getCalcRecordAName() {
		return calcRecordAName;
	}

	public void setCalcRecordAName(String calcRecordAName) {
		this.calcRecordAName = calcRecordAName;
	}

	public String getCalcRecordBName() {
		return calcRecordBName;
	}

	public void setCalcRecordBName(String calcRecordBName) {
		this.calcRecordBName = calcRecordBName;
	}

	public Set<Long> getMatCostInfoIdsA() {
		return matCostInfoIdsA;
	}

	/**
	 * Stores the caller's set itself, so later changes to that set show through this parameter.
	 */
	public void setMatCostInfoIdsA(Set<Long> matCostInfoIdsA) {
		this.matCostInfoIdsA = matCostInfoIdsA;
	}

	public Set<Long> getMatCostInfoIdsB() {
		return matCostInfoIdsB;
	}

	public void setMatCostInfoIdsB(Set<Long> matCostInfoIdsB) {
		this.matCostInfoIdsB = matCostInfoIdsB;
	}

	public Set<String> getTrackKeyColsA() {
		return trackKeyColsA;
	}

	public void setTrackKeyColsA(Set<String> trackKeyColsA) {
		this.trackKeyColsA = trackKeyColsA;
	}

	public Set<String> getTrackKeyColsB() {
		return trackKeyColsB;
	}

	public void setTrackKeyColsB(Set<String> trackKeyColsB) {
		this.trackKeyColsB = trackKeyColsB;
	}

	public Long getSimCosttypeIdA() {
		return simCosttypeIdA;
	}

	public void setSimCosttypeIdA(Long simCosttypeIdA) {
		this.simCosttypeIdA = simCosttypeIdA;
	}

	public Long getSimCosttypeIdB() {
		return simCosttypeIdB;
	}

	public void setSimCosttypeIdB(Long simCosttypeIdB) {
		this.simCosttypeIdB = simCosttypeIdB;
	}

	public DynamicObject getMaterial() {
		return material;
	}

	public void setMaterial(DynamicObject material) {
		this.material = material;
	}

	public Set<Long> getSubMatIds() {
		return subMatIds;
	}

	public void setSubMatIds(Set<Long> subMatIds) {
		this.subMatIds = subMatIds;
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
