/*
 * Builds a report dataset that compares actual cost-driver rates with standard rates. Actual rates
 * come from manufacturing fee allocation records, and standard rates come from resource rate
 * bills. query calls init first, because the currency id and multi-factory flag it stores change
 * field lists, join keys and how cost types are resolved in every later step. Actual rows get work
 * centers from cost-center mappings and resources from cost-driver settings. Standard rows are
 * limited to those resources, converted by resource unit and left-joined onto the actual rows.
 * Subtotals or grand totals are then unioned on, and everything is sorted by the top marker.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * Report list data plugin: the framework calls query with the report filter. Instance fields hold
 * per-query state set by init, which changes each one only when the matching filter value is
 * present; otherwise they keep their value (0 and false on a new instance).
 */
public class ActualRateAnalyRptQuery extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(ActualRateAnalyRptQuery.class);

    /**
     * Currency id from the filter. It is written as a literal into the entrycurrency column of the
     * actual-rate query and of every subtotal and total row. It stays 0 when no currency is
     * chosen.
     */
    private Long currencyId = 0L;

    /**
     * True when the chosen cost account has multi-factory enabled. It adds entryprodorg to
     * groupings, selects and sort keys, and joins standard rates on entryprodorg instead of org.
     * It also narrows fee records by production org and resolves cost types through
     * production-to-inventory org links.
     */
    private Boolean enableMulFactory = Boolean.FALSE;

    /**
     * Steps run in a fixed order. init sets the fields the others read, and the cost-type dataset
     * must exist before standard rates are looked up. The actual-rate dataset is passed to
     * getStdRateDataSet so that only resources occurring on actual rows get standard rates. Detail
     * rows carry top 0 and grand totals carry top 2, so ordering by top puts every grand total
     * after the details.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        init(filterInfo);
        // The cost centers resolved here feed both the fee query filter and the work-center
        // mapping lookup.
        Set<Long> costCenters = getCostCenters(filterInfo);
        //获取中间表数据
        DataSet manuOrgAndCostTypeDataSet = getManuOrgAndCostTypeDataSet(filterInfo, new Date());
        // copy() is needed because reading rows consumes a DataSet, and the original is still used
        // by getStdRateDataSet.
        Set<Long> costTypeIds = getCostTypeIds(manuOrgAndCostTypeDataSet.copy());
        DataSet actRateDataSet = getActRateDataSet(filterInfo, costCenters);
        // manuOrgAndCostTypeDataSet supplies the org that each cost type's standard rates are
        // attributed to. The result may be null, in which case the join step returns the actual
        // rows as they are.
        DataSet stdRateDataSet = getStdRateDataSet(filterInfo, costTypeIds, manuOrgAndCostTypeDataSet, actRateDataSet);
        // When set, both the actual and standard sides are collapsed to one row per key over the
        // whole period range, carrying period 0, instead of one row per period.
        boolean showPeriodSum = filterInfo.getBoolean("showperiodsum"); //显示期间合计
        // Chooses how actual rates across periods are combined. avg averages the per-period rates,
        // while weightavg divides the summed amount by the summed quantity.
        String actPeriodSum = filterInfo.getString("actperiodsum");
        //实际费率率关联标准费率
        DataSet resultDataSet = joinActAtdRateDataSet(actRateDataSet, stdRateDataSet, showPeriodSum, actPeriodSum);
        // With period totals shown there is no per-period breakdown, so only grand total rows are
        // added. Their label sits in the cost center column because the period column is blank in
        // this mode.
        if (showPeriodSum) {
            DataSet sumDataSet = dealShowPeriodTotalSumDataSet(resultDataSet);
            resultDataSet = DataSetUtils.union(resultDataSet, sumDataSet);
            // Multi-factory output sorts production org right after cost center, so each factory's
            // rows stay together.
            if (enableMulFactory) {
                return resultDataSet.orderBy(new String[]{"top", "costcenter", "entryprodorg", "workcenter", "elementnum asc", "subelementnum asc"});
            }
            return resultDataSet.orderBy(new String[]{"top", "costcenter", "workcenter", "elementnum asc", "subelementnum asc"});
        }
        //期间合计
        DataSet subSumDataSet = dealSubSumDataSet(resultDataSet);
        //合计
        DataSet sumDataSet = dealTotalSumDataSet(resultDataSet);
        // Without period totals, the result is the detail rows plus one subtotal row per period
        // plus grand total rows. Subtotals have top 0 and the same periodid as their details, so
        // they sort inside their period's block; grand totals have top 2 and sort after
        // everything. The union relies on the three datasets having identical column lists.
        DataSet result = DataSetUtils.union(DataSetUtils.union(resultDataSet, subSumDataSet), sumDataSet);
        if (enableMulFactory) {
            return result.orderBy(new String[]{"top", "periodid", "costcenter", "entryprodorg", "workcenter", "elementnum asc", "subelementnum asc"});

        }
        return result.orderBy(new String[]{"top", "periodid", "costcenter", "workcenter", "elementnum asc", "subelementnum asc"});
    }

    /**
     * Left-joins the standard quantity onto actual rows, then filters, aggregates, adds resource
     * names and a per-driver resource label, scales the rates and computes the difference columns.
     * Period is a join key only when rows are per period. In multi-factory mode the actual
     * entryprodorg is matched against the standard side's org, which then holds the production
     * org.
     */
    private DataSet joinActAtdRateDataSet(DataSet actRateDataSet, DataSet stdRateDataSet, boolean showPeriodSum, String actPeriodSum) {
        // With no standard dataset, the actual rows are returned without any of the derived
        // columns added below.
        if (actRateDataSet == null || stdRateDataSet == null) {
            return actRateDataSet;
        }
        // Here the standard side's org is the costing org from the cost-type mapping, matched to
        // the fee record's org.
        if (!enableMulFactory) {
            // Both sides carry period 0 in this mode, so the period key is left out.
            if (showPeriodSum) {
                actRateDataSet = actRateDataSet.join(stdRateDataSet, JoinType.LEFT)
                        .on("org", "org")
                        .on("costcenterid", "costcenterid")
                        .on("workcenter", "workcenter")
                        .on("costdriver", "costdriver")
                        .on("resource", "resource")
                        .on("subelement", "subelement")
                        .select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"qty"})
                        .finish();
            } else {
                // Per-period rows: the actual periodid must equal the period id that
                // getResourceRateDataSet wrote into each rate row.
                actRateDataSet = actRateDataSet.join(stdRateDataSet, JoinType.LEFT)
                        .on("periodid", "period")
                        .on("org", "org")
                        .on("costcenterid", "costcenterid")
                        .on("workcenter", "workcenter")
                        .on("costdriver", "costdriver")
                        .on("resource", "resource")
                        .on("subelement", "subelement")
                        .select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"qty"})
                        .finish();

            }
        } else {
            if (showPeriodSum) {
                actRateDataSet = actRateDataSet.join(stdRateDataSet, JoinType.LEFT)
                        .on("entryprodorg", "org")
                        .on("costcenterid", "costcenterid")
                        .on("workcenter", "workcenter")
                        .on("costdriver", "costdriver")
                        .on("resource", "resource")
                        .on("subelement", "subelement")
                        .select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"qty"})
                        .finish();
            } else {
                actRateDataSet = actRateDataSet.join(stdRateDataSet, JoinType.LEFT)
                        .on("periodid", "period")
                        .on("entryprodorg", "org")
                        .on("costcenterid", "costcenterid")
                        .on("workcenter", "workcenter")
                        .on("costdriver", "costdriver")
                        .on("resource", "resource")
                        .on("subelement", "subelement")
                        .select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"qty"})
                        .finish();

            }
        }
        // Grouping on every column with no aggregate removes exact duplicate rows produced by the
        // joins. The filter then keeps rows that have a cost driver and fall into one of three
        // cases. These are drivers with no resource link at all, drivers matched by an explicit
        // resource, and resource-type drivers only when a positive standard quantity was found
        // (those were expanded to every resource of the type).
        actRateDataSet = actRateDataSet.groupBy(actRateDataSet.getRowMeta().getFieldNames())
                .finish()
                .filter("costdriver != null")
                .filter("((resource=null or resource=0) and (resourcetype=null or resourcetype='')) or " +
                        "(resource>0 and (resourcetype=null or resourcetype='')) or (resourcetype!=null and resourcetype!='' and qty !=null and qty>0)");
        // The keys exclude matchpattern, qty, actualrate and collectamt, so rows that differ only
        // in those columns are merged. Amounts and rates are added, and the standard quantities
        // are summed into standardrate. Example: one actual row matched by two rate rows with qty
        // 2 and 3 yields standardrate 5.
        List<String> groupFields = Lists.newArrayList("org", "costaccount", "periodid", "period", "costcenterid", "costcenter", "costcentername", "workcenter",
                "costdriver", "element", "elementnum", "subelement", "subelementnum", "resource", "resourcetype", "costdriverunit", "entrycurrency", "allocstdamt");
        // Holds the extra select fragment for multi-factory mode. Its trailing comma lets it sit
        // between org and costaccount in the select strings below.
        String manuorgField = "";
        if (enableMulFactory) {
            groupFields.add("entryprodorg");
            manuorgField = "entryprodorg,";
        }
        actRateDataSet = actRateDataSet.groupBy(groupFields.toArray(new String[0]))
                .sum("collectamt")
                .sum("actualrate")
                .sum("qty", "standardrate")
                .finish();
        // Reads all resources, with no filter, to map resource ids to number and name.
        DataSet resoureMpdm = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,number as resourcenum, name as resourcename", null, null);
        // The left join keeps rows without a resource. The name is exposed twice: as resource,
        // which is later replaced by the combined label, and as stdresource. A missing standard
        // rate becomes 0, so later arithmetic and filters see a number.
        actRateDataSet = actRateDataSet.join(resoureMpdm, JoinType.LEFT)
                .on("resource", "resourceid").select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"resourceid", "resourcenum", "resourcename"})
                .finish()
                .select("org," + manuorgField + "costaccount,periodid,period,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement,subelementnum,resourceid,resourcenum,resourcename resource,resourcename stdresource,resourcetype,costdriverunit,entrycurrency,collectamt,allocstdamt,actualrate,case when standardrate=null then 0 else standardrate end standardrate");
        // dealResourceShow reads a copy and returns one row per cost driver with its resource
        // names joined by '/'. The inner join adds that label to every row of the driver.
        DataSet dataSet = dealResourceShow(actRateDataSet.copy());
        actRateDataSet = actRateDataSet.join(dataSet, JoinType.INNER)
                .on("costdriver", "costdriver")
                .select(actRateDataSet.getRowMeta().getFieldNames(), new String[]{"resourcestr"})
                .finish();
        // For drivers showing several resources, only rows with a non-zero standard rate are kept.
        // Single-resource drivers are kept even when the standard rate is 0.
        actRateDataSet = actRateDataSet.filter("(resourcestr like '%/%' and standardrate!=0 and standardrate != null) or resourcestr not like '%/%'");
        // Both rates are multiplied by 60 and the allocated quantity is divided by 60. In avg mode
        // actualrate is already an average of per-period rates, so it is only scaled. Otherwise it
        // is recomputed from totals. Example: collectamt 1200 and allocstdamt 600 give allocstdamt
        // 10 and actualrate 1200/10 = 120.
        if ("avg".equals(actPeriodSum)) {
            actRateDataSet = actRateDataSet.select("org," + manuorgField + "costaccount,periodid,period,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement,subelementnum," +
                    "resourcenum,resourcestr,stdresource,resourcetype,costdriverunit,entrycurrency,collectamt," +
                    "allocstdamt/60 as allocstdamt,actualrate*60 as actualrate,standardrate*60 as standardrate");

        } else {
            // Returns 0 instead of dividing when allocstdamt is 0.
            actRateDataSet = actRateDataSet.select("org," + manuorgField + "costaccount,periodid,period,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement,subelementnum," +
                    "resourcenum,resourcestr,stdresource,resourcetype,costdriverunit,entrycurrency,collectamt," +
                    "allocstdamt/60 as allocstdamt," +
                    "case when allocstdamt=0 then 0 else collectamt/(allocstdamt/60) end actualrate," +
                    "standardrate*60 as standardrate");
        }

        // ratediff is rounded to 10 decimals. ratediffabs is the absolute difference as a
        // percentage of the standard rate, rounded to 2 decimals with '%' appended, and blank when
        // the standard rate is 0. Example: actual 120 and standard 100 give ratediff 20 and
        // ratediffabs 20 with a percent sign. top 0 marks detail rows.
        return actRateDataSet.select("org," + manuorgField + "costaccount,periodid,period,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement,subelementnum," +
                "resourcenum,resourcestr resource,stdresource,resourcetype,costdriverunit,entrycurrency,collectamt,allocstdamt," +
                "actualrate,standardrate," +
                "round(actualrate-standardrate,10) ratediff," +
                "case when standardrate=0  then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs").addField("0", "top");
    }

    /**
     * Collects the distinct cost type ids. Iterating consumes the dataset, so callers hand in a
     * copy. Values CadEmptyUtils treats as empty are skipped, and a null dataset gives an empty
     * set.
     */
    private Set<Long> getCostTypeIds(DataSet dataSet) {
        Set<Long> costTypeIds = new HashSet<>(10);
        if (dataSet == null) {
            return costTypeIds;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long costType = row.getLong("costtype"); //成本类型
            if (!CadEmptyUtils.isEmpty(costType)) {
                costTypeIds.add(costType);
            }
        }
        return costTypeIds;
    }

    /**
     * Same pattern for resource ids. It is used to find resources that received a
     * work-center-specific standard rate.
     */
    private Set<Long> getReourceIds(DataSet dataSet) {
        Set<Long> resourceIds = new HashSet<>(10);
        if (dataSet == null) {
            return resourceIds;
        }
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long resource = row.getLong("resource"); //资源
            if (!CadEmptyUtils.isEmpty(resource)) {
                resourceIds.add(resource);
            }
        }
        return resourceIds;
    }


    /**
     * Builds one subtotal row per period by summing collectamt, allocstdamt, actualrate and
     * standardrate over that period's detail rows. ratediff and ratediffabs are then computed from
     * the summed rates rather than summed themselves. Key columns are filled with 0 or blanks and
     * the localized label goes in costcenter. The column order matches the detail rows, including
     * entryprodorg in multi-factory mode, so the union lines up.
     */
    private DataSet dealSubSumDataSet(DataSet resultDataSet) {
        String CAD_SUBSUMTOTAL = ResManager.loadKDString("小计", "ActualRateAnalyRptQuery_0", "macc-cad-report");
        // Works on a copy so the detail dataset can still be unioned afterwards.
        DataSet dataSet = resultDataSet.copy();
        String manuorgField = enableMulFactory.booleanValue() ? "0 as entryprodorg," : "";
        String selectFields = "0 as org," + manuorgField + "0 as costaccount,periodid,period,'" + CAD_SUBSUMTOTAL + "' as costcenter," +
                "'' as costcentername,0 as workcenter,0 as costdriver,0 as element,'' as elementnum," +
                "0 as subelement,'' as subelementnum,'' as resourcenum,'' as resource," +
                "'' as stdresource,'' as resourcetype,0 as costdriverunit," + currencyId + " as entrycurrency," +
                "collectamt,allocstdamt,actualrate,standardrate," +
                "(actualrate - standardrate) ratediff," +
                "case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        // Example: two rows with actual rates 10 and 30 and standard rates 20 and 20 give a
        // subtotal actualrate of 40, standardrate of 40 and ratediff of 0.
        dataSet = dataSet.groupBy(new String[]{"periodid", "period"}).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
                .finish()
                .select(selectFields).addField("0", "top");

        return dataSet;
    }


    /**
     * Grand total for period-sum mode: one row per distinct org value in the detail rows, with top
     * 2, period blank and the localized total label in costcenter.
     */
    private DataSet dealShowPeriodTotalSumDataSet(DataSet resultDataSet) {
        String CAD_SUMTOTAL = ResManager.loadKDString("合计", "ActualRateAnalyRptQuery_1", "macc-cad-report");
        DataSet dataSet = resultDataSet.copy();
        String manuorgField = enableMulFactory.booleanValue() ? "0 as entryprodorg," : "";
        String selectFields = "0 as org," + manuorgField + "0 as costaccount,0 as periodid,'' as period,'" + CAD_SUMTOTAL + "' as costcenter," +
                "'' as costcentername,0 as workcenter,0 as costdriver,0 as element,'' as elementnum," +
                "0 as subelement,'' as subelementnum,'' as resourcenum,'' as resource," +
                "'' as stdresource,'' as resourcetype,0 as costdriverunit," + currencyId + " as entrycurrency," +
                "collectamt,allocstdamt,actualrate,standardrate," +
                "(actualrate - standardrate) ratediff," +
                "case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        // Grouping only by org yields one total row for each org value present; all other key
        // columns become constants.
        dataSet = dataSet.groupBy(new String[]{"org"}).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
                .finish()
                .select(selectFields).addField("2", "top");

        return dataSet;
    }


    /**
     * Grand total for per-period mode. It uses the same sums as the subtotal but over all periods,
     * giving one row per org value. The label goes in period with periodid 0, and top 2 sorts the
     * row after all periods.
     */
    private DataSet dealTotalSumDataSet(DataSet resultDataSet) {
        String CAD_SUMTOTAL = ResManager.loadKDString("合计", "ActualRateAnalyRptQuery_1", "macc-cad-report");
        DataSet dataSet = resultDataSet.copy();
        String manuorgField = enableMulFactory.booleanValue() ? "0 as entryprodorg," : "";
        String selectFields = "0 as org," + manuorgField + "0 as costaccount,0 as periodid,'" + CAD_SUMTOTAL + "' as period," +
                "'' as costcenter,'' as costcentername,0 as workcenter,0 as costdriver,0 as element,'' as elementnum,0 as subelement,'' as subelementnum," +
                "'' as resourcenum,'' as resource,'' as stdresource,'' as resourcetype," +
                "0 as costdriverunit," + currencyId + " as entrycurrency," +
                "collectamt,allocstdamt,actualrate,standardrate," +
                "(actualrate - standardrate) as ratediff," +
                "case when standardrate=0 then '' else concat(round(abs(actualrate-standardrate)*100/standardrate,2),'%') end ratediffabs";
        dataSet = dataSet.groupBy(new String[]{"org"}).sum("collectamt").sum("allocstdamt").sum("actualrate").sum("standardrate")
                .finish()
                .select(selectFields).addField("2", "top");

        return dataSet;
    }


    /**
     * Reads manufacturing fee allocation records, using amount as collectamt and cost driver
     * quantity as allocstdamt. It attaches the work center mapped to each beneficiary cost center
     * in that period and aggregates according to the period-sum mode. It then computes actualrate
     * and finally attaches the resource or resource type each cost driver is linked to.
     */
    private DataSet getActRateDataSet(FilterInfo filterInfo, Set<Long> costCenters) {
        // allocstdamt is a grouping key, not a sum, in the first grouping. Records that share it
        // and every other key are merged, with their amounts added.
        List<String> groupFields = Lists.newArrayList("org", "costaccount", "periodid", "period", "costcenterid", "costcenter", "costcentername", "workcenter",
                "costdriver", "element", "elementnum", "subelement", "subelementnum",
                "costdriverunit", "entrycurrency", "allocstdamt");
        List<QFilter> qFilters = getQFilters(filterInfo, costCenters);
        DataSet basicProductionDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getBasicProductionDataSet"
                , "cad_mfgfeeallocco", "id,org,costaccount,manuorg as entryprodorg," +
                        "period as periodid,period.name as period," +
                        "benefcostcenter costcenterid,benefcostcenter.number as costcenter,benefcostcenter.name as costcentername," +
                        "costdriver,element,element.number elementnum," +
                        "subelement,subelement.number subelementnum," +
                        "baseunit as costdriverunit,amount as collectamt," +
                        "costdriverqty as allocstdamt," + currencyId + " as entrycurrency", qFilters.toArray(new QFilter[0]), null);
        DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
        DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
        // Period ids for the whole start-to-end range drive the per-period work-center mapping
        // lookup.
        List<Object> queryPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
        //关联成本中心与工作中心数据集，得到各期间的工作中心
        DataSet costCenterDataSet = getCostCenterDataSet(costCenters, queryPeriodIds);
        // The left join keeps fee rows whose cost center has no work-center mapping in that
        // period, leaving workcenter null. A cost center mapped to several work centers produces
        // one row per work center.
        basicProductionDataSet = basicProductionDataSet.join(costCenterDataSet, JoinType.LEFT)
                .on("periodid", "period")
                .on("costcenterid", "costcenter")
                .select(basicProductionDataSet.getRowMeta().getFieldNames(), new String[]{"workcenter"}).finish();
        boolean showPeriodSum = filterInfo.getBoolean("showperiodsum"); //显示期间合计
        String actPeriodSum = filterInfo.getString("actperiodsum");
        String manuorgField = "";
        if (enableMulFactory) {
            groupFields.add("entryprodorg");
            manuorgField = "entryprodorg,";
        }
        if (showPeriodSum) {
            // avg mode: first an actual rate per period is computed as collectamt/allocstdamt (0
            // when the quantity is 0). Then period and allocstdamt are dropped from the keys and
            // the per-period rates are averaged. Example: periods with 100/10 and 100/40 give
            // rates 10 and 2.5, averaging 6.25.
            if ("avg".equals(actPeriodSum)) {
                basicProductionDataSet = basicProductionDataSet.groupBy(groupFields.toArray(new String[0])).sum("collectamt").finish();
                basicProductionDataSet = basicProductionDataSet.addField("case when allocstdamt=0 then 0.0 else collectamt/allocstdamt end", "actualrate");
                groupFields.remove("periodid");
                groupFields.remove("period");
                groupFields.remove("allocstdamt");
                basicProductionDataSet = basicProductionDataSet.groupBy(groupFields.toArray(new String[0])).sum("collectamt").sum("allocstdamt").avg("actualrate").finish();
                // Period is set to 0 and blank to match the standard side. allocstdamt is set to
                // 0.0, so the later division by 60 also leaves it 0.
                basicProductionDataSet = basicProductionDataSet.select("org,costaccount," + manuorgField + "0L periodid,'' period,costcenterid,costcenter,costcentername," +
                        "workcenter,costdriver,element,elementnum,subelement," +
                        "subelementnum,costdriverunit,entrycurrency,collectamt,0.0 as allocstdamt,actualrate");
            } else if ("weightavg".equals(actPeriodSum)) {
                // weightavg: amounts and quantities are summed across periods before dividing. The
                // same two periods give 200/50 = 4.
                basicProductionDataSet = basicProductionDataSet.groupBy(groupFields.toArray(new String[0])).sum("collectamt").finish();
                groupFields.remove("periodid");
                groupFields.remove("period");
                groupFields.remove("allocstdamt");
                basicProductionDataSet = basicProductionDataSet.groupBy(groupFields.toArray(new String[0])).sum("collectamt").sum("allocstdamt").finish();
                basicProductionDataSet = basicProductionDataSet.addField("case when allocstdamt=0 then 0.0 else collectamt/allocstdamt end", "actualrate");
                basicProductionDataSet = basicProductionDataSet.select("org,costaccount," + manuorgField + "0L periodid,'' period,costcenterid,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement," +
                        "subelementnum,costdriverunit,entrycurrency,collectamt,allocstdamt,actualrate");

            }
        } else {
            // Per-period mode: one actualrate per period row, 0 when the allocated quantity is 0.
            basicProductionDataSet = basicProductionDataSet.groupBy(groupFields.toArray(new String[0])).sum("collectamt").finish();
            basicProductionDataSet = basicProductionDataSet.addField("case when allocstdamt=0 then 0.0 else collectamt/allocstdamt end", "actualrate");
            basicProductionDataSet = basicProductionDataSet.select("org,costaccount," + manuorgField + "periodid,period,costcenterid,costcenter,costcentername,workcenter,costdriver,element,elementnum,subelement," +
                    "subelementnum,costdriverunit,entrycurrency,collectamt,allocstdamt,actualrate");

        }
        // The left join keeps cost drivers with no resource link, with resource and resourcetype
        // null. A driver linked to several resources repeats the row once per resource.
        DataSet costDriverResDataSet = getCostDriverResDataSet();
        basicProductionDataSet = basicProductionDataSet.join(costDriverResDataSet, JoinType.LEFT)
                .on("costdriver", "costdriver")
                .select(basicProductionDataSet.getRowMeta().getFieldNames(), new String[]{"matchpattern", "resource", "resourcetype"})
                .finish();
        return basicProductionDataSet;
    }

    /**
     * Builds standard quantities from resource rate bills for the cost types in costTypeIds. They
     * are limited to resource and work-center combinations present on the actual rows, summed per
     * key and converted by resource unit. The period column is 0 in period-sum mode and the real
     * period id otherwise, matching the join keys used later. Returns null when no rate data was
     * gathered.
     */
    private DataSet getStdRateDataSet(FilterInfo filterInfo, Set<Long> costTypeIds, DataSet manuOrgAndCostTypeDataSet, DataSet actRateDataSet) {
        // Only actual rows linked to a concrete resource take part in matching.
        DataSet actRateDataSetCopy = actRateDataSet.copy()
                .filter("resource!=null and resource>0");

        // Distinct key combinations are enough for matching and keep rate rows from being repeated
        // once per fee record.
        actRateDataSetCopy = actRateDataSetCopy.select("workcenter,costcenterid,costdriver,matchpattern,resource,resourcetype,subelement").distinct();
        // Decides between query period and query date for the date option below.
        Boolean isQueryPeriod = isQueryByPeriod();
        boolean showPeriodSum = filterInfo.getBoolean("showperiodsum");
        String stdPeriodSum = filterInfo.getString("stdperiodsum");
        DataSet resDataSet = null;
        if (showPeriodSum) {
            // avg: rates are fetched for each period of the range and unioned, each tagged with
            // its period id. They are summed per period, then averaged across the periods that
            // have a row. Example: qty 4 in one period and 6 in the next averages to 5.
            if ("avg".equals(stdPeriodSum)) {
                DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
                DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
                List<Object> queryPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
                for (Object queryPeriodId : queryPeriodIds) {
                    DataSet dataSet = getResourceRateDataSet(costTypeIds, Long.valueOf(Long.parseLong(queryPeriodId.toString())), null);
                    if (resDataSet == null) {
                        resDataSet = dataSet;
                    } else {
                        resDataSet = DataSetUtils.union(resDataSet, dataSet);
                    }
                }
                resDataSet = getResourceRateDataSet(resDataSet, manuOrgAndCostTypeDataSet, actRateDataSetCopy);
                if (resDataSet == null) {
                    return null;
                }
                resDataSet = resDataSet.groupBy(new String[]{"period", "costdriver", "resource", "resourcetype", "matchpattern", "costcenterid", "workcenter", "calcbasis", "resourceunit",
                        "costtype", "element", "subelement", "org"}).sum("qty").finish();
                resDataSet = resDataSet.groupBy(new String[]{"costdriver", "resource", "resourcetype", "matchpattern", "costcenterid", "workcenter", "calcbasis", "resourceunit",
                        "costtype", "element", "subelement", "org"}).avg("qty").finish();

                // Resource units are read from a copy so resDataSet can still be joined.
                DataSet transUnitDataSet = getTransUnitDataSet(resDataSet.copy()); //转换为分钟
                resDataSet = resDataSet.join(transUnitDataSet, JoinType.LEFT)
                        .on("resourceunit", "resourceunit")
                        .select(resDataSet.getRowMeta().getFieldNames(), new String[]{"transunitqty"})
                        .finish();
                // Rows whose unit got no conversion factor keep their quantity; otherwise qty
                // becomes qty*factor/60. Example: qty 3 with factor 120 becomes 6.
                resDataSet = resDataSet.select("costdriver,resource,resourcetype,matchpattern,costcenterid,workcenter," +
                        "calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,element,subelement,org,costtype");
                // Period is forced to 0 so it lines up with the period-sum actual rows.
                resDataSet = resDataSet.select("0L as period,costdriver,resource,resourcetype,matchpattern,costcenterid,workcenter," +
                        "calcbasis,resourceunit,costtype,element,subelement,qty,org");
            } else if ("date".equals(stdPeriodSum)) {
                // date: a single lookup, by the chosen query period when isQueryByPeriod holds,
                // otherwise by the query date.
                if (isQueryPeriod) {
                    DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
                    // -1 is passed when no period object exists.
                    resDataSet = getResourceRateDataSet(costTypeIds, queryPeriod == null ? -1L : queryPeriod.getLong("id"), null);
                    resDataSet = getResourceRateDataSet(resDataSet, manuOrgAndCostTypeDataSet, actRateDataSetCopy);
                    if (resDataSet == null) {
                        return null;
                    }
                    resDataSet = resDataSet.groupBy(new String[]{"costdriver", "resource", "resourcetype", "matchpattern", "costcenterid", "workcenter", "calcbasis", "resourceunit",
                            "costtype", "element", "subelement", "org"}).sum("qty").finish();
                    DataSet transUnitDataSet = getTransUnitDataSet(resDataSet.copy()); //转换为分钟
                    resDataSet = resDataSet.join(transUnitDataSet, JoinType.LEFT)
                            .on("resourceunit", "resourceunit")
                            .select(resDataSet.getRowMeta().getFieldNames(), new String[]{"transunitqty"})
                            .finish();
                    resDataSet = resDataSet.select("costdriver,resource,resourcetype,costcenterid,workcenter," +
                            "calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,element,subelement,org,costtype");
                    resDataSet = resDataSet.select("0L as period,costdriver,resource,resourcetype,costcenterid,workcenter," +
                            "calcbasis,resourceunit,costtype,element,subelement,qty,org");

                } else {
                    Date queryDate = filterInfo.getDate("querydate");
                    // Period id 0 is used both in the time-filter choice inside getResource and as
                    // the literal period column of each rate row.
                    resDataSet = getResourceRateDataSet(costTypeIds, 0L, queryDate);
                    resDataSet = getResourceRateDataSet(resDataSet, manuOrgAndCostTypeDataSet, actRateDataSetCopy);
                    if (resDataSet == null) {
                        return null;
                    }
                    resDataSet = resDataSet.groupBy(new String[]{"costdriver", "resource", "resourcetype", "matchpattern", "costcenterid", "workcenter", "calcbasis", "resourceunit",
                            "costtype", "element", "subelement", "org"}).sum("qty").finish();
                    DataSet transUnitDataSet = getTransUnitDataSet(resDataSet.copy()); //转换为分钟
                    resDataSet = resDataSet.join(transUnitDataSet, JoinType.LEFT)
                            .on("resourceunit", "resourceunit")
                            .select(resDataSet.getRowMeta().getFieldNames(), new String[]{"transunitqty"})
                            .finish();
                    resDataSet = resDataSet.select("costdriver,resource,resourcetype,costcenterid,workcenter," +
                            "calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,element,subelement,org,costtype");
                    resDataSet = resDataSet.select("0L as period,costdriver,resource,resourcetype,costcenterid,workcenter," +
                            "calcbasis,resourceunit,costtype,element,subelement,qty,org");
                }
            }
        } else {
            // Per-period mode: rates for each period are fetched, tagged with that period id and
            // kept apart, so each actual period is compared with its own standard.
            DynamicObject startPeriod = filterInfo.getDynamicObject("startperiod");
            DynamicObject endPeriod = filterInfo.getDynamicObject("endperiod");
            List<Object> queryPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            for (Object queryPeriodId : queryPeriodIds) {
                DataSet dataSet = getResourceRateDataSet(costTypeIds, Long.valueOf(Long.parseLong(queryPeriodId.toString())), null);
                if (resDataSet == null) {
                    resDataSet = dataSet;
                } else {
                    resDataSet = DataSetUtils.union(resDataSet, dataSet);
                }
            }
            resDataSet = getResourceRateDataSet(resDataSet, manuOrgAndCostTypeDataSet, actRateDataSetCopy);
            if (resDataSet == null) {
                return null;
            }
            resDataSet = resDataSet.groupBy(new String[]{"period", "costdriver", "resource", "resourcetype", "matchpattern", "costcenterid", "workcenter", "calcbasis", "resourceunit",
                    "costtype", "element", "subelement", "org"}).sum("qty").finish();
            DataSet transUnitDataSet = getTransUnitDataSet(resDataSet.copy()); //转换为分钟
            resDataSet = resDataSet.join(transUnitDataSet, JoinType.LEFT)
                    .on("resourceunit", "resourceunit")
                    .select(resDataSet.getRowMeta().getFieldNames(), new String[]{"transunitqty"})
                    .finish();
            resDataSet = resDataSet.select("period,costdriver,resource,resourcetype,matchpattern,costcenterid,workcenter," +
                    "calcbasis,resourceunit,case when transunitqty is null then qty else qty*transunitqty/60 end qty,element,subelement,org,costtype");
            resDataSet = resDataSet.select("period,costdriver,resource,resourcetype,matchpattern,costcenterid,workcenter," +
                    "calcbasis,resourceunit,costtype,element,subelement,qty,org");
        }
        return resDataSet;
    }

    /**
     * Attaches org from the cost-type mapping and matches rate rows to actual keys. Rates bound to
     * a work center match on work center and resource, while rates without one match on resource
     * alone. Output combines the actual side's driver, cost center, work center, match pattern and
     * resource type with the rate's period, resource, units, cost type, elements, org and qty.
     * Returns null when either input is null.
     */
    private DataSet getResourceRateDataSet(DataSet resDataSet, DataSet manuOrgAndCostTypeDataSet, DataSet actRateDataSetCopy) {
        if (resDataSet == null || actRateDataSetCopy == null) {
            return null;
        }
        // The inner join drops rates whose cost type has no org mapping. It repeats a rate once
        // for each org sharing that cost type.
        resDataSet = resDataSet.join(manuOrgAndCostTypeDataSet, JoinType.INNER)
                .on("costtype", "costtype")
                .select(new String[]{"period", "workcenter", "resource", "calcbasis", "resourceunit",
                        "qty", "element", "subelement"}, new String[]{"org", "costtype"})
                .finish();
        DataSet wcResDataSet = resDataSet.filter("workcenter!=null and workcenter>0");
        DataSet nwcResDataSet = resDataSet.filter("workcenter=null or workcenter=0");
        wcResDataSet = actRateDataSetCopy.copy()
                .join(wcResDataSet, JoinType.INNER)
                .on("workcenter", "workcenter")
                .on("resource", "resource")
                .select(new String[]{"costdriver", "costcenterid", "workcenter", "matchpattern", "resourcetype"},
                        new String[]{"period", "resource", "calcbasis", "resourceunit",
                                "costtype", "element", "subelement", "org", "qty"})
                .finish();
        // Resources that obtained at least one work-center-specific match.
        Set<Long> resourceIds = getReourceIds(wcResDataSet.copy());
        // With no such resource, every actual row takes part in generic matching.
        if (CadEmptyUtils.isEmpty(resourceIds)) {
            nwcResDataSet = actRateDataSetCopy.copy()
                    .join(nwcResDataSet, JoinType.INNER)
                    .on("resource", "resource")
                    .select(new String[]{"costdriver", "costcenterid", "workcenter", "matchpattern", "resourcetype"},
                            new String[]{"period", "resource", "calcbasis", "resourceunit",
                                    "costtype", "element", "subelement", "org", "qty"})
                    .finish();
        } else {
            // Otherwise, actual rows with a work center are left out of generic matching when
            // their resource appears among the work-center matches; rows without a work center
            // still match generically. The ids are joined into the filter text.
            DataSet actRateDataSet = actRateDataSetCopy.copy().filter("(workcenter=null or workcenter=0) or (workcenter!=null and workcenter>0 and resource not in (" + StringUtils.join(resourceIds, ",") + "))");
            nwcResDataSet = actRateDataSet.join(nwcResDataSet, JoinType.INNER)
                    .on("resource", "resource")
                    .select(new String[]{"costdriver", "costcenterid", "workcenter", "matchpattern", "resourcetype"},
                            new String[]{"period", "resource", "calcbasis", "resourceunit",
                                    "costtype", "element", "subelement", "org", "qty"})
                    .finish();
        }
        if (nwcResDataSet == null) {
            resDataSet = wcResDataSet;
        } else {
            resDataSet = wcResDataSet.union(nwcResDataSet);
        }
        return resDataSet;
    }

    /**
     * Fetches approved rate bill rows for the cost types and a period or date. Both the main row
     * and each attachment entry row are read; for entry rows, quantity and elements come from the
     * entry. Each row is tagged with the period id as a literal column. Rows are then reduced to
     * one bill per resource, subelement, cost type and work center.
     */
    private DataSet getResourceRateDataSet(Set<Long> costTypes, Long periodId, Date date) {


        String queryFileds = "id,billno,effectdate,expdate,workcenter,resource.id as resource,calcbasis," +
                "resourceunit,qty,costtype,element,subelement," + periodId.toString() + "L as period";
        DataSet resourceDataSet = getResource(costTypes, queryFileds, periodId, date);
        String queryAttaFileds = "id,billno,effectdate,expdate,workcenter,resource.id as resource,calcbasis," +
                "resourceunit,entryentity.attaqty qty,costtype,entryentity.attaelement element,entryentity.attasubelement subelement,"
                + periodId.toString() + "L as period";
        DataSet resourceAtta = getResourceAtta(costTypes, queryAttaFileds, periodId, date);
        resourceDataSet = resourceDataSet.union(resourceAtta);
        String queryPeriodGroups = "resource,subelement,costtype,workcenter";
        String queryPeriodFields = queryPeriodGroups + ",effectdate,expdate,billno";
        // Rows are sorted by billno descending, then grouped. maxP and max on expdate keep one
        // expdate, effectdate and billno per group. The inner join back on all seven columns keeps
        // only the rate rows that carry that combination.
        DataSet calcQueryPeriodDataSet = resourceDataSet.copy().select(queryPeriodFields.split(","))
                .orderBy(new String[]{"billno desc"})
                .groupBy(queryPeriodGroups.split(","))
                .maxP("expdate", "effectdate")
                .maxP("expdate", "billno")
                .max("expdate").finish();
        resourceDataSet = resourceDataSet.join(calcQueryPeriodDataSet, JoinType.INNER)
                .on("billno", "billno")
                .on("costtype", "costtype")
                .on("workcenter", "workcenter")
                .on("resource", "resource")
                .on("subelement", "subelement")
                .on("effectdate", "effectdate")
                .on("expdate", "expdate")
                .select(resourceDataSet.getRowMeta().getFieldNames(), null)
                .finish();
        return resourceDataSet;
    }

    /**
     * Returns approved, enabled, resource-linked cost drivers with their resources. Drivers
     * matched by resource give one row per linked resource directly. Drivers matched by resource
     * type are expanded to the resources of the selected types. Both parts share the columns
     * costdriver, matchpattern, resource and resourcetype so they can be unioned.
     */
    private DataSet getCostDriverResDataSet() {
        //先获取资源信息
        List<QFilter> filter = new ArrayList<>(10);
        filter.add(new QFilter("status", "=", "C"));
        filter.add(new QFilter("enable", "=", "1"));
        filter.add(new QFilter("islinkresource", "=", Boolean.TRUE));//关联资源
        QFilter resTypeFilter = new QFilter("matchpattern", "=", "resource");
        filter.add(resTypeFilter);
        DataSet resourceDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet"
                , "cad_costdriver", "id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype", filter.toArray(new QFilter[0]), null);
        resourceDataSet = resourceDataSet.select("costdriver,matchpattern,resource,resourcetype");
        // The filter list is reused for the second query, so the first pattern condition must be
        // removed before the second is added.
        filter.remove(resTypeFilter);
        resTypeFilter = new QFilter("matchpattern", "=", "resourcetype");
        filter.add(resTypeFilter);
        DataSet resourceTypeDataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet"
                , "cad_costdriver", "id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype", filter.toArray(new QFilter[0]), null);
        resourceTypeDataSet = resourceTypeDataSet.select("costdriver,matchpattern,resource,resourcetype");
        resourceTypeDataSet = dealMulSourceType(resourceTypeDataSet);
        return resourceDataSet.union(resourceTypeDataSet);
    }


    /**
     * Builds a two-column dataset (resourceunit, transunitqty) with one factor per distinct
     * non-empty resource unit. Each factor comes from TimeConverter with the constant arguments
     * shown. The input is consumed, hence the copy at call sites, and an input with no units gives
     * an empty dataset.
     */
    private DataSet getTransUnitDataSet(DataSet resDataSet) {
        Set<Long> resUnits = new HashSet<>(10);
        Long costType = 0L;
        while (resDataSet.hasNext()) {
            Row row = resDataSet.next();
            Long resourceunit = row.getLong("resourceunit"); //资源
            if (CadEmptyUtils.isEmpty(resourceunit)) {
                continue;
            }
            if (CadEmptyUtils.isEmpty(costType)) {
                costType = row.getLong("costtype"); //成本类型
            }
            resUnits.add(resourceunit);
        }
        List<Object[]> objectList = new ArrayList<>(10);
        for (Long resUnit : resUnits) {
            //转换为分钟
            BigDecimal minuteQty = TimeConverter.convertPriceByConversionFactor(resUnit, 9L, new BigDecimal(60));
            Object[] object = new Object[2];
            object[0] = resUnit;
            object[1] = minuteQty;
            objectList.add(object);
        }
        return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), getTransUnitRowMeta());
    }

    /**
     * Column order must match the object arrays built in getTransUnitDataSet: unit first, factor
     * second.
     */
    private RowMeta getTransUnitRowMeta() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("resourceunit", DataType.LongType));
        field.add(new Field("transunitqty", DataType.BigDecimalType));
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Expands each resource-type cost driver into concrete resources. resourcetype holds
     * comma-separated codes A to E, possibly with a leading comma. One row is emitted per code,
     * with the code in resourcetype and the display list of all the driver's type names in
     * realresourcetype. Codes are then mapped to resource entity names and joined with resources
     * of that class type.
     */
    private DataSet dealMulSourceType(DataSet resourceTypeDataSet) {
        List<Object[]> datasetlist = new ArrayList<>(10);
        // The added column sits at index 4, after resourcetype at index 3, matching the positional
        // writes below.
        resourceTypeDataSet = resourceTypeDataSet.addField("resourcetype", "realresourcetype");
        RowMeta rowMeta = resourceTypeDataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        for (Row row : resourceTypeDataSet) {
            String resourcetype = row.getString("resourcetype");
            // Strips the leading comma so split does not start with an empty element; any empty
            // pieces are skipped in the loop anyway.
            if (resourcetype.charAt(0) == ',') {
                resourcetype = resourcetype.substring(1);
            }
            String[] types = resourcetype.split(",");
            String realResourceType = getResTypeName(types);
            for (String str : types) {
                if (CadEmptyUtils.isEmpty(str)) {
                    continue;
                }
                Object[] rowData = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object val = row.get(i);
                    rowData[i] = val;
                }
                rowData[3] = str;
                rowData[4] = realResourceType;
                datasetlist.add(rowData);
            }
        }
        // A code outside A to E maps to null and finds no resource in the inner join.
        resourceTypeDataSet = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta)
                .select("costdriver,matchpattern,resource,case when resourcetype='A' then 'mpdm_equipment' " +
                        "when resourcetype='B' then 'mpdm_toolsresource' " +
                        "when resourcetype='C' then 'mpdm_toolequip' " +
                        "when resourcetype='D' then 'mpdm_mould' " +
                        "when resourcetype='E' then 'mpdm_manuperson' end resourcetype,realresourcetype");
        // Unfiltered read of every resource with its item class type, used to expand each type to
        // its resources.
        DataSet resoureAndType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources", "id as resourceid,resourcesentryentity.itemclasstype resourcetype", null, null);
        resourceTypeDataSet = resourceTypeDataSet.join(resoureAndType, JoinType.INNER)
                .on("resourcetype", "resourcetype")
                .select(resourceTypeDataSet.getRowMeta().getFieldNames(), new String[]{"resourceid"})
                .finish();
        // Grouping removes duplicate driver and resource pairs. The resource id replaces the
        // original resource column, and the display list replaces the code.
        resourceTypeDataSet = resourceTypeDataSet.groupBy(new String[]{"costdriver", "matchpattern", "resourceid", "realresourcetype"}).finish()
                .select("costdriver,matchpattern,resourceid resource,realresourcetype resourcetype");
        return resourceTypeDataSet;
    }

    /**
     * Prefixes each localized type name with a full-width comma, then drops the first character.
     * Example: codes A and C give the two names separated by one full-width comma. An unknown code
     * still adds a separator with no name.
     */
    private String getResTypeName(String[] types) {
        StringBuilder realType = new StringBuilder();
        for (String str : types) {
            realType.append("，");
            switch (str) {
                case "A": {
                    realType.append(ResManager.loadKDString("设备资源", "ActualRateAnalyRptQuery_2", "macc-cad-report"));
                    break;
                }
                case "B": {
                    realType.append(ResManager.loadKDString("工具资源", "ActualRateAnalyRptQuery_3", "macc-cad-report"));
                    break;
                }
                case "C": {
                    realType.append(ResManager.loadKDString("工装资源", "ActualRateAnalyRptQuery_4", "macc-cad-report"));
                    break;
                }
                case "D": {
                    realType.append(ResManager.loadKDString("模具资源", "ActualRateAnalyRptQuery_5", "macc-cad-report"));
                    break;
                }
                case "E": {
                    realType.append(ResManager.loadKDString("制造人员", "ActualRateAnalyRptQuery_6", "macc-cad-report"));
                    break;
                }
                default:
                    break;
            }
        }

        return realType.toString().substring(1);
    }

    /**
     * For each period, finds work centers mapped to the given cost centers whose mapping is
     * effective at the period end (effectdate on or before it, expdate after it). Rows are tagged
     * with the period id, unioned and deduplicated. Periods without start and end times are
     * skipped, and the method returns null when no period yields a dataset.
     */
    private DataSet getCostCenterDataSet(Set<Long> costCenterIds, List<Object> queryPeriodIds) {
        DataSet resDataSet = null;
        QFilter costCenterFilter = new QFilter("costcenter", "in", costCenterIds);
        QFilter srcTypeFilter = new QFilter("entryentity.sourcetype", "=", "mpdm_workcentre");
        for (Object queryPeriodId : queryPeriodIds) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(queryPeriodId.toString()));
            if (periodtime == null) {
                continue;
            }
            QFilter timeFilter = new QFilter("effectdate", "<=", periodtime[1]);
            timeFilter.and(new QFilter("expdate", ">", periodtime[1]));
            DataSet dataSet = QueryServiceHelper.queryDataSet("getCostWorkCenterDataSet"
                    , "bos_costcentersourcemap", "costcenter,entryentity.sourcedata.id workcenter," + queryPeriodId.toString() + "L as period",
                    new QFilter[]{costCenterFilter, srcTypeFilter, timeFilter}, null);
            if (resDataSet == null) {
                resDataSet = dataSet;
            } else {
                resDataSet = DataSetUtils.union(resDataSet, dataSet);
            }
        }
        if (resDataSet != null) {
            resDataSet = resDataSet.distinct();
        }
        return resDataSet;
    }


    /**
     * Returns enabled cost centers of the filter's accounting org: the user's selection if any,
     * otherwise all with orgduty 4. Selected ids that are disabled or belong to another org are
     * dropped by the query. The org filter is dereferenced without a null check, so it must be
     * set.
     */
    private Set<Long> getCostCenters(FilterInfo filterInfo) {
        DynamicObjectCollection mulCostCenters = filterInfo.getDynamicObjectCollection("mulcostcenter"); //成本中心多选

        Set<Long> costCenterIds = new HashSet<>(10);
        if (!CadEmptyUtils.isEmpty(mulCostCenters)) {
            mulCostCenters.forEach(p -> costCenterIds.add(p.getLong("id")));
        }
        DynamicObject org = filterInfo.getDynamicObject("org");
        QFilter orgFilter = new QFilter("accountorg", "=", org.getLong("id"));
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            orgFilter.and(new QFilter("id", "in", costCenterIds));
        } else {
            orgFilter.and(new QFilter("orgduty", "=", 4L));
        }
        orgFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{orgFilter});
        return DynamicObjectHelper.getIdSet(dynamicObjects, "id");
    }


    /**
     * Builds the fee-record filters from the report filter; each optional field adds a condition
     * only when present.
     */
    private List<QFilter> getQFilters(FilterInfo filterInfo, Set<Long> costCenters) {
        String appId = filterInfo.getString("appnum");
        List<QFilter> filterList = new ArrayList<>(10);
        DynamicObject org = filterInfo.getDynamicObject("org"); //核算组织
        if (org != null) {
            filterList.add(new QFilter("org", "=", org.getLong("id")));
        }
        if (costCenters != null) {
            filterList.add(new QFilter("benefcostcenter", "in", costCenters));
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount"); //成本账户
        if (costaccount != null) {
            filterList.add(new QFilter("costaccount", "=", costaccount.getLong("id")));
        }
        DynamicObject startperiod = filterInfo.getDynamicObject("startperiod"); // 开始期间
        DynamicObject endperiod = filterInfo.getDynamicObject("endperiod"); // 截至期间
        // Period bounds are compared by id and apply only when both ends are given.
        if (startperiod != null && endperiod != null) {
            filterList.add(new QFilter("period", ">=", startperiod.getLong("id")));
            filterList.add(new QFilter("period", "<=", endperiod.getLong("id")));
        }
        //生产组织
        DynamicObjectCollection prodorgs = filterInfo.getDynamicObjectCollection("mulprodorg"); //生产组织多选
        // Multi-factory: uses the chosen production orgs, or, when none are chosen, the production
        // orgs the user has permission for under the accounting org.
        if (enableMulFactory && prodorgs != null) {
            List<Long> manuOrgList = new ArrayList<>(16);
            prodorgs.forEach(p -> manuOrgList.add(p.getLong("id")));
            filterList.add(new QFilter("manuorg", "in", manuOrgList));// 需要查询报告单体的生产组织
        } else if (enableMulFactory && org != null) {
            String entityId = filterInfo.getString("entityId");
            List<Long> manuOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), entityId, appId);
            filterList.add(new QFilter("manuorg", "in", manuOrgs));// 需要查询报告单体的生产组织
        }
        List<Long> elements = new ArrayList<>(10);
        List<Long> subElements = new ArrayList<>(10);
        DynamicObjectCollection mulElements = filterInfo.getDynamicObjectCollection("mulelement");
        if (!CadEmptyUtils.isEmpty(mulElements)) {
            mulElements.forEach(p -> elements.add(p.getLong("id")));
        }
        DynamicObjectCollection mulSubElements = filterInfo.getDynamicObjectCollection("mulsubelement");
        if (mulSubElements != null && mulSubElements.size() > 0) {
            mulSubElements.forEach(p -> subElements.add(p.getLong("id")));
        }
        if (!CadEmptyUtils.isEmpty(elements)) {
            filterList.add(new QFilter("element", "in", elements));
        }
        if (!CadEmptyUtils.isEmpty(subElements)) {
            filterList.add(new QFilter("subelement", "in", subElements));
        }
        // Only subelements of the four listed types are included.
        filterList.add(new QFilter("subelement.type", "in", new String[]{"001", "002", "003", "004"}));
        return filterList;
    }

    /**
     * Must run before anything that reads enableMulFactory or currencyId.
     */
    private void init(FilterInfo filterInfo) {
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount"); //成本账户
        if (costaccount != null) {
            this.enableMulFactory = CostAccountHelper.isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));

        }
        //币别信息
        DynamicObject currency = filterInfo.getDynamicObject("currency"); // 币别
        if (currency != null) {
            this.currencyId = currency.getLong("id");
        }
    }

    /**
     * 是否按期间查询标准费率
     */
    private Boolean isQueryByPeriod() {
        // Reads the filter through getQueryParam rather than through a parameter. A query date
        // takes precedence; otherwise the result is true only for a chosen period with a non-zero
        // id.
        FilterInfo filterInfo = getQueryParam().getFilter();
        Date queryDate = filterInfo.getDate("querydate");//查询日期
        if (queryDate != null) {
            return Boolean.FALSE;// 日期不为空，则不按期间查询标准费率
        }
        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod"); // 查询期间
        if (queryPeriod == null) {
            return Boolean.FALSE;// 查询期间为空，则不按期间查询标准费率
        }
        Long queryPeriodId = queryPeriod.getLong("id");
        if (queryPeriodId != 0L) {
            //按期间查询
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Queries approved resource rate bills for the cost types. The default time condition selects
     * bills effective on the given date. When the period id is not empty and resolves to start and
     * end times, that condition is replaced by the period filter from CostUpdateHelper.
     */
    private DataSet getResource(Set<Long> costTypes, String selectFields, Long periodId, Date date) {
        String algoKey = "getResource";
        QFilter costTypeFilter = new QFilter("costtype", "in", costTypes);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter timeFilter = new QFilter("effectdate", "<=", date);
        timeFilter.and("expdate", ">=", date);
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (periodtime != null) {
                timeFilter = CostUpdateHelper.getPeriodQFilter(periodtime);
            }
        }
        return QueryServiceHelper.queryDataSet(algoKey, "cad_resourcerate", selectFields, new QFilter[]{costTypeFilter, statusFilter, timeFilter}, null);
    }


    /**
     * Uses the same filters as getResource and differs only in the selected fields passed in,
     * which read the attachment entries.
     */
    private DataSet getResourceAtta(Set<Long> costTypes, String selectFields, Long periodId, Date date) {
        String algoKey = "getResourceAtta";
        QFilter costTypeFilter = new QFilter("costtype", "in", costTypes);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter timeFilter = new QFilter("effectdate", "<=", date);
        timeFilter.and("expdate", ">=", date);
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(periodId);
            if (periodtime != null) {
                timeFilter = CostUpdateHelper.getPeriodQFilter(periodtime);
            }
        }
        return QueryServiceHelper.queryDataSet(algoKey, "cad_resourcerate", selectFields, new QFilter[]{costTypeFilter, statusFilter, timeFilter}, null);
    }


    /**
     * Builds, per cost driver, a '/'-separated display list of its resource names, skipping
     * repeated resource ids. Example: rows for driver 7 with resources M1, M2, M1 give 'M1/M2'. It
     * consumes the input, so a copy is passed.
     */
    private DataSet dealResourceShow(DataSet dataSet) {
        Map<Long, Set<Long>> costDriverResIdMap = new HashMap<>(16);
        Map<Long, String> costDriverResStrMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long costdriver = row.getLong("costdriver");
            Long resourceid = row.getLong("resourceid");
            String res = row.getString("resource") == null ? "" : row.getString("resource");
            if (!costDriverResStrMap.containsKey(costdriver)) {
                costDriverResStrMap.put(costdriver, res);
            } else {
                Set<Long> resIds = costDriverResIdMap.get(costdriver);
                if (resIds.contains(resourceid)) {
                    continue;
                }
                String oldRes = costDriverResStrMap.get(costdriver);
                if (!CadEmptyUtils.isEmpty(res)) {
                    res = oldRes + "/" + res;
                }
                costDriverResStrMap.put(costdriver, res);
            }
            costDriverResIdMap.computeIfAbsent(costdriver, p -> new HashSet<>()).add(resourceid);
        }
        costDriverResIdMap.clear();
        return structCostDriverResDataSet(costDriverResStrMap);
    }

    /**
     * Turns the map into a costdriver/resourcestr dataset and clears the map once its entries are
     * copied.
     */
    private DataSet structCostDriverResDataSet(Map<Long, String> costDriverResStrMap) {
        List<Object[]> objectList = new ArrayList<>(10);
        for (Map.Entry<Long, String> entry : costDriverResStrMap.entrySet()) {
            Object[] object = new Object[2];
            object[0] = entry.getKey();
            object[1] = entry.getValue();
            objectList.add(object);
        }
        costDriverResStrMap.clear();
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("costdriver", DataType.LongType),
                new Field("resourcestr", DataType.StringType)});
        return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), rowMeta);
    }


    /**
     * Resolves which cost types apply and which org each is reported under, effective at the given
     * date. Without multi-factory, cost-type rows of the costing org are returned as they are.
     * With it, production orgs are mapped to inventory orgs and joined to cost-type rows by
     * inventory org. This gives distinct manuorg and cost type pairs, with manuorg renamed to org.
     */
    private DataSet getManuOrgAndCostTypeDataSet(FilterInfo filterInfo, Date date) {
        DynamicObject org = filterInfo.getDynamicObject("org");
        DynamicObject costAccount = filterInfo.getDynamicObject("costaccount");
        // A missing org or cost account becomes id 0 in the filter.
        DataSet costTypeDataSet = getCostTypeDataSet(org == null ? 0L : org.getLong("id")
                , costAccount == null ? 0L : costAccount.getLong("id"), enableMulFactory, date);

        if (!enableMulFactory) {
            return costTypeDataSet;
        }
        String appId = filterInfo.getString("appnum");
        Set<Long> manuOrgIds = new HashSet<>(10);
        DynamicObjectCollection prodorgs = filterInfo.getDynamicObjectCollection("mulprodorg"); //生产组织多选
        if (enableMulFactory && prodorgs != null) {
            List<Long> manuOrgList = new ArrayList<>(16);
            prodorgs.forEach(p -> manuOrgList.add(p.getLong("id")));
            manuOrgIds.addAll(manuOrgList);
        } else if (enableMulFactory && org != null) {
            String entityId = filterInfo.getString("entityId");
            List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), entityId, appId);
            manuOrgIds.addAll(manuOrg);
        }
        // The inner join drops production orgs whose inventory orgs have no cost-type mapping.
        DataSet invOrgDataSet = getInvOrgDataSetByProOrgs(manuOrgIds);
        DataSet result = invOrgDataSet.join(costTypeDataSet, JoinType.INNER)
                .on("invorg", "invorg")
                .select(new String[]{"manuorg"}, new String[]{"costtype"})
                .finish();
        // Grouping on all fields removes duplicate pairs arising when several inventory orgs share
        // a cost type.
        return result.groupBy(result.getRowMeta().getFieldNames()).finish().select("manuorg as org,costtype");
    }

    /**
     * Returns distinct cost-type mapping rows for the cost account that are effective at the date
     * (effectdate on or before it, invaliddate after it). In multi-factory mode the costing org
     * condition is left out, because orgs are matched later through inventory orgs.
     */
    private DataSet getCostTypeDataSet(Long orgId, Long costAccountId, Boolean isMulFactory, Date date) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        if (!isMulFactory) {
            filter.and(new QFilter("calorg", "=", orgId));
        }
        QFilter timeFilter = new QFilter("effectdate", "<=", date);
        timeFilter.and("invaliddate", ">", date);
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.cad.report.queryplugin.ActualRateRptQuery.getCostTypeDataSet",
                "cal_bd_costtypeorg", "calorg org,storageorgunit invorg,costaccount,costtype", new QFilter[]{filter, timeFilter}, null);
        return dataSet.groupBy(dataSet.getRowMeta().getFieldNames()).finish();
    }

    /**
     * Builds one manuorg/invorg pair for each org OrgUnitServiceHelper returns for each production
     * org. An empty input set gives an empty dataset.
     */
    private DataSet getInvOrgDataSetByProOrgs(Set<Long> manuOrgIds) {
        List<Object[]> objectList = new ArrayList<>();
        for (Long manuOrgId : manuOrgIds) {
            //获取生产组织对应的库存组织
            List<Long> invOrgs = OrgUnitServiceHelper.getAllToOrg("04", "05", manuOrgId, true);
            for (Long invOrg : invOrgs) {
                Object[] object = new Object[2];
                object[0] = manuOrgId;
                object[1] = invOrg;
                objectList.add(object);
            }
        }
        return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), getProAndInvOrgRowMeta());
    }

    /**
     * Column order must match the pairs built in getInvOrgDataSetByProOrgs.
     */
    private RowMeta getProAndInvOrgRowMeta() {
        List<Field> field = new ArrayList<>(10);
        field.add(new Field("manuorg", DataType.LongType));
        field.add(new Field("invorg", DataType.LongType));
        return new RowMeta(field.toArray(new Field[0]));
    }

}
