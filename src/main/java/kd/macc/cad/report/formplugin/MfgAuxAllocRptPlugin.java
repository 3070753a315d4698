/*
 * Runs the filter form and result grid of a report that works in plan mode when the form's
 * "isplandata" custom parameter reads "true", and in actual mode otherwise. Choosing an accounting
 * org sets a cost account, which in turn sets the plan scheme, currency and periods, and clears
 * the dependent org and cost-center fields. Each lookup field's selection list is narrowed by
 * values already on the form, so fields are meant to be filled from accounting org downward.
 * verifyQuery checks required fields and period order, and beforeQuery tags the query with app and
 * entity type. Column hiding and row clearing then shape the grid.
 */
package kd.macc.cad.report.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;

/**
 * macc-cad-report
 *
 */
public class MfgAuxAllocRptPlugin extends AbstractReportFormPlugin {

    /**
     * Keys handed to ReportUtils.clearFileNameValue in processRowData when "mergesame" is ticked.
     * The same array is passed as both arguments.
     */
    private static final String[] clearFileName = {"period","manuorg","costcenter"};

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The mode test used throughout the class requires custom params, a non-null "isplandata"
        // entry and a toString of exactly "true". So a Boolean true or the string "true" selects
        // plan mode, and any other value falls back to actual mode.
        super.beforeQuery(queryParam);
        // 添加过滤条件
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = getView().getFormShowParameter().getAppId();

