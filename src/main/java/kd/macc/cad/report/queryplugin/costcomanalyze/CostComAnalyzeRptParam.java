/*
 * Holds the query settings of the cost composition analysis report as a serializable bean: cost
 * account, orgs, accounting and query periods, cost type, currency, precisions, material and
 * tracking filters, and display flags. Id fields start at 0L and int fields at 0, while dates,
 * collections, strings and the onlyShowSum and onlyShowGroup flags start as null, so an id that
 * was never set reads back as 0, not null. The getters and setters only store and return the
 * references they are given, with no copying or checks.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 成本构成分析参数
 */
public class CostComAnalyzeRptParam implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 9149754060415603839L;
	/**
	 * 成本账簿
	 */
	private Long costAccountId = 0L;
	/**
	 * 财务核算组织
	 */
	private Long org = 0L;
	/**
	 * 生产组织
	 */
	private Long manuOrg = 0L;

	/**
	 * Number of the manufacturing org, kept next to its id in manuOrg; null until set.
	 */
	private String manuOrgNum;
	/**
	 * 会计期间
	 */
	private Long periodId = 0L;
	/**
	 * 会计期间年
	 */
	private int periodYear = 0;
	/**
	 * 会计期间月
	 */
	private int periodNumber = 0;
	/**
	 * 成本类型
	 */
	private Long costTypeId = 0L;

	private String calcRecordName;

	private Long currencyId = 0L;

	/**
	 * 价格精度
	 */
	private int pricePrecision;
	/**
	 * 金额精度
	 */
	private int amtPrecision;
	/**
	 * 查询会计期间
	 */
	private Long queryPeriodId = 0L;
	/**
	 * 查询日期
	 */
	private Date queryDate;
	/**
	 * 查询会计期间开始日期
	 */
	private Date queryPeriodBeginDate;
	/**
	 * 查询会计期间结束日期
	 */
	private Date queryPeriodEndDate;
	/**
	 * 物料
	 */
	private Set<Long> materialIds;
	/**
	 * 配置code
	 */
	private List<Long> configuredCodeIds;
	/**
	 * 跟踪号
	 */
	private List<Long> trackNumberIds;
	/**
	 * 项目跟踪号
	 */
	private List<Long> projectNumberIds;
	/**
	 * 批号
	 */
	private String lots;

	/**
	 * 物料分组标准id
	 */
	private Long materialGrpStd = 0L;
	/**
	 * 只显示汇总记录
	 */
	private Boolean onlyShowSum;
	/**
	 * 只显示成本构成
	 */
	private Boolean onlyShowGroup;
	/**
	 * 应用编号
	 */
	private String appNum;

	/** Whether the cost data is read at the query date, else at the end of the query period. */
	private Boolean isQueryByDate = Boolean.FALSE;

	/**
	 * Static accessor for the serialization version id; it reads no instance state.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Returns the boxed value as stored; setCostAccountId accepts null, so a caller that unboxes
	 * it cannot rely on the 0L default.
	 */
	public Long getCostAccountId() {
		return costAccountId;
	}

	public void setCostAccountId(Long costAccountId) {
		this.costAccountId = costAccountId;
	}

	public Long getOrg() {
		return org;
	}

	public void setOrg(Long org) {
		this.org = org;
	}

	public Long getManuOrg() {
		return manuOrg;
	}

	public void setManuOrg(Long manuOrg) {
		this.manuOrg = manuOrg;
	}

	public Long getCostTypeId() {
		return costTypeId;
	}

	public void setCostTypeId(Long costTypeId) {
		this.costTypeId = costTypeId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * Price and amount precisions are plain ints that stay 0 until set.
	 */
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

	public Long getQueryPeriodId() {
		return queryPeriodId;
	}

	public void setQueryPeriodId(Long queryPeriodId) {
		this.queryPeriodId = queryPeriodId;
	}

	public Date getQueryPeriodBeginDate() {
		return queryPeriodBeginDate;
	}

	public void setQueryPeriodBeginDate(Date queryPeriodBeginDate) {
		this.queryPeriodBeginDate = queryPeriodBeginDate;
	}

	public Date getQueryPeriodEndDate() {
		return queryPeriodEndDate;
	}

	public void setQueryPeriodEndDate(Date queryPeriodEndDate) {
		this.queryPeriodEndDate = queryPeriodEndDate;
	}

	/**
	 * Materials are kept in a Set, so duplicate ids collapse, while configured codes, track
	 * numbers and project numbers are Lists that keep duplicates and order.
	 */
	public Set<Long> getMaterialIds() {
		return materialIds;
	}

	public void setMaterialIds(Set<Long> materialIds) {
		this.materialIds = materialIds;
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

	public Long getMaterialGrpStd() {
		return materialGrpStd;
	}

	public void setMaterialGrpStd(Long materialGrpStd) {
		this.materialGrpStd = materialGrpStd;
	}

	/**
	 * Returns the Boolean as stored, which is null until set, so a caller that unboxes it needs it
	 * set first.
	 */
	public Boolean isOnlyShowSum() {
		return onlyShowSum;
	}

	public void setOnlyShowSum(Boolean onlyShowSum) {
		this.onlyShowSum = onlyShowSum;
	}

	/**
	 * Null until set; CostComAnalyzeRptResultRow unboxes this value in doTransform, so it must be
	 * set before that transform runs.
	 */
	public Boolean isOnlyShowGroup() {
		return onlyShowGroup;
	}

	public void setOnlyShowGroup(Boolean onlyShowGroup) {
		this.onlyShowGroup = onlyShowGroup;
	}

	public String getAppNum() {
		return appNum;
	}

	public void setAppNum(String appNum) {
		this.appNum = appNum;
	}

	public Long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	public Date getQueryDate() {
		return queryDate;
	}

	public void setQueryDate(Date queryDate) {
		this.queryDate = queryDate;
	}

	/**
	 * Starts as Boolean.FALSE, so unlike the two display flags it is non-null unless
	 * setQueryByDate is given null.
	 */
	public Boolean isQueryByDate() {
		return isQueryByDate;
	}

	/**
	 * The setter name drops the is prefix that the field carries.
	 */
	public void setQueryByDate(Boolean queryByDate) {
		isQueryByDate = queryByDate;
	}

	/**
	 * Period year and number are ints defaulting to 0 and are stored apart from periodId; nothing
	 * here keeps the three consistent.
	 */
	public int getPeriodYear() {
		return periodYear;
	}

	public void setPeriodYear(int periodYear) {
		this.periodYear = periodYear;
	}

	public int getPeriodNumber() {
		return periodNumber;
	}

	public void setPeriodNumber(int periodNumber) {
		this.periodNumber = periodNumber;
	}

	public String getManuOrgNum() {
		return manuOrgNum;
	}

	public void setManuOrgNum(String manuOrgNum) {
		this.manuOrgNum = manuOrgNum;
	}

	public String getCalcRecordName() {
		return calcRecordName;
	}

	public void setCalcRecordName(String calcRecordName) {
		this.calcRecordName = calcRecordName;
	}
	
}
