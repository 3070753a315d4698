/*
 * Drives the filter panel of an actual functional rate report. It registers itself as the
 * selection-list listener for the org, cost account, period, cost center, element and factory
 * fields, and narrows each list by the accounting org and cost account already chosen. When the
 * org or cost account changes, it cascades defaults to the cost account, currency, current period,
 * factory visibility and query-period mode; on first bind, init fills in the user's current org
 * when permitted. Before a query it checks the required filters and tags the filter with app
 * number and entity id, logs after the query, and hides columns by the multi-factory flag and the
 * period-averaging option.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 实际职能费率表
 */
public class ActualRateRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /**
     * Obtained once per plugin instance and used only by afterQuery to write the query log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Set when the sub-element field changes and read when the element field changes. While false,
     * changing elements clears sub-elements. setElement writes the element field after this flag
     * is set, so that write keeps the sub-elements just chosen. Nothing in this class sets it back
     * to false, so once set, later element changes also keep the sub-element selection.
     */
    private Boolean isChangeSubEle = false;

    /**
     * Restricts the report to rows of the current app by adding an appnum equality item, with the
     * app id taken from the form's show parameter.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 查询按当前应用过滤
        FilterInfo filterInfo = queryParam.getFilter();

        String appId = this.getView().getFormShowParameter().getAppId();
        filterInfo.addFilterItem("appnum", appId, "=");
        // Puts back the same FilterInfo instance that was read and extended above.
        queryParam.setFilter(filterInfo);
    }

    /**
     * Every picker field routes to beforeF7Select on this object, which dispatches by property
     * name. A picker field that is not registered here gets none of the filtering done there.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit startPeriod = (BasedataEdit) this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);

        BasedataEdit endPeriod = (BasedataEdit) this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);

        MulBasedataEdit mulcostcenter = (MulBasedataEdit) this.getControl("mulcostcenter");
        mulcostcenter.addBeforeF7SelectListener(this);

        MulBasedataEdit mulelement = (MulBasedataEdit) this.getControl("mulelement");
        mulelement.addBeforeF7SelectListener(this);

        MulBasedataEdit mulsubelement = (MulBasedataEdit) this.getControl("mulsubelement");
        mulsubelement.addBeforeF7SelectListener(this);

        BasedataEdit queryperiod = (BasedataEdit) this.getControl("queryperiod");
        queryperiod.addBeforeF7SelectListener(this);

        BasedataEdit queryperiodend = (BasedataEdit) this.getControl("queryperiodend");
        queryperiodend.addBeforeF7SelectListener(this);

        // 制造工厂
        MulBasedataEdit mulProdorg = (MulBasedataEdit) this.getControl("mulprodorg");
        mulProdorg.addBeforeF7SelectListener(this);
    }

    /**
     * Runs init before the first data binding, so the default org, cost account and query mode are
     * already in the model when the form renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        init();
    }

    /**
     * After each query, writes a log entry with the localized operation type and result text, the
     * bill entity id and the current app number.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "ActualRateRptPlugin_9", "macc-cad-report");
        String checkType = ResManager.loadKDString("查询成功", "ActualRateRptPlugin_11", "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
                AppIdHelper.getCurAppNum(getView()));

    }

    /**
     * The name of the form's data entity type. It serves as the entity key for permission lookups
     * and logging, and verifyQuery adds it to the query filter as entityId.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Each case appends QFilters to the picker's list filter parameter. Cases that depend on the
     * accounting org cancel the picker with a tip when org is empty; the period cases also cancel
     * when the cost account is empty. The org is read once here from the current data entity,
     * before the switch.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            // 核算组织过滤有权限的会计核算体系
            case "org":
                // Ids of the accounting orgs the user may use for this entity and app; the picker
                // shows only these.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                        this.getView().getFormShowParameter().getAppId());

                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                // The availability filter for cost accounts is keyed by the org's primary key and
                // the fixed app code "sca", not by the form's app id.
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 成本账簿增加可用过滤
                listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper
                        .getEnableQfilterByOrg(Long.valueOf(org.getPkValue().toString()), null, "sca"));
                break;
            case "mulprodorg":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                } else {
                    // Limits factories to those under the selected accounting org that the user
                    // has permission for, for this entity and app.
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                                    org.getLong("id"), getBillEntityId(), getView().getFormShowParameter().getAppId())));
                }
                break;
            case "startperiod":
            case "endperiod":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Both org and cost account are needed, because the usage-period filter is built
                // from both ids.
                DynamicObject costAccount = this.getModel().getDataEntity()
                        .getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写“成本账簿”。", "ActualRateRptPlugin_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 启用期间过滤
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(
                        Long.valueOf(String.valueOf(org.getPkValue())),
                        Long.valueOf(String.valueOf(costAccount.getPkValue())));
                listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
                break;
            case "mulcostcenter":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 按核算组织及所选制造工厂过滤成本中心
                List<Long> manuOrgList = new ArrayList<>(16);
                // Multi-basedata rows hold the referenced record under fbasedataid, so ids are
                // read from fbasedataid.id. With no factory chosen, an empty list is passed to
                // CostCenterHelper.
                DynamicObjectCollection mulManuorg = this.getModel().getDataEntity()
                        .getDynamicObjectCollection("mulprodorg");
                if (!CadEmptyUtils.isEmpty(mulManuorg)) {
                    mulManuorg.forEach(p -> manuOrgList.add(p.getLong("fbasedataid.id")));
                }
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"),
                        manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                // 成本中心职能类型过滤
                QFilter qfOrgDuty = new QFilter("orgduty.number", "in", new String[]{"4", "5"});
                // Both filters are added to the list, so a cost center must pass the org/factory
                // filter and the duty-number filter together.
                listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
                break;
            case "mulelement":
                // 增加要素类型过滤
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("type", "in", new String[]{"003", "004"}));
                break;
            case "mulsubelement":

                // With no element chosen, only the type filter is added and the method returns;
                // the filter is already on the list parameter, so the return still takes effect.
                // Otherwise the chosen element ids are mapped through cad_elementdetail to their
                // sub-element ids, and the picker is limited to those ids.
                DynamicObjectCollection mulelements = this.getModel().getDataEntity()
                        .getDynamicObjectCollection("mulelement");
                if (CadEmptyUtils.isEmpty(mulelements)) {
                    // 过滤子要素类型
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("type", "in", new String[]{"003", "004"}));
                    // Returns instead of breaking; nothing follows the switch, so the effect is
                    // the same.
                    return;
                }
                Set<Long> elements = new HashSet<>(16);
                mulelements.forEach(p -> elements.add(p.getLong("fbasedataid.id")));
                DynamicObjectCollection subElments = QueryServiceHelper.query("cad_elementdetail",
                        "subelement.id subelement", new QFilter[]{new QFilter("element", "in", elements)});
                // The same set is reused: the element ids are cleared and replaced by the
                // sub-element ids read from the detail rows.
                elements.clear();
                subElments.forEach(p -> elements.add(p.getLong("subelement")));
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", elements));
                break;
            // The query-period pickers filter with CostUpdateHelper.getRptPeriodQFilter, whereas
            // start and end periods use StartCostHelper's usage-period filter.
            case "queryperiod":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Reuses the costAccount variable declared in the startperiod case; all switch
                // cases share one scope.
                costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写“成本账簿”。", "ActualRateRptPlugin_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 核算组织与成本账簿相同,并且是启用期间
                listShowParameter.getListFilterParameter().getQFilters().add(
                        CostUpdateHelper.getRptPeriodQFilter(Long.valueOf(String.valueOf(org.getPkValue())),
                                Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                break;

            case "queryperiodend":
                if (org == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_0", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请填写“成本账簿”。", "ActualRateRptPlugin_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 核算组织与成本账簿相同,并且是启用期间
                listShowParameter.getListFilterParameter().getQFilters().add(
                        CostUpdateHelper.getRptPeriodQFilter(Long.valueOf(String.valueOf(org.getPkValue())),
                                Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                break;
            default:
                break;
        }
    }

    /**
     * Reads the new value from the first entry of the change set only. For a cost account change,
     * the order is factory visibility, currency, default periods, then query mode.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                setCostAccount(newValue);
                // A new org also clears the chosen cost centers, since the cost center picker is
                // filtered by org.
                this.getModel().setValue("mulcostcenter", null);
                break;
            case "costaccount":

                displayProdOrg(newValue);
                setCurrency(newValue);
                setPeriod(newValue);
                // dealQueryPeriod reads the cost account from the model, which already holds the
                // new value at this point.
                dealQueryPeriod();
                break;
            case "startperiod":
                adjustEndPeriodByStartPeriod(newValue);
                break;
            case "endperiod":
                adjustEndPeriodByEndPeriod(newValue);
                break;
            case "queryperiod":
                adjustQueryPeriodEndByQueryPeriod(newValue);
                break;
            case "queryperiodend":
                adjustQueryPeriodEndByQueryPeriodEnd(newValue);
                break;
            case "mulelement":
                if (!this.isChangeSubEle) {
                    this.getModel().setValue("mulsubelement", null);
                }
                break;
            case "mulsubelement":
                // Set before setElement so that the element change it causes keeps these
                // sub-elements instead of clearing them.
                this.isChangeSubEle = Boolean.TRUE;
                // 设置要素
                setElement(newValue);
            default:
                break;
        }

    }

    // 开始期间大于结束期间时，结束期间取开始期间
    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // Compares periods by their id values. For example, choosing start id 202 while end is 201
        // sets end to 202 and refreshes the field; an empty start or end leaves everything
        // unchanged.
        if (startPeriod == null) {
            return;
        }
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        if (endPeriod == null) {
            return;
        }
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject) startPeriod).getLong("id");

        if (startPeriodId > endPeriodId) {
            // Passing the id is enough; the model resolves it to the period record.
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    // 期间开始，期间结束比较
    private void adjustQueryPeriodEndByQueryPeriod(Object queryperiod) {
        // Same rule for the standard-rate query periods: a start id above the current end id moves
        // the end up to the start.
        if (queryperiod == null) {
            return;
        }
        DynamicObject queryPeriodEnd = this.getModel().getDataEntity()
                .getDynamicObject("queryperiodend");
        if (queryPeriodEnd == null) {
            return;
        }
        long endPeriodId = queryPeriodEnd.getLong("id");
        long startPeriodId = ((DynamicObject) queryperiod).getLong("id");

        if (startPeriodId > endPeriodId) {
            this.getModel().setValue("queryperiodend", startPeriodId);
            this.getView().updateView("queryperiodend");
        }
    }

    /**
     * When the new query end id is below the query start id, the end is reset to the start id. The
     * start itself is never moved, so the pair can never be reversed.
     */
    private void adjustQueryPeriodEndByQueryPeriodEnd(Object queryPeriodEnd) {
        if (queryPeriodEnd == null) {
            return;
        }
        DynamicObject queryPeriod = this.getModel().getDataEntity().getDynamicObject("queryperiod");
        if (queryPeriod == null) {
            return;
        }
        long startPeriodId = queryPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) queryPeriodEnd).getLong("id");

        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("queryperiodend", startPeriodId);
            this.getView().updateView("queryperiodend");
        }
    }

    // 结束期间小于开始期间时，结束期间取开始期间
    private void adjustEndPeriodByEndPeriod(Object endPeriod) {
        if (endPeriod == null) {
            return;
        }
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
        if (startPeriod == null) {
            return;
        }
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) endPeriod).getLong("id");

        // For example, end id 199 chosen with start 201 sets end back to 201.
        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }

    }

    /**
     * Checks run in a fixed order and stop at the first missing value by throwing KDBizException
     * with a localized message, so the user sees one problem at a time. The currency is only
     * filled from the cost account's calculation policy, so a missing currency means that policy
     * yields none.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        FilterInfo filter = queryParam.getFilter();

        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择核算组织。", "ActualRateRptPlugin_2", "macc-cad-report"));
        }

        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请填写“成本账簿”。", "ActualRateRptPlugin_3", "macc-cad-report"));
        }

        DynamicObject startperiod = filter.getDynamicObject("startperiod");
        if (startperiod == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请先选择开始期间，再选择结束期间。", "ActualRateRptPlugin_4", "macc-cad-report"));
        }

        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        if (endperiod == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请选择结束期间。", "ActualRateRptPlugin_5", "macc-cad-report"));
        }

        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请维护成本账簿的币种。", "ActualRateRptPlugin_6", "macc-cad-report"));
        }
        // The extra checks run only when the current app number, defaulting to "sca", equals
        // "sca". If isUpdateByPeriod is true, both query periods are required; if false, the query
        // date is required; if it is null, neither check fires.
        if ("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
            // 查询时间
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(org.getLong("id"), costaccount.getLong("id"));
            if (Boolean.TRUE.equals(isUpdateByPeriod)) {
                if (filter.getDynamicObject("queryperiod") == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择开始期间（标准费率）。", "ActualRateRptPlugin_12",
                            "macc-cad-report"));
                }
            }
            if (Boolean.TRUE.equals(isUpdateByPeriod)) {
                if (filter.getDynamicObject("queryperiodend") == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择结束期间（标准费率）。", "ActualRateRptPlugin_13", "macc-cad-report"));
                }
            }

            if (Boolean.FALSE.equals(isUpdateByPeriod)) {
                if (filter.getDate("querydate") == null) {
                    throw new KDBizException(
                            ResManager.loadKDString("请选择查询时间。", "ActualRateRptPlugin_8", "macc-cad-report"));
                }
            }
        }

        // Same FilterInfo instance as above. The entityId item is added only after all checks
        // pass.
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.addFilterItem("entityId", this.getBillEntityId());
        return super.verifyQuery(queryParam);
    }

    /**
     * Factory columns show only when the cost account enables multiple factories. With period
     * averaging on, the period, actualrate and workactivity columns are hidden; with it off,
     * avgactualrate is hidden. So exactly one kind of rate column stays visible.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // Reads the cost account from the model, so building columns needs a cost account already
        // set.
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));
        // The cast unboxes the checkbox value.
        boolean isperiodavg = (boolean) this.getModel().getValue("isperiodavg");

        List<String> hdieAvgFields = Arrays.asList("period", "actualrate", "workactivity");

        List<AbstractReportColumn> columns = event.getColumns();

        for (AbstractReportColumn col : columns) {

            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();

                // 设置是否显示制造工厂相关列
                if ("entryprodorg".equals(key) || "entryprodorgname".equals(key)) {
                    reportColumn.setHide(!enableMulFactory);
                }

                // 期间加权平均，隐藏期间明细列
                if (isperiodavg && hdieAvgFields.contains(key)) {
                    reportColumn.setHide(true);
                }

                if (!isperiodavg && ("avgactualrate").equals(key)) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * 设置要素
     * 
     * @param subelement
     */
    private void setElement(Object subelement) {
        // Fills elements from sub-elements only when no element is chosen yet and the new
        // sub-element value is not empty. Sub-element ids are mapped to their parent elements
        // through cad_elementdetail. The set collapses duplicates: two sub-elements under one
        // element give a single element id.
        DynamicObjectCollection mulelement = (DynamicObjectCollection) this.getModel().getValue("mulelement");
        if (!CadEmptyUtils.isEmpty(mulelement)) {
            return;
        }
        if (CadEmptyUtils.isEmpty((DynamicObjectCollection) subelement)) {
            return;
        }
        DynamicObjectCollection subelements = (DynamicObjectCollection) subelement;
        Set<Long> subeleids = new HashSet<>(16);
        subelements.forEach(p -> subeleids.add(p.getLong("fbasedataid.id")));

        DynamicObjectCollection elments = QueryServiceHelper.query("cad_elementdetail", "element.id element",
                new QFilter[]{new QFilter("subelement", "in", subeleids)});

        subeleids.clear();
        elments.forEach(p -> subeleids.add(p.getLong("element")));
        // The element change caused here finds isChangeSubEle already true, so the mulelement
        // handler keeps the sub-elements.
        this.getModel().setValue("mulelement", subeleids.toArray());
        this.getView().updateView("mulelement");
    }

    /**
     * 显示制造工厂
     * 
     * @param costaccount
     */
    private void displayProdOrg(Object costaccount) {
        // Always clears the factory selection. The field stays visible only when the cost account
        // has multiple factories enabled; a null cost account hides it.
        if (costaccount == null) {
            this.getModel().setValue("mulprodorg", null);
            this.getView().setVisible(false, "mulprodorg");
            return;
        }
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(((DynamicObject) costaccount).getPkValue().toString()));
        if (!enableMulFactory) {
            this.getModel().setValue("mulprodorg", null);
            this.getView().setVisible(false, "mulprodorg");
            return;
        }
        this.getModel().setValue("mulprodorg", null);
        this.getView().setVisible(true, "mulprodorg");
        this.getView().updateView("mulprodorg");

    }

    /**
     * 设置币种
     * 
     * @param costaccount
     */
    private void setCurrency(Object costaccount) {
        // The currency comes from the cost account's calculation policy, looked up in
        // cal_bd_calpolicy. A missing cost account, policy or policy row clears the currency,
        // which verifyQuery then rejects.
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = ((DynamicObject) costaccount).getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 根据成本账簿设置 期间
     * 
     * @param costAccount
     */
    private void setPeriod(Object costAccount) {
        // With no org, the periods are left untouched even when the cost account is cleared. With
        // both set, the current period for that org and cost account is read from
        // cal_sysctrlentity and written into both start and end, so the default range is a single
        // period. If no row is found, the periods keep their earlier values.
        DynamicObject dataEntity = this.getModel().getDataEntity();

        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // 成本账簿为空，直接清空开始结束期间
        if (costAccount == null) {
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            return;
        }
        Long orgId = org.getLong("id");

        Long costAccountId = ((DynamicObject) costAccount).getLong("id");
        // 获取当前期间
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("startperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);

            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 初始化信息
     */
    private void init() {

        // 当前用户为核算组织，且有该表单权限，则默认带出。
        // 1. 默认当前核算组织
        // 2. 根据核算组织默认带出成本账簿
        // 3. 根据成本账簿默认带出制造工厂
        // 4. 根据成本账簿默认带出币种。
        if (this.getModel().getValue("org") == null) {
            // If the user lacks permission for the current org, init returns before any default is
            // set, which also skips the factory visibility and query-mode steps further down.
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            // 校验有权限的核算组织
            if (!getHasPermAccountOrg(currentOrgId)) {
                return;
            }
            // The org is defaulted only when checkOrgFunction returns true for code "10";
            // otherwise the org stays empty and the next check returns.
            if (isaccount) {
                this.getModel().setValue("org", currentOrgId);
                this.getView().updateView("org");
            }
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                return;
            }
            // setCostAccount fills the cost account, currency and periods; the query date then
            // defaults to now.
            setCostAccount(org);
            DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            displayProdOrg(costaccount);
            this.getModel().setValue("querydate", TimeServiceHelper.now());
            this.getView().updateView("querydate");
        }

        // 成本账簿启用成本中心成本法，则显示制造工厂
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        // This part runs on every bind, including when the org was already filled, to restore
        // factory visibility and query mode.
        if (costaccount == null) {
            return;
        }
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));
        if (!enableMulFactory) {
            this.getView().setVisible(false, "mulprodorg");
        } else {
            this.getView().setVisible(true, "mulprodorg");
        }
        // Resets the query periods or the query date for the current org and cost account.
        dealQueryPeriod();
    }

    /**
     * 设置成本账簿
     * 
     * @param org
     */
    private void setCostAccount(Object org) {
        // A null org clears every field that depends on it.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("mulprodorg", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("mulcostcenter", null);
            return;
        }
        // getCostAccountByAccoutOrg returns 0 when no single usable cost account is found.
        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));
        if (mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
            this.getView().updateView("costaccount");
            Object costaccount = this.getModel().getValue("costaccount");
            setCurrency(costaccount);
            // setCurrency and setPeriod receive the value read back from the model, a record
            // rather than the bare id they would need to resolve.
            setPeriod(costaccount);
        } else {
            // This branch clears cost account, currency and periods but leaves the factory and
            // cost center fields as they are.
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
        }
    }

    /**
     * 根据核算组织获取主账簿
     * 
     * @param accountOrgId 核算组织
     * @return 成本账簿主账簿
     */
    public Long getCostAccountByAccoutOrg(Long accountOrgId) {

        // 在启用的成本账簿里面，查找核算组织的主账簿。
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";

        // Searches sca_startstdcost for enabled, initialized entries with an enabled cost account
        // under this org and app; an empty app id falls back to "sca". No rows gives 0. One row
        // gives its id whatever its main flag. With several rows, the first flagged ismainaccount
        // wins, else 0. For example, two cost accounts with the second flagged main return the
        // second id.
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", true);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", true);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);

        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
        // The fourth argument passes null as the order-by, so "first" follows the query's return
        // order.
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // 没有查到默认成本账簿，传递空
        if (result == null || result.size() == 0) {
            return 0L;
        }
        // 如果只找到一本账簿，则不需要判断主账簿。
        if (result.size() == 1) {
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        }

        // 过滤出主账簿
        for (DynamicObject res : result) {
            if (res.getBoolean("ismainaccount")) {
                return res.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 校验核算组织是否有权限
     * 
     * @param orgId
     * @return
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        // Returns true when the user has permission for all orgs or the given org is in the
        // permitted set, for this form's entity and app and the permission item passed.
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId,
                this.getView().getFormShowParameter().getAppId(), entityid, "47150e89000000ac");
        // 有所有权限
        if (rs.hasAllOrgPerm()) {
            return true;
        }
        // 有对应核算组织权限
        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }

    /**
     * 处理期间
     */
    private void dealQueryPeriod() {

        // Without both org and cost account, the query periods are hidden and the query date mode
        // applies. Otherwise isUpdateByPeriod for the pair chooses the mode.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (org == null || costAccount == null) {
            setQueryVisible(Boolean.FALSE, null, null);
            return;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        // 按期间更新的成本账簿，查询必须选择查询期间
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId);
        setQueryVisible(isUpdateByPeriod, orgId, costAccountId);

    }

    /**
     * Switches between two exclusive modes. Period mode shows required query start and end
     * periods, defaults both to the first id from getPeriodIds (or null when it is empty), and
     * hides and clears the query date. Date mode hides and clears both periods and shows a
     * required query date set to now. For example, period ids [301, 302] set both fields to 301.
     */
    private void setQueryVisible(Boolean isShow, Long orgId, Long costAccountId) {
        this.getView().setVisible(isShow, "queryperiod");
        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        queryPeriod.setMustInput(isShow);

        this.getView().setVisible(isShow, "queryperiodend");
        BasedataEdit queryPeriodEnd = (BasedataEdit) this.getControl("queryperiodend");
        queryPeriodEnd.setMustInput(isShow);
        if (Boolean.TRUE.equals(isShow)) {

            List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);

            this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
            this.getModel().setValue("queryperiodend", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            this.getModel().setValue("queryperiod", null);
            this.getModel().setValue("queryperiodend", null);
        }

        this.getView().setVisible(!isShow, "querydate");
        DateTimeEdit queryDate = (DateTimeEdit) this.getControl("querydate");
        queryDate.setMustInput(!isShow);
        // Boolean.TRUE.equals(!isShow) holds exactly when isShow is false, so only date mode gets
        // the current time.
        this.getModel().setValue("querydate",
                Boolean.TRUE.equals(!isShow) ? TimeServiceHelper.now() : null);
    }
}
