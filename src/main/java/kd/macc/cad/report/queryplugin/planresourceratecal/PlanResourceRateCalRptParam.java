/*
 * Carries the plan resource rate report's settings as a serializable bean with plain getters and
 * setters that do no validation or copying. PlanResourceRateCalRptSourceCf gets it from the report
 * context under this class's name and builds each source block's filter from the org, cost
 * account, plan scheme, organization, cost center, sub-element and period sets.
 * PlanResourceResultRow reads calcMethod to choose the sort order. Set fields are stored and
 * returned as the same references, so changing a returned set changes the parameter.
 */
package kd.macc.cad.report.queryplugin.planresourceratecal;

import java.io.Serializable;
import java.util.Set;

public class PlanResourceRateCalRptParam implements Serializable {

    /**
     * Fixed so that the serialized form keeps a stable class version identifier.
     */
    private static final long serialVersionUID = 9149754060415603839L;
    /**
     * Defaults to 0L rather than null; modifyBlocks always adds an org equality filter, so an
     * unset org filters on 0.
     */
    private Long org = 0L;
    /**
     * Defaults to 0L and, like org, is always added as an equality filter on every block.
     */
    private Long costAccountId = 0L;
    /**
     * Applied only to blocks whose source entity is cad_resourcplanrate, as a planscheme equality
     * filter.
     */
    private Long planScheme = 0L;
    // 制造组织
    private Set<Long> manuOrgIds;
    // 受益成本中心
    private Set<Long> costCenterIds;
    // 资源计划年度
    private Integer planPeriodYear;
    // 分配期间年度
    private Integer periodYear;
    // 资源计划年度包含的期间
    private Set<Long> planPeriodIds;
    // 分配期间年度包含的期间
    private Set<Long> periodIds;
    // 计算方法
    String calcMethod;
    // 选择的资源子成本要素，如果为空，默认为所有的子成本要素
    private Set<Long> subElementIds;

    private Long currencyId = 0L;
    /**
     * Primitive, so it reads 0 until set, as does amtPrecision.
     */
    private int pricePrecision;
    private int amtPrecision;
    // 只显示汇总
    private Boolean onlyShowSum;
    private String appNum;


    public Long getOrg() {
        return org;
    }
    public void setOrg(Long org) {
        this.org = org;
    }
    public Long getCostAccountId() {
        return costAccountId;
    }
    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }
    public Long getPlanScheme() {
        return planScheme;
    }
    public void setPlanScheme(Long planScheme) {
        this.planScheme = planScheme;
    }
    /**
     * When this is null or empty, no manuorg filter is added and every manufacturing organization
     * is included.
     */
    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }
    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }
    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }
    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
    public Integer getPlanPeriodYear() {
        return planPeriodYear;
    }
    public void setPlanPeriodYear(Integer planPeriodYear) {
        this.planPeriodYear = planPeriodYear;
    }
    public Integer getPeriodYear() {
        return periodYear;
    }
    public void setPeriodYear(Integer periodYear) {
        this.periodYear = periodYear;
    }
    /**
     * Passed unchecked into the period in-filter of cad_resourcplanrate blocks, so it must hold
     * the plan year's periods before blocks are modified.
     */
    public Set<Long> getPlanPeriodIds() {
        return planPeriodIds;
    }
    public void setPlanPeriodIds(Set<Long> planPeriodIds) {
        this.planPeriodIds = planPeriodIds;
    }
    public Set<Long> getPeriodIds() {
        return periodIds;
    }
    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }
    /**
     * SourceCf calls equals on this value when building columns, so it must be non-null by then;
     * ResultRow treats any value other than "DIRECT" as the summary ordering.
     */
    public String getCalcMethod() {
        return calcMethod;
    }
    public void setCalcMethod(String calcMethod) {
        this.calcMethod = calcMethod;
    }
    public Set<Long> getSubElementIds() {
        return subElementIds;
    }
    public void setSubElementIds(Set<Long> subElementIds) {
        this.subElementIds = subElementIds;
    }
    public Long getCurrencyId() {
        return currencyId;
    }
    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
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

    /**
     * Returns null when never set, so a caller unboxing it to boolean must allow for that.
     */
    public Boolean getOnlyShowSum() {
        return onlyShowSum;
    }

    public void setOnlyShowSum(Boolean onlyShowSum) {
        this.onlyShowSum = onlyShowSum;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }


}
