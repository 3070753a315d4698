/*
 * Builds the DataSet behind a cost-centre fee allocation report by combining up to four allocation
 * kinds, chosen by the letters A, B, C and D in the allocmold filter value. query turns the report
 * filter into a base QFilter list, getQueryDataSet runs one branch per selected letter and unions
 * their rows, and MfgCostcenterRptAlgoxService post-processes the union before a currency column
 * is added and an operation log is written. Each branch first checks whether saved allocation
 * bills exist for the org, cost account, period, manufacturing org and plan scheme; if so it reads
 * them, otherwise it rebuilds the figures from fee bills, allocation standards and driver
 * quantities through buildAllocDriverQty. Every branch ends with a select of the same 28 columns
 * in the same order, which the unions rely on. The isMergeBill field is set inside query and read
 * later by the cost-centre-inner bill helpers, so query must run before them.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.algox.mfgfee.report.MfgCostcenterRptAlgoxService;
import kd.macc.cad.business.feealloc.MfgFeeAllocBase;
import kd.macc.cad.business.feealloc.MfgFeeBasicAllocService;
import kd.macc.cad.common.dto.MfgFeeAllocImportParam;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 制造成本成本中心费用分配报表插件
 *
 */

public class MfgCostcenterAllocRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Used only for the two timing messages in query, which report how long building and
     * post-processing the result took.
     */
    private static final Log logger = LogFactory.getLog(MfgCostcenterAllocRptQueryPlugin.class);
    /**
     * Passed to WriteLogUtils at the end of query so that every successful report query leaves an
     * operation log entry.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Holds the merge-bill system parameter for the current query; it starts as TRUE and is
     * overwritten in query. When true, the cost-centre-inner selects put 0L and an empty string in
     * the target expense item columns instead of real expense item values.
     */
    private Boolean isMergeBill = Boolean.TRUE;

    /**
     * Builds the algo key handed to QueryServiceHelper by appending the given name to the full
     * class name, for example the class name followed by ".query".
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * Entry point of the report: reads the filter, builds the row set for the selected allocation
     * kinds, hands it to the algox service, adds the currency column and writes the log. Every
     * filter item read below must exist in the report filter.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // The custom parameter map may be absent; in that case the report runs on actual data.
        Map<String, Object> customParamMap = reportQueryParam.getCustomParam();
        boolean planData = false;
        if (customParamMap != null) {
            // 是否计划数据
            Object isPlanData = customParamMap.get("isplandata");
            // Comparing toString with "true" accepts both a Boolean TRUE and the string "true";
            // any other value, or a missing key, leaves planData false.
            if (isPlanData != null && StringUtils.equals(isPlanData.toString(), "true")) {
                planData = true;
            }
        }
        FilterInfo filter = reportQueryParam.getFilter();
        List<QFilter> queryFilter = getQueryFilter(filter);
        if (planData) {
            // Plan data requires a plan scheme in the filter. The filter is added to the shared
            // base list, and getCommonFilter keeps the planscheme property, so it also reaches
            // every bill-existence check.
            long planSchemeId = filter.getDynamicObject("planscheme").getLong("id");
            queryFilter.add(new QFilter("planscheme", "=", planSchemeId));
        }

        // 分配方式
        String allocMold = (String) CalcRptHelper.getFilterItemValue(filter, "allocmold");
        // allocMold is read just above and must be a string holding the wanted kind letters, for
        // example "AC" selects the non-production and basic-fee branches. carryMtd switches the
        // bill readers between the comentity and parallelentity entry paths when it equals "A".
        String carryMtd = (String) CalcRptHelper.getFilterItemValue(filter, "carrymtd");
        Boolean showBenefCostCenter = (Boolean) CalcRptHelper.getFilterItemValue(filter, "showbenefcostcenter");
        Boolean onlyUnDivide = (Boolean) CalcRptHelper.getFilterItemValue(filter, "onlyundivide");
        Boolean periodMerge = (Boolean) CalcRptHelper.getFilterItemValue(filter, "periodmerge");
        // These Boolean items are unboxed later in getQueryDataSet and the bill readers, so the
        // filter must supply a value for each.
        Boolean costCenterSum = (Boolean) CalcRptHelper.getFilterItemValue(filter, "costcentersum");

        // getMoreSelectValue returns null for an unset multi-select item; every consumer treats
        // null and an empty list alike and then adds no filter.
        List<Long> expenseItemIds = getMoreSelectValue(filter, "pexpenseitem");
        List<Long> costCenterId = getMoreSelectValue(filter, "pcostcenter");
        List<Long> syCostCenterIds = getMoreSelectValue(filter, "sycostcenter");
        List<Long> costTypes = getMoreSelectValue(filter, "costcentertype");

        Long currency = (Long) CalcRptHelper.getFilterItemValue(filter, "currency");

        // Must be set before getQueryDataSet runs, because the cost-centre-inner helpers read
        // isMergeBill while they build their select strings.
        this.isMergeBill = SysParamHelper.isMergeBill((Long) CalcRptHelper.getFilterItemValue(filter, "accountorg"),
            (Long) CalcRptHelper.getFilterItemValue(filter, "costaccount"), filter.getString("appnum"));

        final long start = System.currentTimeMillis();
        // The returned set may be null when allocMold contains none of the letters A to D, or only
        // D while planData is true.
        DataSet resultDs = getQueryDataSet(filter, queryFilter, costCenterId, allocMold, carryMtd, expenseItemIds,
            onlyUnDivide, showBenefCostCenter, syCostCenterIds, costTypes, periodMerge, planData);
        logger.info("成本中心间报表获取结果集耗时：{}ms", System.currentTimeMillis() - start);

        final long algoxStart = System.currentTimeMillis();
        String appNum = filter.getString("appnum");

        MfgCostcenterRptAlgoxService algoxService = new MfgCostcenterRptAlgoxService();
        // The algox service receives the raw union together with the display switches and the
        // merge-bill setting; its output replaces resultDs before the currency column is added.
        resultDs = algoxService.costCenterRptDataDeal(resultDs, costCenterSum, showBenefCostCenter, appNum, isMergeBill, planData);
        // The currency id is written into the expression followed by a space, so every row gets
        // the same constant hcurrency value; for currency id 7 the expression is "7 ".
        resultDs = resultDs.addField(currency + " ", "hcurrency");
        logger.info("成本中心间报表algox处理结果集耗时：{}ms", System.currentTimeMillis() - algoxStart);

        // Both texts are localized resource strings; the operation name and description are only
        // used for the log entry written below.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询", "MfgCostcenterAllocRptQueryPlugin_4",
            "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_0", "macc-cad-report", new Object[0]);
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功!", "MfgCostcenterAllocRptQueryPlugin_6",
            "macc-cad-report", new Object[0]), "MfgCostcenterAllocRptQueryPlugin_1", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opName, opDescription, "cad_mfgcsallocrpt", appNum);

        return resultDs;
    }

    /**
     * 根据分配方式过滤返回数据集
     *
     * @param allocMold 分配方式
     */
    private DataSet getQueryDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, String allocMold,
        String carryMtd, List<Long> expenseItemIds, Boolean onlyUnDivide, Boolean showBenefCostCenter, List<Long> syCostCenterIds,
        List<Long> costTypes, boolean periodMerge, boolean planData) {
        // Runs one branch per letter in allocMold and unions the results in the order A, B, C, D.
        // The allocstatus filter is added to the caller's list, so every bill reader that copies
        // queryFilter inherits it, while getCommonFilter drops it from the existence checks.
        if (onlyUnDivide) {// 仅看未分配
            queryFilter.add(new QFilter("allocstatus", "!=", "2"));
        }
        // 根据计划数据判断取哪个单据数据
        String nonProdEntityType = "cad_nonprodalloc";
        String auxProdEntityType = "cad_auxprodalloc";
        String basicProdEntityType = "cad_basicalloc";
        if (planData) {// 计划数据
            nonProdEntityType = "cad_plannonprodalloc";
            auxProdEntityType = "cad_planauxprodalloc";
            basicProdEntityType = "cad_planbasicalloc";
        }

        DataSet result = null;
        // 非生产费用分配
        if (allocMold.contains("A")) {
            // The first non-null branch result becomes the base; later branches are unioned onto
            // it, which works only because each branch returns the same columns in the same order.
            result = getNonProdDataSet(filterInfo, queryFilter, costCenterId, expenseItemIds, showBenefCostCenter, syCostCenterIds,
                costTypes, nonProdEntityType, planData);
        }
        // 辅助生产费用分配
        if (allocMold.contains("B")) {
            // Same pattern as the other letters: take the branch result directly if nothing came
            // before, otherwise union it.
            DataSet dataSet = getAuxProdDataSet(filterInfo, queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter,
                syCostCenterIds, costTypes, auxProdEntityType, planData);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        // 按基本费用分配
        if (allocMold.contains("C")) {
            DataSet dataSet = getBasicProdData(filterInfo, queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter,
                syCostCenterIds, costTypes, basicProdEntityType, planData);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        // 成本中心内部分配(计划数据不参与)
        if (!planData && allocMold.contains("D")) {
            DataSet dataSet = getCostCenterInnerDataSet(filterInfo, queryFilter, costCenterId, carryMtd, expenseItemIds,
                showBenefCostCenter, periodMerge);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        return result;
    }

    /**
     * Reads saved non-production allocation bills, one row per entryentity line, each carrying the
     * bill's total amount as collectamt and the line's allocated amount. The filter list is copied
     * so the optional filters added here do not leak into the other branches.
     */
    private DataSet getNonProdDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, List<Long> expenseItemIds,
        Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityType) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        String orderByField = null;
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            filterList.add(new QFilter("expenseitem", "in", expenseItemIds));
        }
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }
        // 受益成本中心
        if (syCostCenterIds != null && syCostCenterIds.size() > 0) {
            // The benefit cost centre and its type are filtered on the entry lines, so only
            // matching lines of a bill are returned even when showBenefCostCenter is false.
            filterList.add(new QFilter("entryentity.benefcostcenter", "in", syCostCenterIds));
        }
        // 受益成本中心类型
        if (costTypes != null && costTypes.size() > 0) {
            filterList.add(new QFilter("entryentity.benefcostcenter.orgduty", "in", costTypes));
        }
        // allocamt is zero unless allocstatus is '2'; for a bill with status '1' and an entry
        // amount of 300 the row still shows collectamt but allocamt 0. The element and subelement
        // columns are constant placeholders because this bill kind carries none.
        String selectField =
            "id,allocstatus,org,costaccount account,costdriver,period currentperiod,period.name period,period periodorder,"
                + "manuorg,manuorg.number manuorgnumber,costcenter,costcenter.name costcentername,0L as baseunit,costcenter.number costcenternumber,"
                + "'A' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,"
                + "expenseitem,expenseitem.number expenseitemnumber,amount collectamt,"
                + "entryentity.benefcostcenter benefcostcenter,entryentity.benefcostcenter.number benefcostcenternumber,"
                + "entryentity.allocvalue qty,expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,"
                + "case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt";
        // Without the benefit view the benefit cost centre columns become 0L and an empty string,
        // keeping the column set identical for the later union.
        if (!showBenefCostCenter) {
            selectField =
                "id,allocstatus,org,costaccount account,costdriver,period currentperiod,period.name period,period periodorder,"
                    + "manuorg,manuorg.number manuorgnumber,costcenter,costcenter.name costcentername,0L as baseunit,costcenter.number costcenternumber,"
                    + "'A' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,"
                    + "expenseitem,expenseitem.number expenseitemnumber,amount collectamt,"
                    + "0L as benefcostcenter,'' benefcostcenternumber,entryentity.allocvalue qty,expenseitem targetexpenseitem,"
                    + "expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt";
        }
        // No ordering is applied because orderByField stays null.
        DataSet resultDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityType, selectField, filterList.toArray(new QFilter[0]), orderByField);
        // 添加未吸收差异字段，值为0
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");
        // This fixed 28-column order is shared by every branch, so any column added here must be
        // added to all branches at the same position.
        return resultDs
            .select(new String[] {"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt",
                "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg",
                "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element",
                "elementnumber", "subelement", "subelementnumber", "allocamt", "unabsorbeddiff"});
    }

    /**
     * Reads saved auxiliary production allocation bills, marked 'B'. Both the cost-centre filter
     * and the benefit cost-centre filter apply to the header costcenter, so when both lists are
     * given a bill passes only if its cost centre is in both.
     */
    private DataSet getAuxProdDataSetFromBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityType) {
        List<QFilter> filterList = new ArrayList<>(queryFilter);
        DataSet resultDs = null;
        String orderByField = null;
        // The select is finished in one of the two carryMtd branches below; this prefix ends with
        // a comma for that reason.
        String selectField =
            "id,allocstatus,org,costaccount account,period.name period,period periodorder,"
                + "manuorg,manuorg.number manuorgnumber,costcenter,costcenter.number costcenternumber,0L as baseunit,"
                + "'B' as billtype,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter.name costcentername,";
        // An empty or null list adds no restriction, so an unset cost-centre filter returns every
        // cost centre allowed by the base filters.
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }
        if (syCostCenterIds != null && syCostCenterIds.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", syCostCenterIds));
        }
        if (costTypes != null && costTypes.size() > 0) {
            filterList.add(new QFilter("costcenter.orgduty", "in", costTypes));
        }
        // With carry method "A" the driver quantity and the target expense item come from
        // comentity; otherwise both the quantity and the target expense item come from
        // parallelentity, so source and target expense item are the same.
        if ("A".equals(carryMtd)) {
            if (!CollectionUtils.isEmpty(expenseItemIds)) {
                filterList.add(new QFilter("parallelentity.parexpenseitem", "in", expenseItemIds));
            }
            // When the benefit view is on, the benefit cost centre is the bill's own cost centre;
            // allocamt again shows the parallel allocation amount only for status '2'.
            selectField +=
                "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,"
                    + "parallelentity.parallocamount collectamt,comentity.costdriver costdriver,comentity.costdriverqty qty,"
                    + (showBenefCostCenter ?   "costcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "costcenter.number" : "''") + " benefcostcenternumber,"
                    + "comentity.expenseitem targetexpenseitem,comentity.expenseitem.number targetexpenseitemnumber,"
                    + "case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            resultDs =
                QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityType, selectField, filterList.toArray(new QFilter[0]), orderByField);
        } else {
            // The expense item filter is on the parallel entry in both branches, matching the
            // expenseitem column selected from parallelentity.
            if (!CollectionUtils.isEmpty(expenseItemIds)) {
                filterList.add(new QFilter("parallelentity.parexpenseitem", "in", expenseItemIds));
            }
            selectField +=
                "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,"
                    + "parallelentity.parallocamount collectamt,comentity.costdriver costdriver,parallelentity.parcostdriverqty qty,"
                    + (showBenefCostCenter ?  "costcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "costcenter.number" : "''") + " benefcostcenternumber,"
                    + "parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,"
                    + "case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            resultDs =
                QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityType, selectField, filterList.toArray(new QFilter[0]), orderByField);
        }
        // 添加未吸收差异字段，值为0
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");
        return resultDs
            .select(new String[] {"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt",
                "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg",
                "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element",
                "elementnumber", "subelement", "subelementnumber", "allocamt", "unabsorbeddiff"});
    }

    /**
     * Reads saved basic-fee allocation bills in two passes on the same entity: srcbilltype 'A'
     * reads header and entryentity fields, then srcbilltype 'B' reads the comentity or
     * parallelentity tree chosen by carryMtd. The QFilter objects are kept in variables so the
     * second pass can change their values and property paths instead of building a new list.
     */
    private DataSet getBasicProdDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityName) {

        List<QFilter> filterList = new ArrayList<>(queryFilter);

        String orderByField = null;
        // This filter object is changed to 'B' after the first query, so it must stay the same
        // instance that sits in filterList.
        QFilter srcBillTypeFilter = new QFilter("srcbilltype", "=", "A");
        filterList.add(srcBillTypeFilter);

        QFilter expenseItemFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            filterList.add(new QFilter("costcenter", "in", costCenterId));
        }
        // Kept in a variable because its property path is repointed to the entry path of the
        // second pass.
        if (!CollectionUtils.isEmpty(expenseItemIds)) {
            expenseItemFilter = new QFilter("expenseitem", "in", expenseItemIds);
            filterList.add(expenseItemFilter);
        }

        QFilter syCenterFilter = null;
        QFilter costTypeFilter = null;
        // The benefit cost-centre filter is only applied when the benefit view is on; the
        // cost-centre type filter below applies regardless of the view.
        if (showBenefCostCenter && syCostCenterIds != null && !syCostCenterIds.isEmpty()) {
            syCenterFilter = new QFilter("entryentity.entrycostcenter", "in", syCostCenterIds);
            filterList.add(syCenterFilter);
        }
        if (costTypes != null && !costTypes.isEmpty()) {
            costTypeFilter = new QFilter("entryentity.entrycostcenter.orgduty", "in", costTypes);
            filterList.add(costTypeFilter);
        }

        // First pass: one row per entryentity line, with the entry cost centre as benefit cost
        // centre and the entry amount as allocamt when status is '2'.
        String selectField =
            "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,"
                + "0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,"
                + "costcenter.name costcentername,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,"
                + "costdriver,entryentity.entryqty qty,entryentity.entrycostcenter benefcostcenter,entryentity.entrycostcenter.number benefcostcenternumber,"
                + "expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.entryamount end allocamt";
        if (!showBenefCostCenter) {
            selectField =
                "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,"
                    + "0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,"
                    + "costcenter.name costcentername,expenseitem,expenseitem.number expenseitemnumber,amount collectamt,"
                    + "costdriver,entryentity.entryqty qty,0L as benefcostcenter,'' benefcostcenternumber,"
                    + "expenseitem targetexpenseitem,expenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else entryentity.entryamount end allocamt";
        }
        // Issued while the filters still point at entryentity fields and srcbilltype is 'A';
        // everything below changes those same filters for the second query.
        DataSet colDs = QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), null);

        // Changing the value in place switches the shared filter list to the 'B' source bills
        // without rebuilding it.
        srcBillTypeFilter.__setValue("B");
        selectField =
            "id,org,costaccount account,period.name period,period periodorder,manuorg,manuorg.number manuorgnumber,allocstatus,'C' as billtype,"
                + "0L as baseunit,0L as element,0L as subelement,'' as elementnumber,'' as subelementnumber,costcenter,costcenter.number costcenternumber,"
                + "costcenter.name costcentername,";
        // Carry method "A" reads the comentity tree, any other value reads the parallelentity
        // tree; the filters are repointed to the matching paths so they test the same tree that is
        // selected.
        if ("A".equals(carryMtd)) {
            if (expenseItemFilter != null) {
                expenseItemFilter.__setProperty("comentity.comexpenseitem");
            }
            if (syCenterFilter != null) {
                syCenterFilter.__setProperty("comentity.comsubentity.subcostcenter");
            }
            if (costTypeFilter != null) {
                costTypeFilter.__setProperty("comentity.comsubentity.subcostcenter.orgduty");
            }

            // With the benefit view each sub-entry line becomes a row with its own cost centre,
            // quantity and amount; without it one row per comentity line is read with its total
            // allocation amount.
            if (showBenefCostCenter) {
                selectField +=
                    "comentity.comexpenseitem expenseitem,comentity.comexpenseitem.number expenseitemnumber,comentity.allocamount collectamt,"
                        + "comentity.comsubentity.subcomcostdriver costdriver,comentity.comsubentity.subqty qty,comentity.comsubentity.subcostcenter benefcostcenter,"
                        + "comentity.comsubentity.subcostcenter.number benefcostcenternumber,comentity.comexpenseitem targetexpenseitem,"
                        + "comentity.comexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else comentity.comsubentity.subamt end allocamt";
            } else {
                selectField +=
                    "comentity.comexpenseitem expenseitem,comentity.comexpenseitem.number expenseitemnumber,comentity.allocamount collectamt,"
                    + "comentity.comcostdriver costdriver,comentity.costdriverqty qty,0L as benefcostcenter,'' benefcostcenternumber,"
                    + "comentity.comexpenseitem targetexpenseitem,comentity.comexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else comentity.allocamount end allocamt";
            }
        } else {
            if (expenseItemFilter != null) {
                expenseItemFilter.__setProperty("parallelentity.parexpenseitem");
            }
            if (syCenterFilter != null) {
                syCenterFilter.__setProperty("parallelentity.parallelsubentity.parsubcostcenter");
            }
            if (costTypeFilter != null) {
                costTypeFilter.__setProperty("parallelentity.parallelsubentity.parsubcostcenter.orgduty");
            }

            // Same split for the parallel tree: sub-entry lines with the benefit view, parallel
            // entry lines without it.
            if (showBenefCostCenter) {
                selectField +=
                    "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,"
                        + "parallelentity.parallelsubentity.parsubcostdriver costdriver,parallelentity.parallelsubentity.parsubqty qty,"
                        + "parallelentity.parallelsubentity.parsubcostcenter benefcostcenter,parallelentity.parallelsubentity.parsubcostcenter.number benefcostcenternumber,"
                        + "parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,case when allocstatus!='2' then 0 else parallelentity.parallelsubentity.parsubamt end allocamt";
            } else {
                selectField +=
                    "parallelentity.parexpenseitem expenseitem,parallelentity.parexpenseitem.number expenseitemnumber,parallelentity.parallocamount collectamt,"
                    + "parallelentity.parcostdriver costdriver,parallelentity.parcostdriverqty qty,"
                    + "0L as benefcostcenter,'' benefcostcenternumber,parallelentity.parexpenseitem targetexpenseitem,parallelentity.parexpenseitem.number targetexpenseitemnumber,"
                    + "case when allocstatus!='2' then 0 else parallelentity.parallocamount end allocamt";
            }
        }

        // Second pass, run with the repointed filters and srcbilltype 'B'.
        DataSet auxDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), orderByField);

        // Both passes select the same aliases in the same order, which lets them be unioned before
        // the placeholder difference column is added.
        DataSet resultDs = colDs.union(auxDs);
        // 添加未吸收差异字段，值为0
        resultDs = resultDs.addField("0.00", "unabsorbeddiff");

        return resultDs
            .select(new String[] {"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt",
                "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg",
                "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element",
                "elementnumber", "subelement", "subelementnumber", "allocamt", "unabsorbeddiff"});
    }

    private DataSet getCostCenterInnerDataSetFromAllocBill(List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, boolean periodMerge) {
        // Reads saved cost-centre-inner allocation bills from cad_mfgfeeallocco, marked 'D'. The
        // benefit cost centre of each bill is reported as the cost centre, and element and
        // subelement come from the bill.
        List<QFilter> filterList = new ArrayList<>(queryFilter);

        // Computed from the copied base filters before the expense item and cost-centre filters
        // are added, so the difference figures cover every cost centre and subelement in the base
        // scope.
        DataSet unAbsorbDiffDs = getUnAbsorbDiffDs(filterList);
        String entityName = "cad_mfgfeeallocco";
        QFilter expenseItemFilter = null;
        if (!CollectionUtils.isEmpty(expenseItemIds)) {
            expenseItemFilter = new QFilter("srcexpentry.expenseitem", "in", expenseItemIds);
            filterList.add(expenseItemFilter);
        }

        if (costCenterId != null && costCenterId.size() > 0) {
            // The cost-centre filter tests benefcostcenter, because that field is what this branch
            // reports in the costcenter column.
            filterList.add(new QFilter("benefcostcenter", "in", costCenterId));
        }

        // allocamt equals the source entry's collected amount for status '2' and zero otherwise;
        // with isMergeBill the target expense item columns hold 0L and an empty string.
        String selectField =
            "id,allocstatus,org,costaccount account,costdriver,costdriverqty qty,billno,period.name period,period periodorder,"
                + "manuorg,manuorg.number manuorgnumber,'D' as billtype," + "0L as baseunit,benefcostcenter costcenter,benefcostcenter.number costcenternumber,"
                + "benefcostcenter.name costcentername," + "srcexpentry.expenseitem expenseitem,srcexpentry.expenseitem.number expenseitemnumber,"
                + "srcexpentry.colamt collectamt," + (showBenefCostCenter ? "benefcostcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "benefcostcenter.number" : "''") + " benefcostcenternumber,"
                + (isMergeBill ? "0L" : "allocexpenseitem") + " targetexpenseitem," + (isMergeBill ? "''" : "allocexpenseitem.number")
                + " targetexpenseitemnumber,"
                + "case when allocstatus!='2' then 0 else srcexpentry.colamt end allocamt,"
                + "element,element.number elementnumber,subelement,subelement.number subelementnumber";

        DataSet resultDataSet = null;
        // With carry method "A" the source entries are taken as they are; otherwise entries of
        // source types C and E are resolved against the auxiliary and basic allocation bills they
        // came from.
        if ("A".equals(carryMtd)) {
            resultDataSet =
                QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), null);
        } else {
            // Source types A, B and D are read directly with the full select.
            QFilter srcTypeFilter = new QFilter("srcexpentry.srctype", "in", new String[] {"A", "B", "D"});
            filterList.add(srcTypeFilter);

            // 非辅助生产分配的数据
            DataSet nonAuxDs =
                QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityName, selectField, filterList.toArray(new QFilter[0]), null);

            // 辅助中间数据
            srcTypeFilter.__setValue(new String[] {"C", "E"});
            // The source type filter has just been switched in place to C and E; these rows carry
            // only the source bill id and type, and their expense items and amounts are filled
            // from the source bills below.
            String auxSelectField =
                "id,org,costaccount account,billno,period.name period,period periodorder,costdriver,costdriverqty qty,manuorg,manuorg.number manuorgnumber,'D' as billtype,"
                    + "0L as baseunit,benefcostcenter costcenter,benefcostcenter.number costcenternumber,benefcostcenter.name costcentername,"
                    + (showBenefCostCenter ? "benefcostcenter" : "0L as") + " benefcostcenter," + (showBenefCostCenter ? "benefcostcenter.number" : "''") + " benefcostcenternumber,"
                    + "srcexpentry.srctype srctype,srcexpentry.expbillid expbillid,allocstatus,element,element.number elementnumber,"
                    + "subelement,subelement.number subelementnumber";

            // 辅助数据
            DataSet auxDs =
                QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityName, auxSelectField, filterList.toArray(new QFilter[0]), null);

            // With no C or E rows the direct rows are the complete result.
            if (auxDs.isEmpty()) {
                resultDataSet = nonAuxDs;
            } else {
                // 根据辅助中间数据的来源类型和来源单据id取出对应数据
                // 1.收集来源单据id及成本中心id
                Set<Long> auxBillIds = new HashSet<>();
                // Type C ids go to the auxiliary production bill lookup and type E ids to the
                // basic allocation lookup, each with the cost centres seen for them.
                Set<Long> auxBillCostcenterIds = new HashSet<>();
                Set<Long> auxBasicBillIds = new HashSet<>();
                Set<Long> auxBasicBillCostcenterIds = new HashSet<>();
                // A copy is iterated so that auxDs itself is still available for the join below.
                DataSet setDs = auxDs.copy();
                while (setDs.hasNext()) {
                    Row row = setDs.next();
                    // Rows with any source type other than C or E are ignored here; the query
                    // above returns only C and E.
                    if (org.apache.commons.lang.StringUtils.equals(row.getString("srctype"), "C")) {
                        auxBillIds.add(row.getLong("expbillid"));
                        auxBillCostcenterIds.add(row.getLong("costcenter"));
                    } else if (org.apache.commons.lang.StringUtils.equals(row.getString("srctype"), "E")) {// 按基本费用一次分配
                        auxBasicBillIds.add(row.getLong("expbillid"));
                        auxBasicBillCostcenterIds.add(row.getLong("costcenter"));
                    }
                }
                // 辅助生产分配单据数据
                DataSet auxBillDs = null;
                // A lookup runs only when at least one id of its type was found.
                if (auxBillIds.size() > 0) {
                    auxBillDs = getAuxDsFromBillId(auxBillIds, auxBillCostcenterIds);
                }
                // 根据辅助中间数据来源单据id，取出按基本费用一次分配的数据
                DataSet basicBillDs = null;
                if (auxBasicBillIds.size() > 0) {
                    basicBillDs = getBasicDsFromBillId(auxBasicBillIds, auxBasicBillCostcenterIds);
                }
                // Each C or E row adds to one of the two id sets, so at least one lookup ran and
                // billDs is not null here.
                DataSet billDs = mergeDs(auxBillDs, basicBillDs);
                // The join matches the source bill id, the constant type column ('C' or 'E') and
                // the cost centre, so a row is paired only with source bill lines of its own kind
                // and cost centre; allocamt is derived from the joined collectamt.
                DataSet resultDs = auxDs.join(billDs).on("expbillid", "id").on("srctype", "type").on("costcenter", "costcenter")
                    .select(new String[] {"id", "org", "account", "billtype", "costdriver", "baseunit", "costcentername", "billno", "period",
                        "periodorder", "manuorg", "manuorgnumber", "costcenter", "costcenternumber", "benefcostcenter",
                        "benefcostcenternumber", "element", "elementnumber", "subelement", "subelementnumber", "allocstatus", "qty"},
                        new String[] {"expenseitem", "targetexpenseitem", "targetexpenseitemnumber", "expenseitemnumber", "collectamt",
                            "case when allocstatus!='2' then 0 else collectamt end as allocamt"})
                    .finish();
                // 合并非辅助生产数据
                resultDs = resultDs.select(nonAuxDs.getRowMeta().getFieldNames()).union(nonAuxDs);
                // The aux rows are first projected onto the field names of nonAuxDs so both sides
                // of the union share one column order.
                resultDataSet = resultDs.orderBy(new String[] {"id"});
            }
        }
        // group计算分配额、collectamt，并取最大的分配系数
        resultDataSet =
            resultDataSet
                .groupBy(new String[] {"id", "org", "account", "allocstatus", "billtype", "costdriver", "costcentername", "baseunit",
                    "period", "periodOrder", "manuorg", "manuorgnumber", "costcenter", "costcenternumber", "expenseitem",
                    "expenseitemnumber", "benefcostcenter", "benefcostcenternumber", "targetexpenseitem", "targetexpenseitemnumber",
                    "element", "elementnumber", "subelement", "subelementnumber"})
                .sum("collectamt").sum("allocamt").max("qty").finish();
        // 关联未吸收差异
        resultDataSet = resultDataSet.leftJoin(unAbsorbDiffDs).on("org", "org").on("account", "costaccount").on("periodorder", "period")
            .on("costcenter", "costcenter").on("subelement", "subelement").select(resultDataSet.getRowMeta().getFieldNames(),
                new String[] {"unabsorbeddiff"})
            .finish();
        // Before this select the rows were grouped on every descriptive column, summing collectamt
        // and allocamt and keeping the largest qty; two lines of one bill with amounts 100 and 50
        // become one row of 150. The left join then adds unabsorbeddiff, matching periodorder
        // against the period id, and leaves it null where no difference exists.
        return resultDataSet
            .select(new String[] {"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt",
                "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg",
                "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element",
                "elementnumber", "subelement", "subelementnumber", "allocamt", "unabsorbeddiff"});
    }

    private DataSet getUnAbsorbDiffDs(List<QFilter> queryFilter) {
        // Collects the cost centres and subelements used by cad_mfgfeeallocco rows that match the
        // given filters, then sums resource absorption differences from sca_resourceabsorb for
        // those pairs.
        Set<Long> costCenterIds = new HashSet<Long>(16);
        Set<Long> subElementIds = new HashSet<Long>(16);

        // 查询出分配表相关的成本中心
        DataSet dataSet = QueryServiceHelper.queryDataSet(getAlgoKey("query"), "cad_mfgfeeallocco", "benefcostcenter costcenter,subelement",
            queryFilter.toArray(new QFilter[0]), null);
        // Iterating the DataSet consumes it; it is not used again.
        for (Row row : dataSet) {
            costCenterIds.add(row.getLong("costcenter"));
            subElementIds.add(row.getLong("subelement"));
        }

        List<QFilter> filters = new ArrayList<QFilter>(16);
        for (QFilter filter : queryFilter) {
            // Only org, cost account and period filters carry over, because the other base filters
            // name fields of the allocation bills.
            if (filter.getProperty().equals("org") || filter.getProperty().equals("costaccount") || filter.getProperty().equals("period")) {
                filters.add(filter);
            }
        }
        // 成本中心、子要素只过滤分配结果关联的
        filters.add(new QFilter("costcenter", "in", costCenterIds));
        // Subelement sits on the entry lines of the absorption bill, so its filter uses the entry
        // path while the select aliases it back to subelement.
        filters.add(new QFilter("entryentity.subelement", "in", subElementIds));

        //查询对应的吸收基础差异
        String selectField =
            "org,costaccount,period,costcenter,entryentity.subelement subelement,entryentity.amount unabsorbeddiff";
        DataSet result = QueryServiceHelper.queryDataSet(getAlgoKey("query"), "sca_resourceabsorb", selectField,
            filters.toArray(new QFilter[0]), null);
        // Grouping makes each org, cost account, period, cost centre and subelement appear once,
        // so the later left joins add at most one difference value per row.
        result = result.groupBy(new String[] {"org", "costaccount", "period", "costcenter", "subelement"}).sum("unabsorbeddiff").finish();
        return result;
    }

    /**
     * Returns the union when both sets exist, otherwise whichever is non-null; it returns null
     * when both are null.
     */
    private DataSet mergeDs(DataSet ds1, DataSet ds2) {
        DataSet ds = null;
        if (ds1 != null && ds2 != null) {
            ds = ds1.union(ds2);
        } else {
            if (ds1 != null) {
                ds = ds1;
            } else {
                ds = ds2;
            }
        }
        return ds;
    }

    // 获取辅助生产费用分配数据
    private DataSet getAuxDsFromBillId(Set<Long> auxBillIds, Set<Long> costcenterIds) {
        // Reads auxiliary production bill sub-entry lines for the given bill ids and cost centres.
        // The constant type 'C' lets the caller's join pair these rows only with source type C.
        // For the mutual and algebra allocation methods the out quantity and out amount are used,
        // otherwise the plain quantity and amount.
        QFilter qfilter = new QFilter("id", "in", auxBillIds);
        // The cost-centre condition is tested against the whole set, not per bill; the caller's
        // join on costcenter then keeps only the exact bill and cost-centre pairs.
        qfilter.and("parallelentity.parallelsubentity.parsubcostcenter", "in", costcenterIds);

        DataSet auxBillDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("getAuxDsFromBillId"), "cad_auxprodalloc", "'C' type,id,"
                    + "parallelentity.parallelsubentity.parsubcostcenter costcenter,"
                    + "parallelentity.parallelsubentity.parsubexpenseitem expenseitem,"
                    + (isMergeBill ? "0L" : "parallelentity.parallelsubentity.parsubexpenseitem") + "  targetexpenseitem,"
                    + "parallelentity.parallelsubentity.parsubexpenseitem.number expenseitemnumber,"
                    + (isMergeBill ? "''" : "parallelentity.parallelsubentity.parsubexpenseitem.number") + " targetexpenseitemnumber,"
                    + "case when allocmethod ='mutual' or allocmethod='algebra' then parallelentity.parallelsubentity.parsuboutqty "
                    + "else parallelentity.parallelsubentity.parsubqty end qty,case when allocmethod ='mutual' or allocmethod='algebra' then parallelentity.parallelsubentity.parsuboutamt "
                    + "else parallelentity.parallelsubentity.parsubamt end collectamt", qfilter.toArray(), null);

        return auxBillDs;
    }

    // 根据辅助生产费用分配数据来源基本费用分配单，取出对应成本中心、费用项目数据
    private DataSet getBasicDsFromBillId(Set<Long> auxBasicBillIds, Set<Long> costcenterIds) {
        // Reads basic allocation bill sub-entry lines for the given ids, restricted to srcbilltype
        // 'B', with the constant type 'E' for the caller's join. With isMergeBill the target
        // expense item columns become 0L and an empty string.
        QFilter qfilter = new QFilter("id", "in", auxBasicBillIds);
        // 根据来源单据类型取基本费用分配中间数据
        qfilter.and("srcbilltype", "=", "B");
        qfilter.and("parallelentity.parallelsubentity.parsubcostcenter", "in", costcenterIds);

        DataSet basicBillDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("getBasicDsFromBillId"), "cad_basicalloc", "'E' type,id,"
                    + "parallelentity.parallelsubentity.parsubcostcenter costcenter,"
                    + "parallelentity.parallelsubentity.parsubexpenseitem expenseitem,"
                    + (isMergeBill ? "0L" : "parallelentity.parallelsubentity.parsubexpenseitem") + " as targetexpenseitem,"
                    + "parallelentity.parallelsubentity.parsubexpenseitem.number expenseitemnumber,"
                    + (isMergeBill ? "''" : "parallelentity.parallelsubentity.parsubexpenseitem.number") + " targetexpenseitemnumber,"
                    + "parallelentity.parallelsubentity.parsubqty qty,parallelentity.parallelsubentity.parsubamt collectamt",
                qfilter.toArray(), null);

        return basicBillDs;
    }

    /**
     * 获取查询参数
     */
    private List<QFilter> getQueryFilter(FilterInfo filter) {
        // Builds the base filters shared by all branches. Account org, cost account, currency and
        // begin period are read without a null check, so the report filter must supply them. The
        // period filter uses only the begin period.
        String appId = filter.getString("appnum");
        ArrayList<QFilter> qFilters = new ArrayList<QFilter>();
        // 按核算组织过滤
        DynamicObject accountorg = filter.getDynamicObject("accountorg");
        qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));

        // 按成本核算体系过滤
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));

        // 按本位币过滤
        DynamicObject currency = filter.getDynamicObject("currency");
        qFilters.add(new QFilter("currency", "=", currency.getPkValue()));

        // 按会计期间过滤
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        qFilters.add(new QFilter("period", "=", beginperiod.getPkValue()));

        // 按生产组织过滤
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("pmanuorg");
        // When manufacturing orgs are chosen they restrict the data directly; otherwise, for an
        // account org with multi-factory enabled, the data is limited to the production orgs the
        // user has permission for under that org and entity.
        if (manuorg != null) {
            List<Object> collect = manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("manuorg", "in", collect));
        } else {
            // entityId and appId are passed to the permission lookup; if multi-factory is not
            // enabled no manuorg filter is added at all.
            String entityId = filter.getString("entityId");
            if (accountorg != null) {
                long orgId = accountorg.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    qFilters.add(new QFilter("manuorg", "in",
                            ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId)));
                }
            }
        }

        // 按应用编码过滤
        qFilters.add(new QFilter("appnum", "=", appId));

        // The list is mutable and is extended later, by query for the plan scheme and by
        // getQueryDataSet for the allocation status.
        return qFilters;
    }

    /**
     * 获取多选基础资料的id值
     *
     * @param fileName 过滤字段名
     * @return list
     */
    private List<Long> getMoreSelectValue(FilterInfo filter, String fileName) {
        // Maps each selected object to its id; returns null, not an empty list, when the item is
        // absent.
        DynamicObjectCollection dyns = filter.getDynamicObjectCollection(fileName);
        if (dyns == null) {
            return null;
        }
        return dyns.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Returns cost-centre-inner rows from saved bills when any cad_mfgfeeallocco record matches
     * the common filters. Otherwise it rebuilds them from duty-4 fee data and basic allocation
     * bills and assigns drivers and quantities through joinDriverStand and buildAllocDriverQty.
     */
    private DataSet getCostCenterInnerDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, boolean periodMerge) {
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists("cad_mfgfeeallocco", commonFilter.toArray(new QFilter[0]));
        if (exists) { // 是否生成成本中心内部按分配资源耗用系数单据
            return getCostCenterInnerDataSetFromAllocBill(queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter,
                periodMerge);
        }
        // Copied before queryMfgNonAuxBillFormBasic runs, because that method adds cost-centre
        // type, cost-centre, expense item and status filters to commonFilter itself, and those
        // must not reach the basic allocation queries below.
        List<QFilter> basicFilters = new ArrayList<>(commonFilter);
        // 没有单据数据，根据核算单据及基本费用分配单据数据生成

        // 获取核算单据数据
        DataSet resultDs = queryMfgNonAuxBillFormBasic(commonFilter, costCenterId, expenseItemIds, false);
        // Reconstruction uses actual data only; planData false is passed to the fee query and the
        // driver quantity step.
        long org = filterInfo.getDynamicObject("accountorg").getLong("id");
        String appNum = filterInfo.getString("appnum");
        long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

        MfgFeeAllocImportParam costDriverParam = new MfgFeeAllocImportParam();
        costDriverParam.setOrg(org);
        costDriverParam.setAppnum(appNum);
        costDriverParam.setPeriod(period);
        MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
        // The basic standard is then joined on org, manuorg and cost centre only, and rows are
        // kept if no standard matched or they carry a cost object. Rows with a standard and cost
        // object 0 are dropped, and their amounts enter through the basic allocation bill rows
        // queried next.
        DataSet basicAllocStand = basicAllocService.getBasicAllocStd(costDriverParam);

        // 处理子机构按母机构的情况
        resultDs = replaceManuOrgFromDs(resultDs, org, "costcenter");

        // 成本中心间分配使用基本费用分配标准
        resultDs = resultDs.leftJoin(basicAllocStand).on("org", "org").on("manuorg", "manuorg")
            .on("costcenter", "costcenter")
            .select(resultDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish()
            .filter("costdriver is null or costobject>0");

        // 基本费用分配单据中已分配的数据
        QFilter centerIdsFilter = null;
        QFilter expenIdsFilter = null;
        // Kept in variables because the second basic allocation query repoints them to the
        // comentity sub-entry paths.
        if (costCenterId != null && costCenterId.size() > 0) {
            centerIdsFilter = new QFilter("entryentity.entrycostcenter", "in", costCenterId);
            basicFilters.add(centerIdsFilter);
        }
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
            basicFilters.add(expenIdsFilter);
        }
        // Switched in place to 'B' before the second query, in the same way as in
        // getBasicProdDataSetFromAllocBill.
        QFilter billTypeFilter = new QFilter("srcbilltype", "=", "A");
        basicFilters.add(billTypeFilter);
        // Only allocated basic bills contribute; this status filter stays in place for both
        // queries.
        basicFilters.add(new QFilter("allocstatus", "=", "2"));
        // 非辅助生产数据
        DataSet basicFromNoAuxDs = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), "cad_basicalloc",
            "org,costaccount account,period.name period,period periodorder,entryentity.entryamount collectamt,"
                + "entryentity.entrycostcenter costcenter,entryentity.entrycostcenter.number costcenternumber,"
                + "entryentity.entrycostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,"
                + "expenseitem,expenseitem.number expenseitemnumber,0 as costobject",
            basicFilters.toArray(new QFilter[0]), null);
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("comentity.comsubentity.subcostcenter");
        }
        if (expenIdsFilter != null) {
            expenIdsFilter.__setProperty("comentity.comsubentity.subcomexpenseitem");
        }
        // At this point both repointed filters and the 'B' value are in place, so the next query
        // reads the comentity sub-entry amounts per cost centre.
        billTypeFilter.__setValue("B");
        // 辅助生产数据
        DataSet basicFromAuxDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), "cad_basicalloc",
                "org,costaccount account,period.name period,period periodorder,comentity.comsubentity.subamt collectamt,"
                    + "comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcostcenter.number costcenternumber,"
                    + "comentity.comsubentity.subcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,"
                    + "comentity.comsubentity.subcomexpenseitem expenseitem,comentity.comsubentity.subcomexpenseitem.number expenseitemnumber,0 as costobject",
                basicFilters.toArray(new QFilter[0]), null);

        //单据数据
        DataSet basicDs = basicFromNoAuxDs.union(basicFromAuxDs);
        // 处理子机构按母机构的情况
        basicDs = replaceManuOrgFromDs(basicDs, org, "costcenter");
        // The bill rows get a placeholder driver so they share the columns of the fee rows before
        // the union; joinDriverStand later replaces the driver for every row.
        basicDs = basicDs.addFields(new String[] {"0L"}, new String[] {"costdriver"});

        // The fee rows are projected onto the bill rows' field names so the union lines up column
        // by column.
        DataSet resultDataSet = basicDs.union(resultDs.select(basicDs.getRowMeta().getFieldNames()));

        resultDataSet = joinDriverStand(resultDataSet, org, appNum, period);
        // costCenterInner true makes buildAllocDriverQty also fill element, subelement and
        // unabsorbed difference; bill type "D" marks the rows.
        resultDataSet = buildAllocDriverQty(true, "D", queryFilter, resultDataSet, filterInfo, false);

        return resultDataSet;
    }

    /**
     * 辅助生产费用分配
     */
    private DataSet getAuxProdDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityType, boolean planData) {
        // Returns auxiliary production rows from saved bills when any exist for the common
        // filters. Otherwise it sums fee bills of duty-5 cost centres plus allocated
        // non-production amounts received by duty-5 benefit cost centres, attaches the standard
        // driver and the driver quantities. carryMtd, showBenefCostCenter, syCostCenterIds and
        // costTypes are only used when bills exist.
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists(entityType, commonFilter.toArray(new QFilter[0]));
        if (exists) { // 是否生成辅助生产费用分配单据
            return getAuxProdDataSetFromBill(queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter, syCostCenterIds, costTypes, entityType);
        }

        String feeEntityType, nonProdEntityType, fieldCostObject;
        // Plan fee bills select a constant 0L cost object, while actual fee bills select their
        // real costobject.
        if(planData){
            feeEntityType = "cad_planfeebill";
            nonProdEntityType = "cad_plannonprodalloc";
            fieldCostObject = "0L as costobject";
        }else{
            feeEntityType = "cad_mfgfeebill";
            nonProdEntityType = "cad_nonprodalloc";
            fieldCostObject = "costobject";
        }
        // 没有单据数据，取成本中心类型编码为5的单据数据及其关联的分配数据
        QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "=", "5");
        // commonFilter is a new list from getCommonFilter, so adding to it does not change the
        // caller's queryFilter.
        commonFilter.add(centerTypeFilter);
        QFilter centerIdsFilter = null;
        QFilter expenIdsFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
            commonFilter.add(centerIdsFilter);
        }
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
            commonFilter.add(expenIdsFilter);
        }

        // 费用单据数据
        DataSet mfgDs = QueryServiceHelper.queryDataSet(getAlgoKey("getAuxProdDataSet"), feeEntityType,
            "org,costaccount account,period.name period,period periodorder,totalamount collectamt,"
                + "costcenter,costcenter.number costcenternumber,costcenter.name costcentername,manuorg,manuorg.number manuorgnumber,"
                + "expenseitem,expenseitem.number expenseitemnumber,"+fieldCostObject,
            commonFilter.toArray(new QFilter[0]), null);

        // 非生产费用分配数据
        centerTypeFilter.__setProperty("entryentity.benefcostcenter.orgduty.number");
        // After the fee query, the type and cost-centre filters are moved to the non-production
        // entry's benefit cost centre; the expense item filter keeps its header path, matching the
        // expenseitem field selected below.
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("entryentity.benefcostcenter");
        }
        // Only allocated non-production bills add received amounts.
        commonFilter.add(new QFilter("allocstatus", "=", "2"));

        DataSet nonProdDs = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), nonProdEntityType,
            "org,costaccount account,period.name period,period periodorder,entryentity.allocamt collectamt,"
                + "entryentity.benefcostcenter costcenter,entryentity.benefcostcenter.number costcenternumber,entryentity.benefcostcenter.name costcentername,"
                + "manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,0L as costobject",
            commonFilter.toArray(new QFilter[0]), null);

        // Grouping sums fee amounts and received amounts per org, period, cost centre, cost
        // object, manuorg and expense item; fee 200 and received 50 for the same key give
        // collectamt 250.
        DataSet resultDs = mfgDs.union(nonProdDs);
        resultDs = resultDs
            .groupBy(new String[] {"org", "account", "period", "periodorder", "costcenter", "costobject", "costcenternumber", "costcentername",
                "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber"})
            .sum("collectamt").finish();
        // 处理子机构按母机构的情况
        resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");
        // The manuorg replacement runs before the standard join so the join uses the mapped
        // production org.
        long org = filterInfo.getDynamicObject("accountorg").getLong("id");
        String appNum = filterInfo.getString("appnum");
        long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

        MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
        // "B" requests the auxiliary production standards; the left join keeps rows without a
        // standard, with a null costdriver.
        DataSet allocStandDs = mfgFeeAllocBase.getMfgAllocStd(org, "B", appNum, period);

        resultDs = resultDs.leftJoin(allocStandDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter")
            .on("expenseitem", "expenseitem").select(resultDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();

        // Adds driver quantities, constant placeholder columns and billtype "B" in the shared
        // column order.
        resultDs = buildAllocDriverQty(false, "B", queryFilter, resultDs, filterInfo, planData);
        return resultDs;

    }

    /**
     * 非生产费用分配
     */
    private DataSet getNonProdDataSet(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, List<Long> expenseItemIds,
        Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityType, boolean planData) {
        // Returns non-production rows from saved bills when any exist; otherwise sums fee bills of
        // cost centres with duty numbers 1, 2, 3 or 6, attaches the "A" standard and the driver
        // quantities.
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists(entityType, commonFilter.toArray(new QFilter[0]));

        if (exists) { // 是否生成非生产费用分配单据
            return getNonProdDataSetFromAllocBill(queryFilter, costCenterId, expenseItemIds, showBenefCostCenter, syCostCenterIds,
                costTypes, entityType);
        }
        // 没有单据数据，取成本中心类型编码为1、2、3、6的单据数据明细
        QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "in", Sets.newHashSet("1", "2", "3", "6"));
        // Added to a fresh list from getCommonFilter, so the caller's base filters are unchanged.
        commonFilter.add(centerTypeFilter);
        QFilter centerIdsFilter = null;
        QFilter expenIdsFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
            commonFilter.add(centerIdsFilter);
        }
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
            commonFilter.add(expenIdsFilter);
        }

        String feeEntityType, fieldCostObject;
        if(planData){
            feeEntityType = "cad_planfeebill";
            fieldCostObject = "0L as costobject";
        }else{
            feeEntityType = "cad_mfgfeebill";
            fieldCostObject = "costobject";
        }
        // Plan fee bills give a constant 0L cost object; actual fee bills give their own
        // costobject.
        DataSet resultDs = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), feeEntityType,
            "org,costaccount account,period.name period,period periodorder,totalamount collectamt,"
                + "costcenter,costcenter.number costcenternumber,costcenter.name costcentername,manuorg,manuorg.number manuorgnumber,"
                + "expenseitem,expenseitem.number expenseitemnumber,"+fieldCostObject,
            commonFilter.toArray(new QFilter[0]), null);
        // Amounts are summed per org, period, cost centre, cost object, manuorg and expense item
        // before the standard is joined.
        resultDs = resultDs
            .groupBy(new String[] {"org", "account", "period", "periodorder", "costcenter", "costobject", "costcenternumber", "costcentername",
                "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber"})
            .sum("collectamt").finish();
        // 处理子机构按母机构的情况
        resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");
        long org = filterInfo.getDynamicObject("accountorg").getLong("id");
        String appNum = filterInfo.getString("appnum");
        long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

        MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
        // "A" requests the non-production standards; the left join keeps rows without a matching
        // standard.
        DataSet allocStandDs = mfgFeeAllocBase.getMfgAllocStd(org, "A", appNum, period);

        // 关联分配标准
        resultDs = resultDs.leftJoin(allocStandDs).on("org", "org").on("manuorg", "manuorg").on("costcenter", "costcenter")
            .on("expenseitem", "expenseitem").select(resultDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();

        // Adds driver quantities and the placeholder columns with billtype "A".
        resultDs = buildAllocDriverQty(false, "A", queryFilter, resultDs, filterInfo, planData);
        return resultDs;
    }

    /**
     * 按基本费用分配
     */
    private DataSet getBasicProdData(FilterInfo filterInfo, List<QFilter> queryFilter, List<Long> costCenterId, String carryMtd,
        List<Long> expenseItemIds, Boolean showBenefCostCenter, List<Long> syCostCenterIds, List<Long> costTypes, String entityType, boolean planData) {
        // Returns basic-fee rows from saved bills when any exist; otherwise takes duty-4 fee data
        // with cost object 0 and attaches the basic allocation standard.
        List<QFilter> commonFilter = getCommonFilter(queryFilter);
        boolean exists = QueryServiceHelper.exists(entityType, commonFilter.toArray(new QFilter[0]));
        if (exists) { // 是否生成基本费用分配单据
            return getBasicProdDataSetFromAllocBill(queryFilter, costCenterId, carryMtd, expenseItemIds, showBenefCostCenter,
                syCostCenterIds, costTypes, entityType);
        }
        // 没有单据数据，取成本对象为0的核算单据数据并关联基本费用分配标准

        // 获取核算单据数据
        DataSet resultDs = queryMfgNonAuxBillFormBasic(commonFilter, costCenterId, expenseItemIds, planData);
        // 处理子机构按母机构的情况
        resultDs = replaceManuOrgFromDs(resultDs, filterInfo.getDynamicObject("accountorg").getLong("id"), "costcenter");
        // Only rows without a cost object remain; rows with a cost object are left out of this
        // kind.
        resultDs = resultDs.filter("costobject=0");
        long org = filterInfo.getDynamicObject("accountorg").getLong("id");
        String appNum = filterInfo.getString("appnum");
        long period = filterInfo.getDynamicObject("beginperiod").getLong("id");

        MfgFeeAllocImportParam costDriverParam = new MfgFeeAllocImportParam();
        costDriverParam.setOrg(org);
        costDriverParam.setAppnum(appNum);
        costDriverParam.setPeriod(period);
        MfgFeeBasicAllocService basicAllocService = new MfgFeeBasicAllocService();
        // The basic standard is joined with an inner join on org, manuorg, cost centre and expense
        // item, so rows without a standard are dropped here, unlike the left joins of the other
        // kinds.
        DataSet basicAllocStand = basicAllocService.getBasicAllocStd(costDriverParam);

        // 关联成本动因
        resultDs = resultDs.join(basicAllocStand).on("org", "org").on("manuorg", "manuorg")
            .on("costcenter", "costcenter").on("expenseitem", "expenseitem")
            .select(resultDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();

        // Adds driver quantities and the placeholder columns with billtype "C".
        resultDs = buildAllocDriverQty(false, "C", queryFilter, resultDs, filterInfo, planData);

        return resultDs;
    }

    /**
     * Fills qty per row from custom driver quantities where a custom record exists for the driver,
     * otherwise from resource usage, then adds constant placeholder columns and billtype. With
     * costCenterInner true it also adds element, subelement and the unabsorbed difference.
     */
    private DataSet buildAllocDriverQty(boolean costCenterInner, String billType, List<QFilter> queryFilter, DataSet resultDs,
        FilterInfo filterInfo, boolean planData) {
        long orgId = filterInfo.getDynamicObject("accountorg").getLong("id");
        long costAccountId = filterInfo.getDynamicObject("costaccount").getLong("id");
        long periodId = filterInfo.getDynamicObject("beginperiod").getLong("id");
        String appNum = filterInfo.getString("appnum");
        long planSchemeId = 0L;
        // The plan scheme is optional here; without it planSchemeId stays 0.
        DynamicObject planScheme = filterInfo.getDynamicObject("planscheme");
        if(planScheme != null){
            planSchemeId = planScheme.getLong("id");
        }
        // 收集成本动因及成本中心
        Set<Long> costDrivers = new HashSet<Long>(16);
        // 0L is added so the driver set used in the queries is never empty.
        Set<Long> costCenterIds = new HashSet<>(16);
        costDrivers.add(0L);
        // Iterating a copy leaves resultDs usable for the later filters.
        for (Row row : resultDs.copy()) {
            costDrivers.add(row.getLong("costdriver"));
            costCenterIds.add(row.getLong("costcenter"));
        }

        // Plan data reads plan driver quantities per period and plan scheme; actual data reads
        // custom drivers valid on the period end date.
        String costDriverEntity;
        if (planData){
            costDriverEntity = "cad_plancostdriver";
        }else{
            costDriverEntity = "sca_diycostdriver";
        }
        // Falls back to the current time when the period cannot be found.
        Date date = getEndDateByPeriod(periodId);
        QFilter customFilter = new QFilter("appnum", "=", appNum);
        customFilter.and("costdriver.iscomplexcd", "=", false);
        customFilter.and("costaccount", "=", filterInfo.getDynamicObject("costaccount").getLong("id"));
        customFilter.and("costdriver", "in", costDrivers);
        customFilter.and("costcenter", "in", costCenterIds);
        if (planData){
            customFilter.and("period", "=", periodId);
            customFilter.and("planscheme","=",planSchemeId);
        }else{
            // A custom record counts when it is effective on the period end date: effect date on
            // or before it and expiry date after it.
            customFilter.and("effectperiod", "!=", 0L);
            customFilter.and("effectdate", "<=", date);
            customFilter.and("expdate", ">", date);
        }
        DataSet customDriver = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), costDriverEntity,
                "org,manuorg,costcenter,costdriver,entryentity.entryqty qty", new QFilter[] {customFilter}, null);
        // Quantities are summed per org, manuorg, cost centre and driver so each row gets at most
        // one match.
        customDriver = customDriver.groupBy(new String[] {"org", "manuorg", "costcenter", "costdriver"}).sum("qty").finish();

        Set<Long> customIds = new HashSet<Long>(16);
        for (Row row : customDriver.copy()) {
            customIds.add(row.getLong("costdriver"));
        }
        // Drivers with custom quantities are removed so resource usage is only queried for the
        // remaining drivers.
        costDrivers.removeAll(customIds);
        // For custom ids 101 and 102 this gives "101,102"; with no custom ids it gives "0", so
        // rows with driver 0 go to customDs.
        String cusIds = getIdWithSplitStr(customIds);

        // resultDs is split into two disjoint parts by driver; the copy is taken because resultDs
        // is read twice.
        DataSet customDs = resultDs.copy().filter(String.format("costdriver in(%s)", cusIds));
        DataSet otherDs = resultDs.filter(String.format("costdriver not in(%s)", cusIds));

        // 查询资源耗用
        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();
        // Resource usage is limited to the account org, bills in status C, book dates inside the
        // period and the remaining drivers.
        DataSet resourceDs = mfgfeeAllocHelper.getCOResourceUse(appNum, new QFilter("org", "=", orgId),
            getBookDateFilter(periodId), new QFilter("billstatus", "=", "C"), costDrivers, costAccountId,
                periodId, planData, planSchemeId);
        // 成本动因+核算组织+生产组织+成本中心
        resourceDs = resourceDs.groupBy(new String[] {"org", "manuorg", "costdriver", "costcenter"})
            .sum("value").finish().select("org,manuorg,costdriver,costcenter,value as qty");

        // customDs,otherDs都从customDriver,resourceDs找出分配系数
        customDs = customDs.leftJoin(customDriver).on("org", "org").on("manuorg", "manuorg")
            .on("costcenter", "costcenter").on("costdriver", "costdriver")
            .select(resultDs.getRowMeta().getFieldNames(), new String[] {"qty"}).finish();
        // Each part takes qty from its own source; unmatched rows get a null qty.
        otherDs = otherDs.leftJoin(resourceDs).on("org", "org").on("manuorg", "manuorg")
            .on("costcenter", "costcenter").on("costdriver", "costdriver")
            .select(resultDs.getRowMeta().getFieldNames(), new String[] {"qty"}).finish();

        resultDs = customDs.union(otherDs);
        // Constant columns: id 0, allocstatus '0', which is not '2', allocamt and unabsorbeddiff
        // 0.00, and the given bill type, with zero or empty placeholders for the other
        // identifiers.
        resultDs = resultDs.addFields(
            new String[] {"0L", "'0'", "0L", "0L", "''", "0L", "''", "0L", "''", "0L", "''", "'" + billType + "'", "0.00", "0.00"},
            new String[] {"id", "allocstatus", "baseunit", "benefcostcenter", "benefcostcenternumber", "targetexpenseitem",
                "targetexpenseitemnumber", "element", "elementnumber", "subelement", "subelementnumber", "billtype", "allocamt",
                "unabsorbeddiff"});

        if (costCenterInner) {
            // 从费用要素-子要素表中查找费用项目对应的要素、子要素
            DataSet subElementDs = getSubElementDs(orgId);
            // The placeholder element and subelement columns are dropped and taken from the
            // expense item configuration of the org; an expense item with several configuration
            // rows yields one row per match.
            resultDs = resultDs.leftJoin(subElementDs).on("expenseitem", "expenseitem").select(new String[] {"id", "org", "account",
                "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt", "qty", "billtype", "costcenter",
                "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg", "manuorgnumber", "expenseitem",
                "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "allocamt", "unabsorbeddiff"},
                new String[] {"element", "elementnumber", "subelement", "subelementnumber"}).finish();
            // The difference is matched on org, cost account, period id, cost centre and
            // subelement, replacing the 0.00 placeholder; unmatched rows get null.
            DataSet unAbsorbDiffDs = getUnAbsorbDiffDs(queryFilter);
            resultDs = resultDs.leftJoin(unAbsorbDiffDs).on("org", "org").on("account", "costaccount").on("periodorder", "period")
                .on("costcenter", "costcenter").on("subelement", "subelement").select(new String[] {"id", "org", "account", "allocstatus",
                    "baseunit", "period", "periodOrder", "costdriver", "collectamt", "qty", "billtype", "costcenter", "costcenternumber",
                    "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg", "manuorgnumber", "expenseitem",
                    "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element", "elementnumber", "subelement",
                    "subelementnumber", "allocamt"}, new String[] {"unabsorbeddiff"})
                .finish();
            // This select already lists the 28 columns in the shared order, so no further
            // projection is needed.
            return resultDs;
        }
        // Non-inner rows keep the placeholder element values and are projected to the shared
        // column order.
        return resultDs
            .select(new String[] {"id", "org", "account", "allocstatus", "baseunit", "period", "periodOrder", "costdriver", "collectamt",
                "qty", "billtype", "costcenter", "costcenternumber", "costcentername", "benefcostcenter", "benefcostcenternumber", "manuorg",
                "manuorgnumber", "expenseitem", "expenseitemnumber", "targetexpenseitem", "targetexpenseitemnumber", "element",
                "elementnumber", "subelement", "subelementnumber", "allocamt", "unabsorbeddiff"});
    }

    /**
     * 获取成本中心类型编码为4的核算单据及关联分配数据
     */
    private DataSet queryMfgNonAuxBillFormBasic(List<QFilter> commonFilter, List<Long> costCenterId, List<Long> expenseItemIds, Boolean planData) {
        // Collects amounts for cost centres with duty number 4 from three sources: fee bills,
        // allocated non-production lines received by them and auxiliary production sub-entries
        // assigned to them. The caller's commonFilter list is extended here and its filters
        // repointed between queries.
        String feeEntityType, nonProdEntityType, auxProdEntityType, fieldCostObject;
        if(planData){
            feeEntityType = "cad_planfeebill";
            nonProdEntityType = "cad_plannonprodalloc";
            auxProdEntityType = "cad_planauxprodalloc";
            fieldCostObject = "0L as costobject";
        }else{
            feeEntityType = "cad_mfgfeebill";
            nonProdEntityType = "cad_nonprodalloc";
            auxProdEntityType = "cad_auxprodalloc";
            fieldCostObject = "costobject";
        }
        // 取成本中心类型编码为4的单据数据，以及其关联的已分配数据
        QFilter centerTypeFilter = new QFilter("costcenter.orgduty.number", "=", "4");
        // From here on, commonFilter carries these added filters back to the caller.
        commonFilter.add(centerTypeFilter);
        QFilter centerIdsFilter = null;
        QFilter expenIdsFilter = null;
        if (costCenterId != null && costCenterId.size() > 0) {
            centerIdsFilter = new QFilter("costcenter", "in", costCenterId);
            commonFilter.add(centerIdsFilter);
        }
        if (expenseItemIds != null && expenseItemIds.size() > 0) {
            expenIdsFilter = new QFilter("expenseitem", "in", expenseItemIds);
            commonFilter.add(expenIdsFilter);
        }

        // 制造费用单据数据
        DataSet mfgDs = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), feeEntityType,
            "org,costaccount account,period.name period,period periodorder,totalamount collectamt,"
                + "costcenter,costcenter.number costcenternumber,costcenter.name costcentername,manuorg,manuorg.number manuorgnumber,"
                + "expenseitem,expenseitem.number expenseitemnumber,"+fieldCostObject,
            commonFilter.toArray(new QFilter[0]), null);

        // 非生产费用分配数据
        centerTypeFilter.__setProperty("entryentity.benefcostcenter.orgduty.number");
        // Moved to the non-production entry's benefit cost centre after the fee query; the expense
        // item filter stays on the header.
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("entryentity.benefcostcenter");
        }
        // The status filter stays in the list, so it applies to the auxiliary production query as
        // well.
        commonFilter.add(new QFilter("allocstatus", "=", "2"));
        DataSet nonProdDs = QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), nonProdEntityType,
            "org,costaccount account,period.name period,period periodorder,entryentity.allocamt collectamt,"
                + "entryentity.benefcostcenter costcenter,entryentity.benefcostcenter.number costcenternumber,entryentity.benefcostcenter.name costcentername,"
                + "manuorg,manuorg.number manuorgnumber,expenseitem,expenseitem.number expenseitemnumber,0L as costobject",
            commonFilter.toArray(new QFilter[0]), null);

        // 辅助生产分配数据
        centerTypeFilter.__setProperty("comentity.comsubentity.subcostcenter.orgduty.number");
        if (centerIdsFilter != null) {
            centerIdsFilter.__setProperty("comentity.comsubentity.subcostcenter");
        }
        // For the auxiliary query the expense item filter moves to the sub-entry expense item;
        // mutual and algebra allocation methods use the out amount.
        if (expenIdsFilter != null) {
            expenIdsFilter.__setProperty("comentity.comsubentity.subexpenseitem");
        }
        // 辅助生产数据
        DataSet auxProdDs =
            QueryServiceHelper.queryDataSet(getAlgoKey("getBasicProdData"), auxProdEntityType,
                "org,costaccount account,period.name period,period periodorder,case when allocmethod ='mutual' or allocmethod='algebra' then comentity.comsubentity.suboutamt "
                    + "else comentity.comsubentity.subamt end collectamt,comentity.comsubentity.subcostcenter costcenter,comentity.comsubentity.subcostcenter.number costcenternumber,"
                    + "comentity.comsubentity.subcostcenter.name costcentername,manuorg,manuorg.number manuorgnumber,comentity.comsubentity.subexpenseitem expenseitem,comentity.comsubentity.subexpenseitem.number expenseitemnumber,0L as costobject",
                commonFilter.toArray(new QFilter[0]), null);

        // The three sources share the same aliases in the same order, so they are unioned and
        // summed per cost centre, cost object, manuorg and expense item.
        DataSet resultDs = mfgDs.union(nonProdDs).union(auxProdDs);
        resultDs = resultDs
            .groupBy(new String[] {"org", "account", "period", "periodorder", "costcenter", "costobject", "costcenternumber", "costcentername",
                "manuorg", "manuorgnumber", "expenseitem", "expenseitemnumber"})
            .sum("collectamt").finish();
        return resultDs;
    }

    /**
     * Keeps only org, cost account, period, manuorg and plan scheme filters, so existence checks
     * and fee queries ignore currency, app number and allocation status. A new list is returned,
     * but it holds the same QFilter instances.
     */
    private List<QFilter> getCommonFilter(List<QFilter> queryFilter) {
        List<QFilter> filters = new ArrayList<QFilter>(16);
        for (QFilter filter : queryFilter) {
            if (filter.getProperty().equals("org") || filter.getProperty().equals("costaccount")
                    || filter.getProperty().equals("period") || filter.getProperty().equals("manuorg")
                    || filter.getProperty().equals("planscheme")) {
                filters.add(filter);
            }
        }
        return filters;
    }

    /**
     * 通过期间获取结束日期
     */
    private static Date getEndDateByPeriod(Long periodId) {
        // Returns the period end date, or the current time when no bd_period record has the id.
        QFilter qFilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
        if (period == null) {
            return new Date();
        }
        return period.getDate("enddate");
    }

    /**
     * Builds an inclusive bookdate range from the period's begin and end dates for the resource
     * usage query.
     */
    public QFilter getBookDateFilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
        datefilter.and("bookdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    /**
     * 关联成本中心内部分配标准：有成本中心分配标准的按成本中心关联，其余按组织、生产组织、费用项目关联
     */
    private DataSet joinDriverStand(DataSet ds, long org, String appNum, long period) {
        // The incoming driver is removed and replaced from the inner allocation standards:
        // standards with a cost centre (costcenter>0) apply to that cost centre, standards with
        // cost centre 0 apply by org, manuorg and expense item.
        ds = ds.removeFields(new String[] {"costdriver"});

        MfgFeeAllocBase mfgFeeAllocBase = new MfgFeeAllocBase();
        DataSet standDs = mfgFeeAllocBase.getMfgAllocInnerStd(org, appNum, period);
        // standDs is used twice, so the first filter works on a copy.
        DataSet stdCostCenterDs = standDs.copy().filter("costcenter>0");
        DataSet stdNotCostCenterDs = standDs.filter("costcenter=0");

        // 数据中的成本中心
        Set<Long> costCenterIds = new HashSet<>(16);
        // Collects the cost centres present in the data from a copy, keeping ds usable.
        DataSet dsCopyDs = ds.copy();
        while (dsCopyDs.hasNext()) {
            costCenterIds.add(dsCopyDs.next().getLong("costcenter"));
        }
        Set<Long> setStdCostCenterIds = new HashSet<>();

        // 当前成本中心关联的成本中心分配标准
        DataSet stdCostCenterCopyDs = stdCostCenterDs.copy();
        // Keeps only cost centres that appear both in the data and in a cost-centre-specific
        // standard; for data centres 11 and 12 and standards for 12 and 30 the set is {12}.
        while (stdCostCenterCopyDs.hasNext()) {
            Long costCenterId = stdCostCenterCopyDs.next().getLong("costcenter");
            if (costCenterIds.contains(costCenterId)) {
                setStdCostCenterIds.add(costCenterId);
            }
        }
        // 分为存在及不存在成本中心分配标准的情况
        if (!setStdCostCenterIds.isEmpty()) {
            // 成本中心id串
            String ids = getIdWithSplitStr(setStdCostCenterIds);

            // 存在分配标准的成本中心
            DataSet hasStdDs = ds.copy().filter(String.format("costcenter in(%s)", ids));
            // Rows of the other cost centres fall back to the general standards.
            DataSet notStdDs = ds.filter(String.format("costcenter not in(%s)", ids));

            // Cost-centre-specific rows join on org, manuorg, cost centre and expense item;
            // unmatched rows keep a null driver.
            hasStdDs = hasStdDs.leftJoin(stdCostCenterDs).on("org", "org").on("manuorg", "manuorg")
                .on("costcenter", "costcenter").on("expenseitem", "expenseitem")
                .select(hasStdDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();

            // With every cost centre covered by a specific standard there is nothing left to join.
            if (notStdDs.isEmpty()) {
                return hasStdDs;
            }

            // General standards match without the cost centre.
            notStdDs = notStdDs.leftJoin(stdNotCostCenterDs).on("org", "org").on("manuorg", "manuorg")
                .on("expenseitem", "expenseitem").select(notStdDs.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();
            return hasStdDs.union(notStdDs);
        }

        // 不存在分配标准的成本中心
        return ds.leftJoin(stdNotCostCenterDs).on("org", "org").on("manuorg", "manuorg")
            .on("expenseitem", "expenseitem").select(ds.getRowMeta().getFieldNames(), new String[] {"costdriver"}).finish();
    }

    /**
     * 把ids转为逗号分格的串
     */
    private String getIdWithSplitStr(Collection<Long> ids) {
        // Joins the ids with commas in the collection's iteration order, for example 5 and 7 give
        // "5,7"; an empty collection gives "0" so the filter expressions stay valid.
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            sb.append(id).append(",");
        }
        if (ids.isEmpty()) {
            return "0";
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    /**
     * 查找组织下的费用要素-子要素配置
     */
    private DataSet getSubElementDs(Long orgId) {
        // Reads the element and subelement configured for each expense item of the org; the algo
        // key string is passed as written.
        String algoKey = "kd.macc.cad.business.feealloc.MfgFeeAllocBase.getSubElementDs";

        QFilter orgFilter = new QFilter("org", "=", orgId);
        DataSet subElementDs = QueryServiceHelper.queryDataSet(algoKey, "cad_subelementexpense",
            "element,element.number elementnumber,subelement,subelement.number subelementnumber,expenseitem", orgFilter.toArray(), null);
        return subElementDs;
    }

    /**
     * 处理子机构按母机构的情况
     *
     * @param costcenterField
     *            表中的成本中心字段名称
     */
    private DataSet replaceManuOrgFromDs(DataSet ds, Long org, String costcenterField) {
        // Only for orgs with multi-factory enabled: replaces each row's manuorg with the
        // production org mapped to its cost centre in cad_centermanuorg, using mappings in status
        // C, effective now and under app number "sca".
        if (OrgHelper.isOrgEnableMultiFactory(org)) {
            Date nowTime = new Date();
            QFilter qFilter = new QFilter("org", "=", org);
            qFilter.and("billstatus", "=", "C");
            qFilter.and("effectdate", "<=", nowTime);
            qFilter.and("expdate", ">", nowTime);
            qFilter.and("appnum", "=", "sca");

            DataSet manuOrgCostcenterDs = QueryServiceHelper.queryDataSet("MfgCostcenterAllocRptQueryPlugin_replaceManuOrgFromDs",
                "cad_centermanuorg", "manuorg,entryentity.costcenter as costcenterid", qFilter.toArray(), null);
            String[] fieldNames;
            List<String> fieldNamesTmp = new ArrayList<>();
            // 扣除manuorg字段名称
            fieldNamesTmp.addAll(Arrays.asList(ds.getRowMeta().getFieldNames()));
            // manuorg is removed from the kept fields so the joined mapping supplies it; it then
            // becomes the last column.
            fieldNamesTmp.remove("manuorg");
            fieldNames = fieldNamesTmp.toArray(new String[] {});

            // 关联替换新的生产组织
            ds = ds.join(manuOrgCostcenterDs).on(costcenterField, "costcenterid").select(fieldNames, new String[] {"manuorg"})
                .finish();
        }
        // The inner join drops rows whose cost centre has no current mapping; without
        // multi-factory the DataSet is returned unchanged.
        return ds;
    }

}
