/*
 * Builds the dataset for the auxiliary production allocation report. query reads the report filter
 * and the "entitytype" custom parameter, and getQueryFilter turns the filter into QFilters for
 * org, cost account, currency, period range, manufacturing org, cost center and app. query then
 * adds the plan-scheme and allocation-status conditions. getQueryDataSet appends further
 * conditions to that same list, depending on carrymtd, and reads either the next-level entries
 * (comentity/comsubentity) or the parallel entries (parallelentity/parallelsubentity) under shared
 * aliases. The rows pass through MfgAuxAllocRptAlogxService.auxRptDataDeal, are projected to the
 * report's column list and get a constant currency column. An operation log is written before the
 * dataset is returned.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.macc.cad.algox.mfgfee.report.MfgAuxAllocRptAlogxService;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang.StringUtils;

public class MfgAuxAllocRptQueryPlugin extends AbstractReportListDataPlugin {
    private final Log logger = LogFactory.getLog(MfgAuxAllocRptQueryPlugin.class);
    /**
     * Obtained once per plugin instance; it is only handed to WriteLogUtils.writeLog at the end of
     * a query that did not throw.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Tags a query with the class name and method name, for example
     * "kd.macc.cad.report.queryplugin.MfgAuxAllocRptQueryPlugin.query" when getQueryDataSet passes
     * "query".
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName()+"."+methodName;
    }

    /**
     * Order matters: the base filter list is built first, then plan scheme and status are added,
     * then getQueryDataSet appends carry-method filters to that same list. The dataset it returns
     * goes through algox processing and column projection before logging.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        MfgAuxAllocRptAlogxService service=new MfgAuxAllocRptAlogxService();

        Map<String,Object> customParamMap = reportQueryParam.getCustomParam();
        // The entitytype custom parameter is required, because calling toString on a missing value
        // throws. It names the entity that is queried and decides whether the plan-scheme
        // condition applies.
        String entityType=customParamMap.get("entitytype").toString();

        FilterInfo filter = reportQueryParam.getFilter();
        //分配状态！=未分配
        QFilter statusFilter=new QFilter("allocstatus", "!=", "0");

        // An ArrayList is returned, so both this method and getQueryDataSet can append to it.
        List<QFilter> queryFilter = getQueryFilter(filter);
        //辅助制造分配方案表中的需要添加方案作为条件
        if(entityType.equals("cad_planauxprodalloc")){
            // For the plan allocation table the planscheme filter item has to be filled in, since
            // its id is read without a null check.
            long planSchemeId=filter.getDynamicObject("planscheme").getLong("id");
            queryFilter.add(new QFilter("planscheme", "=", planSchemeId));
        }
        queryFilter.add(statusFilter);
        //结转方式
        String carrymtd = (String) CalcRptHelper.getFilterItemValue(filter, "carrymtd");
        //汇总期间
        Boolean periodmerge = (Boolean) CalcRptHelper.getFilterItemValue(filter, "periodmerge");
        //本位币
        Long currency = (Long) CalcRptHelper.getFilterItemValue(filter, "currency");
        //受益对像职能
        List<Long> benefcsdutys = (List<Long>)CalcRptHelper.getFilterItemValue(filter, "benefcsorgduty");
        //受益对象成本中心
        List<Long> subCostcenterId = getMoreSelectValue(filter, "subcostcenterf");
        // The timer is reset after the fetch, so the two log lines report the fetch time and the
        // algox-plus-projection time separately.
        long time = System.currentTimeMillis();
        DataSet resultDs = getQueryDataSet(queryFilter, carrymtd, benefcsdutys,subCostcenterId,entityType);
        logger.info("辅助生产分配报表获取结果集耗时：{}ms", System.currentTimeMillis() - time);
        time = System.currentTimeMillis();
        // periodmerge is passed through unchanged. The last flag is true only when carrymtd equals
        // "A", the same test getQueryDataSet uses to choose next-level entries over parallel ones.
        resultDs = service.auxRptDataDeal(resultDs, periodmerge, StringUtils.equals(carrymtd, "A"));
        String total = ResManager.loadKDString("合计", "MfgAuxAllocRptQueryPlugin_5", "macc-cad-report");
        // Fixes the output column order. expenseitemnumber is blanked to a space when the expense
        // item name contains the localized total label or is blank, empty or null.
        // subcostcenternumber is emptied unless subcostcenter is greater than 0.
        resultDs = resultDs.select("period,manuorg,allocmethod,costcenter,publicaux,expenseitem,costdriver,allocamount,baseunit," +
                "costdriverqty,actualrate,allocsum,subcostcenter,subexpenseitem,subcostdriver,subbaseunit," +
                "subinqty,subinamt,suboutqty,suboutamt,costcenternumber,case when expenseitem like('%"+total+"%')  or expenseitem=' ' or expenseitem='' or expenseitem is null then ' ' else expenseitemnumber end expenseitemnumber," +
                "case when subcostcenter>0 then subcostcenternumber else '' end subcostcenternumber,periodorder,seq,manuorgnumber");
        //增加币种
        resultDs = resultDs.addField(currency + " ", "hcurrency");
        logger.info("辅助生产分配报表algox处理结果集耗时：{}ms", System.currentTimeMillis() - time);
        String opName = ResManager.loadResFormat(
                ResManager.loadKDString("查询", "MfgAuxAllocRptQueryPlugin_8", "macc-cad-report"),
                "MfgAuxAllocRptQueryPlugin_0", "macc-cad-report");
        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功", "MfgAuxAllocRptQueryPlugin_9", "macc-cad-report"),
                "MfgAuxAllocRptQueryPlugin_1", "macc-cad-report", new Object[0]);
        // Logged against form "cad_mfgauxallocrpt" with the filter's app number.
        WriteLogUtils.writeLog(logService , RequestContext.get(), opName, opDescription,
                "cad_mfgauxallocrpt",filter.getString("appnum"));
        return resultDs;
    }

    /**
     * Mutates queryFilter by adding benefit-duty and benefit cost-center conditions. orderByField
     * stays null, so the query imposes no ordering.
     */
    private DataSet getQueryDataSet(List<QFilter> queryFilter, String carrymtd, List<Long> benefcsdutys,List<Long> subCostcenterId,String entityType){
        String selectField = null;
        String orderByField = null;
        //结转到下阶成本中心
        if ("A".equals(carrymtd)) {
            //受益对象职能
            if (benefcsdutys!=null && benefcsdutys.size()>0){
                // In this mode the duty restriction is applied in the query on the sub cost
                // center's orgduty, and again later as a dataset filter.
                queryFilter.add(new QFilter("comentity.comsubentity.subcostcenter.orgduty", "in", benefcsdutys));
            }
            //受益对象成本中心
            if(subCostcenterId!=null && subCostcenterId.size()>0){
                // A null or empty selection adds no cost-center condition.
                queryFilter.add(new QFilter("comentity.comsubentity.subcostcenter", "in", subCostcenterId));
            }
            // Both branches alias their fields to identical names (sid, eid, subcostcenter,
            // subinqty and so on), so the code after the branch works for either carry method.
            selectField = "id,period.name period,period periodorder,manuorg,"
                +"manuorg.number manuorgnumber,"
                    + "allocmethod,costcenter,costcenter.number costcenternumber,publicaux,"
                    + "comentity.id as sid,comentity.expenseitem.number as expenseitemnumber,"
                    +"comentity.expenseitem.name as expenseitem,"
                    + "comentity.costdriver as costdriver,"
                    + "comentity.allocamount as allocamount,comentity.baseunit as baseunit,"
                    + "comentity.costdriverqty as costdriverqty,"
                    + "case when allocmethod ='mutual' and publicaux='0' then comentity.actualoutrate else comentity.actualrate end actualrate,"
                    + "comentity.allocsum as allocsum,comentity.comsubentity.id as eid,comentity.comsubentity.subcostcenter as subcostcenter,"
                    + "comentity.comsubentity.subcostcenter.number as subcostcenternumber,"
                    + "comentity.comsubentity.subcostcenter.orgduty as orgduty,"
                    + "comentity.comsubentity.subexpenseitem as subexpenseitem,"
                    + "comentity.comsubentity.subcostdriver as subcostdriver,comentity.comsubentity.subbaseunit as subbaseunit,"
                    + "comentity.comsubentity.subqty as subqty,"
                    + "comentity.comsubentity.subamt as subamt,"
                    + "comentity.comsubentity.subinqty as subinqty,"
                    + "comentity.comsubentity.subinamt as subinamt,"
                    + "comentity.comsubentity.suboutqty as suboutqty,"
                    + "comentity.comsubentity.suboutamt as suboutamt";
        }
        //结转到平行成本中心
        else {
            //受益对象成本中心
            if (subCostcenterId!=null && subCostcenterId.size()>0){
                // The OR with "parsubcostcenter is null" keeps rows that have no parallel
                // sub-entry at all, instead of dropping them. No duty condition is added to the
                // query here; duties are only applied by the dataset filter below.
                queryFilter.add((new QFilter("parallelentity.parallelsubentity.parsubcostcenter", "in", subCostcenterId)).
                        or(new QFilter("parallelentity.parallelsubentity.parsubcostcenter","is null","")));
            }
            selectField = "id,period.name period,period periodorder,manuorg,"
                +"manuorg.number manuorgnumber,"
                    + "allocmethod,costcenter,costcenter.number costcenternumber,publicaux,"
                    + "parallelentity.id as sid,parallelentity.parexpenseitem.number as expenseitemnumber,"
                    + "parallelentity.parexpenseitem.name as expenseitem,"
                    + "parallelentity.parcostdriver as costdriver,"
                    +"parallelentity.parallocamount as allocamount,parallelentity.parbaseunit as baseunit,"
                    +"parallelentity.parcostdriverqty as costdriverqty,"
                    +"case when allocmethod ='mutual' and publicaux='0' then parallelentity.paractualoutrate else parallelentity.paractualrate end actualrate,"
                    +"parallelentity.parallocsum as allocsum,parallelentity.parallelsubentity.id as eid,"
                    +"parallelentity.parallelsubentity.parsubcostcenter as subcostcenter,"
                    + "parallelentity.parallelsubentity.parsubcostcenter.number as subcostcenternumber,"
                    + "parallelentity.parallelsubentity.parsubcostcenter.orgduty as orgduty,"
                    + "parallelentity.parallelsubentity.parsubexpenseitem as subexpenseitem,"
                    + "parallelentity.parallelsubentity.parsubcostdriver as subcostdriver,"
                    + "parallelentity.parallelsubentity.parsubbaseunit as subbaseunit,"
                    +"parallelentity.parallelsubentity.parsubqty as subqty,"
                    +"parallelentity.parallelsubentity.parsubamt as subamt,"
                    +"parallelentity.parallelsubentity.parsubinqty as subinqty,"
                    +"parallelentity.parallelsubentity.parsubinamt as subinamt,"
                    +"parallelentity.parallelsubentity.parsuboutqty as suboutqty,"
                    +"parallelentity.parallelsubentity.parsuboutamt as suboutamt";
        }

        // Queries the entity named by entityType, so the same field paths must exist on each
        // entity this is called with.
        DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("query"), entityType, selectField, queryFilter.toArray(new QFilter[0]), orderByField);
        //根据前端选择的受益对象职能进行过滤
        if (benefcsdutys!=null && benefcsdutys.size()>0){
            // Keeps rows whose orgduty is null or 0, plus those in the selected list. For example,
            // duties [4, 5] produce "orgduty in (4,5)".
            ds = ds.filter("orgduty is null or orgduty = 0L or orgduty in ("+ StringUtils.join(benefcsdutys,",")+")");
        }

        // Renames orgduty to subcostcenterorgduty and derives the in/out columns. For mutual or
        // algebra allocation with publicaux false, the stored in/out values are used. Otherwise
        // orgduty 5 puts subqty/subamt into the in columns and 0 into the out columns, and any
        // other duty does the reverse. Example: publicaux true, orgduty 5, subqty 10, subamt 200
        // gives subinqty 10, subinamt 200, suboutqty 0, suboutamt 0.
        DataSet resultDs = ds.select("id,period,periodorder,manuorg,manuorgnumber,allocmethod,costcenter,costcenternumber,publicaux,sid,expenseitem,expenseitemnumber,costdriver," +
                "allocamount,baseunit,costdriverqty,actualrate,allocsum,eid,subcostcenter," +
                "subcostcenternumber,orgduty subcostcenterorgduty,subexpenseitem,subcostdriver,subbaseunit," +
                "case when allocmethod ='mutual' and publicaux=false then subinqty when allocmethod ='algebra' and publicaux=false then subinqty" +
                " when orgduty=5 then subqty else 0 end subinqty," +
                "case when allocmethod ='mutual' and publicaux=false then suboutqty when allocmethod ='algebra' and publicaux=false then suboutqty" +
                " when orgduty=5 then 0 else subqty end suboutqty," +
                "case when allocmethod ='mutual' and publicaux=false then subinamt when allocmethod ='algebra' and publicaux=false then subinamt" +
                " when orgduty=5 then subamt else 0 end subinamt," +
                "case when allocmethod ='mutual' and publicaux=false then suboutamt when allocmethod ='algebra' and publicaux=false then suboutamt" +
                " when orgduty=5 then 0 else subamt end suboutamt");
        return resultDs;
    }

    /**
     * accountorg, costaccount, currency and both periods must be filled in, since their keys are
     * read without null checks. Manufacturing org and cost center are optional.
     */
    private List<QFilter> getQueryFilter(FilterInfo filter){

        String appId = filter.getString("appnum");

        // 构造list<QFilter>
        ArrayList<QFilter> qFilters = new ArrayList<>();

        // 核算组织
        DynamicObject accountorg = filter.getDynamicObject("accountorg");
        qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));

        // 成本核算类别
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));

        //本位币
        DynamicObject currency = filter.getDynamicObject("currency");
        qFilters.add(new QFilter("currency", "=", currency.getPkValue()));

        //期间 期初期末
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        // The period condition uses whatever id list PeriodHelper returns for the begin/end pair.
        List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginperiod, endperiod);
        qFilters.add(new QFilter("period", "in", start2EndAllPeriodIds));

        //制造组织
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("manuorgf");
        // A manufacturing-org selection restricts directly to those orgs. Without one, a
        // restriction to the orgs the user has permission for is added only when the accounting
        // org has multi-factory enabled; otherwise no manuorg condition is set.
        if (manuorg != null) {
            List<Object> collect = manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("manuorg", "in", collect));
        } else {
            String entityId = filter.getString("entityId");
            if (accountorg != null) {
                long orgId = accountorg.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    qFilters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId)));
                }
            }
        }

        // 成本中心
        List<Long> costcenterId = getMoreSelectValue(filter, "costcenterf");
        // A null or empty cost-center selection adds no condition.
        if (!CollectionUtils.isEmpty(costcenterId)) {
            qFilters.add(new QFilter("costcenter", "in", costcenterId));
        }

        // 应用
        qFilters.add(new QFilter("appnum", "=", appId));

        return qFilters;
    }

    /**
     * Returns null, not an empty list, when the filter collection is absent, which is why callers
     * check both null and size. An empty collection yields an empty list.
     */
    private List<Long> getMoreSelectValue(FilterInfo filter ,String fileName) {
        DynamicObjectCollection dyns = filter.getDynamicObjectCollection(fileName);
        if (dyns == null) {
            return null;
        }
        return dyns.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
}
