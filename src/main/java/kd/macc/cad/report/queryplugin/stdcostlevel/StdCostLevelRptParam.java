/*
 * Holds the filter and display settings for one standard-cost-level report query, as a
 * serializable bean of plain getters and setters. StdCostLevelRptResultRow reads the source
 * cost-record ids, the query type, the group flag and the supplier flag to reshape result rows.
 * SupplierDataDetalMap reads the price precision to round supplier prices. Equality and hashing
 * use only nine of the fields. The price-precision getter is the only accessor that changes a
 * value on the way out.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class StdCostLevelRptParam implements Serializable {
    /**
     * Kept fixed so Java serialization still accepts instances written earlier, provided the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 9149754060415607535L;

    /**
     * One of the nine fields that equals and hashCode compare.
     */
    private Long costTypeId;
    //成本币，影响金额精度
    private Long currencyId;
    //单价精度
    private int currencyPricePrecision;
    //金额精度
    private int currencyAmtPrecision;
    //物料
    private Set<Long> mulMaterialIds;
    //查询类型，标准产品目录、标准成本核算或模拟产品目录、模拟成本核算
    private String queryType;
    //查询日期
    private Date queryDate;
    //查询期间
    private Long queryPeriodId;

    /**
     * The period begin and end dates are set apart from queryPeriodId, and nothing in this class
     * keeps the three consistent; neither date takes part in equality.
     */
    private Date queryPeriodBeginDate;
    private Date queryPeriodendDate;
    //是否追溯路径
    private Boolean isDateial;
    //底层物料
    private Set<Long> mulSubMaterialIds;
    //是否显示底层物料
    private Boolean showsum;
    //是否按物料组汇总
    private Boolean showgroup;
    //物料组标准
    private DynamicObject materialGrpStd;
    //物料组
    private DynamicObjectCollection mulMaterialGroups;
    //算法方案
    private String calcRecordName;
    //物料成本跟踪号构造主档
    private List<Long> configuredCodeIds;
    //批号档案
    private List<Long> trackNumberIds;
    //项目编号档案
    private List<Long> projectNumberIds;

    /**
     * Stored as one raw string; this class does no splitting or checking of it.
     */
    private String lots;
    //核算引擎模拟和标准
    private Boolean isSimulated;

    //存放下层物料构造主档
    private Set<Long> trackIds;

    //存放追溯源头构造主档
    private Set<Long> srcTrackIds;

    /**
     * Not part of equals or hashCode, so two params that differ only here count as equal.
     */
    private String appNum;
    //模拟核算用
    private Long simCosttypeId;
    //模拟核算的获取几何的成本记录id
    private Set<Long> matCostInfoIds;
    //模拟核算的获取追溯源头使用
    private Set<Long> srcMatCostInfoIds;

    /**
     * Like the other collection fields added after the equality fields, this set is ignored by
     * equals and hashCode.
     */
    private Set<String> trackKeyCols;

    /**
     * Stored and returned as the same Set instance; setters and getters make no copy.
     */
    private Set<String> srcTrackKeyCols;

    //否显示供应商明细数据行
    private Boolean showSuppier;

    //否显示工作中心行
    private Boolean showWorkCenter;

    //否显示工序行
    private Boolean showProcessInfo;

    /**
     * 是否显示供应商明细行
     * @return
     */
    public Boolean getShowSuppier() {
        // May return null; StdCostLevelRptResultRow unboxes it when the query type is simulated
        // and group summary is off, so it must be set for that case.
        return showSuppier;
    }

    /**
     * 是否显示供应商明细行
     * @param showSuppier
     */
    public void setShowSuppier(Boolean showSuppier) {
        this.showSuppier = showSuppier;
    }

    /**
     * 是否显示工作中心行
     * @return
     */
    public Boolean getShowWorkCenter() {
        return showWorkCenter;
    }

    /**
     * 是否显示工作中心行
     * @param showWorkCenter
     */
    public void setShowWorkCenter(Boolean showWorkCenter) {
        this.showWorkCenter = showWorkCenter;
    }

    /**
     * 是否显示工序行
     * @return
     */
    public Boolean getShowProcessInfo() {
        return showProcessInfo;
    }

    /**
     *
     * 是否显示工序行
     * @param showProcessInfo
     */
    public void setShowProcessInfo(Boolean showProcessInfo) {
        this.showProcessInfo = showProcessInfo;
    }

    /**
     * Returns the stored set itself, so a caller that adds to it changes this param.
     */
    public Set<Long> getMatCostInfoIds() {
        return matCostInfoIds;
    }

    public void setMatCostInfoIds(Set<Long> matCostInfoIds) {
        this.matCostInfoIds = matCostInfoIds;
    }

    /**
     * When this set is non-empty, StdCostLevelRptResultRow re-reads material, configured code and
     * track number for every row whose srctype is 'S' from the cost records with these ids.
     */
    public Set<Long> getSrcMatCostInfoIds() {
        return srcMatCostInfoIds;
    }

    public void setSrcMatCostInfoIds(Set<Long> srcMatCostInfoIds) {
        this.srcMatCostInfoIds = srcMatCostInfoIds;
    }

    public Set<String> getTrackKeyCols() {
        return trackKeyCols;
    }

    public void setTrackKeyCols(Set<String> trackKeyCols) {
        this.trackKeyCols = trackKeyCols;
    }

    public Set<String> getSrcTrackKeyCols() {
        return srcTrackKeyCols;
    }

    public void setSrcTrackKeyCols(Set<String> srcTrackKeyCols) {
        this.srcTrackKeyCols = srcTrackKeyCols;
    }

    public Long getSimCosttypeId() {
        return simCosttypeId;
    }

    public void setSimCosttypeId(Long simCosttypeId) {
        this.simCosttypeId = simCosttypeId;
    }

    public Set<Long> getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(Set<Long> trackIds) {
        this.trackIds = trackIds;
    }

    public Set<Long> getSrcTrackIds() {
        return srcTrackIds;
    }

    public void setSrcTrackIds(Set<Long> srcTrackIds) {
        this.srcTrackIds = srcTrackIds;
    }

    /**
     * getIsDateial and getDateial, and likewise their setters, read and write the same isDateial
     * field.
     */
    public Boolean getIsDateial() {
        return isDateial;
    }

    public void setIsDateial(Boolean isDateial) {
        this.isDateial = isDateial;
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

    /**
     * StdCostLevelRptResultRow does not read this flag; it decides simulation by comparing
     * queryType with the SIMULATED cost type value.
     */
    public Boolean getIsSimulated() {
        return isSimulated;
    }

    public void setIsSimulated(Boolean isSimulated) {
        this.isSimulated = isSimulated;
    }

    public DynamicObject getMaterialGrpStd() {
        return materialGrpStd;
    }

    public void setMaterialGrpStd(DynamicObject materialGrpStd) {
        this.materialGrpStd = materialGrpStd;
    }

    public DynamicObjectCollection getMulMaterialGroups() {
        return mulMaterialGroups;
    }

    public void setMulMaterialGroups(DynamicObjectCollection mulMaterialGroups) {
        this.mulMaterialGroups = mulMaterialGroups;
    }

    public String getCalcRecordName() {
        return calcRecordName;
    }

    public void setCalcRecordName(String calcRecordName) {
        this.calcRecordName = calcRecordName;
    }

    /**
     * Two params are equal when these nine fields match; Set fields compare by content regardless
     * of order, and every other field, including the precisions, query type and display flags, is
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StdCostLevelRptParam that = (StdCostLevelRptParam) o;
        return Objects.equals(costTypeId, that.costTypeId) && Objects.equals(currencyId, that.currencyId) && Objects.equals(mulMaterialIds, that.mulMaterialIds) && Objects.equals(queryDate, that.queryDate) && Objects.equals(queryPeriodId, that.queryPeriodId) && Objects.equals(isDateial, that.isDateial) && Objects.equals(mulSubMaterialIds, that.mulSubMaterialIds) && Objects.equals(showsum, that.showsum) && Objects.equals(showgroup, that.showgroup);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the nine fields equals compares, so equal params always share a hash
        // code.
        return Objects.hash(costTypeId, currencyId, mulMaterialIds, queryDate, queryPeriodId, isDateial, mulSubMaterialIds, showsum, showgroup);
    }

    /**
     * The stored value 0, which is also the int default when the setter was never called, reads
     * back as 10; any other value, negatives included, is returned unchanged, for example a stored
     * 4 gives 4.
     */
    public int getCurrencyPricePrecision() {
        if (currencyPricePrecision == 0) {
            return 10;
        }
        return currencyPricePrecision;
    }

    public void setCurrencyPricePrecision(int currencyPricePrecision) {
        this.currencyPricePrecision = currencyPricePrecision;
    }

    /**
     * Unlike the price precision there is no fallback, so an unset amount precision reads as 0.
     */
    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Compared against CostTypePtyEnum.SIMULATED's value to pick the sort keys for the result
     * rows.
     */
    public String getQueryType() {
        return queryType;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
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

    public Set<Long> getMulMaterialIds() {
        return mulMaterialIds;
    }

    public void setMulMaterialIds(Set<Long> mulMaterialIds) {
        this.mulMaterialIds = mulMaterialIds;
    }

    public Date getQueryDate() {
        return queryDate;
    }

    public void setQueryDate(Date queryDate) {
        this.queryDate = queryDate;
    }

    public Long getQueryPeriodId() {
        return queryPeriodId;
    }

    public void setQueryPeriodId(Long queryPeriodId) {
        this.queryPeriodId = queryPeriodId;
    }


    /**
     * Second accessor pair for isDateial; either pair may be used, since both share the field.
     */
    public Boolean getDateial() {
        return isDateial;
    }

    public void setDateial(Boolean dateial) {
        isDateial = dateial;
    }

    public Set<Long> getMulSubMaterialIds() {
        return mulSubMaterialIds;
    }

    public void setMulSubMaterialIds(Set<Long> mulSubMaterialIds) {
        this.mulSubMaterialIds = mulSubMaterialIds;
    }

    public Boolean getShowsum() {
        return showsum;
    }

    public void setShowsum(Boolean showsum) {
        this.showsum = showsum;
    }

    /**
     * Returns the boxed flag; StdCostLevelRptResultRow unboxes it unconditionally, so it must not
     * be null when the report transforms rows.
     */
    public Boolean getShowgroup() {
        return showgroup;
    }

    public void setShowgroup(Boolean showgroup) {
        this.showgroup = showgroup;
    }

    public Date getQueryPeriodBeginDate() {
        return queryPeriodBeginDate;
    }

    public void setQueryPeriodBeginDate(Date queryPeriodBeginDate) {
        this.queryPeriodBeginDate = queryPeriodBeginDate;
    }

    public Date getQueryPeriodendDate() {
        return queryPeriodendDate;
    }

    public void setQueryPeriodendDate(Date queryPeriodendDate) {
        this.queryPeriodendDate = queryPeriodendDate;
    }


    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