        // Narrows the report query to rows whose "appnum" equals the app the form was opened from.
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Tells the query side which entity to read: "cad_planauxprodalloc" in plan mode,
        // otherwise "cad_auxprodalloc".
        Map<String, Object> customParamMap = queryParam.getCustomParam();
        if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
            customParamMap.put("entitytype","cad_planauxprodalloc");
        }else {
            customParamMap.put("entitytype","cad_auxprodalloc");
        }
    }

    /**
     * Returns the name of the form's own data entity type. Permission helpers use it as the entity
     * id, and verifyQuery adds it as the "entityId" filter item.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each listener below edits the QFilter list of the lookup's list form before it opens.
        // Cancelling the event with a tip stops the list from showing when a prerequisite field is
        // empty.
        BasedataEdit accountOrgBase = (BasedataEdit) this.getControl("accountorg");
        //当前用户有权限的核算组织
        accountOrgBase.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            // The list is limited to accounting orgs the current user has permission for, under
            // this form's entity and app.
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
            QFilter orgIdsFilter = new QFilter("id", QCP.in, hasPermAccountOrgIds);
            filters.add(orgIdsFilter);
        });

        //成本账簿
        BasedataEdit costaccount = (BasedataEdit) this.getControl("costaccount");
        costaccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();
            // A cost account can only be chosen after an accounting org. The org's id feeds
            // StartCostHelper, together with the app id, to build the allowed-account filter.
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgAuxAllocRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null, this.getView().getFormShowParameter().getAppId()));
        });
        //生产组织
        BasedataEdit manuorg = (BasedataEdit)this.getControl("manuorgf");
        manuorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgAuxAllocRptPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Production orgs are limited to those ImportServiceHelper returns for the chosen
            // accounting org, this entity and this app.
            qFilters.add(new QFilter("id", QCP.in, ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
        });

        BasedataEdit beginperiod = (BasedataEdit)this.getControl("beginperiod");
        // Begin and end period share one listener, so both lists follow the same org, cost-account
        // and plan-scheme rules.
        addPeriodF7Listener(beginperiod);
        BasedataEdit endperiod = (BasedataEdit)this.getControl("endperiod");
        addPeriodF7Listener(endperiod);
        //成本中心 /供应方
        BasedataEdit costcenter = (BasedataEdit)this.getControl("costcenterf");
        costcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //核算组织
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgAuxAllocRptPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //生产组织/多工厂
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorgf");
            // "manuorgf" is a multi-select field whose rows each hold the chosen org under
            // "fbasedataid". So this collects the selected production org ids, and the list may be
            // empty when none are chosen.
            List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            //根据核算组织生产组织/多工厂过滤出可选成本中心
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            qFilters.add(costCenterIdFilter);
            // Besides the helper's filter, candidates must also have orgduty 5.
            qFilters.add(new QFilter("orgduty", QCP.equals, 5L));
        });

        //受益成本中心
        MulBasedataEdit subCostcenter = (MulBasedataEdit)this.getControl("subcostcenterf");
        subCostcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            //核算组织
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "MfgAuxAllocRptPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Benefiting cost centers are always limited to the chosen accounting org. The group
            // filter below is added only when at least one "benefcsorgduty" group is selected.
            QFilter calorgsFilter = new QFilter("accountorg",QCP.equals, accountorg.getLong("id"));
            qFilters.add(calorgsFilter);
            // 按分组维度过滤受益成本中心
            DynamicObjectCollection benefcsOrgDuty = (DynamicObjectCollection)this.getModel().getValue("benefcsorgduty");
            // 界面上没有选择分组的，则不过滤
            if(benefcsOrgDuty != null && benefcsOrgDuty.size() >0){
                List<Long> orgdutys = benefcsOrgDuty.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
                QFilter showOrgDutyFilter = new QFilter("orgduty",QCP.in,orgdutys);
                qFilters.add(showOrgDutyFilter);
            }
        });
        //计划方案
        BasedataEdit planscheme = (BasedataEdit)this.getControl("planscheme");
        planscheme.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject costAccountDyn =(DynamicObject) this.getModel().getValue("costaccount");
            if (costAccountDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAuxAllocRptPlugin_8", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Plan schemes are offered only for the cost account already on the form, which is why
            // a missing cost account cancels the lookup.
            qFilters.add(new QFilter("costaccount", QCP.equals,costAccountDyn.getLong("id")));
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认显示当前用户有权限的核算组织
        DynamicObject org = (DynamicObject)this.getModel().getValue("accountorg");
        // When the form opens with no accounting org, the request's current org becomes the
        // default. It is kept only if the user has permission for it and OrgUnitServiceHelper
        // accepts it for function "10".
        Long accountorg = org == null? null: (Long)org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            // 是否有权限核算组织
            if(!getHasPermAccountOrg(accountorg)){
                // Returning here also skips the plan-scheme visibility setup and the cost-account
                // defaulting below.
                return;
            }
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }
        }

        // 是否计划状态
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
            // The plan scheme field is shown and made mandatory only in plan mode; in actual mode
            // it is hidden.
            this.getView().setVisible(true, "planscheme");
            BasedataEdit planscheme = (BasedataEdit)this.getView().getControl("planscheme");
            planscheme.setMustInput(true);
        }else{
            this.getView().setVisible(false, "planscheme");
        }

        DynamicObject costaccount =(DynamicObject) this.getModel().getValue("costaccount");
        if(costaccount == null){
            // With no cost account yet, changeAccountOrg derives one from the org. A null org
            // instead clears every dependent field. An existing cost account only decides whether
            // the multi-factory production org field is visible.
            this.changeAccountOrg(accountorg);
        }else {
            // 生产组织变成多工厂
            boolean isMulFactory = CostAccountHelper.isEnableMulFactory((Long)costaccount.getPkValue());
            this.getView().setVisible(isMulFactory, "manuorgf");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, so the value used is the first row's new
        // value.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (e.getProperty().getName()) {
            case "costaccount":
                this.changeCostaccout((DynamicObject)newValue);
                break;
            case "accountorg":
                // A cleared org arrives as null and makes changeAccountOrg clear the dependent
                // fields.
                Long accountorgId = newValue == null? null: (Long)((DynamicObject)newValue).getPkValue();
                this.changeAccountOrg(accountorgId);
                break;
            case "beginperiod":
                DynamicObject endperiod = (DynamicObject)this.getModel().getValue("endperiod");
                DynamicObject beginperiod = (DynamicObject)newValue;
                // Both period cases pass (begin, end) in that order, so changePeriod always
                // corrects the end period rather than the begin.
                this.changePeriod(beginperiod, endperiod);
                break;
            case "endperiod":
                // 不能大于结束期间
                DynamicObject beginperiodlate = (DynamicObject)this.getModel().getValue("beginperiod");
                DynamicObject endperiodlate = (DynamicObject)newValue;
                this.changePeriod(beginperiodlate, endperiodlate);
                break;
            case "benefcsorgduty":
                // 受益成本中心分组改变后清空受益成本中心
                this.getModel().setValue("subcostcenterf", null);
                break;
            case "planscheme":
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
                    // In plan mode a new scheme means new default periods, since setPeriod takes
                    // them from the scheme.
                    setPeriod();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 核算组织和成本账簿不能为空
        super.verifyQuery(queryParam);
        String tips = ResManager.loadKDString("请填写“核算组织”。", "MfgAuxAllocRptPlugin_2", "macc-cad-report", new Object[0]);
        if(checkFileNameisNull("accountorg", tips)) {
            return false;
        }
        tips = ResManager.loadKDString("请填写“成本账簿”。", "MfgAuxAllocRptPlugin_3", "macc-cad-report", new Object[0]);
        if(checkFileNameisNull("costaccount", tips)) {
            return false;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
            tips = ResManager.loadKDString("“计划方案”不能为空。", "MfgAuxAllocRptPlugin_10", "macc-cad-report", new Object[0]);
            if(checkFileNameisNull("planscheme", tips)) {
                return false;
            }
        }
        tips = ResManager.loadKDString("请输入开始期间。", "MfgAuxAllocRptPlugin_4", "macc-cad-report", new Object[0]);
        if(checkFileNameisNull("beginperiod", tips)) {
            return false;
        }
        tips = ResManager.loadKDString("请输入结束期间。", "MfgAuxAllocRptPlugin_5", "macc-cad-report", new Object[0]);
        if(checkFileNameisNull("endperiod", tips)) {
            return false;
        }
        // Currency is never picked directly. setCurrency fills it from the cost account's
        // calculation policy, so an empty value is reported as a cost-account setup problem.
        if (this.getModel().getValue("currency") == null) {
            this.getView().showTipNotification(ResManager.loadKDString("币种为空，请检查成本账簿是否关联币种。", "MfgAuxAllocRptPlugin_6", "macc-cad-report", new Object[0]));
            return false;
        }

        DynamicObject beginperiod = (DynamicObject)this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject)this.getModel().getValue("endperiod");

        FilterInfo filterInfo = queryParam.getFilter();
        // This filter item is added before the period check. A query rejected by changePeriod
        // therefore still leaves it on the filter.
        filterInfo.addFilterItem("entityId", this.getBillEntityId());

        // A begin period later than the end period fails the query, after changePeriod has reset
        // the end period to the begin period.
        return this.changePeriod(beginperiod, endperiod);
    }

    /**
     * Returns true when the field is empty, after showing the tip. Callers treat true as "stop".
     */
    private boolean checkFileNameisNull(String fileName, String tips){
        if (this.getModel().getValue(fileName) == null) {
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // Columns are hidden, not removed. With "periodmerge" on, the period column is hidden, and
        // when the cost account is not multi-factory, both production org columns are hidden.
        Boolean sumByPeriod = this.getModel().getDataEntity().getBoolean("periodmerge");
        DynamicObject costaccount =this.getModel().getDataEntity().getDynamicObject("costaccount");
        // A null cost account is passed as null to the helper, which decides whether the
        // multi-factory columns stay visible.
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory( costaccount == null ? null : (Long)costaccount.getPkValue());
        while(it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)obj;
                String key = reportColumn.getFieldKey();
                if(sumByPeriod && "period".equals(key)){//期间
                    reportColumn.setHide(true);
                    continue;
                }
                if (!isMulFactory && "manuorg".equals(key)) {
                    reportColumn.setHide(true);
                    continue;
                }
                //非多工厂时不显示生产组织编号
                if(!isMulFactory && "manorgnum".equals(key)){
                    reportColumn.setHide(true);
                }
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        Boolean mergesame = (Boolean)this.getModel().getValue("mergesame");
        // Applied to each batch of rows only when "mergesame" is ticked, using the three keys in
        // clearFileName.
        if(mergesame){
            ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);
        }
    }

    // add f7 listener for period filter
    private void addPeriodF7Listener(BasedataEdit periodField) {
        periodField.addBeforeF7SelectListener(evt -> {
            // Period lookups need both org and cost account, checked in that order, so the first
            // missing one is the one reported.
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgAuxAllocRptPlugin_7", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgAuxAllocRptPlugin_8", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            QFilter usePeriodFilter = null;
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
                DynamicObject planScheme = this.getModel().getDataEntity().getDynamicObject("planscheme");
                if (planScheme == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择计划方案。", "MfgAuxAllocRptPlugin_9", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                Long schemeId = planScheme.getLong("id");
                // In plan mode the list is limited to the period ids PlanFeeAllocHelper returns
                // for the chosen scheme. Without a scheme the lookup is cancelled.
                List<Long> ids = PlanFeeAllocHelper.getPlanStartAllPeriods(schemeId);
                usePeriodFilter = new QFilter("id", QCP.in, ids);
            }else{
                // In actual mode StartCostHelper builds the filter from the org and cost-account
                // primary keys, each converted through its string form to Long.
                usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue())));
            }
            qFilters.add(usePeriodFilter);
        });
    }

    private void changeAccountOrg(Long accountorg){
        if(accountorg != null){
            //设置成本账簿
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            this.getModel().setValue("costaccount", costaccountId == null? null: costaccountId);
            changeCostaccout(costaccountId);
            //清除受益成本中心
            this.getModel().setValue("costcenterf", null);
            this.getModel().setValue("subcostcenterf", null);
            this.getModel().setValue("manuorgf", null);
            this.getView().updateView("costaccount");
        }else{
            //清空相关数据
            this.getModel().setValue("costcenterf", null);
            this.getModel().setValue("subcostcenterf", null);
            this.getModel().setValue("manuorgf", null);
            // Without an org, no cost account, period or currency can be derived, so all of them
            // are emptied along with the org-dependent selections.
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("beginperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("currency", null);
        }
    }

    private Long getCostAccountByAccoutOrg(Long accountOrgId){
        // Reads enabled, initialised and active cost-account entries of the standard-cost start
        // setup for this org and app. The app falls back to "sca" when the form has none.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", QCP.equals, accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", QCP.equals, true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", QCP.equals, Boolean.TRUE);
        String appId = this.getView().getFormShowParameter().getAppId();
        if(StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())){
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", QCP.equals, appId);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // No rows gives null, and exactly one row gives its id. With several rows, the first one
        // flagged as main account wins. For example, rows A (not main) and B (main) give B. If
        // none is flagged, the result is null.
        if(result == null || result.size() == 0){
            return null;
        }else if(result.size() != 1){
            for(DynamicObject res : result){
                if(res.getBoolean("ismainaccount")){
                    return res.getLong("id");
                }
            }
            return null;
        }else{
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        }
    }

    private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod){
        // 不能大于结束期间
        if(beginperiod != null && endperiod != null && !beginperiod.getPkValue().equals(endperiod.getPkValue())){
            Date begindate = beginperiod.getDate("begindate");
            Date enddate = beginperiod.getDate("enddate");
            Date begindatelate = endperiod.getDate("begindate");
            Date enddatelate = endperiod.getDate("enddate");
            // Begin Mar 1–Mar 31 against end Feb 1–Feb 28: Mar 1 is after Feb 1, so the end period
            // is reset to March and false is returned. Any missing date also forces the reset.
            if(begindate == null || begindatelate == null || enddate == null || enddatelate == null
                    || begindate.compareTo(begindatelate) > 0
                    || enddate.compareTo(enddatelate) > 0){
                this.getModel().setValue("endperiod", beginperiod.getPkValue());
                this.getView().updateView("endperiod");
                return false;
            }
        }
        return true;
    }

    private void changeCostaccout(Long costaccountId) {
        // The DynamicObject overload turns a cleared cost account into 0. That value and null are
        // both treated here as "no cost account".
        if(costaccountId == null || costaccountId.longValue() == 0L){
            costaccountId = null;
        }
        // setPlanScheme runs before setPeriod because plan-mode periods are read from the plan
        // scheme it fills in.
        this.setPlanScheme();
        this.setCurrency();
        this.setPeriod();
        // 生产组织变成多工厂
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
        this.getView().setVisible(isMulFactory, "manuorgf");
    }

    private void setPlanScheme(){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
            if (costaccount == null) {
                this.getModel().setValue("planscheme", null);
                return;
            }
            // The first enabled scheme for the cost account becomes the default. An empty list
            // leaves the current scheme unchanged, while a missing cost account clears it.
            List<Long> planSchemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costaccount.getLong("id"));

            if(!CadEmptyUtils.isEmpty(planSchemeIds)) {
                this.getModel().setValue("planscheme", planSchemeIds.get(0));
                this.getView().updateView("planscheme");
            }
        }
    }

    private void changeCostaccout(DynamicObject costaccount){
        Long costaccountId = costaccount == null? Long.valueOf(0L): (Long)costaccount.getPkValue();
        changeCostaccout(costaccountId);
    }

    protected void setCurrency() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // The currency comes from the calculation policy linked to the cost account. It is re-read
        // by id from "cal_bd_calpolicy", and any missing link clears the currency.
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy","currency",  new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    private void setPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("accountorg");
        // Without both an org and a cost account, both periods are cleared and no default is
        // looked up.
        if(org == null) {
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
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<Long> periodIds = null;
        if(customParams != null && customParams.get("isplandata") != null && "true".equals(customParams.get("isplandata").toString())){
            DynamicObject planScheme = dataEntity.getDynamicObject("planscheme");
            if (planScheme == null) {
                this.getModel().setValue("beginperiod", null);
                this.getModel().setValue("endperiod", null);
                return;
            }
            Long schemeId = 0L;
            if(planScheme != null){
                schemeId = planScheme.getLong("id");
            }
            // For the list of plan periods, begin takes the first id and end the last: [p1, p2,
            // p3] gives p1 to p3. An empty list keeps the current periods.
            periodIds = PlanFeeAllocHelper.getPlanLastEnablePeriods(schemeId);
            if(!CadEmptyUtils.isEmpty(periodIds)) {
                this.getModel().setValue("beginperiod", periodIds.get(0));
                this.getModel().setValue("endperiod", periodIds.get(periodIds.size() -1));
                this.getView().updateView("beginperiod");
                this.getView().updateView("endperiod");
            }
        }else{
            QFilter qfOrg = new QFilter("org", QCP.equals, orgId);
            QFilter qfCostAccount = new QFilter("entry.costaccount", QCP.equals,costAccountId);
            // In actual mode both begin and end become the current period stored in the
            // system-control entry for this org and cost account. When no entry exists, the
            // periods are left unchanged.
            DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity","entry.currentperiod currentperiod",  new QFilter[]{qfOrg, qfCostAccount});
            if(res != null){
                Long currentperiod = res.getLong("currentperiod");
                this.getModel().setValue("beginperiod", currentperiod);
                this.getModel().setValue("endperiod", currentperiod);
                this.getView().updateView("beginperiod");
                this.getView().updateView("endperiod");
            }
        }

    }

    @Override
    public void setExcelName(List<String> list) {
        super.setExcelName(list);
        // The plan-mode report title is appended after whatever names the base class adds.
        String newName = ResManager.loadKDString("辅助生产分配表（计划）", "MfgAuxAllocRptPlugin_11", "macc-cad-report", new Object[0]);
        list.add(newName);
    }

    private boolean getHasPermAccountOrg(Long orgId){
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // Asks for the user's permitted orgs under this view's entity, the form's app and a fixed
        // permission item. Full-org permission passes any org; otherwise the org must be in the
        // returned set.
        final HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        if(rs.hasAllOrgPerm()){
            return true;
        }else{
            if(rs.getHasPermOrgs().contains(orgId)){
                return true;
            }
        }
        return false;
    }
}
