/*
 * Drives the query form of the internal distribution report. It narrows each selection dialog to
 * the organisations, cost accounts, periods, cost centres and subelements the user may pick, and
 * keeps dependent filter fields in step. It also checks the filter before a query, hides columns
 * and labels summary rows in the result, and opens the matching cad_mfgfeeallocco bill when a bill
 * number is clicked. Filter fields cascade in order: a new accounting org resets and defaults the
 * cost account, which then resets and defaults currency and the begin/end periods and shows or
 * hides the manufacturing org field. Most dialogs refuse to open until the accounting org is
 * filled, and the period dialogs also need a cost account. The form's app id is passed to nearly
 * every lookup so data stays within one application.
 */
package kd.macc.cad.report.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 内部分配表-报表插件
 */
public class InnerDistributionRptPlugin extends AbstractReportFormPlugin {

    /**
     * Column keys shown only when the "dividedetail" option is ticked; afterCreateColumn hides
     * every column whose key is in this list otherwise.
     */
    private static final String[] divideDetailStr = {"costobject", "costobjectname", "material", "materialname","auxpty"};
    /**
     * Row fields that processRowData blanks when "mergesame" is ticked and the row's sumamount is
     * null or zero, so such rows keep only their amounts.
     */
    private static final String[] clearStrArr = {"period", "manuorgnum", "manuorgname","benefcostcenter","costcentername","element","subelement",
                                                "subelementname","expenseitem","billno"};

