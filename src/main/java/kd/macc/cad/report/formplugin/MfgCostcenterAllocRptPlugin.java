/*
 * Drives the filter panel and column layout of a cost center allocation report, reacting to
 * framework events for listener registration, data binding, property changes, query checks, column
 * creation and row processing. Choosing an accounting org cascades through changeAccountOrg and
 * getCostAccountByAccoutOrg into changeCostaccout. That call refreshes plan scheme, currency and
 * periods in that order, because plan-mode period defaults read the plan scheme just written. The
 * custom form parameter "isplandata" equal to text "true" switches on plan mode: it shows and
 * requires the plan scheme, limits period lookups to the scheme's periods, changes the allocation
 * type options for "sca" and is copied into the query parameters. Most lookups refuse to open
 * until accounting org, and for some the cost account, are filled.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

import org.apache.commons.lang.StringUtils;

public class MfgCostcenterAllocRptPlugin extends AbstractReportFormPlugin {
    /**
     * Field keys handed to ReportUtils.clearFileNameValue in processRowData when "mergesame" is
     * checked; the same array is passed as both the first and third argument.
     */
    private static final String[] clearFileName = new String[]{"org", "account", "costdriver", "period", "manuorg", "costcenter", "costcentername", "expenseitem", "expenseitemnumber"};

    /**
     * Runs before the report query: it adds an "appnum" filter item equal to the app id the form
     * was opened under. It then always writes "isplandata" into the query's custom parameters as
     * text "true" or "false", so the query side finds the key even when the form had no such
     * parameter. A missing map, a missing key or any value whose text is not exactly "true" all
     * give "false".
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = this.getView().getFormShowParameter().getAppId();
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> customParamMap = queryParam.getCustomParam();
        if(customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())){
            customParamMap.put("isplandata","true");
        }else{
            customParamMap.put("isplandata","false");
        }
    }

    /**
     * Appends the localized export name for the plan version of the allocation table after
     * whatever the parent added; it is added in plan and non-plan mode alike.
     */
    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        String newName = ResManager.loadKDString("成本中心分配表（计划）","MfgCostcenterAllocRptPlugin_15","macc-cad-report",new Object[]{});
        list.add(newName);
    }

    /**
     * Name of the form model's entity type; the org, production org and cost center lookups pass
     * it as the entity key for permission helpers, and verifyQuery sends it as the "entityId"
     * filter item.
     */
    protected String getBillEntityId() {
        String entityId = this.getView().getModel().getDataEntityType().getName();
        return entityId;
    }

    /**
     * Attaches before-F7 listeners that add QFilters to each lookup's list from the current filter
     * values. A listener that finds a prerequisite field empty shows a tip and cancels the lookup
     * instead of opening an unfiltered list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountOrgBase = this.getControl("accountorg");
        // Accounting org choices are limited to the orgs OrgHelper reports as permitted for this
        // report entity and app.
        accountOrgBase.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),this.getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id","in",hasPermAccountOrgIds);
            filters.add(orgIdsFilter);
        });
        BasedataEdit costaccount = this.getControl("costaccount");
        // Cost account lookup needs an accounting org; with one, StartCostHelper supplies a filter
        // for accounts enabled for that org under the current app, with null for its second
        // argument.
        costaccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                //只能选择启用状态的成本账簿
                filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null,getView().getFormShowParameter().getAppId()));
            }
        });
        // Production org lookup: candidates are the accounting org itself when filterOrgDuty keeps
        // it for duty "04", plus the orgs getAllToOrg returns for "10"/"04" from it.
        BasedataEdit manuorg = this.getControl("pmanuorg");
        manuorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //选择生产组织时，生产组织需是核算组织或核算组织下级启用了生产职能的组织
            ArrayList<Long> orgIdList = new ArrayList<>();
            List<Long> useProOrg = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList((Long) accountorg.getPkValue()), "04");
            if (!CollectionUtils.isEmpty(useProOrg)) {
                orgIdList.addAll(useProOrg);
            }
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", (Long)accountorg.getPkValue(), false);
            if (!CollectionUtils.isEmpty(productOrgs)) {
                orgIdList.addAll(productOrgs);
            }
            // Two separate "id in" filters are added, so a production org must be both a candidate
            // above and one of the user's permitted production orgs for this accounting org.
            qFilters.add(new QFilter("id", "in", orgIdList));
            qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(accountorg.getLong("id"), this.getBillEntityId(),this.getView().getFormShowParameter().getAppId())));
        });
        BasedataEdit beginperiod = this.getControl("beginperiod");
        addPeriodF7Listener(beginperiod);

        BasedataEdit endperiod = this.getControl("endperiod");
        addPeriodF7Listener(endperiod);
        //选择成本中心时，按分配类型带出成本中心
        BasedataEdit costCenter = this.getControl("pcostcenter");
        // Cost center lookup: the CostCenterHelper filter for the accounting org and selected
        // production orgs is added before the allocation type check, but an empty allocmold still
        // cancels the lookup. Otherwise getCostCenterFilter adds an "orgduty" filter built from
        // the chosen types.
        costCenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("pmanuorg");
            // Each entry of the multi-select field holds its referenced org under "fbasedataid";
            // an empty selection gives an empty list to the helper.
            List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            qFilters.add(costCenterIdFilter);
            String allocMold = this.getModel().getDataEntity().getString("allocmold");
            if(CadEmptyUtils.isEmpty(allocMold)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择分配类型。", "MfgCostcenterAllocRptPlugin_10", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter qFilter = getCostCenterFilter(allocMold);
            qFilters.add(qFilter);
        });
        //共享成本中心过滤
        BasedataEdit syCostCenter = this.getControl("sycostcenter");
        // Shared cost center lookup is always limited to the accounting org; selected cost center
        // types add an "orgduty in" filter, and with none selected every duty remains allowed.
        syCostCenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //核算组织过滤
            qFilters.add(new QFilter("accountorg", "=",accountOrg.getLong("id")));
            DynamicObjectCollection costCenterType = this.getModel().getDataEntity().getDynamicObjectCollection("costcentertype");
            List<Long> costCenterTypes = new ArrayList<>(16);
            for(DynamicObject dynamicObject : costCenterType){
                costCenterTypes.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
            }
            if(!costCenterTypes.isEmpty()){
                //成本中心类型过滤
                qFilters.add(new QFilter("orgduty", "in",costCenterTypes));
            }
        });
        //计划方案过滤，按成本账簿进行过滤
        BasedataEdit planscheme = this.getControl("planscheme");
        // Plan scheme choices are limited to the selected cost account; without one, the lookup is
        // cancelled with a tip.
        planscheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //成本账簿过滤
            DynamicObject costAccountDyn = (DynamicObject) this.getModel().getValue("costaccount");
            if(costAccountDyn == null){
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(new QFilter("costaccount", "=", costAccountDyn.getLong("id")));
        });
    }
    /**
     * With no accounting org bound, the request's current org is tried, but only if the user has
     * report permission on it. Without permission the method returns early and skips plan scheme
     * visibility, cost account defaulting, cost center visibility and allocation type setup. The
     * org is written to the field only when checkOrgFunction accepts it for "10".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        Long accountorg = org == null ? null : (Long) org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            if (!this.getHasPermAccountOrg(accountorg)) {
                return;
            }
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }
        }
        // Plan mode shows the plan scheme field and makes it required; outside plan mode it is
        // hidden.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())){
            this.getView().setVisible(true,"planscheme");
            //计划方案必录
            BasedataEdit planscheme = this.getView().getControl("planscheme");
            planscheme.setMustInput(true);
        }else{
            this.getView().setVisible(false,"planscheme");
        }

        // Without a cost account, changeAccountOrg picks one from the org and cascades to plan
        // scheme, currency, periods and production org visibility. With one already set, only the
        // production org field's visibility is refreshed from the multi-factory flag.
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        if(costaccount == null){
            this.changeAccountOrg(accountorg);
        }else {
            Long costaccountId = costaccount == null ? null : (Long) costaccount.getPkValue();
            boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
            this.getView().setVisible(isMulFactory, "pmanuorg");
        }
        // setCostCenterVisible also clears the shared cost center and cost center type selections,
        // so binding always starts with them empty.
        setCostCenterVisible();
        this.setAllocMold();
    }

    /**
     * Replaces the allocmold combo items by app: "eca" gets A, C and D, and "sca" in plan mode
     * gets A, B and C. For any other app, and for "sca" outside plan mode, setComboItems is not
     * called here. The list is built fresh on each call, so items never accumulate.
     */
    private void setAllocMold() {
        ComboEdit allocMold = this.getControl("allocmold");
        //根据业务场景处理分配类型下拉内容
        List<ComboItem> comboItems = new ArrayList<>(5);
        if ("eca".equals(this.getView().getFormShowParameter().getAppId())) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(ResManager.loadKDString("非生产分配", "MfgCostcenterAllocRptPlugin_7", "macc-cad-report", new Object[]{})));
            item.setValue("A");
            comboItems.add(item);
            ComboItem item1 = new ComboItem();
            item1.setCaption(new LocaleString(ResManager.loadKDString("基本生产分配", "MfgCostcenterAllocRptPlugin_8", "macc-cad-report", new Object[]{})));
            item1.setValue("C");
            comboItems.add(item1);
            ComboItem item2 = new ComboItem();
            item2.setCaption(new LocaleString(ResManager.loadKDString("成本中心内分配", "MfgCostcenterAllocRptPlugin_9", "macc-cad-report", new Object[]{})));
            item2.setValue("D");
            comboItems.add(item2);
            allocMold.setComboItems(comboItems);
        } else if ("sca".equals(this.getView().getFormShowParameter().getAppId())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            //如果是计划数据
            if (customParams != null && customParams.get("isplandata") != null
                    && "true".equals(customParams.get("isplandata").toString())) {
                ComboItem item_A = new ComboItem();
                item_A.setCaption(new LocaleString(ResManager.loadKDString("非生产分配", "MfgCostcenterAllocRptPlugin_7", "macc-cad-report", new Object[]{})));
                item_A.setValue("A");
                comboItems.add(item_A);
                ComboItem item_B = new ComboItem();
                item_B.setCaption(new LocaleString(ResManager.loadKDString("辅助生产分配", "MfgCostcenterAllocRptPlugin_12", "macc-cad-report", new Object[]{})));
                item_B.setValue("B");
                comboItems.add(item_B);
                ComboItem item_C = new ComboItem();
                item_C.setCaption(new LocaleString(ResManager.loadKDString("基本生产分配", "MfgCostcenterAllocRptPlugin_8", "macc-cad-report", new Object[]{})));
                item_C.setValue("C");
                comboItems.add(item_C);
                allocMold.setComboItems(comboItems);
            }
        }
    }

    /**
     * Only the first change set entry's new value is read. The cost account and accounting org
     * cases rebuild their dependent fields; an allocation type change resets cost center and carry
     * method settings.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "costaccount":
                this.changeCostaccout((DynamicObject) newValue);
                break;
            case "allocmold":
                this.changeAllocMethod();
                break;
            case "accountorg":
                // Clearing the org passes null, which makes changeAccountOrg empty cost center,
                // production org, cost account, both periods and currency.
                Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
                break;
            // "costcentersum" and "showbenefcostcenter" exclude each other: turning one on turns
            // the other off, while turning one off leaves the other as it is.
            case "costcentersum":
                if("true".equals(newValue.toString())){
                    this.getModel().setValue("showbenefcostcenter",false);
                }
                break;
            case "showbenefcostcenter":
                if("true".equals(newValue.toString())){
                    this.getModel().setValue("costcentersum",false);
                }
                setCostCenterVisible();
                break;
            // In plan mode a different plan scheme re-derives both periods from that scheme;
            // outside plan mode the change is ignored.
            case "planscheme":
                //如果选择不同的计划方案时，需要重新设置期间
                Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if(customParams != null && customParams.get("isplandata") != null
                        && "true".equals(customParams.get("isplandata").toString())){
                    setPeriod();
                }
                break;
            default:
        }
    }

    /**
     * Checks required values in a fixed order: accounting org, cost account, plan scheme (plan
     * mode only), begin period, allocation type and currency. The first missing one shows its own
     * tip and returns false. The end period is not required here; a null end period passes
     * changePeriod. The parent's verifyQuery result is not used.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        String tips = ResManager.loadKDString("请输入核算组织","MfgCostcenterAllocRptPlugin_2","macc-cad-report",new Object[]{});
        Boolean flagOrg = checkFileNameisNull("accountorg",tips);
        if(flagOrg){
            return false;
        }
        tips = ResManager.loadKDString("请填写“成本账簿”。","MfgCostcenterAllocRptPlugin_3","macc-cad-report",new Object[]{});
        Boolean flagBook = checkFileNameisNull("costaccount",tips);
        if(flagBook){
            return false;
        }
        //计划数据创建的报表需要录入计划方案
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())){
            tips = ResManager.loadKDString("“计划方案”不能为空。","MfgCostcenterAllocRptPlugin_13","macc-cad-report",new Object[]{});
            Boolean flagPlanScheme = checkFileNameisNull("planscheme",tips);
            if(flagPlanScheme){
                return false;
            }
        }
        tips = ResManager.loadKDString("“核算期间”不能为空。","MfgCostcenterAllocRptPlugin_4","macc-cad-report",new Object[]{});
        Boolean flagPeriod = checkFileNameisNull("beginperiod",tips);
        if(flagPeriod){
            return false;
        }
        tips = ResManager.loadKDString("请输入分配类型",  "MfgCostcenterAllocRptPlugin_11", "macc-cad-report", new Object[]{});
        Boolean flag = checkFileNameisNull("allocmold", tips);
        if (flag) {
            return false;
        }
        // Currency is filled by setCurrency from the cost account's calculation policy, so a null
        // here means that chain gave no currency; the tip names the cost account for that reason.
        Object value = this.getModel().getValue("currency");
        if (value == null) {
            this.getView().showTipNotification(ResManager.loadKDString("“币种”为空,请检查成本账簿是否关联币种。", "MfgCostcenterAllocRptPlugin_6", "macc-cad-report", new Object[]{}));
            return false;
        }
        DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        FilterInfo filterInfo = queryParam.getFilter();
        // The "entityId" filter item is added once all required values are present, before the
        // period order check decides the result.
        filterInfo.addFilterItem("entityId", getBillEntityId());
        return this.changePeriod(beginperiod,endperiod);
    }

    /*
    判断字段值是否为空，为空时给出提示
     */
    private Boolean checkFileNameisNull(String fileName,String tips) {
        // Only a null value counts as missing; callers stop and return false when this returns
        // true.
        Object value = this.getModel().getValue(fileName);
        if (value == null) {
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    /**
     * Builds a list of field keys to hide from the filter switches, app id and merged-book
     * setting, then marks matching columns hidden. Top-level columns and the direct children of
     * column groups are checked, but groups nested inside groups are not. A key may be added more
     * than once; this is harmless because only contains is used.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        String appId = this.getView().getFormShowParameter().getAppId();
        //根据核算期间合并开关隐藏期间列
        Boolean sumByPeriod = this.getModel().getDataEntity().getBoolean("periodmerge");
        //显示受益成本中心
        Boolean showbenefcostcenter = this.getModel().getDataEntity().getBoolean("showbenefcostcenter");
        //成本中心汇总，为true时隐藏明细相关字段
        Boolean costcentersum = this.getModel().getDataEntity().getBoolean("costcentersum");
        //只看未分配差异
        Boolean onlyUnDivide = this.getModel().getDataEntity().getBoolean("onlyundivide");
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        //是否显示生产组织
        Boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
        //根据分配类型隐藏分配层次列
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        List<String> hiddenField = new ArrayList<>(16);
        // Merging by period hides the period column.
        if (sumByPeriod) {
            hiddenField.add("period");
        }
        //是否显示生产组织
        if(!isMulFactory){
            hiddenField.add("manuorg");
            hiddenField.add("manuorgname");
        }
        //根据“显示受益成本中心”的值动态展示或隐藏
        if(!showbenefcostcenter){
            hiddenField.add("benefcostcenter");
            hiddenField.add("benefcostcentername");
            hiddenField.add("benefcostcenterduty");
        }
        //如果不是成本中心内分配，则隐藏未分配差异列及要素列
        if(!allocMold.contains("D")){
            hiddenField.add("unabsorbeddiff");
            hiddenField.add("element");
            hiddenField.add("elementname");
            hiddenField.add("subelement");
            hiddenField.add("subelementname");
        }else {
            // Outside only-undivided mode, the difference column is hidden when the begin period
            // has allocation records but none in the range has allocstatus other than "2". When
            // the begin period has no record at all, this rule hides nothing.
            if(!onlyUnDivide) {
                //若是成本中心内分配，不存在分配状态不为2的数据时隐藏差异额列
                boolean flag = this.costCostExist();
                if (flag) {
                    DataSet ds = this.getCostCenterAllocHide();
                    //取分配状态不为2的数据
                    DataSet dataSet = ds.copy().filter("allocstatus<>'2'");
                    if (dataSet.isEmpty()) {
                        hiddenField.add("unabsorbeddiff");
                    }
                }
            }
        }

        // Cost center summary hides every detail column: expense item, target expense item, cost
        // driver, quantity and elements.
        if(costcentersum) {
            hiddenField.add("expenseitemnumber");
            hiddenField.add("expenseitem");
            hiddenField.add("targetexpenseitem");
            hiddenField.add("targetexpenseitemname");
            hiddenField.add("costdriver");
            hiddenField.add("qty");
            hiddenField.add("element");
            hiddenField.add("elementname");
            hiddenField.add("subelement");
            hiddenField.add("subelementname");
        }
        //若不是标准成本，默认隐藏差异额列
        if (!"sca".equals(appId)) {
            hiddenField.add("unabsorbeddiff");
        }
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        // A missing org or cost account is passed to isMergeBill as 0.
        Long orgId = org == null ? 0L : org.getLong("id");
        Long costAccountId = costaccount == null ? 0L : costaccount.getLong("id");
        boolean isMergeBill = SysParamHelper.isMergeBill(orgId,costAccountId,appId);
        // A length of 3 with D means D is the only type chosen, e.g. ",D,". For "eca" on a
        // non-merged book, showTargetExpense is true, so element columns hide and target expense
        // shows. For "sca", or any merged book, target expense columns hide instead.
        if(allocMold.contains("D") && allocMold.length() == 3){
            //如果分配类型仅选择有成本中心内分配
            boolean showTargetExpense = !"sca".equals(appId) && !isMergeBill;
            if(!showTargetExpense){
                hiddenField.add("targetexpenseitem");
                hiddenField.add("targetexpenseitemname");
            }else{
                hiddenField.add("element");
                hiddenField.add("elementname");
                hiddenField.add("subelement");
                hiddenField.add("subelementname");
            }
        }
        //aca业务场景隐藏要素，如果是归并账簿则显示要素
        if("aca".equals(appId) && !isMergeBill){
            hiddenField.add("element");
            hiddenField.add("elementname");
            hiddenField.add("subelement");
            hiddenField.add("subelementname");
        }
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn column = (ReportColumn) obj;
                String key = column.getFieldKey();
                if (hiddenField.contains(key)) {
                    column.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                // Only direct children are examined; a child that is itself a group is skipped.
                List reportColumns = ((ReportColumnGroup) obj).getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn reportcolumn = (ReportColumn) column;
                        String key = reportcolumn.getFieldKey();
                        if (hiddenField.contains(key)) {
                            reportcolumn.setHide(true);
                        }
                    }
                }
            }
        }
    }

    /*
    判断开始期间是否存在成本中心分配数据
     */
    private boolean costCostExist() {
        // True when cad_mfgfeeallocco has any row for the accounting org, cost account and begin
        // period alone, not the whole range. It reads the begin period's id directly, so it relies
        // on a begin period being set, which verifyQuery requires before a query runs.
        DynamicObject beginPeriod = this.getModel().getDataEntity().getDynamicObject("beginperiod");
        QFilter filter = new QFilter("org", "=", this.getModel().getDataEntity().getLong("accountorg.id"));
        filter.and(new QFilter("costaccount", "=", this.getModel().getDataEntity().getLong("costaccount.id")));
        filter.and(new QFilter("period", "in", beginPeriod.getLong("id")));
        return QueryServiceHelper.exists("cad_mfgfeeallocco", new QFilter[]{filter});
    }


    /*
    合并相同项时清空重复的字段值
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam){
        super.processRowData(gridPK,rowData,queryParam);
        // The value is cast straight to Boolean and unboxed, so the model must hold a value for
        // "mergesame".
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        if (mergesame) {
            ReportUtils.clearFileNameValue(this.clearFileName,rowData,this.clearFileName);
        }
    }

    /**
     * Shared by the begin and end period lookups despite the parameter name. Both need an
     * accounting org and a cost account first. In plan mode a plan scheme is also needed, and the
     * list is limited to all periods the scheme has started. Otherwise StartCostHelper supplies
     * the usable-period filter for the org and cost account.
     */
    private void addPeriodF7Listener(BasedataEdit beginperiod) {
        beginperiod.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (CadEmptyUtils.isEmpty(accountOrg)){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgCostcenterAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgCostcenterAllocRptPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            QFilter usePeriodFilter;
            if(customParams != null && customParams.get("isplandata") != null
                    && "true".equals(customParams.get("isplandata").toString())){
                DynamicObject planScheme = this.getModel().getDataEntity().getDynamicObject("planscheme");
                if(planScheme == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "MfgCostcenterAllocRptPlugin_14", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                //取计划方案启用的所有期间
                List<Long> ids = PlanFeeAllocHelper.getPlanStartAllPeriods(planScheme.getLong("id"));
                usePeriodFilter = new QFilter("id","in",ids);
            }else {
                // Primary keys are converted through their text to Long, so the conversion does
                // not depend on the pk's boxed type.
                usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
            }
            qFilters.add(usePeriodFilter);
        });
    }
    /**
     * The cost account is written to the model before changeCostaccout runs, because
     * setPlanScheme, setCurrency and setPeriod read it from the data entity. Cost center and
     * production org selections are cleared because their lookups depend on the org. With a null
     * org, every dependent field is emptied instead.
     */
    private void changeAccountOrg(Long accountorg) {
        if (accountorg != null) {
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
            this.changeCostaccout(costaccountId);
            this.getModel().setValue("pcostcenter", null);
            this.getModel().setValue("pmanuorg", null);
            this.getView().updateView("costaccount");
        } else {
            this.getModel().setValue("pcostcenter", null);
            this.getModel().setValue("pmanuorg", null);
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("currency", null);
        }

    }
    /*
    查找核算组织下已启用的成本账簿，只有一个时直接返回，有多个时返回主账簿
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Reads sca_startstdcost entries for the org where the entry is both enabled and
        // initialized, the cost account itself is enabled, and appnum matches.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
        String appId = this.getView().getFormShowParameter().getAppId();
        // A form opened without an app id is treated as "sca".
        if(StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())){
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=",appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, (String) null);
        if (result != null && result.size() != 0) {
            // A single row is returned even if it is not the main account. With several rows, the
            // first flagged main account in query order wins, and with no main account the result
            // is null.
            if (result.size() == 1) {
                DynamicObject costaccount = result.get(0);
                return costaccount.getLong("id");
            }
            for (DynamicObject res : result) {
                if (res.getBoolean("ismainaccount")) {
                    return res.getLong("id");
                }
            }
            return null;
        } else {
            return null;
        }
    }
    //校验开始期间和结束期间的日期
    private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
        // The order check runs only when both periods are present and differ; otherwise it passes.
        // If either date of either period is missing, or the begin period starts or ends later
        // than the end period, the end period is reset to the begin period and the query is
        // blocked. Example: begin covering 1–31 March and end covering 1–28 February compares 1
        // March after 1 February, so the end becomes March and the user must query again.
        if (beginperiod != null && endperiod != null) {
            if (!beginperiod.getPkValue().equals(endperiod.getPkValue())) {
                Date begindate = beginperiod.getDate("begindate");
                Date enddate = beginperiod.getDate("enddate");
                Date begindatelate = endperiod.getDate("begindate");
                Date enddatelate = endperiod.getDate("enddate");
                if (begindate == null || begindatelate == null || enddate == null || enddatelate == null || begindate.compareTo(begindatelate) > 0 || enddate.compareTo(enddatelate) > 0) {
                    this.getModel().setValue("endperiod", beginperiod.getPkValue());
                    this.getView().updateView("endperiod");
                    return false;
                }
            }
        }
        return true;
    }
    private void changeCostaccout(Long costaccountId) {
        // The DynamicObject overload passes 0 for an empty account, and 0 is turned back into null
        // here before the multi-factory check.
        if (costaccountId == null || costaccountId.longValue() == 0) {
            costaccountId = null;
        }
        // Plan scheme is set before periods because plan-mode setPeriod reads the scheme just
        // chosen. The id parameter only feeds the multi-factory visibility, since the other steps
        // read the cost account from the model.
        setPlanScheme();
        this.setCurrency();
        this.setPeriod();
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
        this.getView().setVisible(isMulFactory, "pmanuorg");
    }

    /**
     * @Description 设置计划方案,根据成本账簿带出对应的计划方案
     */
    private void setPlanScheme(){
        // Acts only in plan mode. A null cost account clears the scheme. Otherwise the first
        // enabled scheme from the helper is chosen; when the helper returns none, the previous
        // scheme value is kept.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            if(costaccount == null){
                this.getModel().setValue("planscheme", null);
                return;
            }
            List<Long> planSchemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costaccount.getLong("id"));
            if(!CadEmptyUtils.isEmpty(planSchemeIds)){
                this.getModel().setValue("planscheme", planSchemeIds.get(0));
                this.getView().updateView("planscheme");
            }
        }

    }

    private void changeCostaccout(DynamicObject costaccount) {
        // A null object is mapped to 0, which the Long overload normalizes back to null.
        Long costaccountId = costaccount == null ? Long.valueOf(0L) : (Long) costaccount.getPkValue();
        this.changeCostaccout(costaccountId);
    }
    /**
     * @Description 根据分配类型处理成本中心字段的值、结转方式字段的必录性及受益成本中心的显示
     */
    private void changeAllocMethod(){
        // Cost center is cleared first because its lookup filter depends on the allocation type.
        this.getModel().setValue("pcostcenter", null);
        String allocMold = this.getModel().getDataEntity().getString("allocmold");
        if(allocMold != null){
            // True only when A is the sole choice, e.g. ",A,": carry method is then hidden, not
            // required and cleared. Any other selection, e.g. ",A,C,", shows it, makes it required
            // and fills "A" when it is empty.
            boolean nonProdMold = allocMold.length() == 3 && allocMold.contains("A");
            this.getView().setVisible(!nonProdMold, "carrymtd");
            ComboEdit carryMtdEdit = (ComboEdit)this.getControl("carrymtd");
            carryMtdEdit.setMustInput(!nonProdMold);
            if (nonProdMold) {
                this.getModel().setValue("carrymtd", (Object)null);
            }else {
                //结转方式为空时默认为A
                if(StringUtils.isEmpty(this.getModel().getDataEntity().getString("carrymtd"))){
                    this.getModel().setValue("carrymtd", "A");
                }
            }
            // With D as the sole choice the beneficiary cost center switch is hidden and forced
            // off; any other selection shows it again without changing its value.
            boolean innerCenter = allocMold.length() == 3 && allocMold.contains("D");
            if(innerCenter){
                this.getView().setVisible(false, "showbenefcostcenter");
                this.getModel().setValue("showbenefcostcenter",false);
            }else {
                this.getView().setVisible(true, "showbenefcostcenter");
            }
        }
    }
    protected void setCurrency() {
        // Follows cost account to its calpolicy, then queries cal_bd_calpolicy for that policy's
        // currency. Any missing link clears the currency, which verifyQuery then rejects.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
        } else {
            DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
            if (calpolicy == null) {
                this.getModel().setValue("currency", null);
            } else {
                DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
                if (result == null) {
                    this.getModel().setValue("currency", null);
                } else {
                    Long currency = result.getLong("currency");
                    this.getModel().setValue("currency", currency);
                    this.getView().updateView("currency");
                }
            }
        }
    }

    private void setPeriod() {
        // Both periods are always set to the same single period. A missing org, cost account or,
        // in plan mode, plan scheme clears both.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("accountorg");
        if (org == null) {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null
                && "true".equals(customParams.get("isplandata").toString())){
            DynamicObject planScheme = dataEntity.getDynamicObject("planscheme");
            if(planScheme == null){
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
                return;
            }
            Long schemeId = 0L;
            if(planScheme != null){
                schemeId = planScheme.getLong("id");
            }
            // The first id from getPlanLastEnablePeriods is used for both ends; an empty list
            // leaves the current period values untouched.
            List<Long> periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(schemeId);
            if(!CadEmptyUtils.isEmpty(periodIds)){
                this.getModel().setValue("beginperiod", periodIds.get(0));
                this.getModel().setValue("endperiod", periodIds.get(0));
                this.getView().updateView("beginperiod");
                this.getView().updateView("endperiod");
            }
        }else {
            QFilter qfOrg = new QFilter("org", "=", orgId);
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

            // Outside plan mode the current period comes from cal_sysctrlentity for the org and
            // cost account entry; when no row matches, the period values are left as they were.
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                    new QFilter[]{qfOrg, qfCostAccount});
            if (res != null) {
                Long currentperiod = res.getLong("currentperiod");
                this.getModel().setValue("beginperiod", currentperiod);
                this.getModel().setValue("endperiod", currentperiod);
                this.getView().updateView("beginperiod");
                this.getView().updateView("endperiod");
            }
        }

    }
    /**
     * @return 当前用户对核算组织是否有当前报表的权限
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        // Asks for the user's permitted orgs for this app, the view's entity id and the literal
        // constant passed here. It returns true when the user has every org or the given org is in
        // the permitted list.
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }

    /*
       显示受益成本中心时，共享成本中心是否显示
     */
    private void setCostCenterVisible() {
        // Both selections are cleared on every call, so the fields never keep a value while
        // hidden. Their visibility then follows "showbenefcostcenter".
        this.getModel().setValue("sycostcenter", null);
        this.getModel().setValue("costcentertype", null);
        boolean showBeneCostCenter = this.getModel().getDataEntity().getBoolean("showbenefcostcenter");
        this.getView().setVisible(showBeneCostCenter,"sycostcenter");
        this.getView().setVisible(showBeneCostCenter,"costcentertype");
    }


    /*
    取要隐藏的差异额列的数据
     */
    private DataSet getCostCenterAllocHide() {
        // Uses the report's own filters: accounting org and cost account, and every period from
        // begin to end as listed by PeriodHelper. Selected cost centers match benefcostcenter and
        // selected expense items match srcexpentry.expenseitem. Only-undivided mode keeps
        // allocstatus "0". Only id and allocstatus are fetched, which is all afterCreateColumn
        // needs.
        DynamicObject beginPeriod = this.getModel().getDataEntity().getDynamicObject("beginperiod");
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginPeriod,endPeriod);
        QFilter filter = new QFilter("org", "=", this.getModel().getDataEntity().getLong("accountorg.id"));
        filter.and(new QFilter("costaccount", "=", this.getModel().getDataEntity().getLong("costaccount.id")));
        filter.and(new QFilter("period", "in", start2EndAllPeriodIds));
        //如果选择了成本中心
        DynamicObjectCollection costCenter = this.getModel().getDataEntity().getDynamicObjectCollection("pcostcenter");
        List<Long> centerIds = new ArrayList<>(16);
        for(DynamicObject dynamicObject : costCenter){
            centerIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
        }
        if(!centerIds.isEmpty()){
            filter.and(new QFilter("benefcostcenter", "in", centerIds));
        }
        //如果选择了费用项目
        DynamicObjectCollection expenseItem = this.getModel().getDataEntity().getDynamicObjectCollection("pexpenseitem");
        List<Long> expenseItemIds = new ArrayList<>(16);
        for(DynamicObject dynamicObject : expenseItem){
            expenseItemIds.add(dynamicObject.getDynamicObject("fbasedataid").getLong("id"));
        }
        if(!expenseItemIds.isEmpty()){
            filter.and(new QFilter("srcexpentry.expenseitem", "in", expenseItemIds));
        }
        //如果选择了只看未分配差异,则只取分配状态为0的数据
        boolean onlyUnDivide = this.getModel().getDataEntity().getBoolean("onlyundivide");
        if(onlyUnDivide){
            filter.and(new QFilter("allocstatus", "=", "0"));
        }
        return QueryServiceHelper.queryDataSet("getCostCenterAllocHide", "cad_mfgfeeallocco","id,allocstatus",
                new QFilter[]{filter}, (String)null);
    }

    /**
     * Maps the delimited allocation type text to org duties. Example: ",A,B," becomes "A,B" and
     * then the duties 1, 2, 3, 6 and 5. Any key other than A or B, such as C or D, adds 4, so
     * ",C,D," gives only 4. The set collapses duplicates.
     */
    private QFilter getCostCenterFilter(String allocMold) {
        //去除首尾的分隔符
        allocMold = allocMold.substring(1,allocMold.length() - 1);
        Set<Integer> orgDutySet = new HashSet<>(16);
        for(String key : allocMold.split(",")){
            if("A".equals(key)){
                orgDutySet.addAll(Sets.newHashSet(1, 2, 3, 6));
            } else if ("B".equals(key)) {
                orgDutySet.add(5);
            }else{
                orgDutySet.add(4);
            }
        }
        QFilter filter = new QFilter("orgduty", "in",orgDutySet);
        return filter;
    }

}
