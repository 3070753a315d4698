package kd.macc.cad.algox.constants;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Query parameters of the manufacturing fee collection difference report (制造费用归集差异表),
 * input of MfgFeeBillLogarithmQueryAlgoxService.
 */
@SuppressWarnings("rawtypes")
public class MfgFeeBillLogarithmParam implements Serializable {

	/**
	 * Java checks this value when an instance is deserialized, and rejects an instance that was
	 * written under a different value.
	 */
	private static final long serialVersionUID = 1L;

	/** 核算组织 */
	private DynamicObject org;
	/** 成本核算类别 */
	private DynamicObject costAccount;
	/** 期间 (a single period) */
	private DynamicObject mulPeriod;
	/** 本位币 of the report */
	private DynamicObject currency;
	/** 成本中心 ids; null when none is chosen */
	private Set<Long> mulCostCenterIds;
	/** 费用项目 ids; null when none is chosen */
	private Set<Long> mulExpenseItemIds;
	/** 来源系统: contains "A" (general ledger) and/or "B" (payables) */
	private String srcsys;
	/** 仅显示有差异的数据 */
	private Boolean onlyShowDiff;
	/** base currency of the GL account book */
	private Long basecurrency;
	/** GL account book */
	private Long accountBookId;
	/** GL account book type */
	private Long booksTypeId;
	/** true when GL amounts must be converted into the report currency */
	private Boolean isExchangeRate;
	/** exchange rates from the book base currency to the report currency */
	private Map<String, BigDecimal> exchangeRateMap;
	/** account ids, mapped to the versions valid in the period */
	private Set<Long> accountViewIds;
	/** assist-accounting filter values by flex property name */
	private Map<String, HashSet> flexMap;
	/** assist-accounting dimensions of the chosen accounts */
	private List<String> accountFlex;
	/** flex field that holds the cost centre */
	private String costcentStr;
	/** flex field that holds the expense item */
	private String bizexpenseitemStr;
	/** base currency of payables */
	private Long apBasecurrency;
	/** true when payables amounts must be converted into the report currency */
	private Boolean isApExchangeRate;
	/** 应用 */
	private String appnum;

	/**
	 * The accessors store and return the given objects as they are, with no copy, no null check
	 * and no default.
	 */
	public DynamicObject getOrg() {
		return org;
	}

	public void setOrg(DynamicObject org) {
		this.org = org;
	}

	public DynamicObject getCostAccount() {
		return costAccount;
	}

	public void setCostAccount(DynamicObject costAccount) {
		this.costAccount = costAccount;
	}

	public DynamicObject getMulPeriod() {
		return mulPeriod;
	}

	public void setMulPeriod(DynamicObject mulPeriod) {
		this.mulPeriod = mulPeriod;
	}

	public DynamicObject getCurrency() {
		return currency;
	}

	public void setCurrency(DynamicObject currency) {
		this.currency = currency;
	}

	public Set<Long> getMulCostCenterIds() {
		return mulCostCenterIds;
	}

	public void setMulCostCenterIds(Set<Long> mulCostCenterIds) {
		this.mulCostCenterIds = mulCostCenterIds;
	}

	public Set<Long> getMulExpenseItemIds() {
		return mulExpenseItemIds;
	}

	public void setMulExpenseItemIds(Set<Long> mulExpenseItemIds) {
		this.mulExpenseItemIds = mulExpenseItemIds;
	}

	public String getSrcsys() {
		return srcsys;
	}

	public void setSrcsys(String srcsys) {
		this.srcsys = srcsys;
	}

	public Boolean getOnlyShowDiff() {
		return onlyShowDiff;
	}

	public void setOnlyShowDiff(Boolean onlyShowDiff) {
		this.onlyShowDiff = onlyShowDiff;
	}

	public Long getBasecurrency() {
		return basecurrency;
	}

	public void setBasecurrency(Long basecurrency) {
		this.basecurrency = basecurrency;
	}

	public Long getAccountBookId() {
		return accountBookId;
	}

	public void setAccountBookId(Long accountBookId) {
		this.accountBookId = accountBookId;
	}

	public Long getBooksTypeId() {
		return booksTypeId;
	}

	public void setBooksTypeId(Long booksTypeId) {
		this.booksTypeId = booksTypeId;
	}

	/**
	 * This is a Boolean wrapper, so it is null when never set, as are isApExchangeRate and
	 * onlyShowDiff. Read it with Boolean.TRUE.equals(...), because unboxing a null throws.
	 */
	public Boolean getIsExchangeRate() {
		return isExchangeRate;
	}

	public void setIsExchangeRate(Boolean isExchangeRate) {
		this.isExchangeRate = isExchangeRate;
	}

	/**
	 * The map itself is returned, so a change made through it is seen by everyone holding this
	 * parameter.
	 */
	public Map<String, BigDecimal> getExchangeRateMap() {
		return exchangeRateMap;
	}

	public void setExchangeRateMap(Map<String, BigDecimal> exchangeRateMap) {
		this.exchangeRateMap = exchangeRateMap;
	}

	public Set<Long> getAccountViewIds() {
		return accountViewIds;
	}

	public void setAccountViewIds(Set<Long> accountViewIds) {
		this.accountViewIds = accountViewIds;
	}

	/**
	 * The HashSet is raw, so its element type is never checked. A reader must cast each value to
	 * the type the filter was filled with.
	 */
	public Map<String, HashSet> getFlexMap() {
		return flexMap;
	}

	public void setFlexMap(Map<String, HashSet> flexMap) {
		this.flexMap = flexMap;
	}

	public List<String> getAccountFlex() {
		return accountFlex;
	}

	public void setAccountFlex(List<String> accountFlex) {
		this.accountFlex = accountFlex;
	}

	public String getCostcentStr() {
		return costcentStr;
	}

	public void setCostcentStr(String costcentStr) {
		this.costcentStr = costcentStr;
	}

	public String getBizexpenseitemStr() {
		return bizexpenseitemStr;
	}

	public void setBizexpenseitemStr(String bizexpenseitemStr) {
		this.bizexpenseitemStr = bizexpenseitemStr;
	}

	public Long getApBasecurrency() {
		return apBasecurrency;
	}

	public void setApBasecurrency(Long apBasecurrency) {
		this.apBasecurrency = apBasecurrency;
	}

	public Boolean getIsApExchangeRate() {
		return isApExchangeRate;
	}

	public void setIsApExchangeRate(Boolean isApExchangeRate) {
		this.isApExchangeRate = isApExchangeRate;
	}

	public String getAppnum() {
		return appnum;
	}

	public void setAppnum(String appnum) {
		this.appnum = appnum;
	}
}