    /**
     * Adds an equality filter of "appnum" against the form's app id, so the query returns only
     * rows of the application the report was opened from.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        FilterInfo filterInfo = queryParam.getFilter();

        String appId = this.getView().getFormShowParameter().getAppId();
        // 按应用过滤列表数据
        filterInfo.addFilterItem("appnum", appId, "=");
        queryParam.setFilter(filterInfo);
    }

    /**
     * Entity name of the report's data model, used as the entity for permission lookups and sent
     * to the query as "entityId" by verifyQuery.
     */
    protected String getBillEntityId() {
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        // Every listener below appends QFilters to the list parameter of the dialog about to open;
        // cancelling the event keeps the dialog closed after a tip has been shown.
        super.registerListener(e);
        BasedataEdit accountOrgBase = getControl("accountorg");

        accountOrgBase.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();

            // 当前用户具备权限的财务组织
            List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(),
                    this.getView().getFormShowParameter().getAppId());
            // The accounting org dialog offers only orgs on which the user holds permission for
            // this entity and app.
            QFilter orgIdsFilter = new QFilter("id", "in", hasPermAccountOrgIds);
            filters.add(orgIdsFilter);
        });

        BasedataEdit costaccount = getControl("costaccount");
        costaccount.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = filterParameter.getQFilters();

            // Cost accounts depend on the accounting org, so without one a tip is shown and the
            // dialog is cancelled.
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_0",
                        "macc-cad-report"));
                evt.setCancel(true);
                return;
            }

            // Keeps only cost accounts that StartCostHelper reports as enabled for this accounting
            // org in the current app.
            filters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(accountorg.getPkValue().toString()), null,
                    this.getView().getFormShowParameter().getAppId()));
        });

        BasedataEdit manuorg = getControl("manuorg");
        manuorg.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_1",
                        "macc-cad-report"));
                evt.setCancel(true);
                return;
            }

            // Manufacturing orgs are limited to the production orgs under the chosen accounting
            // org that the user may access for this entity and app.
            qFilters.add(
                    new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")), this.getBillEntityId(), this.getView().getFormShowParameter().getAppId())));

        });

        // BEGIN: 期间
        BasedataEdit beginperiod = getControl("beginperiod");
        addPeriodF7Listener(beginperiod);

        BasedataEdit endperiod = getControl("endperiod");
        addPeriodF7Listener(endperiod);
        // END: 期间

        //成本中心
        BasedataEdit costcenter = this.getControl("costcenter");

        costcenter.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();

            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if (accountorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_1",
                        "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            // The manufacturing org field is multi-select. Each entry's "fbasedataid.id" is a
            // selected org id, and the resulting list, together with the accounting org, feeds the
            // cost centre lookup; the result is then further restricted to orgduty 4.
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
            List<Long> manuOrgList = dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
            QFilter costCenterIdFilter = CostCenterHelper.getCostCenterByMultFactoryForList(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), getBillEntityId());
            qFilters.add(costCenterIdFilter);
            qFilters.add(new QFilter("orgduty", "=", 4L));
        });

        BasedataEdit subelement = getControl("fsubelement");

        subelement.addBeforeF7SelectListener(evt -> {
            // 选择子要素
            DynamicObjectCollection element = (DynamicObjectCollection) this.getModel().getValue("felement");
            // With no element selected, the subelement dialog is left unfiltered. Otherwise the
            // cad_elementdetail rows linking the chosen elements to their subelements are read,
            // and only those subelement ids are offered.
            if (element != null && element.size() > 0) {
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParameter = param.getListFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();

                Set<Object> collect = element.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toSet());
                QFilter elementQf = new QFilter("element", "in", collect);
                DynamicObjectCollection subelements = QueryServiceHelper.query("cad_elementdetail", "subelement", new QFilter[]{elementQf});
                Set<Object> collect1 = subelements.stream().map(o -> o.getLong("subelement")).collect(Collectors.toSet());
                qFilters.add(new QFilter("id", "in", collect1));
            }
        });

        // BEGIN : 联查费用分配单
        ReportList control = getControl("reportlistap");
        // Handles clicks on linked cells of the report grid. Only the "billno" column opens
        // anything; clicks on other columns return without effect.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                String fieldName = e.getFieldName();
                String formId = "";
                // The cell value is read for whichever column was clicked, but it is used only
                // when that column is billno.
                String billNo = row.getString(fieldName);
                if ("billno".equals(fieldName)) {
                    formId = "cad_mfgfeeallocco";
                    // Rows whose bill number is empty open nothing, for instance rows blanked by
                    // the mergesame option.
                    if (CadEmptyUtils.isEmpty(billNo)) {
                        return;
                    }
                    DynamicObject org =  (DynamicObject)InnerDistributionRptPlugin.this.getModel().getDataEntity().get("accountorg");
                    DynamicObject costAccount =
                        (DynamicObject)InnerDistributionRptPlugin.this.getModel().getDataEntity().get("costaccount");
                    String appId =
                        InnerDistributionRptPlugin.this.getView().getFormShowParameter().getAppId();
                    // The bill number is matched together with the filter's accounting org, cost
                    // account and app, and queryOne takes one id from the matches.
                    QFilter orgQF = new QFilter("org", "=", org.getLong("id"));
                    orgQF.and("costaccount", "=", costAccount.getLong("id"));
                    orgQF.and("appnum", "=", appId);
                    QFilter allocBillNoQFilter = new QFilter("billno", "=", billNo);
                    DynamicObject allocBill =
                        QueryServiceHelper.queryOne(formId, "id", new QFilter[] { allocBillNoQFilter, orgQF });
                    // If no bill matches for this org and cost account, the click is ignored.
                    if(allocBill == null){
                        return;
                    }
                    Long billId = allocBill.getLong("id");
                    // Opens the bill in a new main tab in view status and passes a "viewOnly"
                    // custom parameter.
                    BaseShowParameter bsp = new BaseShowParameter();
                    bsp.setFormId(formId);
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setPkId(billId);
                    bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                    bsp.setStatus(OperationStatus.VIEW);
                    bsp.setCustomParam("viewOnly","view");
                    rptList.getView().showForm(bsp);

                }
                // END : 联查费用分配单
            }

        });
    }

    /**
     * Shared by the begin and end period fields. A period can be picked only after both the
     * accounting org and the cost account are filled. The dialog then lists periods of the control
     * table's period type, from its start period on, and leaves out adjustment periods.
     */
    private void addPeriodF7Listener(BasedataEdit periodEdit) {
        periodEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject accountOrg = this.getModel().getDataEntity().getDynamicObject("accountorg");
            if (CadEmptyUtils.isEmpty(accountOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "InnerDistributionRptPlugin_2",
                        "macc-cad-report"));
                evt.setCancel(true);
                return;
            }

            DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccount)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请填写“成本账簿”。", "InnerDistributionRptPlugin_3", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }

            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter usePeriodFilter = getUsePeriodFilter(Long.valueOf(String.valueOf(accountOrg.getPkValue())),
                    Long.valueOf(String.valueOf(costAccount.getPkValue())));
            filterParameter.getQFilters().add(usePeriodFilter);
            filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
        });
    }

    /**
     * 绑定数据后事件方法，设置默认核算组织
     */
    @Override
    public void afterBindData(EventObject e) {
        // When the form opens with no accounting org, the org of the current request becomes the
        // candidate, but only if the user has permission on it. The field itself is filled only
        // when that org passes the org-function check with code "10". changeAccountOrg still runs
        // with that org id either way, clearing dependent fields and choosing a default cost
        // account. When an org is already present, only the visibility of the manufacturing org
        // field is refreshed from the cost account.
        super.afterBindData(e);
        DynamicObject org = (DynamicObject) this.getModel().getValue("accountorg");
        Long accountorg = org == null ? null : (Long) org.getPkValue();
        if (accountorg == null) {
            accountorg = RequestContext.get().getOrgId();
            boolean b = getHasPermAccountOrg(accountorg);
            if (!b) {
                return;
            }

            // 判断是否为核算组织
            if (OrgUnitServiceHelper.checkOrgFunction(accountorg, "10")) {
                this.getModel().setValue("accountorg", accountorg);
                this.getView().updateView("accountorg");
            }

            this.changeAccountOrg(accountorg);
        }else {
            DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
            boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
            this.getView().setVisible(isMulFactory, "manuorg");
        }
    }

    /**
     * Clears cost account, currency and both periods first, so a null org leaves all four empty.
     * For a non-null org, a default cost account is chosen and the cascade continues through
     * changeCostaccout, which fills currency and periods.
     */
    private void changeAccountOrg(Long accountorg) {
        this.getModel().setValue("costaccount", null);
        this.getModel().setValue("currency", null);
        this.getModel().setValue("beginperiod", null);
        this.getModel().setValue("endperiod", null);

        if (accountorg != null) {
            Long costaccountId = this.getCostAccountByAccoutOrg(accountorg);
            this.getModel().setValue("costaccount", costaccountId == null ? null : costaccountId);
            // The cost account has to be on the model before this call, because setCurrency and
            // setPeriod read it from the data entity rather than from the argument.
            this.changeCostaccout(costaccountId);
            this.getView().updateView("costaccount");
        }
    }

    /**
     * 通过核算组织，获取有效的成本账簿
     *
     * @param accountOrgId 核算组织
     * @return 成本账簿 id，有多个时取主账簿
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {

        // Reads the sca_startstdcost records of the org whose entry is enabled and initialised and
        // points to an enabled cost account, for the current app. The app falls back to "sca" when
        // the form has no app id.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,"
                + "entryentity.costaccount.ismainaccount ismainaccount";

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
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        // No row gives null, and one row gives its cost account. With several rows, the first
        // flagged as main account wins, and null is returned if none is. Example: rows for
        // accounts 11 (not main) and 12 (main) return 12.
        if (result == null || result.size() == 0) {
            return null;
        } else if (result.size() == 1) {
            DynamicObject costaccount = result.get(0);
            return costaccount.getLong("id");
        } else {
            for (DynamicObject res : result) {
                if (res.getBoolean("ismainaccount")) {
                    return res.getLong("id");
                }
            }
            return null;
        }
    }

    /**
     * 查询条件校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // Checks accounting org, cost account, begin period, end period and currency in that
        // order. The first empty one shows its tip and stops the query.
        super.verifyQuery(queryParam);

        String tips = ResManager.loadKDString("请填写“核算组织”。", "InnerDistributionRptPlugin_4", "macc-cad-report");
        // 核算组织不能为空
        if (this.checkFileNameisNull("accountorg", tips)) {
            return false;
        }
        // 成本账簿不能为空
        tips = ResManager.loadKDString("请填写“成本账簿”。", "InnerDistributionRptPlugin_5", "macc-cad-report");
        if (this.checkFileNameisNull("costaccount", tips)) {
            return false;
        }
        // 期间不能为空
        tips = ResManager.loadKDString("请输入开始期间。", "InnerDistributionRptPlugin_6", "macc-cad-report");
        if (this.checkFileNameisNull("beginperiod", tips)) {
            return false;
        }
        //结束期间不能为空
        tips = ResManager.loadKDString("请输入结束期间。", "InnerDistributionRptPlugin_7", "macc-cad-report");
        if (this.checkFileNameisNull("endperiod", tips)) {
            return false;
        }

        //本位币不能为空
        tips = ResManager.loadKDString("币种为空,请检查成本账簿是否关联币种。", "InnerDistributionRptPlugin_8", "macc-cad-report");
        if (this.checkFileNameisNull("currency", tips)) {
            return false;
        }

        DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("beginperiod");
        DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
        FilterInfo filterInfo = queryParam.getFilter();
        // Passes the entity name to the query as "entityId", then lets the period order check
        // decide. An end period that precedes the begin period is reset to it, and the query is
        // refused.
        filterInfo.addFilterItem("entityId", this.getBillEntityId());
        return this.changePeriod(beginperiod, endperiod);
    }

    // 检查参数

    private boolean checkFileNameisNull(String fileName, String tips) {
        // True means the field is empty and its tip is already shown, so the caller should stop.
        if (this.getModel().getValue(fileName) == null) {
            this.getView().showTipNotification(tips);
            return true;
        }
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read, and each case below treats it as that
        // field's new value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            // A new cost account clears the selected manufacturing orgs, which depend on it, then
            // resets currency and periods. A cleared account arrives as null, passes through the
            // DynamicObject overload as 0, and changeCostaccout turns it back into null.
            case "costaccount":
                this.getModel().setValue("manuorg", null);
                changeCostaccout((DynamicObject) newValue);
                break;
            case "accountorg":
                // A new accounting org also clears manufacturing orgs, then goes through the full
                // cascade, including the choice of a default cost account.
                Long accountorgId = newValue == null ? null : (Long) ((DynamicObject) newValue).getPkValue();
                this.getModel().setValue("manuorg", null);
                this.changeAccountOrg(accountorgId);
                break;
            case "beginperiod":
                // 开始期间
                DynamicObject endperiod = (DynamicObject) this.getModel().getValue("endperiod");
                DynamicObject beginperiod = (DynamicObject) newValue;
                this.changePeriod(beginperiod, endperiod);
                break;
            case "endperiod":
                // 结束期间
                DynamicObject beginperiodlate = (DynamicObject) this.getModel().getValue("beginperiod");
                DynamicObject endperiodlate = (DynamicObject) newValue;
                this.changePeriod(beginperiodlate, endperiodlate);
                break;
            case "fsubelement":
                // 选择了子要素 没有选择要素
                if (newValue != null && !CollectionUtils.isEmpty((DynamicObjectCollection) newValue)) {
                    DynamicObjectCollection felement = (DynamicObjectCollection) this.getModel().getValue("felement");
                    if (CollectionUtils.isEmpty(felement)) {
                        DynamicObjectCollection subelement = (DynamicObjectCollection) newValue;
                        List<Object> collect = subelement.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
                        QFilter subElementIdFilter = new QFilter("subelement", "in", collect);
                        DynamicObjectCollection elementAndSubelements = QueryServiceHelper.query("cad_elementdetail", "element", new QFilter[]{subElementIdFilter});
                        List<Object> collect1 = elementAndSubelements.stream().map(o -> o.getLong("element")).collect(Collectors.toList());
                        this.getModel().beginInit();
                        this.getModel().setValue("felement", collect1.toArray());
                        this.getModel().endInit();
                        this.getView().updateView("felement");
                    }
                }
                break;
            case "felement":
                // Any element change empties the subelement selection, because the subelement
                // dialog is filtered by the chosen elements.
                this.getModel().beginInit();
                this.getModel().setValue("fsubelement", null);
                this.getModel().endInit();
                this.getView().updateView("fsubelement");
                break;
            default:
                break;
        }
    }

    /**
     * create new column 事件方法，可用修改生成的报表模型
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        // Hides columns according to the filter. Split-detail columns are hidden when
        // "dividedetail" is off, and period, expense item and bill columns when summing by period.
        // Manufacturing org columns are hidden when the cost account is not multi-factory,
        // "productgroup" for app "sca", and expense item columns when the system parameter merges
        // bills. Columns inside a group get the same tests, except that sum-by-period hides only
        // "period" there, and the merge-bill rule is not applied to them.
        super.afterCreateColumn(e);
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();

        List<String> divideDetailHideFiles = Arrays.asList(divideDetailStr);
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        DynamicObject accountOrg = (DynamicObject) this.getModel().getValue("accountorg");
        List<String> hiddenColumns = new ArrayList<>();
        String appId = this.getView().getFormShowParameter().getAppId();
        if("sca".equals(appId)){
            hiddenColumns.add("productgroup");
        }
        // 多工厂成本账簿
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());
        // 获取参数中的是否合并单据
        Boolean isMergeBill = SysParamHelper.isMergeBill(
                accountOrg == null ? null : accountOrg.getLong("id"),
                costaccount == null ? null : costaccount.getLong("id"),
                AppIdHelper.getCurAppNum(this.getView()));
        // 是否拆分
        Boolean isDivideDetail = this.getModel().getDataEntity().getBoolean("dividedetail");
        // 按期间汇总
        Boolean sumByPeriod = this.getModel().getDataEntity().getBoolean("sumbyperiod");
        // Walks the top-level columns and, for each group, its direct children.
        while (it.hasNext()) {
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn) obj;
                String key = reportColumn.getFieldKey();

                // 未选择"拆分"，则成本对象、成品及辅助属性列隐藏
                if (!isDivideDetail) {
                    if (divideDetailHideFiles.contains(key)) {
                        reportColumn.setHide(true);
                    }
                }
                // 选择按期间汇总 列表不需要显示以下列
                if (sumByPeriod){
                    if("period".equals(key) || "expenseitem".equals(key) || "expenseitemname".equals(key) || "billno".equals(key)){
                        reportColumn.setHide(true);
                    }
                }
                // 如果不允许多工厂 需要隐藏制造工厂
                if (!isMulFactory && ("manuorgnum".equals(key) || "manuorgname".equals(key))) {
                    reportColumn.setHide(true);
                }
                // 按应用需要隐藏的列
                if (hiddenColumns.contains(key)){
                    reportColumn.setHide(true);
                }
                // 合并单据下 费用项目列整列隐藏
                if(isMergeBill && key.startsWith("expenseitem")){
                    reportColumn.setHide(true);
                }
            } else if (obj instanceof ReportColumnGroup) {
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup) obj;
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn col = (ReportColumn) column;
                        String key = col.getFieldKey();

                        // 未选择"拆分"，则成本对象、成品及辅助属性列隐藏
                        if (!isDivideDetail) {
                            if (divideDetailHideFiles.contains(key)) {
                                col.setHide(true);
                            }
                        }
                        if (sumByPeriod && "period".equals(key) ) {
                            col.setHide(true);
                        }
                        // 如果不允许多工厂 需要隐藏制造工厂
                        if (!isMulFactory && ("manuorgnum".equals(key) || "manuorgname".equals(key))) {
                            col.setHide(true);
                        }
                        // 按应用需要隐藏的列
                        if (hiddenColumns.contains(key)){
                            col.setHide(true);
                        }
                    }
                }
            }
        }
        // Refreshes the grid so the hidden flags take effect.
        this.getView().updateView("reportlistap");
    }

    /**
     * 校验开始期间和结束期间
     *
     * @param beginperiod 开始期间
     * @param endperiod 结束期间
     * @return 期间是否有效；无效时结束期间重置为开始期间
     */
    private Boolean changePeriod(DynamicObject beginperiod, DynamicObject endperiod) {
        // A pair is valid when either period is missing, both are the same period, or the begin
        // period neither starts nor ends after the end period. Otherwise, including when any of
        // the four dates is null, the end period is set to the begin period and FALSE is returned.
        // Example: begin period 5 and end period 3 → period 5 starts later, so end becomes period
        // 5.
        if (beginperiod != null && endperiod != null
                && !beginperiod.getPkValue().equals(endperiod.getPkValue())) {
            Date begindate = beginperiod.getDate("begindate");
            Date enddate = beginperiod.getDate("enddate");
            Date begindatelate = endperiod.getDate("begindate");
            Date enddatelate = endperiod.getDate("enddate");
            if (begindate == null || begindatelate == null || enddate == null
                    || enddatelate == null || begindate.compareTo(begindatelate) > 0
                    || enddate.compareTo(enddatelate) > 0) {
                // The reset is written in init mode, so it does not come back through
                // propertyChanged as a new end period change.
                this.getModel().beginInit();
                this.getModel().setValue("endperiod", beginperiod.getPkValue());
                this.getView().updateView("endperiod");
                this.getModel().endInit();
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 根据成本账簿获取 币种
     *
     * @param costaccountId 成本账簿
     */
    private void changeCostaccout(Long costaccountId) {
        // Clears currency and periods first, so a failed lookup leaves them empty rather than
        // stale. A zero id, which is what a cleared field becomes, is normalised to null before
        // the multi-factory check that decides whether the manufacturing org field is shown.
        this.getModel().setValue("currency", null);
        this.getModel().setValue("beginperiod", null);
        this.getModel().setValue("endperiod", null);
        if (costaccountId == null || costaccountId == 0) {
            costaccountId = null;
        }
        // Both helpers read the cost account from the data entity, not from this argument.
        this.setCurrency();
        this.setPeriod();

        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
        this.getView().setVisible(isMulFactory, "manuorg");
    }

    /**
     * 根据成本账簿获取 币种
     *
     * @param costaccount 成本账簿
     */
    private void changeCostaccout(DynamicObject costaccount) {
        // Null is mapped to 0 so the Long overload can normalise it to null.
        Long costaccountId = costaccount == null ? Long.valueOf(0L) : (Long) costaccount.getPkValue();
        this.changeCostaccout(costaccountId);
    }

    /**
     * 设置本位币
     */
    protected void setCurrency() {
        //成本账簿-选择成本账簿-本位币默认带出核算政策的本位币
        DynamicObject dataEntity = getModel().getDataEntity();
        // Currency is taken from the cost account's accounting policy: the cost account's
        // calpolicy, then the currency of that policy in cal_bd_calpolicy. Any missing link leaves
        // currency empty.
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

        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                new QFilter[]{
                        new QFilter("id", "=", calpolicy.getLong("id"))});

        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    private void setPeriod() {
        // 控制表中有效的核算组织和成本账簿，取当前期间，作为默认期间
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("accountorg");

        // Both the org and the cost account must be set. Otherwise the periods stay as
        // changeCostaccout left them, which is cleared.
        if (org == null) {
            return;
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            return;
        }

        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        // 核算组织和控制表的核算组织一致
        QFilter qfOrg = new QFilter("org", "=", orgId);
        // 成本账簿和控制表的成本账簿一致
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);

        // 成本会计子系统启用位true
        QFilter isInitFilter = new QFilter("entry.isenabled", "=", '1');

        // 查询控制表 当前期间
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod currentperiod",
                new QFilter[]{qfOrg, qfCostAccount, isInitFilter
                });
        // 开始期间 结束期间 给默认值
        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("beginperiod", currentperiod);
            this.getModel().setValue("endperiod", currentperiod);
            this.getView().updateView("beginperiod");
            this.getView().updateView("endperiod");
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Post-processes every returned row. It blanks fields on empty rows when merging, fills
        // the currency, fills the unallocated amount, and labels summary rows marked by "sunhand".
        super.processRowData(gridPK, rowData, queryParam);
        Object currency = this.getModel().getValue("currency");
        Boolean onlyundivide = (Boolean) this.getModel().getValue("onlyundivide");
        Boolean sumbyperiod = (Boolean) this.getModel().getValue("sumbyperiod");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory(costaccount == null ? null : (Long) costaccount.getPkValue());

        Boolean flagClear = Boolean.TRUE;
        Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
        for (DynamicObject rowDatum : rowData) {
            /**
             * 合并相同行：将相同的行合并,只显示第一次相同字段的值。 即：成本对象 -成本中心- 要素 - 子要素-费用项目-单据编号，对当前以上字段的 行合并 ， 保持 移动加权平均成本的
             * 正常性，核算单元/单据类型/核算组织/归集费用-本位币金额-已分配本位币金额-未分配本位币金额不合并，全部显示，正常显示。
             */

            flagClear = Boolean.TRUE;

            BigDecimal fileValue = rowDatum.getBigDecimal("sumamount");
            BigDecimal allocamt = rowDatum.getBigDecimal("allocamt");
            BigDecimal unocamt = rowDatum.getBigDecimal("unocamt");

            //判断是否，当前行是否全部为空，用于判断是否合并
            if (fileValue != null && fileValue.compareTo(BigDecimal.ZERO) != 0) {
                flagClear = Boolean.FALSE;
            }

            if (mergesame && flagClear) {

                //开启合并相同行，且当前行不存在值。需要全部置为空
                for (String clearFile : clearStrArr) {
                    rowDatum.set(clearFile, null);
                }
            }

            // Every row gets the filter's currency, whichever currency the query produced.
            rowDatum.set("currencyfield", currency);
            // A row with a non-zero sumamount but neither an allocated nor an unallocated amount
            // shows the whole sum as unallocated. Example: sumamount 100, allocamt null, unocamt 0
            // → unocamt becomes 100.
            if(!isNullOrZero(fileValue) && isNullOrZero(allocamt) && isNullOrZero(unocamt)){
                rowDatum.set("unocamt", fileValue);
            }

            // "sunhand" marks summary rows: "A" and "B" get a subtotal label, and "C" gets a total
            // label, in a column chosen by the options. Null and other values leave the row
            // unchanged.
            String sunhand = rowDatum.getString("sunhand");
            if (sunhand != null) {
                switch (sunhand) {
                    case "A":
                        //勾选‘仅显示未分配费用’，遇到小计隐藏，列表不会出现成本中心或期间或制造工厂小计
                        if (!onlyundivide) {
                            if (!sumbyperiod)  {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                                rowDatum.set("costcentername", null);
                                // 有选择按期间汇总 为了一直明确那一个小计
                            }else {
                                rowDatum.set("subelement", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }
                        }
                        break;
                    case "B":
                        //勾选‘按期间汇总’，遇到期间合计行时分享小计
                        if (sumbyperiod) {

                            if(isMulFactory){
                                rowDatum.set("manuorgnum", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }else {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                            }
                            //如果未勾选‘按期间汇总’，遇到小计时分享期间小计、
                        } else {
                            rowDatum.set("period", ResManager.loadKDString("小计", "InnerDistributionRptPlugin_9", "macc-cad-report"));
                        }
                        break;

                    case "C":
                        //勾选‘按期间汇总’，遇到期间合计行时分享合计
                        if (sumbyperiod) {
                            if(isMulFactory){
                                rowDatum.set("manuorgnum", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                            }else {
                                rowDatum.set("benefcostcenter", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                            }
                            //如果未勾选‘按期间汇总’，遇到期间合计行时分享期间合计
                        } else {
                            rowDatum.set("period", ResManager.loadKDString("合计", "InnerDistributionRptPlugin_10", "macc-cad-report"));
                        }
                        break;
                }
            }
        }
    }

    private Boolean isNullOrZero(BigDecimal value){
        // compareTo ignores scale, so any value numerically equal to zero, such as 0 or 0.00,
        // counts as zero, as does null.
        if(value == null || BigDecimal.ZERO.compareTo(value) == 0 || "0E-10".equals(value.toString())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 判断当前用户是否有核算组织权限
     *
     * @param orgId 核算组织
     */
    private boolean getHasPermAccountOrg(Long orgId) {
        // Asks the permission service for the orgs on which the user holds the permission item
        // with the fixed id, for this app and entity. The result is true when the user has all-org
        // permission or the org is in the returned set.
        String entityid = this.getView().getEntityId();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, this.getView().getFormShowParameter().getAppId(), entityid,
                "47150e89000000ac");
        if (rs.hasAllOrgPerm()) {
            return true;
        }

        if (rs.getHasPermOrgs().contains(orgId)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the period dialog filter. With no control table row for the org and cost account,
     * only periods whose periodtype is above 0 are allowed. With rows, the first row's period type
     * is required, and when that row has a start period, only ids at or above the start period's
     * id are allowed.
     */
    private QFilter getUsePeriodFilter(Long orgId, Long costAccountId) {
        // 过滤符合条件的期间
        QFilter result = new QFilter("periodtype", ">", 0L);
        // 核算组织
        QFilter periodfilter = new QFilter("org", "=", orgId);
        // 成本账簿
        periodfilter.and(new QFilter("entry.costaccount", "=", costAccountId));
        // 控制表
        DynamicObjectCollection sysCtrlRows = QueryServiceHelper.query("cal_sysctrlentity",
                "org.id orgid,"
                        + "entry.costaccount.id acctid,"
                        + "entry.calpolicy.periodtype periodtype,"
                        + "entry.startperiod.id startperiod,"
                        + "entry.currentperiod.id currentperiod",
                periodfilter.toArray());
        if (sysCtrlRows.size() > 0) {
            // 期间类型
            DynamicObject periodDO = sysCtrlRows.get(0);
            result = new QFilter("periodtype", "=", periodDO.getLong("periodtype"));
            if (periodDO.get("startperiod") != null) {
                // 不早于启用期间
                result.and(new QFilter("id", ">=", periodDO.getLong("startperiod")));
            }
        }
        return result;
    }
}
