/*
 * Serializable holder of the report's query filters, looked up from the report context under this
 * class's name and shared by the source handler and the total-row functions. Scalar ids start at
 * 0L, but the id sets and appNum start null, so a caller that reads a set before it is assigned
 * gets null, not an empty set.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.io.Serializable;
import java.util.Set;

public class CostDetailRptParam implements Serializable {

    private static final long serialVersionUID = 9149754060415603839L;

    private Long costAccountId = 0L;

    private Long org = 0L;

    private Long startPeriodId = 0L;

    private Long endPeriodId = 0L;

    /**
     * Periods that the default block filter matches with an "in" condition on period.
     */
    private Set<Long> periodIdSet;

    private Long currencyId = 0L;

    private Set<Long> materialIds;

    private Set<Long> costCenterIds;

    /**
     * Compared with "sca" to choose which allocation source block is kept.
     */
    private String appNum;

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

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getMaterialIds() {
        return materialIds;
    }

    public void setMaterialIds(Set<Long> materialIds) {
        this.materialIds = materialIds;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
