/*
 * Holds the cost information report's query choices as a serializable bean: seven id lists, the
 * source cost type, the currency and its price precision, a time window, three display flags and a
 * map of update bill ids. Each list setter, and the map setter, runs its argument through
 * ParamValues, so number or text values come back as a new collection of Long. Plain fields and
 * flags are stored as given.
 */
package kd.macc.cad.common.constants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Parameters of the cost information report (cost update results). Carried in the query's custom
 * parameters and, when another form opens the report, as JSON; a plain bean for that reason.
 * The id setters take the numbers of a JSON array as Long ids.
 */
public class CostInfoRptParam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty rather than null, so an unset bean reads as an empty list. Passing null to the
	 * setter makes it null, because toLongList returns null for null.
	 */
	private List<Long> targetCostTypeIds = new ArrayList<>();

	private List<Long> updateBillIds = new ArrayList<>();

	private List<Long> matIds = new ArrayList<>();

	private List<Long> configuredCodes = new ArrayList<>();

	private List<Long> trackNumbers = new ArrayList<>();

	private List<Long> elementIds = new ArrayList<>();

	private List<Long> subElementIds = new ArrayList<>();

	private Long srcCostTypeId;

	private Long currencyId;

	/**
	 * A primitive int, so it reads 0 until set; likewise the three flags below read false.
	 */
	private int currencyPricePrecision;

	private Date startTime;

	/** End of the last day of the window. */
	private Date endTime;

	private boolean showDetail;

	private boolean showLast;

	/**
	 * The getIsShowDiff/setIsShowDiff pair names the bean property isShowDiff, not showDiff.
	 */
	private boolean isShowDiff;

	/** Cost update bill ids (cad_costupdatenew) by key. */
	private Map<String, Long> updateIds;

	public CostInfoRptParam() {
	}

	public List<Long> getTargetCostTypeIds() {
		// Returns the held list itself, not a copy, so a caller that adds to it changes this
		// parameter.
		return targetCostTypeIds;
	}

	public void setTargetCostTypeIds(List<Long> targetCostTypeIds) {
		// Copies into a new Long list. An Integer 5 becomes 5L, a Double 5.9 is cut to 5L, and the
		// text " 12" is trimmed to 12L. A null element stays null. Text that is not a whole number
		// throws NumberFormatException before the assignment, so the old list stays in place.
		this.targetCostTypeIds = ParamValues.toLongList(targetCostTypeIds);
	}

	public List<Long> getUpdateBillIds() {
		return updateBillIds;
	}

	public void setUpdateBillIds(List<Long> updateBillIds) {
		this.updateBillIds = ParamValues.toLongList(updateBillIds);
	}

	public List<Long> getMatIds() {
		return matIds;
	}

	public void setMatIds(List<Long> matIds) {
		this.matIds = ParamValues.toLongList(matIds);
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
		this.subElementIds = ParamValues.toLongList(subElementIds);
	}

	public Long getSrcCostTypeId() {
		return srcCostTypeId;
	}

	public void setSrcCostTypeId(Long srcCostTypeId) {
		this.srcCostTypeId = srcCostTypeId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public int getCurrencyPricePrecision() {
		return currencyPricePrecision;
	}

	public void setCurrencyPricePrecision(int currencyPricePrecision) {
		this.currencyPricePrecision = currencyPricePrecision;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean isShowDetail() {
		return showDetail;
	}

	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	public boolean isShowLast() {
		return showLast;
	}

	public void setShowLast(boolean showLast) {
		this.showLast = showLast;
	}

	public boolean getIsShowDiff() {
		return isShowDiff;
	}

	public void setIsShowDiff(boolean isShowDiff) {
		this.isShowDiff = isShowDiff;
	}

	public Map<String, Long> getUpdateIds() {
		return updateIds;
	}

	/**
	 * toLongMap keeps key order in a LinkedHashMap and converts each value the same way. Unlike
	 * the lists, this field has no initial value, so it is null until set.
	 */
	public void setUpdateIds(Map<String, Long> updateIds) {
		this.updateIds = ParamValues.toLongMap(updateIds);
	}
}
