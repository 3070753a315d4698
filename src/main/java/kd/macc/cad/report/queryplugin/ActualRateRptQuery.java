/*
 * Builds report rows that compare actual allocation rates with standard rates by period, cost
 * center, cost element and resource. query reads the filter, and init caches the org, cost
 * account, currency and multi-factory flag. The chosen cost centers are split by org duty into
 * basic and auxiliary production: basic rows come from cad_mfgfeeallocco joined with resource data
 * from getResourceDataSet, and auxiliary rows come from cad_auxprodalloc joined with work-related
 * cost drivers. The two sets are unioned, rescaled and given rate differences, then either
 * averaged across periods or extended with period subtotals and a grand total, ordered by the top
 * column. getQFilters fills manuOrgIds, which getResourceDataSet reads later, so filters must be
 * built before resource data is fetched.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.TimeConverter;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 实际费率差异分析表
 */
public class ActualRateRptQuery extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(ActualRateRptQuery.class);
    private static final String TOP ="top";
    private static final String PERIOD_ID ="periodid";
    private static final String COST_CENTER="costcenter";
    private static final String ENTRY_PRODORG = "entryprodorg";
    private static final String ELEMENT="element";
    private static final String SUBELEMENT="subelement";
    /**
     * Set by init from the querydate filter and used as the validity instant for resource rates in
     * getResource and getResourceAtta; it stays null when the filter has no date.
     */
    private Date queryDate =null;
    /**
     * Accounting org id from the filter, 0 when none is chosen; used for the cost type and work
     * center lookups in getResourceDataSet.
     */
    private Long orgId= 0L;
    private Long currencyId = 0L;
    private Long costAccountId = 0L;
    /**
     * True only when the selected cost account has multiple factories enabled. It adds
     * entryprodorg to grouping, ordering and subtotal columns, and makes resource rates match by
     * production org instead of accounting org.
     */
    private Boolean enableMulFactory = Boolean.FALSE;
    // 根据核算组织获取生产组织集合
    private Set<Long> manuOrgIds = new HashSet<>(16);

    /**
     * Group keys for both production branches when multi-factory is off; basic and auxiliary rows
     * share this list, so their columns line up for the union in query.
     */
    private static String[] groupFields = {"org","costaccount","periodid","period","costcenter","costcentername","costdriver","workactivity",
            "element","subelement","resource","resourcetype","costdriverunit","entrycurrency"};
    /**
     * Same keys with entryprodorg after org, used when enableMulFactory is true.
     */
    private static String[] mulGroupFields = {"org","entryprodorg","costaccount","periodid","period","costcenter","costcentername","costdriver","workactivity",
            "element","subelement","resource","resourcetype","costdriverunit","entrycurrency"};
    /**
     * top comes first, so detail and subtotal rows (top 0) sort ahead of the grand total (top 2),
     * and rows within a top value are then ordered by period and cost center.
     */
    private final String[] orderByFields = { TOP, PERIOD_ID, COST_CENTER,ELEMENT,SUBELEMENT };
    /**
     * Multi-factory variant of the sort keys, with entryprodorg placed between cost center and
     * element.
     */
    private final String[] multipleOrderByFields = { TOP, PERIOD_ID, COST_CENTER,ENTRY_PRODORG,ELEMENT,SUBELEMENT };
    /**
     * Group keys for the period-average path. query changes this instance list in place: it adds
     * entryprodorg in multi-factory mode and removes periodid and period before the second
     * aggregation.
     */
    private List<String> groupByAvgProps = Lists.newArrayList(new String[]{"org","costaccount","periodid","period","costcenter","costcentername",
            ELEMENT,SUBELEMENT,"resource","resourcetype","costdriverunit","entrycurrency",TOP,"costdriver" });
    /**
     * Chooses between two outputs with the isperiodavg flag: one row per cost center dimension
     * with rates averaged over periods plus one total row, or per-period detail rows plus a
     * subtotal row per period and a grand total.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable
    {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        Boolean isPeriodAvg = filterInfo.getBoolean("isperiodavg");
        // init must run before getCostCenters and the dataset builders, because they read orgId,
        // currencyId, costAccountId and enableMulFactory from the fields it sets.
        init(filterInfo);
        Map<Long, Long> costCenters = this.getCostCenters(filterInfo);

        List<Long> auxiliaryProduction = new ArrayList<>(10);
        List<Long> basicProduction = new ArrayList<>(10);
        // 辅助生产
        this.groupingCostCenters(costCenters, auxiliaryProduction, basicProduction);
        DynamicObjectCollection mulElements =  filterInfo.getDynamicObjectCollection("mulelement");
        DataSet auxiliaryProductionDataSet =null;
        // Auxiliary rows are built with element and subelement fixed at 0. They are included only
        // when no cost elements are selected in mulelement; otherwise the result holds basic
        // production rows alone.
        if ( CadEmptyUtils.isEmpty(mulElements)) {
            auxiliaryProductionDataSet = getAuxiliaryProductionDataSet(filterInfo,auxiliaryProduction);
        }
        // 基本生产
        DataSet basicProductionDataSet =
            getBasicProductionDataSet(filterInfo,basicProduction);

        // Both branches end with the same group fields followed by collectamt, allocstdamt,
        // actualrate, standardrate and top, which the positional union relies on.
        DataSet resultDataSet = (auxiliaryProductionDataSet == null)? basicProductionDataSet : auxiliaryProductionDataSet.union(basicProductionDataSet);
        String[] fieldNames = resultDataSet.getRowMeta().getFieldNames();
        StringBuilder sb = new StringBuilder();
        // Rebuilds the column list in its original order and rewrites only three columns. The
        // empty-builder checks only decide whether a separating comma is needed.
        for (String fieldName : fieldNames) {
            if ("allocstdamt".equals(fieldName)){
                if (sb.toString().isEmpty()) {
                    sb.append("allocstdamt/60 as allocstdamt");
                }else{
                    sb.append(",allocstdamt/60 as allocstdamt");
                }
            } else if("actualrate".equals(fieldName)) {
                if (sb.toString().isEmpty()) {
                    // The rate expression reads the source allocstdamt, not the rescaled alias.
                    // For example, collectamt 300 with allocstdamt 120 gives 300/(120/60) = 150,
                    // and a zero allocstdamt yields 0 instead of a division by zero.
                    sb.append("case when allocstdamt=0 then 0 else collectamt/(allocstdamt/60) end actualrate");
                }else{
                    sb.append(",case when allocstdamt=0 then 0 else collectamt/(allocstdamt/60) end actualrate");
                }
            } else if("standardrate".equals(fieldName)) {
                if (sb.toString().isEmpty()) {
                    // Putting standardrate on the same scale as actualrate: 2.5 becomes 150, so in
                    // the example above the two rates match.
                    sb.append("standardrate*60 as standardrate");
                }else{
                    sb.append(",standardrate*60 as standardrate");
                }
            }else {
                if (sb.toString().isEmpty()) {
                    sb.append(fieldName);
                } else {
                    sb.append(",").append(fieldName);
                }
            }
        }
        resultDataSet = resultDataSet.select(sb.toString());
        // name is the original column list, so the next select keeps every rescaled column and
        // appends ratediff, which is actualrate minus standardrate rounded to 10 places, and
        // ratediffabs, which is the absolute difference as a percentage text. For example, actual
        // 165 against standard 150 gives "10%", and standardrate 0 gives empty text.
        String name = StringUtils.join(fieldNames, ',');
        // 费率差异、费率差异绝对值%
        resultDataSet = resultDataSet.select(name+",round(actualrate-standardrate,10) ratediff,case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs");
        // Period-average path: it aggregates once per period to get each period's rate, then again
        // across periods to average those rates.
        if (isPeriodAvg){
            // workactivity is not one of the groupByAvgProps keys, so it is dropped before
            // grouping.
            resultDataSet = resultDataSet.removeFields(new String[]{"workactivity"});
            String manuorgField = "";
            if (enableMulFactory){
                // This mutates the shared instance list, so both later groupBy calls in this path
                // include entryprodorg.
                groupByAvgProps.add("entryprodorg");
                manuorgField= "entryprodorg,";
            }
            // First pass, one row per period and dimension: amounts are summed and standardrate is
            // averaged among rows that differ only by fields outside the keys.
            resultDataSet =  resultDataSet.groupBy(groupByAvgProps.toArray(new String[0]))
                    .sum("collectamt").sum("allocstdamt").avg("standardrate").finish();
            // avgactualrate here is the rate for one period: collectamt divided by the allocstdamt
            // that was already divided by 60 earlier. A null or zero quantity yields 0.
            resultDataSet = resultDataSet.select("org,"+manuorgField+"costaccount,periodid,period,costcenter,costcentername,"
                    +ELEMENT+","+SUBELEMENT+",resource,resourcetype,costdriverunit,entrycurrency,top,costdriver,standardrate,collectamt," +
                    "allocstdamt,case when (allocstdamt is null or allocstdamt=0) then 0 else collectamt/allocstdamt end avgactualrate");
            // With the period keys removed, the next grouping merges all periods of the same
            // dimension.
            groupByAvgProps.remove("periodid");
            groupByAvgProps.remove("period");
            // count("periodid") leaves the number of periods in the periodid column, which is why
            // the next select divides by periodid. Period rates 50 and 30 sum to 80 and give 80/2
            // = 40, a mean of rates rather than total amount over total quantity.
            resultDataSet =  resultDataSet.groupBy(groupByAvgProps.toArray(new String[0]))
                    .sum("collectamt").sum("allocstdamt").avg("standardrate").sum("avgactualrate").count("periodid").finish();
            // ratediff and ratediffabs are recomputed from the averaged actual rate, using the
            // same rounding and percentage rules as the detail path.
            resultDataSet = resultDataSet.select("org,"+manuorgField+"costaccount,costcenter,costcentername,"
                    +ELEMENT+","+SUBELEMENT+",resource,resourcetype,costdriverunit,entrycurrency,top,costdriver,collectamt," +
                    "allocstdamt,standardrate,avgactualrate/periodid avgactualrate,round(avgactualrate/periodid-standardrate,10) ratediff,case when standardrate=0 then '' else concat(round(abs(avgactualrate/periodid-standardrate)*100/standardrate,2),'%') end ratediffabs");

            // Appends the single total row (top 2); in this path the label sits in costcenter
            // because the period columns are gone.
            DataSet sumDataSet = dealAvgTotalSumDataSet(resultDataSet);
            resultDataSet = DataSetUtils.union(resultDataSet, sumDataSet);
            // Period columns no longer exist here, so the sort keys omit periodid.
            if (enableMulFactory){
                return resultDataSet.orderBy(new String[] { "top", "costcenter","entryprodorg", "element", "subelement" });
            }
            return resultDataSet.orderBy(new String[] { "top", "costcenter", "element", "subelement" });

        }
        // Detail path: one subtotal row per period and one grand total row are built from copies
        // of the same result.
        DataSet subSumDataSet = dealSubSumDataSet(resultDataSet);
        DataSet sumDataSet = dealTotalSumDataSet(resultDataSet);
        // All three sets share the same column order, and the final sort places each subtotal
        // among its period's rows and the total last.
        DataSet result = DataSetUtils.union(DataSetUtils.union(resultDataSet,subSumDataSet),sumDataSet);
        if (enableMulFactory){
            return result.orderBy(multipleOrderByFields);
        }
        return result.orderBy(orderByFields);
    }

    /**
     * Builds one subtotal row per period. It sums collectamt and allocstdamt, and also sums
     * actualrate and standardrate over all of that period's rows. It puts the localized subtotal
     * label in costcenter, zeroes the other dimensions, takes the currency from the filter and
     * sets top to 0 so the row sorts within its period.
     */
    private DataSet dealSubSumDataSet(DataSet resultDataSet) {
        String CAD_SUBSUMTOTAL = ResManager.loadKDString("小计","ActualRateRptQuery_7", "macc-cad-report");
        // A copy is grouped so that the caller can still use resultDataSet in the unions that
        // follow.
        DataSet dataSet = resultDataSet.copy();
        // In multi-factory mode, an extra zero column keeps the column positions equal to the
        // detail rows for the union.
        String manuorgField = enableMulFactory ? "0 as entryprodorg,":"";
        String selectFields ="0 as org,"+manuorgField+"0 as costaccount,periodid,period,'"+CAD_SUBSUMTOTAL+"'" +
                " as costcenter,'' as costcentername,0 as costdriver,0 as workactivity,0 as element,0 as subelement," +
                "'' as resource,'' as resourcetype,0 as costdriverunit,"+currencyId+
                " as entrycurrency,collectamt,allocstdamt,actualrate,standardrate,(actualrate - standardrate) ratediff,case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        dataSet = dataSet.groupBy(new String[] {"periodid", "period"}).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
                .finish().select(selectFields).addField("0",TOP);
        return dataSet;
    }

    /**
     * 分析表 按期间平均：合计行
     * @param resultDataSet
     * @return
     */
    private DataSet dealAvgTotalSumDataSet(DataSet resultDataSet) {

        // Total row for the period-average path. Grouping by org gives one row per org value, with
        // collectamt, allocstdamt, avgactualrate and standardrate each summed. ratediff is taken
        // from those sums, and top 2 sorts the row after all detail rows.
        String CAD_SUMTOTAL = ResManager.loadKDString("合计","ActualRateRptQuery_8", "macc-cad-report");
        DataSet dataSet = resultDataSet.copy();
        String manuorgField = enableMulFactory ? "0 as entryprodorg,":"";
        String selectFields ="0 as org,"+manuorgField+"0 as costaccount,'"+CAD_SUMTOTAL+"'" +
                " as costcenter,'' as costcentername,0 as costdriver,0 as element,0 as subelement," +
                "'' as resource,'' as resourcetype,0 as costdriverunit,"+currencyId+
                " as entrycurrency,collectamt,allocstdamt,standardrate,avgactualrate,(avgactualrate - standardrate) as ratediff,case when standardrate=0 then '' else concat(round(abs(avgactualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        dataSet = dataSet.groupBy(new String[] {"org"}).sum("collectamt").sum("allocstdamt").sum("avgactualrate").sum("standardrate")
                .finish().select(selectFields).addField("2",TOP);
        return dataSet;
    }

    /**
     * 分析表-全部期间 合计:金额字段为全期累计
     * @param resultDataSet
     * @return
     */
    private DataSet dealTotalSumDataSet(DataSet resultDataSet) {

        // Grand total for the detail path: the label goes into period, periodid is 0 and
        // costcenter is empty. Amounts and both rate columns are summed across every row of each
        // org, and top 2 keeps the row last.
        String CAD_SUMTOTAL = ResManager.loadKDString("合计","ActualRateRptQuery_8", "macc-cad-report");
        DataSet dataSet = resultDataSet.copy();
        String manuorgField = enableMulFactory ? "0 as entryprodorg,":"";
        String selectFields ="0 as org,"+manuorgField+"0 as costaccount,0 as periodid,"+"'"+CAD_SUMTOTAL+"'" +
                " as period,'' as costcenter,'' as costcentername,0 as costdriver,0 as workactivity,0 as element,0 as subelement," +
                "'' as resource,'' as resourcetype,0 as costdriverunit,"+currencyId+
                " as entrycurrency,collectamt,allocstdamt,actualrate,standardrate,(actualrate - standardrate) as ratediff,case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        dataSet = dataSet.groupBy(new String[] {"org"}).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
                .finish().select(selectFields).addField("2",TOP);
        return dataSet;
    }


    /**
     * Basic production rows: allocation lines of the benefiting cost centers, enriched with the
     * resources and standard quantities configured on their cost drivers. Those quantities become
     * standardrate in the final grouping.
     */
    private DataSet getBasicProductionDataSet(FilterInfo filterInfo, List<Long> basicProduction) {
        // getQFilters must run before getResourceDataSet, because in multi-factory mode it fills
        // manuOrgIds, which the resource lookup uses to resolve production orgs.
        QFilter filter= getQFilters(filterInfo,Boolean.TRUE, basicProduction);
        // 费用分类
        DataSet costDriverDataSet = getResourceDataSet(filterInfo);
        // 基本生产费率=分配金额/分配标准量
        DataSet basicProductionDataSet =
            QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getBasicProductionDataSet",
                "cad_mfgfeeallocco",
                "id,org,costaccount,manuorg as entryprodorg,period as periodid,period.name as period,benefcostcenter costcenterid,benefcostcenter.number as costcenter,"
                    + "benefcostcenter.name as costcentername,costdriver as costdriver,element,subelement,0 as workactivity,"
                    + "amount as collectamt,baseunit as costdriverunit,costdriverqty as allocstdamt,actualrate,"+currencyId+" as entrycurrency",
                filter.toArray(), null);
        // 关联费用分类的资源、资源类型及标准用量

        if (!enableMulFactory) {
            // A left join keeps allocation lines with no matching resource configuration, leaving
            // matchpattern, resource, resourcetype and qty null. Rows match on accounting org,
            // cost center id, cost driver and subelement.
            basicProductionDataSet = basicProductionDataSet.join(costDriverDataSet, JoinType.LEFT)
                .on("org", "org").on("costcenterid", "costcenter").on("costdriver", "costdriver")
                .on("subelement", "subelement")
                .select(basicProductionDataSet.getRowMeta().getFieldNames(),
                    new String[] {"matchpattern", "resource", "resourcetype", "qty"})
                .finish();
        }else {
            // In multi-factory mode, the resource set's org column holds production org ids, so it
            // is matched against entryprodorg.
            basicProductionDataSet = basicProductionDataSet.join(costDriverDataSet, JoinType.LEFT)
                .on("entryprodorg", "org").on("costcenterid", "costcenter").on("costdriver", "costdriver")
                .on("subelement", "subelement")
                .select(basicProductionDataSet.getRowMeta().getFieldNames(),
                    new String[] {"matchpattern", "resource", "resourcetype", "qty"})
                .finish();
        }

        // Grouping on every column removes duplicate rows produced by the join.
        basicProductionDataSet =
            basicProductionDataSet.groupBy(basicProductionDataSet.getRowMeta().getFieldNames()).finish();
        // Rows without a cost driver are dropped.
        basicProductionDataSet = basicProductionDataSet.filter("costdriver != null");

        // 按资源设置(sca_resourceuse)过滤有资源的行；核算组织为空时不过滤核算组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        // Only resource-use settings of the basic production cost centers are read, and the org
        // condition is added only when an org is chosen.
        QFilter resourceUsefilter = new QFilter("costcenter", QCP.in, basicProduction);
        resourceUsefilter.and("appnum", QCP.equals, "sca");
        if(org!=null){
            resourceUsefilter.and(new QFilter("org", QCP.equals, org.getLong("id")));
        }
        DataSet resourceUseData =   QueryServiceHelper.queryDataSet("sca_resourceuse","sca_resourceuse", "costcenter,resource",resourceUsefilter.toArray(), null);
        resourceUseData = resourceUseData.groupBy(resourceUseData.getRowMeta().getFieldNames()).finish();
        
        // Rows without a resource pass through unchanged. Rows with a resource survive only if
        // their cost center and resource pair appears in the resource-use settings.
        DataSet resource_is_null = basicProductionDataSet.filter("resource is null");
        DataSet resource_is_not_null = basicProductionDataSet.filter("resource is not null");
        resource_is_not_null = resource_is_not_null.join(resourceUseData, JoinType.INNER).on("costcenterid", "costcenter").on("resource", "resource")
                .select(basicProductionDataSet.getRowMeta().getFieldNames()).finish();
        
        // For drivers matched by resource type, the resource id is replaced with 0. The name
        // lookup then finds nothing for them, and the regrouping below collapses their
        // per-resource rows into one.
        resource_is_not_null = resource_is_not_null.select("id,org,costaccount,entryprodorg,periodid,period,costcenterid,costcenter,costcentername,costdriver"
         +",element,subelement,workactivity,collectamt,costdriverunit,allocstdamt,actualrate,entrycurrency,matchpattern,case when matchpattern='resourcetype' then 0L else resource end resource,resourcetype,qty");
        // This local list shadows the static groupFields. It holds every column except qty, so the
        // grouping below sums qty per allocation line and resource.
        String groupFields= "id,org,costaccount,entryprodorg,periodid,period,costcenterid,costcenter,costcentername,costdriver"
                +",element,subelement,workactivity,collectamt,costdriverunit,allocstdamt,actualrate,entrycurrency,matchpattern,resource,resourcetype";
        basicProductionDataSet = resource_is_null.union(resource_is_not_null);
        basicProductionDataSet =basicProductionDataSet.groupBy(groupFields.split(",")).sum("qty").finish();
        
        // Resource names are read from mpdm_resources without a filter and used only to turn
        // resource ids into display names.
        DataSet resoureMpdm = QueryServiceHelper.queryDataSet("mm","mpdm_resources", "id as resourceid,name as resource",  null, null);
        
        // After the left join, resource holds the name instead of the id. Null names become empty
        // text and null qty becomes 0, so the later concatenation and sums never see null.
        DataSet dataSet = basicProductionDataSet.join(resoureMpdm,JoinType.LEFT).on("resource","resourceid")
                .select(new String[]{"id","org","costaccount","entryprodorg","periodid","period","costcenterid","costcenter","costcentername","costdriver"
                        ,"element","subelement","workactivity","collectamt","costdriverunit","allocstdamt","actualrate","entrycurrency"," matchpattern","resourcetype","qty"},new String[]{"resource"}).finish()
                .select("id,org,costaccount,entryprodorg,periodid,period,costcenterid,costcenter,costcentername,costdriver"
                        +",element,subelement,workactivity,collectamt,costdriverunit,allocstdamt,actualrate,entrycurrency,matchpattern," +
                "case when resource is null then '' else resource end resource,resourcetype,case when qty is null then 0 else qty end qty");
        // 同一分配行的资源名称拼接、数量相加
        DataSet resultDataSet = dealResourceShow(dataSet);
        // sum("qty","standardrate") writes the summed resource quantity into a column named
        // standardrate, which is what the basic production standard rate becomes. top is 0 for all
        // these rows.
        return resultDataSet.groupBy(enableMulFactory?mulGroupFields:ActualRateRptQuery.groupFields).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("qty","standardrate")
                .finish().addField("0", TOP);

    }

    /**
     * Auxiliary production rows: cost allocation lines of the auxiliary cost centers, kept only
     * when their cost driver is linked to a work activity.
     */
    private DataSet getAuxiliaryProductionDataSet(FilterInfo filterInfo, List<Long> basicProduction) {
        // With FALSE, the filter uses costcenter rather than benefcostcenter and skips the element
        // and subelement conditions.
        QFilter filter= getQFilters(filterInfo,Boolean.FALSE, basicProduction);
        // 费用分类
        DataSet costDriverDataSet = getCostDriverDataSet();
        // 辅助生产费率=分配方式取分配金额/分配标准量，分配方式取交互分配取对外视图，其他取内部视图
        DataSet auxiliaryProductionDataSet =
            QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getAuxiliaryProductionDataSet",
                "cad_auxprodalloc",
                "id,org,costaccount,manuorg as entryprodorg,period as periodid,period.name as period,"
                    + "costcenter.number as costcenter,costcenter.name as costcentername,allocmethod,comentity.costdriver as costdriver,"
                    + "0 as element,0 as subelement,'' as resource,'' as resourcetype,0 as standardrate,case when allocmethod!='mutual'then comentity.actualrate else comentity.actualoutrate end actualrate,"
                    + "comentity.baseunit as costdriverunit,comentity.costdriverqty as allocstdamt,comentity.allocamount as collectamt,"
                    + currencyId + " as entrycurrency",
                filter.toArray(), null);

        // 去匹配作业
        DataSet dataSet = auxiliaryProductionDataSet.join(costDriverDataSet,JoinType.LEFT)
                .on("costdriver","costdriver").select(auxiliaryProductionDataSet.getRowMeta().getFieldNames(),
                        new String[]{"workactivity"}).finish();

        // 可能存在配置多个作业的情况，将完整数据组成的行去重，取一条
        dataSet = dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
        // The non-null workactivity condition keeps only lines whose cost driver matched an
        // audited, enabled, work-related driver in the left join.
        dataSet = dataSet.filter("costdriver != null and workactivity != null");

        // standardrate is 0 from the query, so these rows contribute no standard rate. top 0 marks
        // them as detail rows.
        return dataSet.groupBy(enableMulFactory?mulGroupFields:groupFields).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
            .finish().addField("0", TOP);
    }

    /**
     * Audited (status C), enabled cost drivers flagged as related to work. This gives one row per
     * driver and work activity, which the auxiliary branch uses as a match list.
     */
    private DataSet getCostDriverDataSet() {
        QFilter filter= new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isrelatedwork", "=", Boolean.TRUE));
        return QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet", "cad_costdriver",
            "id as costdriver,workactivity.id workactivity", filter.toArray(),
            null);
    }

    /**
     * 获取工序费用分类的维度：资源、资源类型
     * @param filterInfo
     * @return
     */
    private DataSet getResourceDataSet(FilterInfo filterInfo) {
        // 获取表费用分类的：资源（作业资源或设备）、资源类型（作业资源或设备）
        List<QFilter> filter = new ArrayList<>(10);
        // 已审核
        filter.add(new QFilter("status", QCP.equals, "C"));
        // 有效
        filter.add(new QFilter("enable", QCP.equals, "1"));
        // 来源于资源
        filter.add(new QFilter("islinkresource", QCP.equals, Boolean.TRUE));
        // 子页面为资源
        QFilter resTypeFilter = new QFilter("matchpattern", QCP.equals, "resource");
        filter.add(resTypeFilter);
        // Drivers matched by resource: resource is multi-select basedata, so resource.fbasedataid
        // yields one row per selected resource.
        DataSet resourceDataSet =
            QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet", "cad_costdriver",
                "id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype",
                filter.toArray(new QFilter[0]), null);
        // Narrowed to four columns in a fixed order, which the later union with the resource-type
        // rows relies on.
        resourceDataSet = resourceDataSet.select("costdriver,matchpattern,resource,resourcetype");

        // 子页面为资源类型
        filter.remove(resTypeFilter);
        // The same filter list is reused. Removing the earlier filter instance and adding this one
        // swaps only the matchpattern condition.
        resTypeFilter = new QFilter("matchpattern", QCP.equals, "resourcetype");
        filter.add(resTypeFilter);
        DataSet resourceTypeDataSet =
            QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet", "cad_costdriver",
                "id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype",
                filter.toArray(new QFilter[0]), null);
        resourceTypeDataSet = resourceTypeDataSet.select("costdriver,matchpattern,resource,resourcetype");
        // Expands each resource-type driver into one row per concrete resource of those types, so
        // both sets can be joined to rates by resource id.
        resourceTypeDataSet = dealMulSourceType(resourceTypeDataSet);
        // 获取核算组织的实际的制造组织集合
        Boolean isQueryPeriod = isQueryByPeriod();
        // The cost type mapping and the cost center to work center map use the current time for
        // validity, not the query date or period.
        DataSet manuOrgAndCostTypeDataSet =
            getManuOrgAndCostTypeDataSet(orgId, manuOrgIds, costAccountId, enableMulFactory, new Date());
        // 获取成本中心对应的工作中心
        DataSet costWorkCenterDataSet = getCostWorkCenterDataSet(orgId, new Date());
        // Period mode builds rates for each period in the range and averages them; date mode takes
        // the rates valid at queryDate once.
        if (isQueryPeriod) {
            DynamicObject startPeriod = filterInfo.getDynamicObject("queryperiod");
            DynamicObject endPeriod = filterInfo.getDynamicObject("queryperiodend");
            // 按期间查
            List<Object> queryPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            DataSet resDataSet = null;
            // Each iteration produces the rates valid in one period, tagged with that period id so
            // that the number of periods per resource can be counted later.
            for (Object queryPeriodId : queryPeriodIds) {
                DataSet dataSet;
                // Period ids arrive as Object and are converted through their string form.
                Long periodId = Long.valueOf(queryPeriodId + "");
                // 资源
                String queryFileds =
                    "id,effectdate,workcenter,resource.id as resource,calcbasis,resourceunit,qty,0 as workactivity,costtype,"
                        + "element,subelement," + periodId + " as period";
                // The period column is a constant holding this period's id, added to every rate
                // row of the iteration.
                DataSet resourcedataSet = getResource(isQueryPeriod, queryFileds, periodId);
                // 资源辅料
                String queryAttaFileds =
                    "id,effectdate,workcenter,resource.id as resource,calcbasis,resourceunit,entryentity.attaqty qty,0 as workactivity,costtype,"
                        + "entryentity.attaelement element,entryentity.attasubelement subelement," + periodId + " as period";
                DataSet resourceAtta = getResourceAtta(isQueryPeriod, queryAttaFileds, periodId);

                // Main rate entries and auxiliary-material entries share the same select layout,
                // so they can be unioned directly.
                resourcedataSet = resourcedataSet.union(resourceAtta);
                // 过滤出匹配的工价维度信息
                dataSet =
                    manuOrgAndCostTypeDataSet.copy()
                        .join(resourcedataSet, JoinType.INNER).on("costtype", "costtype")
                        .select(
                            new String[]{"id", "effectdate", "workcenter", "resource", "calcbasis", "resourceunit", "qty",
                                "workactivity", "element", "subelement"},
                            new String[]{"org", "costtype"})
                        .finish();
                // 获取作业中心
                dataSet =
                    dataSet
                        .join(costWorkCenterDataSet.copy(), JoinType.INNER)
                        .on("workcenter", "workcenter")
                        .select(dataSet.getRowMeta().getFieldNames(),
                            new String[]{"costcenter"})
                        .finish();
                // 取生效日最新的数据
                String queryPeriodGroups = "resource,org,costcenter";
                String queryPeriodFields = queryPeriodGroups + ",effectdate";
                // For each resource, org and cost center, the latest effectdate within the period
                // is found, and the join below keeps only the rows carrying it. For example, rates
                // effective on the 1st and the 15th keep only the 15th.
                DataSet calcQueryPeriodDataSet =
                    dataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(","))
                        .max("effectdate").finish();
                dataSet = dataSet
                        .join(calcQueryPeriodDataSet, JoinType.INNER)
                        .on("org", "org")
                        .on("resource", "resource")
                        .on("costcenter", "costcenter")
                        .on("effectdate", "effectdate")
                        .select(dataSet.getRowMeta().getFieldNames(),null)
                        .finish();
                // After effectdate is removed, identical rows are collapsed.
                dataSet = dataSet.removeFields(new String[]{"effectdate"});
                dataSet = dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
                // The first period starts the accumulated set; later periods are unioned onto it.
                if (resDataSet == null) {
                    resDataSet = dataSet;
                }else {
                    resDataSet = DataSetUtils.union(resDataSet, dataSet);
                }
            }
            // resDataSet is null when the period range produced no ids, and then the cost-driver
            // rows are returned without rate data.
            if (resDataSet !=null){
                // 各期间数量取平均
                resDataSet =
                    resDataSet.groupBy(
                        new String[]{"resource", "costcenter", "calcbasis", "resourceunit", "workactivity", "costtype",
                            "element", "subelement", "org"}).sum("qty").count("period").finish();
                 // Dividing by the count of periods averages the quantity only over periods where
                 // a rate existed: 10 and 14 over two periods give 12.
                 resDataSet = resDataSet.select("resource,costcenter,calcbasis,resourceunit,workactivity,costtype,element,subelement,qty/period qty,org");
                // 效率
                 DataSet transUnitDataSet = this.getTransUnitDataSet(resDataSet.copy());
                 resDataSet =
                     resDataSet.join(transUnitDataSet, JoinType.LEFT).on("resourceunit", "resourceunit")
                         .select(resDataSet.getRowMeta().getFieldNames(), new String[] {"transunitqty"}).finish();
                 // When no conversion factor exists, qty is kept as it is; otherwise it is scaled
                 // by transunitqty/60. For example, qty 3 with factor 120 becomes 6.
                 resDataSet = resDataSet.select("resource,costcenter,calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,workactivity,element,subelement,org,costtype");

                // Resource-matched and type-matched drivers are combined before the join with
                // rates.
                resourceDataSet = resourceDataSet.union(resourceTypeDataSet);
                // 根据资源去关联费率维度
                resourceDataSet =
                        resourceDataSet.join(resDataSet, JoinType.LEFT).on("resource", "resource")
                                .select(resourceDataSet.getRowMeta().getFieldNames(),
                                        new String[]{"qty", "workactivity", "org", "costcenter", "element","subelement"})
                                .finish();
                // Duplicates created by the left join are collapsed before summing.
                resourceDataSet = resourceDataSet.groupBy(resourceDataSet.getRowMeta().getFieldNames()).finish();

                // Quantities are summed per driver dimension. org>0 drops drivers whose left join
                // found no rate row, because those rows carry no org.
                resourceDataSet = resourceDataSet.groupBy(
                        new String[]{"costdriver", "matchpattern", "resource", "resourcetype", "workactivity", "org", "costcenter","element","subelement"})
                        .sum("qty").finish().filter("org>0");
             }
        }else {
            // Date mode passes no period id, so both queries use the queryDate validity window.
            DataSet resourcedataSet = getResource(false, "id,effectdate,workcenter,resource.id as resource,calcbasis,resourceunit,qty,0 as workactivity,costtype,element,subelement",
                null);
            DataSet resourceAtta = getResourceAtta(isQueryPeriod, "id,effectdate,workcenter,resource.id as resource,calcbasis,resourceunit,entryentity.attaqty qty,0 as workactivity,costtype,entryentity.attaelement element,entryentity.attasubelement subelement",
                    null);

            resourcedataSet = resourcedataSet.union(resourceAtta);
            // Rates are kept only for cost types mapped to the relevant org; in multi-factory mode
            // the org column holds the production org.
            DataSet dataSet = manuOrgAndCostTypeDataSet.join(resourcedataSet, JoinType.INNER).on("costtype", "costtype")
                    .select(
                            new String[]{"id", "effectdate", "workcenter", "resource", "calcbasis", "resourceunit", "qty",
                                    "workactivity", "element", "subelement"},
                            new String[]{"org", "costtype"}).finish();
            // The inner join keeps only rates whose work center maps to a basic production cost
            // center, or whose work center is 0 when the fallback map is used.
            dataSet = dataSet.join(costWorkCenterDataSet, JoinType.INNER).on("workcenter", "workcenter")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] {"costcenter"}).finish();
            //去日期维度
            dataSet = dataSet.removeFields(new String[]{"effectdate"});
            // In this mode, rows that differ only by effectdate are merged rather than reduced to
            // the latest date.
            DataSet resDataSet = dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
            // 获取效率
            DataSet transUnitDataSet = this.getTransUnitDataSet(resDataSet.copy());
            resDataSet =
                    resDataSet.join(transUnitDataSet, JoinType.LEFT).on("resourceunit", "resourceunit")
                            .select(resDataSet.getRowMeta().getFieldNames(), new String[] {"transunitqty"}).finish();
            // Same unit conversion as in period mode.
            resDataSet = resDataSet.select("resource,costcenter,calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,workactivity,element,subelement,org,costtype");

            // 合并按资源和按资源类型匹配的费用分类
            resourceDataSet = resourceDataSet.union(resourceTypeDataSet);

            // 根据资源去关联费率维度
            resourceDataSet =
                    resourceDataSet.join(resDataSet, JoinType.LEFT).on("resource", "resource")
                            .select(resourceDataSet.getRowMeta().getFieldNames(),
                                    new String[]{"qty", "workactivity", "org", "costcenter", "element","subelement"})
                            .finish();
            // Duplicates created by the left join are collapsed before summing; org>0 below drops
            // drivers without a matched rate.
            resourceDataSet = resourceDataSet.groupBy(resourceDataSet.getRowMeta().getFieldNames()).finish();

            resourceDataSet = resourceDataSet.groupBy(
                    new String[]{"costdriver", "matchpattern", "resource", "resourcetype", "workactivity", "org", "costcenter","element","subelement"})
                    .sum("qty").finish().filter("org>0");
        }
        return resourceDataSet;
    }

    /**
     * 获取效率维度数据集
     * @param resDataSet
     * @return
     */
    private DataSet getTransUnitDataSet(DataSet resDataSet) {

        // Distinct non-empty resource units are collected. The loop consumes the passed dataset,
        // which is why callers pass a copy.
        Set<Long> resUnits = new HashSet<>(10);
        Long costType = Long.valueOf(0);
            while (resDataSet.hasNext()){
                Row row = resDataSet.next();
                Long resourceunit = row.getLong("resourceunit");
                if (CadEmptyUtils.isEmpty(resourceunit)){
                    continue;
                }
                if (CadEmptyUtils.isEmpty(costType)) {
                    costType = row.getLong("costtype");
                }
                resUnits.add(resourceunit);
            }
            List<Object[]> objectList = new ArrayList<>(10);
            for (Long resUnit : resUnits) {
                // 获取效率数据
                BigDecimal minuteQty =
                        TimeConverter.convertPriceByConversionFactor(resUnit, 9L, new BigDecimal(60));
                // Each unit produces one row: the unit id, and the value TimeConverter returns for
                // 60 with that unit and the fixed conversion argument. This value becomes
                // transunitqty.
                Object[] object = new Object[2];
                object[0]= resUnit;
                object[1]=minuteQty;
                objectList.add(object);
            }
            // Column order must match the Object[] layout built above: the unit first, the factor
            // second.
            return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), this.getTransUnitRowMeta());
    }

    /**
     * 获取效率级数据源行信息
     * @return
     */
    private RowMeta getTransUnitRowMeta() {
        // Row layout for the conversion table, joined by resourceunit in getResourceDataSet.
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("resourceunit", DataType.LongType));
        field.add(new Field("transunitqty", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Resource-type drivers store a comma-separated list of type letters. Each letter becomes its
     * own row, the letters are mapped to resource entity names, and each row is expanded to all
     * resources of that item class type. The original list is kept as a display string in
     * resourcetype.
     */
    private DataSet dealMulSourceType(DataSet resourceTypeDataSet) {
        // 将资源类型列表 拆分成字符串
        List<Object[]> datasetlist= new ArrayList<>(10);
        // realresourcetype is appended after the four selected columns, so it sits at index 4 and
        // resourcetype at index 3.
        resourceTypeDataSet = resourceTypeDataSet.addField("resourcetype","realresourcetype");
        RowMeta rowMeta = resourceTypeDataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Row row : resourceTypeDataSet) {
            String resourcetype= row.getString("resourcetype");
            // A leading comma is stripped before splitting: ",A,E" becomes "A,E" and yields two
            // rows, each with the same joined display names.
            if (resourcetype.charAt(0) == ',') {
                resourcetype = resourcetype.substring(1);
            }
            String[] types = resourcetype.split(",");
            String realResourceType = this.getResTypeName(types);
            for (String str : types) {
                if (CadEmptyUtils.isEmpty(str)){
                    continue;
                }
                Object[] rowData = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    // 普通字段
                    Object val = row.get(i);
                    rowData[i] = val;
                }
                // Each output row copies the input row, then overwrites the type code with one
                // letter and the display column with the joined names.
                rowData[3] = str;
                rowData[4] = realResourceType;
                datasetlist.add(rowData);
            }
        }
        // Letters A to E are mapped to the entity names shown. Any other letter becomes null and
        // finds no match in the inner join below.
        resourceTypeDataSet =
                Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta).select("costdriver,matchpattern,resource," +
                "case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then " +
                        "'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,realresourcetype");
        // 根据资源类型关联查询资源
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm",
                "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null,null);
        // The inner join turns each type into one row per resource whose entry item class type
        // equals the mapped name.
        resourceTypeDataSet = resourceTypeDataSet.join(resoureAndType, JoinType.INNER).on("resourcetype", "resourcetype")
                .select(resourceTypeDataSet.getRowMeta().getFieldNames(), new String[]{"resourceid"}).finish();
        // 去重后
        resourceTypeDataSet = resourceTypeDataSet.groupBy(new String[]{"costdriver", "matchpattern", "resourceid","realresourcetype"}).finish()
                .select("costdriver,matchpattern,resourceid resource,realresourcetype resourcetype");
        // After grouping on driver, resource and display name, resource holds the concrete
        // resource id and resourcetype holds the display text.
        return resourceTypeDataSet;
    }

    /**
     * Builds the display text for a list of type letters. A full-width comma is added before each
     * name, and unknown letters add only the comma. For "A","E" the result is the two localized
     * names joined by one full-width comma.
     */
    private String getResTypeName(String[] types) {
        StringBuilder realType= new StringBuilder();
        for (String str : types) {
            realType.append("，");
            switch (str) {
                case "A":
                    realType.append(ResManager.loadKDString("设备资源", "ActualRateRptQuery_2", "macc-cad-report"));
                    break;
                case "B":
                    realType.append(ResManager.loadKDString("工具资源", "ActualRateRptQuery_3", "macc-cad-report"));
                    break;
                case "C":
                    realType.append(ResManager.loadKDString("工装资源", "ActualRateRptQuery_4", "macc-cad-report"));
                    break;
                case "D":
                    realType.append(ResManager.loadKDString("模具资源", "ActualRateRptQuery_5", "macc-cad-report"));
                    break;
                case "E":
                    realType.append(ResManager.loadKDString("制造人员", "ActualRateRptQuery_6", "macc-cad-report"));
                    break;
                default:
            }
        }
        // substring(1) removes the leading full-width comma added by the first iteration.
        return realType.toString().substring(1);
    }

    /**
     * 按照成本中心的组织职能对其进行分组
     * @param costCenters
     * @param auxiliaryProduction
     * @param basicProduction
     */
    private void groupingCostCenters(Map<Long, Long> costCenters,List<Long> auxiliaryProduction,List<Long> basicProduction) {
        // With an empty map, both output lists stay empty.
        if (CadEmptyUtils.isEmpty(costCenters)){
            return;
        }
        for (Map.Entry<Long, Long> costCenter : costCenters.entrySet()) {
            Long costCenterId = costCenter.getKey();
            // The value compared is the orgduty read in getCostCenters: 4 goes to basic
            // production, and every other value goes to auxiliary production.
            Long orgduty = costCenter.getValue();
            // 若组织职能属于基本生产，则插入basicProduction
            if (orgduty == 4L) {
                basicProduction.add(costCenterId);
            }else { // 属于辅助生产
                auxiliaryProduction.add(costCenterId);
            }
        }
    }

    /**
     * 获取本核算组织下的工序集合中的工序
     * @param filterInfo
     * @return
     */
    private Map<Long , Long> getCostCenters(FilterInfo filterInfo) {
        // Returns cost center id mapped to orgduty, limited to the chosen accounting org: either
        // the explicitly selected cost centers, or, when none are selected, those whose duty
        // number is "4" or "5".
        Map<Long,Long> costCenters = new HashMap<>(16);
        // 选择工序
        DynamicObjectCollection mulCostCenters = filterInfo.getDynamicObjectCollection("mulcostcenter");
        Set<Long> costCenterIds  = new HashSet<>(10);
        if (!CadEmptyUtils.isEmpty(mulCostCenters)){
            mulCostCenters.forEach(p->{
                costCenterIds.add(p.getLong("id"));
            });
        }
        // 选择核算组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        // The org filter must be set; it is read here without a null check.
        QFilter orgFilter = new QFilter("accountorg", QCP.equals, org.getLong("id"));
        // 若工序为空，则采用组织职能为基本生产和辅助生产的工序；若不为空，则直接采用成本中心集合
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            orgFilter.and(new QFilter("id", QCP.in,costCenterIds));
        }else {
            orgFilter.and(new QFilter("orgduty.number", QCP.in,new String[] {"4","5"} ));
        }

        DynamicObjectCollection costCenterColls = QueryServiceHelper.query("bos_costcenter",
                "id,orgduty as orgduty", new QFilter[] {orgFilter});
        costCenterColls.forEach(p->{
            // Ids are unique keys, so a repeated id would only overwrite its own duty.
            Long l = costCenters.put(p.getLong("id"),p.getLong("orgduty"));
        });
        return costCenters;
    }

        /**
         * 获取构造的数据集(分录辅助生产成本分配)过滤条件
         * @param filterInfo
         * @param isBaseAllocType 是基本生产费率
         * @param costCenters
         * @return
         */
    private QFilter getQFilters(FilterInfo filterInfo,Boolean isBaseAllocType,List<Long> costCenters) {
        // appnum is used only for the production-org permission lookup below.
        String appId = filterInfo.getString("appnum");

        // 工序:基本费率是受益工序、辅助生产费率是工序
        QFilter filter = new QFilter("costcenter", QCP.in, costCenters);
        // Basic production filters on the benefiting cost center, auxiliary on the allocating cost
        // center.
        if (isBaseAllocType){
            filter = new QFilter("benefcostcenter", QCP.in, costCenters);
        }
        // 组织
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null) {
            filter.and(new QFilter("org", QCP.equals, org.getLong("id")));
        }
        // 成本账簿
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null) {
            filter.and(new QFilter("costaccount", QCP.equals, costaccount.getLong("id")));
        }
        // 开始/结束期间 辅助生产成本分配=期间period；基本生产费用分配单=期间period
        DynamicObject startperiod = filterInfo.getDynamicObject("startperiod");
        DynamicObject endperiod = filterInfo.getDynamicObject("endperiod");
        // The period range applies only when both ends are chosen, and compares period ids
        // inclusively at both ends.
        if (startperiod != null && endperiod != null) {
            filter.and(new QFilter("period", QCP.large_equals, startperiod.getLong("id")));
            filter.and(new QFilter("period", QCP.less_equals, endperiod.getLong("id")));
        }
        // 生产组织
       DynamicObjectCollection prodorgs = filterInfo.getDynamicObjectCollection("mulprodorg");
        // In multi-factory mode the filter uses either the selected production orgs or, when none
        // are selected, those the user may access for the org. Each call adds them to manuOrgIds;
        // the set removes repeats across the two branch calls.
        if (enableMulFactory && prodorgs != null) {
            List<Long> manuOrgList = new ArrayList<>(16);
            prodorgs.forEach(p -> {
                manuOrgList.add(p.getLong("id"));
            });
            filter.and(new QFilter("manuorg", QCP.in, manuOrgList));
            manuOrgIds.addAll(manuOrgList);
        } else if (enableMulFactory && org != null) {
            String entityId = filterInfo.getString("entityId");
            List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), entityId, appId);
            filter.and(new QFilter("manuorg", QCP.in, manuOrg));
            manuOrgIds.addAll(manuOrg);
        }
        // The auxiliary filter stops here because those rows have no cost element to filter.
        if (!isBaseAllocType){
            return filter;
        }
        //成本要素
        List<Long> elements = new ArrayList<>(10);
        List<Long> subElements = new ArrayList<>(10);
        DynamicObjectCollection mulElements =  filterInfo.getDynamicObjectCollection("mulelement");
        // Element and subelement conditions are added only for non-empty selections.
        if (!CadEmptyUtils.isEmpty(mulElements)){
            mulElements.forEach(p->{
                elements.add(p.getLong("id"));
            });
        }
        DynamicObjectCollection mulSubElements =  filterInfo.getDynamicObjectCollection("mulsubelement");
        if (mulSubElements != null && mulSubElements.size() >0){
            mulSubElements.forEach(p->{
                subElements.add(p.getLong("id"));
            });
        }
        if (!CadEmptyUtils.isEmpty(elements)){
            filter.and(new QFilter("element", QCP.in, elements));
        }
        if (!CadEmptyUtils.isEmpty(subElements)){
            filter.and(new QFilter("subelement", QCP.in, subElements));
        }
        return filter;
    }

    /**
     * 初始化基本参数value
     *
     * @param filterInfo
     */
    private void init(FilterInfo filterInfo) {
        // Fields keep their initial values when the matching filter entry is absent: 0 for ids and
        // FALSE for the multi-factory flag.
        queryDate = filterInfo.getDate("querydate");
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org != null){
            orgId = org.getLong("id");
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount != null){
            costAccountId = costaccount.getLong("id");
            // The multi-factory flag depends on the cost account, so without a cost account every
            // query runs in single-factory mode.
            enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));
        }
        if (currency != null){
            currencyId = currency.getLong("id");
        }
    }

    /**
     * 判断是否是期间核算
     * @return
     */
    private Boolean isQueryByPeriod() {
        // 参数存在核算日期，则是按日期计算，否则是期间
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        // Any querydate forces date mode. Period mode needs a queryperiod with a non-zero id.
        Date queryDate = filterInfo.getDate("querydate");
        if (queryDate != null) {
            return Boolean.FALSE;
        }
        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
        if (queryPeriod == null) {
            return Boolean.FALSE;
        }
        Long queryPeriodId = queryPeriod.getLong("id");
        if (!(queryPeriodId != 0L)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 按生效日查询资源费率
     * @param isQueryPeriod 是否按期间核算
     * @param selectFields
     * @param periodId
     * @return
     */
    private DataSet getResource(Boolean isQueryPeriod, String selectFields, Long periodId) {
        String algoKey = "kd.macc.cad.report.queryplugin.ActualRateRptQuery#getResourceDataSet";
        // Shared conditions: cost type type "0", bill status C, and effectdate ≤ queryDate ≤
        // expdate.
        QFilter costTypeFilter = new QFilter("costtype.type", QCP.equals, "0");
        QFilter statusFilter= new QFilter("billstatus", QCP.equals, "C");
        QFilter timeFilter = new QFilter("effectdate", QCP.less_equals, queryDate);
        timeFilter.and("expdate", QCP.large_equals, queryDate);
        // In period mode, the date window is replaced by the filter CostUpdateHelper builds from
        // the period's start and end times; if those times are null, the date window stays.
        if (isQueryPeriod) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (periodtime !=null)
                timeFilter = CostUpdateHelper.getPeriodQFilter(periodtime);
        }
        return QueryServiceHelper.queryDataSet(algoKey,"cad_resourcerate",selectFields,
                new QFilter[] {costTypeFilter, statusFilter, timeFilter}, null);
    }

    /**
     * 按生效日查询资源费率辅助分录
     * @param isQueryPeriod
     * @param selectFields
     * @param periodId
     * @return
     */
    private DataSet getResourceAtta(Boolean isQueryPeriod, String selectFields, Long periodId) {
        // Same conditions as getResource. The caller's select fields read entryentity columns, so
        // the result has one row per auxiliary-material entry.
        String algoKey = "kd.macc.cad.report.queryplugin.ActualRateRptQuery#getResourceDataSet";
        QFilter costTypeFilter = new QFilter("costtype.type", QCP.equals, "0");
        QFilter statusFilter= new QFilter("billstatus", QCP.equals, "C");
        QFilter timeFilter = new QFilter("effectdate", QCP.less_equals, queryDate);
        timeFilter.and("expdate", QCP.large_equals, queryDate);
        if (isQueryPeriod) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (periodtime !=null)
                timeFilter = CostUpdateHelper.getPeriodQFilter(periodtime);
        }
        return QueryServiceHelper.queryDataSet(algoKey,"cad_resourcerate",selectFields,
                new QFilter[] {costTypeFilter, statusFilter, timeFilter}, null);

    }

    /**
     * Merges rows sharing an allocation id into one. Resource names are joined with a full-width
     * comma and qty values are summed, so "A" qty 2 and "B" qty 3 become "A，B" with qty 5.
     */
    private DataSet dealResourceShow(DataSet dataSet) {
        Map<Long,Object[]> resultMap = new HashMap<>(16);
        RowMeta rowMeta = dataSet.getRowMeta();
        int len = rowMeta.getFields().length;
        String[] fieldNames = rowMeta.getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long id = row.getLong("id");
            Object[] objs = new Object[len];
            // The first row seen for an id is stored as a full copy; later rows change only
            // resource and qty.
            if (!resultMap.containsKey(id)) {
                for (int i = 0; i < len; i++) {
                    objs[i] = row.get(i);
                }
                resultMap.put(id,objs);
            }else {
                Object[] objects = resultMap.get(id);
                for (int i = 0; i < len; i++) {
                    if ("resource".equals(fieldNames[i])){
                        String oldRes =(String) objects[i];
                        String res =row.getString(i);
                        if (!CadEmptyUtils.isEmpty(res)){
                            // Empty names are skipped, so a row without a resource adds neither
                            // text nor comma.
                            res = oldRes + "，" + res;
                            objects[i] = res;
                            logger.info("对应资源字段-原始值：{},现在值：{},结果：{}",oldRes,res,res);
                        }
                    }else if ("qty".equals(fieldNames[i])){
                        BigDecimal qty =row.getBigDecimal(i);
                        BigDecimal oldQty =(BigDecimal) objects[i];
                        if (qty != null) {
                            // A null incoming qty leaves the stored value unchanged; a null stored
                            // value is replaced by the incoming one.
                            qty = oldQty == null ? qty : oldQty.add(qty);
                            objects[i] = qty;
                            logger.info("标准费率字段-原始值：{},现在值：{},结果：{}",oldQty,qty,qty);
                        }
                    }
                }
                resultMap.put(id,objects);
            }
        }
        Collection<Object[]> values = resultMap.values();
        // HashMap iteration order is not the input order; the callers group the result, so row
        // order does not matter.
        return Algo.create("macc.cad.rpt").createDataSet(values.iterator(),rowMeta);
    }



    /**
     * 获取组织与费用类型数据集
     *
     * @param orgId
     * @param manuOrgIds
     * @param costAccountId
     * @param isMulFactory
     * @return
     */
    private DataSet getManuOrgAndCostTypeDataSet(Long orgId, Set<Long> manuOrgIds, Long costAccountId, Boolean isMulFactory, Date date) {
        // Maps cost types to orgs. Single-factory mode returns the accounting-org mapping
        // directly; multi-factory mode links each production org to its inventory orgs and takes
        // their cost types.
        DataSet costTypeDataSet = getCostTypeDataSet(orgId, costAccountId, isMulFactory, date);
        if (!isMulFactory) {
            return costTypeDataSet;
        }
        DataSet invOrgDataSet = getInvOrgDataSetByProOrgs(manuOrgIds);
        // Links production orgs to cost types through the inventory org and keeps the production
        // org as the result's org.
        DataSet result = invOrgDataSet.join(costTypeDataSet, JoinType.INNER)
                .on("invorg", "invorg").select(new String[] {"manuorg"}, new String[] {"costtype"}).finish();
        // Duplicates are removed, and manuorg is renamed to org so both modes expose the same org
        // and costtype columns.
        return result.groupBy(result.getRowMeta().getFieldNames()).finish().select("manuorg as org,costtype");
    }

    /**
     * 获取作业中心
     *
     * @param orgId
     * @param date
     * @return
     */
    private DataSet getCostWorkCenterDataSet(Long orgId, Date date) {
        // Enabled cost centers of the org with orgduty 4 are read first; their work-center source
        // maps, valid at the given date, give the work center ids.
        QFilter filter = new QFilter("accountorg", QCP.equals, orgId);
        filter.and(new QFilter("orgduty", QCP.equals, Long.valueOf(4)));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        DynamicObjectCollection csObjs = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[] {filter});
        List<Long> costCenterIds = DynamicObjectHelper.getIdList(csObjs, "id");
        QFilter srcFilter = new QFilter("costcenter", QCP.in, costCenterIds);
        srcFilter.and(new QFilter("entryentity.sourcetype", QCP.equals, "mpdm_workcentre"));
        // Validity includes the effect date and excludes the expiry date.
        srcFilter.and(new QFilter("effectdate", QCP.less_equals, date));
        srcFilter.and(new QFilter("expdate", QCP.large_than, date));
        DataSet dataSet =
            QueryServiceHelper.queryDataSet("getCostWorkCenterDataSet", "bos_costcentersourcemap",
                "costcenter,entryentity.sourcedata.id workcenter", new QFilter[] {srcFilter}, null);
        // Without any mapping, each cost center is returned with workcenter 0, so only rate rows
        // whose workcenter is 0 can join.
        if (dataSet.isEmpty()) {
            return QueryServiceHelper.queryDataSet("getCostWorkCenterDataSet", "bos_costcenter",
                "id costcenter,0L workcenter", new QFilter[] {filter}, null);
        }
        return dataSet;
    }

    /**
     * 获取费用属性
     *
     * @param orgId
     * @param costAccountId
     * @param isMulFactory
     * @return
     */
    private DataSet getCostTypeDataSet(Long orgId, Long costAccountId, Boolean isMulFactory, Date date) {
        // The cost account always filters; the calculation org is added only in single-factory
        // mode, where the caller uses org directly.
        QFilter filter = new QFilter("costaccount", QCP.equals, costAccountId);
        if (!isMulFactory) {
            filter.and(new QFilter("calorg", QCP.equals, orgId));
        }
        QFilter timeFilter = new QFilter("effectdate", QCP.less_equals, date);
        timeFilter.and("invaliddate", QCP.large_than, date);
        DataSet dataSet =
            QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery.getCostTypeDataSet", "cal_bd_costtypeorg",
                "calorg org,storageorgunit invorg,costaccount,costtype", new QFilter[] {filter, timeFilter}, null);
        // Grouping on every column removes duplicate rows.
        return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
    }

    /**
     * 根据生产组织集合构造库存组织集合
     *
     * @param manuOrgIds
     * @return
     */
    private DataSet getInvOrgDataSetByProOrgs(Set<Long> manuOrgIds) {
        // Builds manuorg-invorg pairs from OrgUnitServiceHelper.getAllToOrg for each production
        // org; orgs with no related org add no rows.
        List<Object[]> objectList = new ArrayList<>();
        for (Long manuOrgId : manuOrgIds) {
            List<Long> invOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
            for (Long invOrg : invOrgs) {
                Object[] object = new Object[2];
                object[0] = manuOrgId;
                object[1] = invOrg;
                objectList.add(object);
            }
        }
        return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), this.getProAndInvOrgRowMeta());
    }

    /**
     * 获取制造和库存组织关联信息的行信息
     *
     * @return
     */
    private RowMeta getProAndInvOrgRowMeta() {
        // Column order must match the Object[] layout built in getInvOrgDataSetByProOrgs.
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("manuorg", DataType.LongType));
        field.add(new Field("invorg", DataType.LongType));
        return new RowMeta(field.toArray(new Field[0]));
    }

}
