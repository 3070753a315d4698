/*
 * Drives the filter form of a storage information report under cost update: it fills the filter
 * fields, limits what each lookup list offers, and hands the query a parameter object. The fields
 * form a cascade. Accounting org leads to cost account, and cost account fills calc system, calc
 * policy, currency and a default start and end period. Lookup lists for later fields check that
 * earlier ones are filled and cancel with a tip if not. On opening, the filters can come from a
 * JSON parameter or from a "parammap" map, after which the report searches at once. Before each
 * query, the required fields are checked and the built parameter is stored in the query's custom
 * parameters.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.StorageInfoRptParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class StorageInfoRptPlugin extends AbstractReportFormPlugin {
    /**
     * Log service fetched once per plugin instance; only afterQuery uses it, to record each
     * successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costAccount = getControl("costaccount");
        // Cost account lookup needs an accounting org first; without one the lookup is cancelled
        // and a tip is shown.
        costAccount.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                        "StorageInfoRptPlugin_0", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = fsp.getListFilterParameter();
            // Adds the org-specific account filter to the lookup's own list filters, so the user
            // only sees accounts that getCostAccountQFilter allows.
            QFilter filter = getCostAccountQFilter(org.getLong("id"));
            filterParameter.getQFilters().add(filter);
        });

        MulBasedataEdit mulcalrange = getControl("mulcalrange");
        // Calc range lookup is limited to ranges of the chosen cost account, so a cost account
        // must be picked before this list opens.
        mulcalrange.addBeforeF7SelectListener(evt -> {
            DynamicObject account = (DynamicObject) getModel().getValue("costaccount");
            if (account == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                        "StorageInfoRptPlugin_1", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = fsp.getListFilterParameter();
            QFilter filter = new QFilter("costaccount", "=", account.getLong("id"));
            filterParameter.getQFilters().add(filter);
        });

        BasedataEdit startperiod = getControl("startperiod");
        // Start period lookup depends on calpolicy, which changeCostAccount fills from the cost
        // account; that is why the tip asks for the cost account.
        startperiod.addBeforeF7SelectListener(evt ->{
            DynamicObject calpolicy = (DynamicObject) getModel().getValue("calpolicy");
            if (calpolicy == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                        "StorageInfoRptPlugin_1", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = fsp.getListFilterParameter();
            // Only periods of the policy's period type are offered, so start and end periods share
            // one calendar.
            Long periodTypeId = calpolicy.getLong("periodtype.id");
            QFilter filter = new QFilter("periodtype", "=", periodTypeId);
            DynamicObject ePeriod = (DynamicObject) getModel().getValue("endperiod");
            // When an end period is already set, start choices are capped by comparing period ids,
            // not dates, so no start after the end can be picked.
            if(ePeriod!=null){
                filter.and("id", "<=", ePeriod.getLong("id"));
            }
            filterParameter.getQFilters().add(filter);
            // Adjustment periods are excluded from both period lookups.
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
        });

        BasedataEdit endperiod = getControl("endperiod");
        // Mirror of the start period lookup: same period type and no adjustment periods, with ids
        // at or above the chosen start period.
        endperiod.addBeforeF7SelectListener(evt ->{
            DynamicObject calpolicy = (DynamicObject) getModel().getValue("calpolicy");
            if (calpolicy == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                        "StorageInfoRptPlugin_1", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = fsp.getListFilterParameter();
            Long periodTypeId = calpolicy.getLong("periodtype.id");
            QFilter filter = new QFilter("periodtype", "=", periodTypeId);
            DynamicObject sPeriod = (DynamicObject) getModel().getValue("startperiod");
            if(sPeriod!=null){
                filter.and("id", ">=", sPeriod.getLong("id"));
            }
            filterParameter.getQFilters().add(filter);
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
        });

        MulBasedataEdit mulupdatebillno = getControl("mulupdatebillno");
        // Update bill lookup needs org, cost account, start period and end period, checked in that
        // order; the first missing one cancels the lookup with its own tip.
        mulupdatebillno.addBeforeF7SelectListener(evt -> {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                        "StorageInfoRptPlugin_0", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            DynamicObject account = (DynamicObject) getModel().getValue("costaccount");
            if (account == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                        "StorageInfoRptPlugin_1", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            // One timestamp is taken so that effectdate and invaliddate are both tested against
            // the same instant; a mapping counts only when effectdate <= now < invaliddate and
            // bizstatus is "1".
            Date date = TimeServiceHelper.now();
            QFilter[] filters = new QFilter[]{
                    new QFilter("calorg", "=", org.getLong("id")),
                    new QFilter("costaccount", "=", account.getLong("id")),
                    new QFilter("bizstatus", "=", "1"),
                    new QFilter("effectdate", "<=", date),
                    new QFilter("invaliddate", ">", date)
            };
            // Looks up which cost types the cost type/org mapping assigns to this org and cost
            // account; this query runs before the period fields are checked.
            DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query("cal_bd_costtypeorg",
                    "costtype", filters);
            // With no active mapping there is no target cost type to filter by, so the lookup is
            // cancelled rather than opened unfiltered.
            if (CadEmptyUtils.isEmpty(costTypeOrgs)) {
                getView().showTipNotification(ResManager.loadKDString("请维护成本类型与组织对应表。",
                        "StorageInfoRptPlugin_2", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            // The set removes duplicate cost types when several mapping rows point to the same
            // type.
            Set<Long> tarCostTypeIds = new HashSet<>(costTypeOrgs.size());
            costTypeOrgs.forEach(p->tarCostTypeIds.add(p.getLong("costtype")));
            QFilter filter = new QFilter("targetcosttype", "in", tarCostTypeIds);
            DynamicObject sPeriod = (DynamicObject) getModel().getValue("startperiod");
            if (sPeriod == null) {
                getView().showTipNotification(ResManager.loadKDString("请填写“开始期间”。",
                        "StorageInfoRptPlugin_3", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            // Update time must fall within the chosen periods, from the start period's begindate
            // to the end period's enddate; each bound is added only after its period is found to
            // be set.
            filter.and("updatetime", ">=", sPeriod.getDate("begindate"));
            DynamicObject ePeriod = (DynamicObject) getModel().getValue("endperiod");
            if (ePeriod == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择结束期间。",
                        "StorageInfoRptPlugin_4", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            filter.and("updatetime", "<=", ePeriod.getDate("enddate"));
            // An optional book date narrows the window further: updatetime must be on or after it
            // and no later than the date DateUtils.getLastSeveralDay returns for it with offset 1.
            Date bookDate = (Date) getModel().getValue("bookdate");
            if (bookDate != null) {
                filter.and("updatetime", ">=", bookDate);
                filter.and("updatetime", "<=", DateUtils.getLastSeveralDay(bookDate, 1));
            }
            ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
            fsp.getListFilterParameter().getQFilters().add(filter);
        });

    }

    /**
     * 创建报表数据源之后触发
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New data gets a default org and, through it, a cost account and periods; setOrg does
        // nothing when an org is already set.
        setOrg();
    }

    /**
     * 绑定报表数据源之后触发
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A non-null result means the filters were filled from opening parameters, so the search
        // runs at once without user action.
        if (fillHyperLinkData() != null) {
            ReportFilter filter = this.getControl("reportfilterap");
            filter.search();
        }
    }

    /**
     * 查询数据之后触发
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Writes a log entry after each query, using localized operation and result texts, the
        // form's entity name and the current app number.
        String opType = ResManager.loadKDString("查询", "StorageInfoRptPlugin_5",
                "macc-cad-report");
        String checkType = ResManager.loadKDString("查询成功", "StorageInfoRptPlugin_12",
                "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                this.getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * 属性值改变触发
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only org and cost account changes cascade; other fields need no follow-up here.
        switch (e.getProperty().getName()) {
            case "org":
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                setCostAccount(org);
                break;
            case "costaccount":
                DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
                changeCostAccount(costAccount);
                break;
        }
    }

    /**
     * 查询之前，校验必录字段是否录入
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Required fields are checked in the order org, cost account, currency, start period, end
        // period; the first missing one stops the query with a tip.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。",
                    "StorageInfoRptPlugin_7", "macc-cad-report"));
            return false;
        }
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        if (costAccount == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。",
                    "StorageInfoRptPlugin_8", "macc-cad-report"));
            return false;
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入币种。",
                    "StorageInfoRptPlugin_9", "macc-cad-report"));
            return false;
        }
        DynamicObject sPeriod = (DynamicObject) this.getModel().getValue("startperiod");
        if (sPeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("请输入开始期间。",
                    "StorageInfoRptPlugin_10", "macc-cad-report"));
            return false;
        }
        DynamicObject ePeriod = (DynamicObject) this.getModel().getValue("endperiod");
        if (ePeriod == null) {
            getView().showTipNotification(ResManager.loadKDString("“结束期间”不能为空。",
                    "StorageInfoRptPlugin_11", "macc-cad-report"));
            return false;
        }
        // buildParam reads these fields without null checks, so it must run only after all the
        // checks above have passed.
        StorageInfoRptParam param = buildParam(this.getModel().getDataEntity());
        // The parameter is stored under the class name so the query side can fetch it from the
        // custom parameters.
        this.getQueryParam().getCustomParam().put(StorageInfoRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    /**
     * 填充超链接数据
     */
    private StorageInfoRptParam fillHyperLinkData() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // First source: a JSON-serialized StorageInfoRptParam passed under the class name key.
        String openParamStr = (String) fsp.getCustomParam(StorageInfoRptParam.class.getName());
        if (!CadEmptyUtils.isEmpty(openParamStr)) {
            // Order matters: changeCostAccount sets the current period as both start and end, so
            // the passed periods must be set after it or they would be overwritten.
            StorageInfoRptParam param = SerializationUtils.fromJsonString(openParamStr, StorageInfoRptParam.class);
            this.getModel().setValue("org", param.getOrgId());
            this.getView().updateView("org");
            this.getModel().setValue("costaccount", param.getCostAccountId());
            this.getView().updateView("costaccount");
            changeCostAccount((DynamicObject) getModel().getValue("costaccount"));
            this.getModel().setValue("startperiod", param.getStartPeriodId());
            this.getView().updateView("startperiod");
            this.getModel().setValue("endperiod", param.getEndPeriodId());
            this.getView().updateView("endperiod");
            // The update bill ids are turned into an array because the multi-select field takes
            // its values as an array of ids.
            Object[] basedataIds = param.getUpdateBillIds().toArray();
            this.getModel().setValue("mulupdatebillno", basedataIds);
            this.getView().updateView("mulupdatebillno");
            return param;
        }
        // Second source: a "parammap" map; if that is absent too, null tells afterBindData not to
        // search.
        StorageInfoRptParam param = getCalcParam(fsp);
        if (param == null) {
            return null;
        }
        this.getModel().setValue("org", param.getOrgId());
        this.getView().updateView("org");
        this.getModel().setValue("costaccount", param.getCostAccountId());
        this.getView().updateView("costaccount");
        changeCostAccount((DynamicObject) getModel().getValue("costaccount"));
        this.getModel().setValue("startperiod", param.getStartPeriodId());
        this.getView().updateView("startperiod");
        this.getModel().setValue("endperiod", param.getEndPeriodId());
        this.getView().updateView("endperiod");
        Object[] basedataIds = param.getUpdateBillIds().toArray();
        this.getModel().setValue("mulupdatebillno", basedataIds);
        this.getView().updateView("mulupdatebillno");
        return param;
    }

    /**
     * Builds a parameter from the "parammap" custom map, or returns null when the map is empty or
     * absent.
     */
    private StorageInfoRptParam getCalcParam(FormShowParameter fsp) {
        Map<String, Object> paramMap = (Map<String, Object>) fsp.getCustomParam("parammap");
        if (CadEmptyUtils.isEmpty(paramMap)) {
            return null;
        }
        Object org = paramMap.get("org");
        Object costAccount = paramMap.get("costaccount");
        Object startPeriod = paramMap.get("startperiod");
        Object endPeriod = paramMap.get("endperiod");
        Object mulUpdateBillno = paramMap.get("mulupdatebillno");
        StorageInfoRptParam param = new StorageInfoRptParam();
        // Each value goes through String.valueOf and then Long.parseLong, so a number or a numeric
        // string both work, e.g. 100 or "100" gives 100L; a missing key becomes "null" and parsing
        // throws NumberFormatException.
        param.setOrgId(Long.parseLong(String.valueOf(org)));
        param.setCostAccountId(Long.parseLong(String.valueOf(costAccount)));
        param.setStartPeriodId(Long.parseLong(String.valueOf(startPeriod)));
        param.setEndPeriodId(Long.parseLong(String.valueOf(endPeriod)));
        // This source carries exactly one update bill id, wrapped into a one-element list.
        param.setUpdateBillIds(Collections.singletonList(Long.parseLong(String.valueOf(mulUpdateBillno))));
        return param;
    }

    /**
     * Copies the filter form into a StorageInfoRptParam; org, cost account, currency and both
     * periods are assumed non-null, as verifyQuery guarantees.
     */
    private StorageInfoRptParam buildParam(DynamicObject dataEntity) {
        StorageInfoRptParam param = new StorageInfoRptParam();
        DynamicObject org = dataEntity.getDynamicObject("org");
        param.setOrgId(org.getLong("id"));
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        param.setCostAccountId(costAccount.getLong("id"));
        setMulBaseDataValue(dataEntity, param, "mulcalrange");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        // Amount and price precision come from the chosen currency, so they change whenever the
        // currency does.
        param.setAmtPrecision(currency.getInt("amtprecision"));
        param.setPricePrecision(currency.getInt("priceprecision"));
        DynamicObject sPeriod = dataEntity.getDynamicObject("startperiod");
        // The date range spans the start period's begindate to the end period's enddate; the
        // period ids themselves are not copied here.
        param.setStartDate(sPeriod.getDate("begindate"));
        DynamicObject ePeriod = dataEntity.getDynamicObject("endperiod");
        param.setEndDate(ePeriod.getDate("enddate"));
        // Book date is optional and may be stored as null.
        param.setBookDate(dataEntity.getDate("bookdate"));
        setMulBaseDataValue(dataEntity, param, "mulstorageorgunit");
        setMulBaseDataValue(dataEntity, param, "mulwarehousegroup");
        setMulBaseDataValue(dataEntity, param, "mulwarehouse");
        setMulBaseDataValue(dataEntity, param, "mullocation");
        setMulBaseDataValue(dataEntity, param, "mulupdatebillno");
        setMulBaseDataValue(dataEntity, param, "mulmaterial");
        setMulBaseDataValue(dataEntity, param, "mulconfiguredcode");
        setMulBaseDataValue(dataEntity, param, "multracknumber");
        return param;
    }

    /**
     * Copies the ids selected in one multi-select field into the matching list on the parameter.
     */
    private void setMulBaseDataValue(DynamicObject dataEntity, StorageInfoRptParam param, String propertyName) {
        DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(propertyName);
        // An empty selection leaves the parameter's list untouched, whatever its default is.
        if (!CadEmptyUtils.isEmpty(dys)) {
            List<Long> ids = new ArrayList<>(dys.size());
            // Each row of a multi-select collection holds the chosen record under "fbasedataid",
            // so the id is read from that nested object.
            dys.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
            // The property name picks the setter; a name not listed here builds the id list but
            // stores nothing.
            switch (propertyName) {
                case "mulcalrange":
                    param.setCalRangeIds(ids);
                    break;
                case "mulstorageorgunit":
                    param.setStorageOrgUnitIds(ids);
                    break;
                case "mulwarehousegroup":
                    param.setWarehouseGroupIds(ids);
                    break;
                case "mulwarehouse":
                    param.setWarehouseIds(ids);
                    break;
                case "mullocation":
                    param.setLocationIds(ids);
                    break;
                case "mulupdatebillno":
                    param.setUpdateBillIds(ids);
                    break;
                case "mulmaterial":
                    param.setMaterialIds(ids);
                    break;
                case "mulconfiguredcode":
                    param.setConfiguredCodes(ids);
                    break;
                case "multracknumber":
                    param.setTrackNumbers(ids);
                    break;
            }
        }
    }

    /**
     * 组织下已启用、已审核的成本账簿过滤条件，无可用账簿时返回不匹配任何记录的条件
     */
    private QFilter getCostAccountQFilter(Long orgId) {
        // All three filters are passed together to the query and must all hold: accounts of this
        // org that are enabled and in status "C".
        QFilter filter = new QFilter("calorg", "=", orgId);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("status", "=", "C");
        // The enabled-account filter for the current app is added only when the org id is
        // non-empty.
        if(!CadEmptyUtils.isEmpty(orgId)) {
            filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId, this.getView().getFormShowParameter().getAppId()));
        }
        DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount",
                "id",
                new QFilter[]{filter, statusFilter, enableFilter}, null);
        Set<Long> costAccountIds = new HashSet<>(costAccounts.size());
        costAccounts.forEach(p -> costAccountIds.add(p.getLong("id")));
        // With an empty set the method returns a filter on id 0 instead of an "in" filter over an
        // empty set.
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            return new QFilter("id", "=", 0L);
        }
        return new QFilter("id", "in", costAccountIds);
    }

    /**
     * 设置核算组织，以及主成本账簿
     */
    private void setOrg() {
        // Keeps an org that is already set, such as one from opening parameters.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (org != null) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        // The current user's org becomes the default only when OrgUnitServiceHelper's check for
        // function "10" passes; otherwise org stays empty.
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        if (isaccount) {
            getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        // Read back from the model so setCostAccount gets the loaded org object, or null when no
        // default was set.
        org = (DynamicObject) getModel().getValue("org");
        setCostAccount(org);
    }

    private void setCostAccount(DynamicObject org) {
        if (org == null) {
            return;
        }
        // Looks up the org's main cost account for the current app; an empty result means the org
        // has none.
        Long mainBookId = OrgHelper.getCostAccountByOrg(org.getLong("id"),
                this.getView().getFormShowParameter().getAppId());
        // With a main account the model takes its id; without one the account and its dependent
        // fields are cleared so no stale values from the previous org remain.
        if (!CadEmptyUtils.isEmpty(mainBookId)) {
            getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", null);
            getModel().setValue("calsystem", null);
            getModel().setValue("calpolicy", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
            this.getView().updateView("calsystem");
            this.getView().updateView("calpolicy");
            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }
        // changeCostAccount runs in both branches; with a null account it also clears currency,
        // which the else branch above leaves alone.
        this.getView().updateView("costaccount");
        DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
        changeCostAccount(costAccount);
    }

    /**
     * Fills or clears every field that depends on the cost account, then refreshes all five on the
     * view.
     */
    private void changeCostAccount(DynamicObject costAccount) {
        if (costAccount != null) {
            getModel().setValue("calsystem", costAccount.getLong("calsystem.id"));
            getModel().setValue("calpolicy", costAccount.getLong("calpolicy.id"));
            getModel().setValue("currency", CalcRptHelper.getCurrency(costAccount));
            // Start and end both default to the account's current period, giving a one-period
            // range, e.g. current period P gives start = P and end = P.
            DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
            // When no current period is found, the start and end periods keep their earlier
            // values.
            if (period != null) {
                getModel().setValue("startperiod", period.getLong("id"));
                getModel().setValue("endperiod", period.getLong("id"));
            }
        } else {
            getModel().setValue("calsystem", null);
            getModel().setValue("calpolicy", null);
            getModel().setValue("currency", null);
            getModel().setValue("startperiod", null);
            getModel().setValue("endperiod", null);
        }
        this.getView().updateView("calsystem");
        this.getView().updateView("calpolicy");
        this.getView().updateView("currency");
        this.getView().updateView("startperiod");
        this.getView().updateView("endperiod");
    }

}
