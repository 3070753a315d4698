/*
 * Drives the filter panel of a plan resource rate report and turns the chosen filters into a
 * `PlanResourceRateCalRptParam` for the query. `beforeBindData` fills in a default accounting org,
 * cost account, plan scheme and the two year lists. `beforeF7Select` and `beforeItemClick` narrow
 * or block lookups based on what is already chosen. `propertyChanged` clears or refills the fields
 * that depend on a changed one. `verifyQuery` checks the required filters, builds the param from
 * the form model and stores it in the query's custom params, and `afterQuery` writes an operation
 * log entry. The form model's field values and the `isChangeSubEle` flag are the only state shared
 * between these handlers.
 */
package kd.macc.cad.report.queryplugin.planresourceratecal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * One `beforeF7Select` serves every lookup field, because the plugin registers itself as the
 * listener on each of them and then switches on the property name to decide which filters to add.
 */
public class PlanResourceRateCalRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by `afterQuery`, to write the query operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Set only while a sub element change is handled. During that time, changing the element field
     * does not clear the sub element field, so setElement's own write to mulelement does not wipe
     * the sub elements just chosen.
     */
    private Boolean isChangeSubEle = Boolean.FALSE;

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first. Every basedata and multi-basedata filter field then
        // gets this plugin as its F7 listener. The calculation method combo gets an item click
        // listener, and the two year combos get click listeners, which lets `beforeItemClick` stop
        // them when no cost account has been chosen.
        super.registerListener(e);
        BasedataEdit costAccount = this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit planstartperiod = this.getControl("planstartperiod");
        planstartperiod.addBeforeF7SelectListener(this);
        BasedataEdit planendperiod = this.getControl("planendperiod");
        planendperiod.addBeforeF7SelectListener(this);
        BasedataEdit startperiod = this.getControl("startperiod");
        startperiod.addBeforeF7SelectListener(this);
        BasedataEdit endperiod = this.getControl("endperiod");
        endperiod.addBeforeF7SelectListener(this);

        MulBasedataEdit mulmanuorg = this.getControl("mulmanuorg");
        mulmanuorg.addBeforeF7SelectListener(this);
        MulBasedataEdit mulcostcentergroup = this.getControl("mulcostcentergroup");
        mulcostcentergroup.addBeforeF7SelectListener(this);
        MulBasedataEdit mulelement = this.getControl("mulelement");
        mulelement.addBeforeF7SelectListener(this);
        MulBasedataEdit mulcostcenter = this.getControl("mulcostcenter");
        mulcostcenter.addBeforeF7SelectListener(this);
        MulBasedataEdit mulsubelement = this.getControl("mulsubelement");
        mulsubelement.addBeforeF7SelectListener(this);

        BasedataEdit planscheme = this.getControl("planscheme");
        planscheme.addBeforeF7SelectListener(this);

        ComboEdit calcmethod = this.getControl("calcmethod");
        calcmethod.addItemClickListener(this);

        ComboEdit planperiodyear = this.getControl("planperiodyear");
        planperiodyear.addClickListener(this);
        ComboEdit periodyear = this.getControl("periodyear");
        periodyear.addClickListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The currency field is read-only because `setCurrency` derives its value from the cost
        // account's calculation policy.
        this.getView().setEnable(false, new String[]{"currency"});
        this.setVisible();
        String calcMethod = this.getModel().getValue("calcmethod").toString();
        // The actual start and end period fields can be edited only when the calculation method is
        // "SUMMARY". `calcmethod` must hold a value here, because `toString` is called on it
        // directly. `propertyChanged` repeats the same rule whenever the method changes.
        boolean periodEnable = "SUMMARY".equals(calcMethod) ? true : false;
        this.getView().setEnable(periodEnable, new String[]{"startperiod", "endperiod"});
    }

    private void setVisible() {
        // Shows the factory multi-select only for an org that has multi-factory enabled. When no
        // org is chosen, the field's visibility is left as it was.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        if (org != null) {
            if (!OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
                this.getView().setVisible(false, new String[]{"mulmanuorg"});
            } else {
                this.getView().setVisible(true, new String[]{"mulmanuorg"});
            }
        }
    }


    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        super.afterCreateColumn(e);
        // Hides the factory number and name columns for an org without multi-factory.
        // `enableMultiFactory` starts as true, so these columns stay visible when no org is
        // chosen. Only top-level `ReportColumn` entries are checked; columns inside a
        // `ReportColumnGroup` are not looked at.
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        boolean enableMultiFactory = true;
        if (org != null) {
            enableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        }
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();
                // This condition holds only when an org is set and the helper reports that
                // multi-factory is off for it.
                if (enableMultiFactory == false && ("manuorgnumber".equals(key) || "manuorgname".equals(key))) {
                    reportColumn.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {

            }
        }
        // Refreshes the report list so the hidden columns take effect.
        this.getView().updateView("reportlistap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The order of these calls matters. `init` sets the org and, through `setCostAccount`, the
        // cost account. `initPlanScheme` needs that cost account to pick a scheme.
        // `initPeriodYear` needs both the cost account and the scheme to build its year lists.
        super.beforeBindData(e);
        init();
        initPlanScheme();
        initPeriodYear();
    }

    private void initPlanScheme() {
        // Takes the first enabled plan scheme of the cost account as the default. When there is no
        // cost account or no enabled scheme, the current scheme value is left untouched.
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().get("costaccount");
        if (costAccount != null) {
            List<Long> planSchemeIds = PlanFeeAllocHelper.getPlanEnableSchemeList(costAccount.getLong("id"));
            if (!CadEmptyUtils.isEmpty(planSchemeIds)) {
                this.getModel().setValue("planscheme", planSchemeIds.get(0));
            }
        }
    }

    private void initPeriodYear() {
        // Builds two year drop-downs. The actual year list comes from the years known for the cost
        // account. The plan year list comes from the years of the plan scheme's non-summary
        // periods. Without a cost account both lists are emptied; without a scheme only the plan
        // list is emptied.
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().get("costaccount");
        DynamicObject planScheme = (DynamicObject) this.getModel().getDataEntity().get("planscheme");

        //初始化下拉框
        ComboEdit planYearComboEdit = this.getControl("planperiodyear");
        ComboEdit actualYearComboEdit = this.getControl("periodyear");

        if (costAccount != null) {
            // 下拉框添加下拉项
            Set<Long> yearSetActual = PeriodHelper.getYearByCostAccount(costAccount.getLong("id"));
            if (!CadEmptyUtils.isEmpty(yearSetActual)) {
                // Each year is added twice: once as a display `ComboItem` on the control, and once
                // as a `ValueMapItem` on the `ComboProp`. The property's value items are the
                // values the model accepts for this field.
                List<ComboItem> items = new ArrayList<>(10);
                List<ValueMapItem> valueItems = new ArrayList<>(10);
                for (Long year : yearSetActual) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(year + ""));
                    comboItem.setValue(year + "");
                    items.add(comboItem);
                    ValueMapItem valueMapItem = new ValueMapItem();
                    valueMapItem.setName(new LocaleString(year + ""));
                    valueMapItem.setValue(year + "");
                    valueItems.add(valueMapItem);
                }
                // Sorts by the parsed integer value, so a set iterated as 2025, 2023, 2024 is
                // shown as 2023, 2024, 2025. The value items set on the property below keep the
                // set's own iteration order.
                List<ComboItem> comboItems = items.stream().sorted(Comparator.comparing(item -> {
                    return Integer.parseInt(item.getValue());
                })).collect(Collectors.toList());
                actualYearComboEdit.setComboItems(comboItems);
                ComboProp actualYearProp = (ComboProp) actualYearComboEdit.getProperty();
                actualYearProp.setComboItems(valueItems);
            } else {
                actualYearComboEdit.setComboItems(null);
            }
            if (planScheme != null) {
                // Loads the scheme's period ids without summary handling, then maps them to their
                // years, so the plan year list offers only years in which the scheme has periods.
                List<Long> periodIds = PlanFeeAllocHelper.getAllPeriodsNoSummaryHandle(planScheme.getLong("id"));
                //获取方案期间所属的年度
                Set<Long> yearSet = PeriodHelper.getYearByPeriod(periodIds);
                if (!CadEmptyUtils.isEmpty(yearSet)) {
                    List<ComboItem> items = new ArrayList<>(10);
                    List<ValueMapItem> valueItems = new ArrayList<>(10);
                    for (Long year : yearSet) {
                        ComboItem comboItem = new ComboItem();
                        comboItem.setCaption(new LocaleString(year + ""));
                        comboItem.setValue(year + "");
                        items.add(comboItem);
                        ValueMapItem valueMapItem = new ValueMapItem();
                        valueMapItem.setName(new LocaleString(year + ""));
                        valueMapItem.setValue(year + "");
                        valueItems.add(valueMapItem);
                    }
                    List<ComboItem> comboItems = items.stream().sorted(Comparator.comparing(item -> {
                        return Integer.parseInt(item.getValue());
                    })).collect(Collectors.toList());
                    planYearComboEdit.setComboItems(comboItems);
                    ComboProp planYearProp = (ComboProp) planYearComboEdit.getProperty();
                    planYearProp.setComboItems(valueItems);
                } else {
                    planYearComboEdit.setComboItems(null);
                }
            } else {
                planYearComboEdit.setComboItems(null);
            }
        } else {
            planYearComboEdit.setComboItems(null);
            actualYearComboEdit.setComboItems(null);
        }
    }

    private void changePeriod(String propertyName) {
        // Runs when the plan start period, the plan end period or the actual year changes. It
        // first checks that the plan start period is not after the plan end period. It then copies
        // the plan periods onto the actual year by matching the period type and period number.
        DynamicObject planStartPeriod = (DynamicObject) this.getModel().getDataEntity().get("planstartperiod");
        DynamicObject planEndPeriod = (DynamicObject) this.getModel().getDataEntity().get("planendperiod");

        // When the plan start period comes after the plan end period, the field that just changed
        // is cleared and an error is shown. No mapping happens in that case.
        if (!checkPeriodStartLessEnd(planStartPeriod, planEndPeriod)) {
            this.getModel().setValue(propertyName, null);
            String errorMsg = ResManager.loadKDString("开始期间不能小于结束期间。", "PlanResourceRateCalRpt_7", "macc-cad-report", new Object[0]);
            this.getView().showErrorNotification(errorMsg);
            return;
        }

        String periodYear = this.getModel().getDataEntity().getString("periodyear");
        // With no actual year chosen there is no year to map the plan periods onto, so the actual
        // period fields stay as they are.
        if (CadEmptyUtils.isEmpty(periodYear)) {
            return;
        }
        if (planStartPeriod != null) {
            // Finds the period in the actual year with the same period type and number. For
            // example, plan start period number 3 with actual year 2023 selects period 3 of 2023
            // as `startperiod`. If no such period exists, `startperiod` keeps its old value.
            Long periodnumber = planStartPeriod.getLong("periodnumber");
            Long periodType = planStartPeriod.getLong("periodtype_id");
            QFilter qFilter = new QFilter("periodtype", "=", periodType);
            qFilter.and(new QFilter("periodyear", "=", Long.parseLong(periodYear)));
            qFilter.and(new QFilter("periodnumber", "=", periodnumber));

            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,name", qFilter.toArray());
            if (period != null) {
                this.getModel().setValue("startperiod", period.getLong("id"));
            }
        } else {
            // With no plan start period, the actual start period is cleared as well, so the two
            // fields stay paired.
            this.getModel().setValue("startperiod", null);
        }
        if (planEndPeriod != null) {
            Long periodnumber = planEndPeriod.getLong("periodnumber");
            Long periodType = planEndPeriod.getLong("periodtype_id");
            QFilter qFilter = new QFilter("periodtype", "=", periodType);
            qFilter.and(new QFilter("periodyear", "=", Long.parseLong(periodYear)));
            qFilter.and(new QFilter("periodnumber", "=", periodnumber));

            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,name", qFilter.toArray());
            if (period != null) {
                this.getModel().setValue("endperiod", period.getLong("id"));
            }
        } else {
            this.getModel().setValue("endperiod", null);
        }
    }

    private void initPeriodComboItem(ComboEdit periodComboEdit, Set<Long> monthSet) {
        // Fills a combo with one item per number in the set, sorted numerically. Unlike
        // `initPeriodYear`, it sets only the control's display items and does not touch the
        // property's value items.
        List<ComboItem> items = new ArrayList<>(10);
        for (Long month : monthSet) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(month + ""));
            comboItem.setValue(month + "");
            items.add(comboItem);
        }
        List<ComboItem> comboItems = items.stream().sorted(Comparator.comparing(item -> {
            return Integer.parseInt(item.getValue());
        })).collect(Collectors.toList());
        periodComboEdit.setComboItems(comboItems);
    }

    protected String getBillEntityId() {
        // Returns the entity type name of the report model. It is used as the entity key for
        // permission lookups and for the operation log.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Stops clicks on the year and period controls when what they depend on is missing, and
        // shows a tip. The year combos need a cost account, the plan periods need a plan year, and
        // the actual periods need an actual year.
        super.beforeItemClick(evt);
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().get("costaccount");

        String planPeriodYear = this.getModel().getDataEntity().getString("planperiodyear");
        String periodYear = this.getModel().getDataEntity().getString("periodyear");

        // The control's key decides which prerequisite is checked; any other key is allowed
        // through unchanged.
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            case "planperiodyear":
            case "periodyear":
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceRateCalRpt_1", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "planstartperiod":
            case "planendperiod":
                if (CadEmptyUtils.isEmpty(planPeriodYear)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择会计年度（计划）。", "PlanResourceRateCalRpt_8", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "startperiod":
            case "endperiod":
                if (CadEmptyUtils.isEmpty(periodYear)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择会计年度（实际）。", "PlanResourceRateCalRpt_9", "macc-cad-report", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                ;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // All current selections are read once up front, then the switch appends filters to the
        // lookup list's own filter list. Those filters narrow the shown records on top of whatever
        // the list already filters by. When a required selection is missing, the lookup is
        // cancelled with a tip instead.
        String name = beforeF7SelectEvent.getProperty().getName();

        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        List<Long> createOrgIds = new ArrayList<Long>(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
        }
        DynamicObject costAccount = (DynamicObject) this.getModel().getDataEntity().get("costaccount");
        DynamicObject periodType = null;
        if (costAccount != null) {
            // Comes from the cost account's current period type and stays null without a cost
            // account. The period cases below check for a cost account before they read it.
            periodType = PeriodHelper.getCurrentPeriodType(costAccount.getLong("id"));
        }
        DynamicObject planScheme = (DynamicObject) this.getModel().getDataEntity().get("planscheme");
        DynamicObjectCollection mulmanuorg = (DynamicObjectCollection) this.getModel().getDataEntity().get("mulmanuorg");
        DynamicObjectCollection mulCostCenterGroup = (DynamicObjectCollection) this.getModel().getDataEntity().get("mulcostcentergroup");
        DynamicObjectCollection mulElement = (DynamicObjectCollection) this.getModel().getDataEntity().get("mulelement");

        String planPeriodYear = this.getModel().getDataEntity().getString("planperiodyear");
        this.getModel().getDataEntity().getString("planstartperiod");
        String periodYear = this.getModel().getDataEntity().getString("periodyear");

        switch (name) {
            case "org":
                // The org lookup offers only the accounting orgs the user has permission for, for
                // this report entity in the current app.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                qFilters.add(idFilter);
                break;
            case "costaccount":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateCalRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                qFilters.add(getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(getView())));
                break;

            case "mulmanuorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateCalRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Offers only the factories the user may access under the chosen accounting org,
                // for this entity and app.
                qFilters.add((new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(), this.getView().getFormShowParameter().getAppId()))));
                break;

            case "mulcostcentergroup":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateCalRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost center groups are limited to the chosen accounting org and, when factories
                // are chosen, to those factories. The date filter keeps only groups in effect
                // right now, that is effectdate <= now < expdate.
                Long acctOrgId = org.getLong("id");
                qFilters.add((new QFilter("org", "=", acctOrgId)));
                if (!CadEmptyUtils.isEmpty(mulmanuorg)) {
                    // Rows of a multi-basedata field carry the referenced record's id under
                    // "fbasedataid_id".
                    List<Long> manuOrgIds = mulmanuorg.stream()
                            .map(dynamicObject1 -> dynamicObject1.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter manuOrgFilter = new QFilter("manuorg", "in", manuOrgIds);
                    qFilters.add(manuOrgFilter);
                }
                Date date = new Date();
                QFilter dateFilter = new QFilter("effectdate", "<=", date);
                dateFilter.and("expdate", ">", date);
                qFilters.add(dateFilter);
                break;

            case "mulcostcenter":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateCalRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost centers must belong to the chosen accounting org. When factories are
                // chosen, the helper adds a further factory filter.
                QFilter calorgsFilter = new QFilter("accountorg", "=", org.getLong("id"));//当前核算组织
                qFilters.add(calorgsFilter);
                if (!CadEmptyUtils.isEmpty(mulmanuorg)) {
                    List<Long> manuOrgList = mulmanuorg.stream()
                            .map(dynamicObject1 -> dynamicObject1.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(org.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), getBillEntityId());
                    qFilters.add(costCenterIdFilter);
                }
                if (mulCostCenterGroup != null && mulCostCenterGroup.size() > 0) {
                    List<Long> costCenterGroupIds = new ArrayList<Long>(10);
                    for (DynamicObject dynamicObject : mulCostCenterGroup) {
                        costCenterGroupIds.add(dynamicObject.getLong("fbasedataid_id"));
                    }
                    QFilter costGroupFilter = new QFilter("id", "in", costCenterGroupIds);
                    // Expands the chosen groups into their member cost centers; collecting into a
                    // set removes centers that appear in more than one group. When the groups have
                    // no members, "1=0" is added so the lookup shows nothing rather than every
                    // cost center.
                    DynamicObjectCollection cosCenter = QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter coscenterid", new QFilter[]{costGroupFilter});
                    if (!CadEmptyUtils.isEmpty(cosCenter)) {
                        Set<Long> cosCenterId = cosCenter.stream().map(dynamicObject1 -> {
                            return dynamicObject1.getLong("coscenterid");
                        }).collect(Collectors.toSet());
                        QFilter manuOrgFilter = new QFilter("id", "in", cosCenterId);
                        qFilters.add(manuOrgFilter);
                    } else {
                        qFilters.add(QFilter.of("1=0"));
                    }
                }
                qFilters.add(new QFilter("orgduty", "=", 4));
                break;
            case "mulelement":
                // Element lookups are limited to these four type codes.
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("type", "in", new String[]{"001", "002", "003", "004"}));
                break;

            case "mulsubelement":
                // With no element chosen, sub elements are limited to the same four type codes.
                // Otherwise they are limited to the types of the chosen elements, read through
                // "fbasedataid.type" on each row.
                if (CadEmptyUtils.isEmpty(mulElement)) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("type", "in", new String[]{"001", "002", "003", "004"}));
                    return;
                }
                if (mulElement != null && mulElement.size() > 0) {
                    List<String> elementTypes = new ArrayList<>(10);
                    for (DynamicObject dynamicObject : mulElement) {
                        elementTypes.add(dynamicObject.getString("fbasedataid.type"));
                    }
                    QFilter elementTypeFilter = new QFilter("type", "in", elementTypes);
                    qFilters.add(elementTypeFilter);
                }
                break;

            case "planscheme":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PlanResourceRateCalRpt_0", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceRateCalRpt_1", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Plan schemes are offered only for the chosen org together with the chosen cost
                // account, and both must be set before the lookup opens.
                QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
                orgFilter.and(new QFilter("costaccount", "=", costAccount.getLong("id")));
                listShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
                break;

            case "planstartperiod":
            case "planendperiod":
                if (CadEmptyUtils.isEmpty(planPeriodYear)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择会计年度（计划）。", "PlanResourceRateCalRpt_8", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceRateCalRpt_1", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Plan periods must have the cost account's period type, fall in the plan year,
                // and be among the plan scheme's non-summary periods. A plan scheme must be set
                // here, since its id is read without a null check.
                qFilters.add(new QFilter("periodtype", "=", periodType.getLong("id")));
                qFilters.add(new QFilter("periodyear", "=", Long.parseLong(planPeriodYear)));
                QFilter idQf = new QFilter("id", "in", PlanFeeAllocHelper.getAllPeriodsNoSummaryHandle(planScheme.getLong("id")));
                qFilters.add(idQf);
                break;

            case "startperiod":
            case "endperiod":
                if (CadEmptyUtils.isEmpty(periodYear)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择会计年度（实际）。", "PlanResourceRateCalRpt_9", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                if (costAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceRateCalRpt_1", "macc-cad-report", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Actual periods must have the cost account's period type and fall in the actual
                // year; adjustment periods are left out.
                qFilters.add(new QFilter("periodtype", "=", periodType.getLong("id")));
                qFilters.add(new QFilter("periodyear", "=", Long.parseLong(periodYear)));
                qFilters.add(new QFilter("isadjustperiod", "=", false));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks the required filters in a fixed order and throws on the first one missing, which
        // stops the query. A missing currency means the cost account's calculation policy gave
        // none, because `setCurrency` fills this field.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。", "PlanResourceRateCalRpt_1", "macc-cad-report", new Object[0]));
        }
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币别。", "PlanResourceRateCalRpt_10", "macc-cad-report", new Object[0]));
        }
        String planperiodyear = filter.getString("planperiodyear");
        if (CadEmptyUtils.isEmpty(planperiodyear)) {
            throw new KDBizException(ResManager.loadKDString("请先选择会计年度（计划）。", "PlanResourceRateCalRpt_8", "macc-cad-report", new Object[0]));
        }
        String periodyear = filter.getString("periodyear");
        if (CadEmptyUtils.isEmpty(periodyear)) {
            throw new KDBizException(ResManager.loadKDString("请先选择会计年度（实际）。", "PlanResourceRateCalRpt_9", "macc-cad-report", new Object[0]));
        }

        //构造参数模型
        PlanResourceRateCalRptParam param = buildParam(this.getModel().getDataEntity());

        //保存在customParam
        this.getQueryParam().getCustomParam().put(PlanResourceRateCalRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Writes the data returned by a closed child form into the field whose key is the action
        // id. For a map result, the value is written only when operateType is "btnok", with
        // newlines turned into commas; for example "A\nB" becomes "A,B". A plain string result is
        // written as is, and any other result type is ignored.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        String value = "";
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        } else if (returnDataObj instanceof String) {
            value = (String) returnDataObj;
            this.getModel().setValue(actionId, value);
        }
    }

    private PlanResourceRateCalRptParam buildParam(DynamicObject dataEntity) {
        // Turns the form model into the query param. It relies on `verifyQuery` having passed: the
        // currency must be set, and both year strings must parse as integers.
        PlanResourceRateCalRptParam param = new PlanResourceRateCalRptParam();

        //appnum
        String appId = this.getView().getFormShowParameter().getAppId();
        param.setAppNum(appId);

        //目标核算组织
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            param.setOrg(org.getLong("id"));
        }

        //成本账簿
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount != null) {
            param.setCostAccountId(costAccount.getLong("id"));
        }

        //费用分摊方案
        DynamicObject planScheme = dataEntity.getDynamicObject("planscheme");
        if (planScheme != null) {
            param.setPlanScheme(planScheme.getLong("id"));
        }

        //币别、原币小数位、单价小数位
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        param.setCurrencyId(currency.getLong("id"));
        param.setAmtPrecision(currency.getInt("amtprecision"));
        param.setPricePrecision(currency.getInt("priceprecision"));

        //多工厂
        DynamicObjectCollection mulmanuorg = (DynamicObjectCollection) this.getModel().getValue("mulmanuorg");

        // Factory, cost center group and cost center ids are gathered into sets, so repeated rows
        // count once.
        Set<Long> manuOrgSet = new HashSet<Long>(16);
        for (DynamicObject manuOrg : mulmanuorg) {
            Long id = manuOrg.getLong("fbasedataid_id");
            manuOrgSet.add(id);
        }
        param.setManuOrgIds(manuOrgSet);

        //成本中心组
        DynamicObjectCollection costcentergroup = dataEntity.getDynamicObjectCollection("mulcostcentergroup");

        Set<Long> costCenterGroupSet = new HashSet<Long>(16);
        for (DynamicObject group : costcentergroup) {
            Long id = group.getLong("fbasedataid_id");
            costCenterGroupSet.add(id);
        }
        //成本中心
        DynamicObjectCollection mulcostcenters = dataEntity.getDynamicObjectCollection("mulcostcenter");
        Set<Long> costCenterSet = new HashSet<Long>(10);
        for (DynamicObject material : mulcostcenters) {
            Long id = material.getLong("fbasedataid_id");
            costCenterSet.add(id);
        }
        // Explicitly chosen cost centers take precedence. Without them, the chosen groups are
        // expanded into their member cost centers; for example, group G1 with members C1 and C2
        // gives {C1, C2}. When the groups have no members, or nothing is chosen at all, no cost
        // center ids are set on the param.
        if (costCenterSet != null && costCenterSet.size() > 0) {
            param.setCostCenterIds(costCenterSet);
        } else if (costCenterGroupSet != null && costCenterGroupSet.size() > 0) {
            QFilter costGroupFilter = new QFilter("id", "in", costCenterGroupSet);
            DynamicObjectCollection cosCenterCollection = QueryServiceHelper.query("cad_costcentergroup", "entryentity.costcenter coscenterid", new QFilter[]{costGroupFilter});

            if (!CadEmptyUtils.isEmpty(cosCenterCollection)) {
                Set<Long> cosCenterId = cosCenterCollection.stream().map(dynamicObject1 -> {
                    return dynamicObject1.getLong("coscenterid");
                }).collect(Collectors.toSet());
                param.setCostCenterIds(cosCenterId);
            }
        }

        //计划期间（年 和开始期间 结束期间）
        String planPeriodYear = dataEntity.getString("planperiodyear");
        param.setPlanPeriodYear(Integer.parseInt(planPeriodYear));

        DynamicObject planStartPeriod = dataEntity.getDynamicObject("planstartperiod");
        DynamicObject planEndPeriod = dataEntity.getDynamicObject("planendperiod");
        Set<Long> planPeriodIds = new HashSet<>(10);
        // A period range is used only when both ends are set. If either end is missing, every
        // period of the plan year for the cost account is used instead. The range helper returns
        // plain objects, which are cast to Long.
        if (planStartPeriod != null && planEndPeriod != null) {
            List<Object> planPeriods = PeriodHelper.getStart2EndAllPeriodIds(planStartPeriod, planEndPeriod);
            planPeriods.forEach(e -> planPeriodIds.add((Long) e));
        } else {
            List<Long> planPeriods = PeriodHelper.getPeriodByYear(costAccount.getLong("id"), Integer.parseInt(planPeriodYear));
            planPeriods.forEach(e -> planPeriodIds.add(e));
        }
        param.setPlanPeriodIds(planPeriodIds);

        //期间（年 和开始期间 结束期间）
        String periodYear = dataEntity.getString("periodyear");
        param.setPeriodYear(Integer.parseInt(periodYear));
        DynamicObject startPeriod = dataEntity.getDynamicObject("startperiod");
        DynamicObject endPeriod = dataEntity.getDynamicObject("endperiod");
        Set<Long> periodIds = new HashSet<>(10);
        if (startPeriod != null && endPeriod != null) {
            List<Object> periods = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            periods.forEach(e -> periodIds.add((Long) e));
        } else {
            // Uses the same fallback as the plan periods: without both ends chosen, every period
            // of the actual year for the cost account is used. This relies on a cost account being
            // set.
            List<Long> periods = PeriodHelper.getPeriodByYear(costAccount.getLong("id"), Integer.parseInt(periodYear));
            periods.forEach(e -> periodIds.add(e));
        }
        param.setPeriodIds(periodIds);

        //子成本要素、成本要素
        DynamicObjectCollection mulsubelement = dataEntity.getDynamicObjectCollection("mulsubelement");
        DynamicObjectCollection mulelement = dataEntity.getDynamicObjectCollection("mulelement");
        Set<Long> subElementIds = new HashSet<>(10);
        // Explicitly chosen sub elements take precedence. Otherwise every sub element whose type
        // matches a chosen element's type is included. With neither chosen, the set stays empty.
        if (mulsubelement != null && mulsubelement.size() > 0) {
            for (DynamicObject subElement : mulsubelement) {
                Long id = subElement.getLong("fbasedataid_id");
                subElementIds.add(id);
            }
        } else if (mulelement != null && mulelement.size() > 0) {
            List<String> elementTypes = new ArrayList<>(10);
            for (DynamicObject dynamicObject : mulelement) {
                elementTypes.add(dynamicObject.getString("fbasedataid.type"));
            }
            QFilter elementTypeFilter = new QFilter("type", "in", elementTypes);
            DynamicObjectCollection subElement = QueryServiceHelper.query("cad_subelement", "id,number", elementTypeFilter.toArray());
            if (subElement != null) {
                subElement.forEach(e -> subElementIds.add(e.getLong("id")));
            }
        }
        param.setSubElementIds(subElementIds);
        //计划期间计算方法
        String calcMethod = dataEntity.getString("calcmethod");
        param.setCalcMethod(calcMethod);

        return param;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so its new value stands for the whole
        // change. Each case clears or refills the fields that depend on the changed one.
        String propertyName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                // A new org makes the org-scoped selections invalid, so factories, groups, cost
                // centers and the plan scheme are cleared. `setCostAccount` then gets the new org
                // value to pick its default cost account, and the year lists are rebuilt.
                setVisible();
                this.getModel().setValue("mulmanuorg", null);
                this.getModel().setValue("mulcostcentergroup", null);
                this.getModel().setValue("mulcostcenter", null);
                this.getModel().setValue("planscheme", null);
                setCostAccount(newValue);
                initPeriodYear();
                break;
            case "costaccount":
                // Clearing the years and periods first keeps values from the old cost account out
                // of the new year lists. The currency, the default scheme and the year lists are
                // then derived again in dependency order.
                clearTime();
                setCurrency();
                initPlanScheme();
                initPeriodYear();
                break;
            case "planscheme":
                clearTime();
                initPeriodYear();
                break;
            case "mulmanuorg":
                // Choosing factories narrows which groups and cost centers are valid, so both are
                // cleared. Likewise, changing groups clears the cost centers.
                this.getModel().setValue("mulcostcentergroup", null);
                this.getModel().setValue("mulcostcenter", null);
                break;
            case "mulcostcentergroup":
                this.getModel().setValue("mulcostcenter", null);
                break;
            case "mulelement":
                // Clears the sub elements when the elements change, except while `setElement` is
                // writing the elements in response to a sub element change.
                if (!isChangeSubEle) {
                    this.getModel().setValue("mulsubelement", null);
                }
                break;
            case "mulsubelement":
                // The flag is set only around the `setElement` call and is reset to false right
                // after it.
                isChangeSubEle = Boolean.TRUE;
                setElement(newValue);
                isChangeSubEle = Boolean.FALSE;
                break;

            case "planperiodyear":
                // A new plan year makes the old plan periods invalid, so both are cleared.
                this.getModel().setValue("planstartperiod", null);
                this.getModel().setValue("planendperiod", null);
                break;
            case "planstartperiod":
            case "planendperiod":
            case "periodyear":
                changePeriod(propertyName);
                break;
            case "startperiod":
            case "endperiod":
                // Validates the actual range whichever end changed. When the start comes after the
                // end, only the field just changed is cleared and an error is shown.
                DynamicObject startPeriod = (DynamicObject) this.getModel().getDataEntity().get("startperiod");
                DynamicObject endPeriod = (DynamicObject) this.getModel().getDataEntity().get("endperiod");
                if (!checkPeriodStartLessEnd(startPeriod, endPeriod)) {
                    this.getModel().setValue(propertyName, null);
                    String errorMsg = ResManager.loadKDString("开始期间不能小于结束期间。", "PlanResourceRateCalRpt_7", "macc-cad-report", new Object[0]);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                break;
            case "calcmethod":
                // Uses the same rule as `afterBindData`, followed by a full view refresh.
                String calcMethod = this.getModel().getValue("calcmethod").toString();
                boolean periodEnable = "SUMMARY".equals(calcMethod) ? true : false;
                this.getView().setEnable(periodEnable, new String[]{"startperiod", "endperiod"});
                this.getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * 填入子成本要素对应的成本要素
     *
     * @param subelement
     */
    private void setElement(Object subelement) {
        // Does nothing when elements are already chosen, so elements the user picked are never
        // overwritten. Otherwise each chosen sub element is mapped to its parent element through
        // `cad_elementdetail`, reusing the same set for the results. For example, sub elements S1
        // and S2 both under E1 give mulelement = [E1].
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
        DynamicObjectCollection elments = QueryServiceHelper.query("cad_elementdetail", "element.id element", new QFilter[]{new QFilter("subelement", "in", subeleids)});
        subeleids.clear();
        elments.forEach(p -> subeleids.add(p.getLong("element")));
        this.getModel().setValue("mulelement", subeleids.toArray());
        this.getView().updateView("mulelement");
    }

    private void clearTime() {
        // Resets all six year and period fields. It is used when the cost account or the plan
        // scheme changes, because the year lists are rebuilt for the new value.
        this.getModel().setValue("planperiodyear", null);
        this.getModel().setValue("periodyear", null);
        this.getModel().setValue("planstartperiod", null);
        this.getModel().setValue("planendperiod", null);
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("endperiod", null);
    }

    private boolean checkPeriodStartLessEnd(DynamicObject start, DynamicObject end) {
        // Returns false only when both periods are set and the helper compares the start after the
        // end. For example, start period 5 against end period 3 gives a positive comparison and so
        // false. A missing start or end always passes.
        if (start != null && end != null) {
            if (PeriodHelper.compare2period(start, end) > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // After each query, writes an operation log entry with the localized query and success
        // texts, the entity name and the current app number.
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "PlanResourceRateCalRpt_5", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("查询成功", "PlanResourceRateCalRpt_6", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType,
                checkType, getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
    }

    private void init() {
        // Does nothing when an org is already set. Otherwise it takes the current request org, but
        // only if it passes the org function check with "10" and is in the user's permitted
        // accounting orgs.
        DynamicObject org = (DynamicObject) this.getModel().getDataEntity().get("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
        }

        // Reads the org back from the model, which is null when no default was applied. In that
        // case `setCostAccount` clears the cost account and its dependent fields.
        org = (DynamicObject) this.getModel().getDataEntity().get("org");
        setCostAccount(org);
    }

    private void setCostAccount(Object org) {
        // With no org, or no default cost account for it, the cost account, currency, factories,
        // groups and cost centers are all cleared together, so nothing is left over from the
        // previous org.
        if (org == null) {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("mulmanuorg", null);
            this.getModel().setValue("mulcostcentergroup", null);
            this.getModel().setValue("mulcostcenter", null);
            return;
        }
        Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));
        // `getCostAccountByAccoutOrg` returns 0L when it finds no default cost account. The Long
        // is unboxed for the comparison with 0.
        if (mainBookId != 0) {
            this.getModel().setValue("costaccount", mainBookId);
            this.getView().updateView("costaccount");
            setCurrency();
        } else {
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("currency", null);
            this.getModel().setValue("mulmanuorg", null);
            this.getModel().setValue("mulcostcentergroup", null);
            this.getModel().setValue("mulcostcenter", null);
        }
    }

    private Long getCostAccountByAccoutOrg(Long accountOrgId) {
        // Looks for the org's enabled and initialized cost accounts for the current app, among
        // those whose cost account record is itself enabled. A single row is returned directly.
        // With several rows, the first one flagged as the main account is returned. With no rows,
        // or no main account among several, the result is 0L.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";
        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(getView()));
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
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

    /**
     * 设置成本账簿过滤条件
     *
     * @param appNum
     */
    private QFilter getCostAccountF7QFilter(String appNum) {
        // The org must be set, because its id is read without a check; `beforeF7Select` cancels
        // the cost account lookup when it is not. Unlike `getCostAccountByAccoutOrg`, this filter
        // does not check the cost account's own enable flag.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);
        QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost",
                "entryentity.costaccount as costaccountid", filters
        );
        if (costAccountIds.size() > 0) {
            Set<Long> costAccountIdList = costAccountIds.stream().map(costAccount ->
                    costAccount.getLong("costaccountid")).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        }
        // When the org has no matching cost accounts, the lookup is narrowed to id 0 instead of
        // being left without a filter.
        return new QFilter("id", "=", 0);
    }

    /**
     * 赋币别
     */
    public void setCurrency() {
        // The currency comes from the cost account's calculation policy, read through a separate
        // query on `cal_bd_calpolicy`. If the cost account, its policy or the query result is
        // missing, the currency is cleared instead.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    private void setQueryVisible(Boolean isShow, Long orgId, Long costAccountId) {
        // Switches between two query modes. When `isShow` is true, "queryperiod" is shown and
        // required, and it defaults to the first id from `CostUpdateHelper` or null when there are
        // none; "querydate" is hidden, not required and cleared. When `isShow` is false, the
        // period is hidden and cleared, and the date becomes required with the current time as its
        // value.
        this.getView().setVisible(isShow, new String[]{"queryperiod"});
        BasedataEdit queryPeriod = this.getControl("queryperiod");
        queryPeriod.setMustInput(isShow);
        if (Boolean.TRUE.equals(isShow)) {
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);
            this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            this.getModel().setValue("queryperiod", null);
        }

        this.getView().setVisible(!isShow, new String[]{"querydate"});
        DateTimeEdit queryDate = this.getControl("querydate");
        queryDate.setMustInput(!isShow);
        this.getModel().setValue("querydate", Boolean.TRUE.equals(!isShow) ? TimeServiceHelper.now() : null);
    }

}
