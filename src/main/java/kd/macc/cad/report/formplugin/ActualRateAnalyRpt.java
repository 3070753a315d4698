/*
 * Drives the filter panel and result columns of an actual-rate analysis report. It limits each
 * lookup (F7) list to records allowed by the chosen accounting org, cost account and elements, and
 * it fills or clears dependent fields when one of them changes. Choosing an org picks a default
 * cost account, which then sets currency and periods. Choosing a cost account also toggles the
 * production-org field and the standard-rate query controls through dealQueryPeriod and
 * setQueryVisible. verifyQuery rejects incomplete filters, afterCreateColumn hides columns by
 * account settings and the period-sum flag, and afterQuery writes an operation log entry.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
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
import kd.bos.form.field.ComboEdit;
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
 * 实际费率分析表插件
 */
public class ActualRateAnalyRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service obtained once per plugin instance. It is used only by afterQuery to record a
     * successful query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Set to true the first time mulsubelement changes and never set back in this class. While
     * true, a change of mulelement no longer clears the sub-element selection, so setElement can
     * write elements derived from chosen sub-elements without wiping those sub-elements.
     */
    private Boolean isChangeSubEle = Boolean.FALSE;

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Passes the app id of the opening form to the report query as an "appnum" filter item
        // with an equals operator.
        FilterInfo filterInfo = queryParam.getFilter();
        String appId = getView().getFormShowParameter().getAppId();
        filterInfo.addFilterItem("appnum", appId, "=");
        // Stores the filter back on the query param after the extra item has been added.
        queryParam.setFilter(filterInfo);
    }

    @Override
    public void registerListener(EventObject e) {
        // This plugin is registered as the before-F7 listener on every lookup field that
        // beforeF7Select filters. A field left out here would open its list with no extra filter.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        MulBasedataEdit mulProdorg = this.getControl("mulprodorg");
        mulProdorg.addBeforeF7SelectListener(this);
        BasedataEdit startPeriod = this.getControl("startperiod");
        startPeriod.addBeforeF7SelectListener(this);
        BasedataEdit endPeriod = this.getControl("endperiod");
        endPeriod.addBeforeF7SelectListener(this);
        MulBasedataEdit mulcostcenter = this.getControl("mulcostcenter");
        mulcostcenter.addBeforeF7SelectListener(this);
        // 要素、子要素
        MulBasedataEdit mulelement = this.getControl("mulelement");
        mulelement.addBeforeF7SelectListener(this);
        MulBasedataEdit mulsubelement = this.getControl("mulsubelement");
        mulsubelement.addBeforeF7SelectListener(this);
        BasedataEdit queryperiod = this.getControl("queryperiod");
        queryperiod.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are filled here because the model's empty data entity exists only after new
        // data has been created.
        init();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the field name and appends QFilters to the list about to open. Branches
        // that depend on the org, or on the cost account, cancel the open and show a tip when that
        // value is still empty.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Org is read once from the model and shared by all branches. Null means no accounting org
        // has been chosen yet.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        switch (name) {
            case "org":
                // The org list is limited to accounting orgs the user holds permission for, under
                // this report's entity and app.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                        getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(idFilter);
                break;
            case "costaccount":
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost accounts are limited to those StartCostHelper enables for the chosen org.
                // App "sca" is passed here whatever the form's own app id is.
                listShowParameter.getListFilterParameter().getQFilters().add(StartCostHelper
                        .getEnableQfilterByOrg(Long.valueOf(org.getPkValue().toString()), null, "sca"));
                break;
            case "mulprodorg":
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Production orgs are limited to those under the chosen accounting org that the
                // user may use for this entity and app.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
                                Long.valueOf(org.getLong("id")), getBillEntityId(),
                                getView().getFormShowParameter().getAppId())));
                break;
            // Start and end period lookups share one branch, so both lists apply the same
            // org-and-account period filter.
            case "startperiod":
            case "endperiod":
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // A period list needs both the org and the cost account, so an empty cost account
                // also cancels the lookup.
                DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“成本账簿”", "ActualRateAnalyRpt_1",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter usePeriodFilter = StartCostHelper.getUsePeriodFilter(Long.valueOf(org.getPkValue() + ""),
                        Long.valueOf(costAccount.getPkValue() + ""));
                listShowParameter.getListFilterParameter().getQFilters().add(usePeriodFilter);
                break;
            case "mulcostcenter":
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Collects the ids of the production orgs already picked. Each row of a
                // multi-basedata collection holds the chosen record under "fbasedataid". With none
                // picked, an empty list is passed to the cost-center helper.
                List<Long> manuOrgList = new ArrayList<>(16);
                DynamicObjectCollection mulManuorg = this.getModel().getDataEntity()
                        .getDynamicObjectCollection("mulprodorg");
                if (!CadEmptyUtils.isEmpty(mulManuorg)) {
                    mulManuorg.forEach(p -> {
                        manuOrgList.add(Long.valueOf(p.getLong("fbasedataid.id")));
                    });
                }
                QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"),
                        manuOrgList, getView().getFormShowParameter().getAppId(), this.getBillEntityId());
                // Cost centers must also have org duty number "4", in addition to the org and
                // production-org filter from CostCenterHelper.
                QFilter qfOrgDuty = new QFilter("orgduty.number", "in", new String[] { "4" });
                listShowParameter.getListFilterParameter().getQFilters().add(costCenterIdFilter);
                listShowParameter.getListFilterParameter().getQFilters().add(qfOrgDuty);
                break;
            case "mulelement":
                // Elements are limited to type codes "003" and "004".
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("type", "in", new String[] { "003", "004" }));
                break;
            case "mulsubelement":
                DynamicObjectCollection mulelements = this.getModel().getDataEntity()
                        .getDynamicObjectCollection("mulelement");
                // With no element chosen, the sub-element list shows every record of the same two
                // type codes. The return ends the method just as break would, since nothing
                // follows the switch.
                if (CadEmptyUtils.isEmpty(mulelements)) {
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("type", "in", new String[] { "003", "004" }));
                    return;// 显示全部子要素
                }
                // Element ids are collected, used to look up their sub-elements in
                // cad_elementdetail, then the set is cleared and refilled with sub-element ids.
                // Example: elements {A} with detail rows (A,s1) and (A,s2) give the filter id in
                // {s1,s2}. With no detail rows the set stays empty.
                Set<Long> elements = new HashSet<>(16);
                mulelements.forEach(p -> {
                    elements.add(p.getLong("fbasedataid.id"));
                });
                DynamicObjectCollection subElments = QueryServiceHelper.query("cad_elementdetail",
                        "subelement.id subelement", new QFilter[] { new QFilter("element", "in", elements) });
                elements.clear();
                subElments.forEach(p -> {
                    elements.add(p.getLong("subelement"));
                });
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", elements));
                break;
            case "queryperiod":
                if (org == null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Reuses the variable declared in the period branch. The query period needs the
                // same org and cost-account checks as start and end periods.
                costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请先选择“成本账簿”", "ActualRateAnalyRpt_1",
                                    "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // The query-period list comes from CostUpdateHelper for the chosen org and cost
                // account.
                listShowParameter.getListFilterParameter().getQFilters()
                        .add(CostUpdateHelper.getRptPeriodQFilter(Long.valueOf(org.getPkValue() + ""),
                                Long.valueOf(costAccount.getPkValue() + "")));
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value of a single field edit is what
        // each branch receives.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (propertyName) {
            case "org":
                // setCostAccount resets the account and its dependents, or picks a default
                // account. Cost centers are always cleared because their lookup is filtered by
                // org.
                setCostAccount(newValue);
                this.getModel().setValue("mulcostcenter", null);
                break;
            case "costaccount":
                // Order matters here. The production-org field, currency and periods are set from
                // the new account first, and dealQueryPeriod then reads both org and account back
                // from the model to choose between query period and query date.
                displayProdOrg(newValue);
                setCurrency(newValue);
                setPeriod(newValue);
                dealQueryPeriod();
                break;
            case "startperiod":
                adjustEndPeriodByStartPeriod(newValue);
                break;
            case "endperiod":
                adjustEndPeriodByEndPeriod(newValue);
                break;
            case "mulelement":
                // See isChangeSubEle. Until a sub-element has been edited, changing elements drops
                // the sub-elements, because the sub-element lookup is filtered by element.
                if (!isChangeSubEle) {
                    this.getModel().setValue("mulsubelement", null);
                }
                break;
            case "mulsubelement":
                // The flag is raised before setElement writes mulelement, so the element change
                // that write causes does not clear these sub-elements.
                this.isChangeSubEle = Boolean.TRUE;
                setElement(newValue);
                break;
            case "showperiodsum":
                // Both the show-period-sum flag and the standard-rate sum mode decide which query
                // controls are visible and mandatory.
                dealQueryPeriod();
                break;
            case "stdperiodsum":
                dealQueryPeriod();
                break;
            default:
        }
    }

    /**
     * 根据开始期间调整结束期间（结束期间<开始期间时，自动调整结束期间等于开始期间）
     */
    private void adjustEndPeriodByStartPeriod(Object startPeriod) {
        // Nothing is adjusted until both periods are filled.
        if (startPeriod == null) {
            return;
        }
        DynamicObject endPeriod = this.getModel().getDataEntity().getDynamicObject("endperiod");
        if (endPeriod == null) {
            return;
        }
        // Periods are ordered by comparing their ids. Example: start 105 with end 103 moves the
        // end to 105, while start 101 with end 103 leaves it unchanged.
        long endPeriodId = endPeriod.getLong("id");
        long startPeriodId = ((DynamicObject) startPeriod).getLong("id");
        if (startPeriodId > endPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 根据结束期间调整结束期间（结束期间<开始期间时，自动调整结束期间等于开始期间）
     */
    private void adjustEndPeriodByEndPeriod(Object endPeriod) {
        // Mirrors adjustEndPeriodByStartPeriod for an edited end period. Example: start 105 with a
        // newly picked end 103 resets the end to 105.
        if (endPeriod == null) {
            return;
        }
        DynamicObject startPeriod = this.getModel().getDataEntity().getDynamicObject("startperiod");
        if (startPeriod == null) {
            return;
        }
        long startPeriodId = startPeriod.getLong("id");
        long endPeriodId = ((DynamicObject) endPeriod).getLong("id");
        if (endPeriodId < startPeriodId) {
            this.getModel().setValue("endperiod", startPeriodId);
            this.getView().updateView("endperiod");
        }
    }

    /**
     * 点击“查询”前校验条件
     *
     * @return 校验结果
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order, and the first missing item throws a KDBizException, which
        // stops the query and shows its message.
        FilterInfo filter = queryParam.getFilter();
        // 核算组织
        DynamicObject org = filter.getDynamicObject("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“核算组织”", "ActualRateAnalyRpt_0",
                    "macc-cad-report"));
        }
        // 成本账簿
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“成本账簿”", "ActualRateAnalyRpt_1",
                    "macc-cad-report"));
        }
        // 开始期间
        DynamicObject startperiod = filter.getDynamicObject("startperiod");
        if (startperiod == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“开始期间”", "ActualRateAnalyRpt_2",
                    "macc-cad-report"));
        }
        // 结束期间
        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        if (endperiod == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择“结束期间”", "ActualRateAnalyRpt_3",
                    "macc-cad-report"));
        }
        // 币种
        DynamicObject currency = filter.getDynamicObject("currency");
        // Currency is filled from the cost account's calculation policy by setCurrency, so its
        // absence is reported as the account lacking a currency.
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种", "ActualRateAnalyRpt_4",
                    "macc-cad-report"));
        }

        // The period-sum flag is read from the model rather than from the filter.
        Boolean showPeriodSum = (Boolean) this.getModel().getValue("showperiodsum");
        // Whether standard costs are updated by period decides which field is required when the
        // standard-rate sum mode is "date". When this is null, neither check below throws.
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(Long.valueOf(org.getLong("id")),
                Long.valueOf(costaccount.getLong("id")));
        if (showPeriodSum) {
            if (CadEmptyUtils.isEmpty(filter.getString("actperiodsum"))) {
                throw new KDBizException(ResManager.loadKDString("请选择“按期间汇总实际费率”", "ActualRateAnalyRpt_5",
                        "macc-cad-report"));
            }
            if (CadEmptyUtils.isEmpty(filter.getString("stdperiodsum"))) {
                throw new KDBizException(ResManager.loadKDString("请选择“按期间汇总标准费率”", "ActualRateAnalyRpt_6",
                        "macc-cad-report"));
            }
            // Example: mode "date", not updated by period, query date empty, gives the error with
            // key ActualRateAnalyRpt_7. If it is updated by period and the query period is empty,
            // key ActualRateAnalyRpt_8 is used instead.
            if ("date".equals(filter.getString("stdperiodsum"))) {
                if (Boolean.FALSE.equals(isUpdateByPeriod) && filter.getDate("querydate") == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择“查询时间（标准费率）”",
                            "ActualRateAnalyRpt_7", "macc-cad-report"));
                } else if (Boolean.TRUE.equals(isUpdateByPeriod)
                        && filter.getDynamicObject("queryperiod") == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择“查询期间（标准费率）”",
                            "ActualRateAnalyRpt_8", "macc-cad-report"));
                }
            }
        }
        FilterInfo filterInfo = queryParam.getFilter();
        // The entity name is added only after every check passes, so the query side receives the
        // form's entity id along with the filters.
        filterInfo.addFilterItem("entityId", this.getBillEntityId());
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // 是否启用多生产组织
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));
        // 按期间汇总
        boolean showPeriodSum = (boolean) this.getModel().getValue("showperiodsum");

        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn col : columns) {
            if (col instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) col;
                String key = reportColumn.getFieldKey();
                // 是否显示多生产组织以及生产组织名称
                if ("entryprodorg".equals(key) || "entryprodorgname".equals(key)) {
                    reportColumn.setHide(!enableMulFactory);
                }
                // 勾选汇总期间时隐藏期间列
                if ("period".equals(key)) {
                    // The period column is hidden while the result is summed over periods.
                    reportColumn.setHide(showPeriodSum);
                }
            }
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // 写操作日志
        String opType = ResManager.loadKDString("查询", "ActualRateAnalyRpt_9", "macc-cad-report");
        String checkType = ResManager.loadKDString("查询成功", "ActualRateAnalyRpt_10",
                "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getBillEntityId(),
                AppIdHelper.getCurAppNum(getView()));
    }

    private String getBillEntityId() {
        // Entity type name of the model. It is used as the entity id for permission lookups,
        // helper filters and the log.
        return getView().getModel().getDataEntityType().getName();
    }

    private void setElement(Object subelement) {
        // Elements are filled in from sub-elements only when no element has been chosen, so an
        // explicit element choice is never overwritten.
        DynamicObjectCollection mulelement = (DynamicObjectCollection) this.getModel().getValue("mulelement");
        if (!CadEmptyUtils.isEmpty(mulelement)) {
            return;
        }
        if (CadEmptyUtils.isEmpty((DynamicObjectCollection) subelement)) {
            return;
        }
        DynamicObjectCollection subelements = (DynamicObjectCollection) subelement;
        // Maps chosen sub-elements to their parent elements through cad_elementdetail. The set is
        // reused for the element ids. Example: sub-element s1 listed under elements A and B gives
        // mulelement [A, B]. If no detail rows are found, an empty array is written.
        Set<Long> subeleids = new HashSet<>(16);
        subelements.forEach(p -> {
            subeleids.add(p.getLong("fbasedataid.id"));
        });
        DynamicObjectCollection elments = QueryServiceHelper.query("cad_elementdetail", "element.id element",
                new QFilter[] { new QFilter("subelement", "in", subeleids) });
        subeleids.clear();
        elments.forEach(p -> {
            subeleids.add(p.getLong("element"));
        });
        this.getModel().setValue("mulelement", subeleids.toArray());
        // Refreshes the field so the derived elements appear on screen.
        this.getView().updateView("mulelement");
    }

    private void displayProdOrg(Object costaccount) {
        // The production-org selection is always cleared when the account changes. It is then
        // shown only when the new account has multiple factories enabled.
        if (costaccount == null) {
            this.getModel().setValue("mulprodorg", (Object) null);
            this.getView().setVisible(Boolean.FALSE, new String[] { "mulprodorg" });
            return;
        }
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(((DynamicObject) costaccount).getPkValue().toString()));
        if (!enableMulFactory) {
            this.getModel().setValue("mulprodorg", (Object) null);
            this.getView().setVisible(Boolean.FALSE, new String[] { "mulprodorg" });
            return;
        } else {
            this.getModel().setValue("mulprodorg", (Object) null);
            this.getView().setVisible(Boolean.TRUE, new String[] { "mulprodorg" });
            this.getView().updateView("mulprodorg");
        }
    }

    private void setCurrency(Object costaccount) {
        // Currency is looked up in order from cost account, to calculation policy, to the policy's
        // currency in cal_bd_calpolicy. Any missing link clears the currency.
        if (costaccount == null) {
            this.getModel().setValue("currency", (Object) null);
            return;
        }
        DynamicObject calpolicy = ((DynamicObject) costaccount).getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", (Object) null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
        if (result == null) {
            this.getModel().setValue("currency", (Object) null);
            return;
        }

        // The currency field of the query row holds the currency id, which setValue accepts for a
        // basedata field.
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    private void setPeriod(Object costAccount) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        // Without an org the periods are left as they are, since the current period is looked up
        // per org.
        if (org == null) {
            return;
        }
        if (costAccount == null) {
            this.getModel().setValue("startperiod", (Object) null);
            this.getModel().setValue("endperiod", (Object) null);
            return;
        }
        // Reads the current period of this org and cost account from cal_sysctrlentity. Both start
        // and end are set to it, giving a one-period range. If no row is found, the periods keep
        // their values.
        Long orgId = org.getLong("id");
        Long costAccountId = ((DynamicObject) costAccount).getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[] { qfOrg, qfCostAccount });
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("startperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
            this.getView().updateView("startperiod");
            this.getView().updateView("endperiod");
        }
    }

    private void init() {
        // Defaults are filled only when no org is present yet. Otherwise only the field visibility
        // and the query controls below are refreshed.
        if (this.getModel().getValue("org") == null) {
            // 默认用户所在组织
            long currentOrgId = RequestContext.getOrCreate().getOrgId();
            // The current org becomes the default accounting org only if it passes the org
            // function check with code "10". The user must also hold permission for it, or init
            // stops here and skips the later steps, dealQueryPeriod included.
            boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
            if (!getHasPermAccountOrg(currentOrgId)) {
                return;
            }
            if (isaccount) {
                this.getModel().setValue("org", currentOrgId);
                this.getView().updateView("org");
            }

            // Re-read from the data entity because the org stays empty when the function check
            // failed.
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
            if (org == null) {
                return;
            }
            setCostAccount(org);

            DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            displayProdOrg(costaccount);
            // Query date defaults to the current server time.
            this.getModel().setValue("querydate", TimeServiceHelper.now());
            this.getView().updateView("querydate");
        }
        // Runs for both the defaulted and the pre-filled case, so the production-org field
        // visibility always matches the account.
        DynamicObject costaccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
        if (costaccount == null) {
            return;
        }
        boolean enableMulFactory = CostAccountHelper
                .isEnableMulFactory(Long.parseLong(costaccount.getPkValue().toString()));
        if (!enableMulFactory) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "mulprodorg" });
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "mulprodorg" });
        }

        dealQueryPeriod();
    }

    private void setCostAccount(Object org) {
        // Clearing the org also clears every field that depends on it.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("mulprodorg", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);
            this.getModel().setValue("mulcostcenter", null);
            return;
        }
        // A result of 0 means no single default account could be chosen. The account and its
        // currency and periods are then cleared.
        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));
        if (mainBookId != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
            this.getView().updateView("costaccount");
            // Reads the value back from the model so a DynamicObject is passed on, because
            // setCurrency and setPeriod cast their argument to DynamicObject.
            Object costaccount = this.getModel().getValue("costaccount");
            setCurrency(costaccount);
            setPeriod(costaccount);
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("startperiod", null);
            this.getModel().setValue("endperiod", null);

        }
    }

    public Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Finds a default cost account in sca_startstdcost. Rows must match the org, have an
        // enabled and initialised entry, an enabled account, and the app number. No row gives 0,
        // and one row gives that account whether or not it is the main one. Several rows give the
        // first flagged as main, else 0. Example: (11, not main) and (12, main) give 12.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        String appId = getView().getFormShowParameter().getAppId();
        // An empty app id falls back to "sca" for the appnum filter.
        if (StringUtils.isEmpty(getView().getFormShowParameter().getAppId())) {
            appId = "sca";
        }
        QFilter appNumQF = new QFilter("appnum", "=", appId);
        QFilter[] filters = { orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF };
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if (result == null || result.size() == 0) {
            return 0L;
        } else if (result.size() == 1) {
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        } else {
            for (DynamicObject res : result) {
                if (res.getBoolean("ismainaccount")) {
                    return res.getLong("id");
                }
            }
            return 0L;
        }
    }

    private boolean getHasPermAccountOrg(Long orgId) {
        // Asks the permission service which orgs the user may access for this entity and app under
        // the fixed permission item id passed. All-org permission or membership of the given org
        // returns true.
        String entityid = getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, getView().getFormShowParameter().getAppId(),
                entityid, "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        } else if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }

    /**
     * 处理查询期间、查询时间
     */
    private void dealQueryPeriod() {
        // Without both org and cost account the controls are set up as if not updated by period.
        // Null ids are safe there because period ids are loaded only when isShow is true.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");
        if (org == null || costAccount == null) {
            setQueryVisible(Boolean.FALSE, null, null);
            return;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");

        // True selects the query-period field, false selects the query-date field, for the
        // standard-rate lookup.
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId);
        setQueryVisible(isUpdateByPeriod, orgId, costAccountId);
    }

    private void setQueryVisible(Boolean isShow, Long orgId, Long costAccountId) {

        // Chooses visibility and mandatory flags for the four summary controls. With period sum
        // off, all four are hidden and optional. With period sum on, both sum-mode combos are
        // shown and mandatory, and the query field depends on the standard-rate mode.
        Boolean showPeriodSum = (Boolean) this.getModel().getValue("showperiodsum");
        String stdPeriodSum = (String) this.getModel().getValue("stdperiodsum");
        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        DateTimeEdit queryDate = (DateTimeEdit) this.getControl("querydate");
        ComboEdit actperiodSum = (ComboEdit) this.getControl("actperiodsum");
        ComboEdit stdperiodSum = (ComboEdit) this.getControl("stdperiodsum");
        if (showPeriodSum) {
            if ("date".equals(stdPeriodSum)) {
                // In "date" mode exactly one of query period and query date is shown and
                // mandatory. Example: isShow true shows the query period, fills it with the first
                // id from getPeriodIds (or null if that list is empty), then hides and clears the
                // query date.
                this.getView().setVisible(isShow, new String[] { "queryperiod" });
                queryPeriod.setMustInput(isShow);

                if (Boolean.TRUE.equals(isShow)) {
                    List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);
                    this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
                } else {
                    this.getModel().setValue("queryperiod", null);
                }

                // The query date takes the opposite state of the query period.
                this.getView().setVisible(!isShow, new String[] { "querydate" });
                queryDate.setMustInput(!isShow);
                // Boolean.TRUE.equals(!isShow) holds exactly when isShow is false. The query date
                // is then set to now, and otherwise it is cleared.
                this.getModel().setValue("querydate",
                        Boolean.TRUE.equals(!isShow) ? TimeServiceHelper.now() : null);
            } else {
                // Any mode other than "date" needs neither query field, so both are hidden and
                // optional. Their values are left unchanged.
                this.getView().setVisible(Boolean.FALSE, new String[] { "queryperiod", "querydate" });
                queryPeriod.setMustInput(Boolean.FALSE);
                queryDate.setMustInput(Boolean.FALSE);
            }
            this.getView().setVisible(Boolean.TRUE, new String[] { "actperiodsum", "stdperiodsum" });
            actperiodSum.setMustInput(Boolean.TRUE);
            stdperiodSum.setMustInput(Boolean.TRUE);
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "actperiodsum", "stdperiodsum", "queryperiod", "querydate" });
            queryPeriod.setMustInput(Boolean.FALSE);
            queryDate.setMustInput(Boolean.FALSE);
            actperiodSum.setMustInput(Boolean.FALSE);
            stdperiodSum.setMustInput(Boolean.FALSE);
        }
    }
}
