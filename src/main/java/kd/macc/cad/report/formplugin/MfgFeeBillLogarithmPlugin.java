/*
 * Drives the filter panel and grid of a report that compares manufacturing fee bills
 * (cad_mfgfeebill) with ledger accounts. While the form is open it fills in defaults in a chain:
 * org, then cost account, then period and currency. It restricts each lookup by what is already
 * chosen. From the picked accounts it builds an entry grid of assist dimensions whose value column
 * is retyped per row. On query it validates the filters, rewrites assist filter values to master
 * ids, adds the app id and logs the query. While rendering it renames period-code cells and
 * decides cell merging using the field lastRowAccountIds, which persists between packageData
 * calls.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 制造费用对数
 */
public class MfgFeeBillLogarithmPlugin extends AbstractReportFormPlugin {
    /**
     * Used only by afterQuery to record each query run.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Keyed by "biztotalamount" or "diffamount" only. Holds the account id of the last row
     * packageData saw for that column, so the next row's cell can be compared against it.
     */
    private Map<String, Long> lastRowAccountIds = new HashMap<>();

    /**
     * 用户允许选择的辅助核算类型
     */
    protected String[] getAssistValueType() {
        // These are the same two valuetype codes that getEntityType, the value lookup and
        // beforeQuerySetParam branch on: "1" reads the entity from valuesource, "2" uses assistant
        // data detail. The method is protected, so a subclass can return a different set.
        return new String[] {"1", "2"};
    }

    /**
     * 获取当前报表实体标识
     */
    protected String getBillEntityId() {
        // The model's own entity name is passed to OrgHelper.getCurrAccountOrg as the bill entity,
        // which scopes the orgs the user may pick.
        return getView().getModel().getDataEntityType().getName();
    }

    /**
     * Retypes the "value" column of entryentity so its lookup targets the base-data entity of the
     * current row's fieldname. It works on a clone of the original type, and setNewEntityType
     * makes that clone the one in use.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType type;
        try {
            MainEntityType t = e.getOriginalEntityType();
            type = (MainEntityType)t.clone();
        } catch (CloneNotSupportedException ex) {
            // The checked clone failure is rethrown as a business exception, so the form cannot go
            // on with an untyped entry.
            throw new KDBizException(ex.getMessage());
        }
        EntryProp entry = (EntryProp)type.getProperty("entryentity");
        MulBasedataProp prop = (MulBasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty("value");

        IDataModel model = getModel();
        // Only the focused row is read, and the change is made on the column property. So the
        // whole value column takes the entity of whichever row is current.
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject assisType = (DynamicObject)model.getValue("fieldname", rowIndex);

        // With no dimension on the row, the method returns before setNewEntityType, so the clone
        // is dropped and the original type stays in use.
        if (assisType == null) {
            return;
        }
        DynamicObject valueSource = null;
        String entityId = null;

        String valuetype = assisType.getString("valuetype");
        // Code "1" takes the entity id from the dimension's valuesource. Code "2" fixes it to
        // bos_assistantdata_detail. For any other code valueSource stays null, and the clone is
        // set unchanged at the end.
        if ("1".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("valuesource");
            entityId = valueSource.getString("id");
        } else if ("2".equals(valuetype)) {
            valueSource = assisType.getDynamicObject("assistanttype");
            entityId = "bos_assistantdata_detail";
        }
        if (valueSource != null) {

            prop.setBaseEntityId(entityId);
            IDataEntityType entryType = prop.getItemType();
            // The inner fbasedataid reference must point at the same entity as the column and
            // carry that entity's metadata, or the selected items would load with the old type.
            BasedataProp baseProp = (BasedataProp)prop.getItemType().getProperties().get("fbasedataid");
            baseProp.setBaseEntityId(entityId);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
            baseProp.setComplexType(dataEntityType);
            LongProp longProp = (LongProp)prop.getItemType().getProperties().get("fbasedataid_id");
            // The old reference-id property is taken out here so a matching one can be put back
            // under the same name below.
            entryType.getProperties().remove(longProp);

            // When the target's primary key is not a varchar, a new LongProp replaces the removed
            // one. For a varchar key the removed property object is reused as is.
            if (!((Object)dataEntityType.getPrimaryKey() instanceof VarcharProp)) {
                longProp = new LongProp();
            }
            // The id property is renamed fbasedataid_id and marked non-key before being linked to
            // baseProp and put back on the item type.
            longProp.setPrimaryKey(false);
            longProp.setName("fbasedataid_id");
            baseProp.setRefIdProp(longProp);
            entryType.getProperties().add(longProp);
        }
        // This runs for every row that has a dimension, even when neither valuetype branch
        // matched.
        e.setNewEntityType(type);
    }

    /**
     * Attaches the lookup filters for org, cost account, period, account and assist value, and the
     * hyperlink handler for the report grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Computed once when listeners are registered and captured by the org lambda, so every org
        // lookup on this form reuses the same list.
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
        BasedataEdit orgInput = (BasedataEdit)getControl("org");
        orgInput.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            QFilter qfId;
            // The org lookup lists only the accounting orgs returned for this report entity and
            // app.
            qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        });

        BasedataEdit costAccount = (BasedataEdit)getControl("costaccount");
        costAccount.addBeforeF7SelectListener(evt -> {
            // A cost account can only be chosen after an org. Without one the lookup is cancelled
            // with a tip, before any filter is built.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgFeeBillLogarithmPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Narrows cost accounts to those enabled for the chosen org under this app.
            qFilters.add(StartCostHelper.getEnableQfilterByOrg(Long.valueOf(org.getPkValue().toString()), null, getView().getFormShowParameter().getAppId()));
        });

        BasedataEdit mulperiod = (BasedataEdit)getControl("mulperiod");
        mulperiod.addBeforeF7SelectListener(evt -> {
            // A period needs both org and cost account, checked in that order. The first one
            // missing cancels the lookup with its own tip.
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgFeeBillLogarithmPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject costAccountObject = getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccountObject)) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgFeeBillLogarithmPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(StartCostHelper.getPeriodTypeFilter(getView().getFormShowParameter().getAppId(), Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccountObject.getPkValue()))));
            // Adjustment periods are excluded, so only regular periods can be picked.
            qFilters.add(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
        });

        BasedataEdit account = (BasedataEdit)getControl("account");
        account.addBeforeF7SelectListener(evt -> {
            DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
            if (CadEmptyUtils.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgFeeBillLogarithmPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The org id is read here so the bd_accountview filter below is scoped to it.
            Long orgId = Long.valueOf(org.getLong("id"));
            DynamicObject costAccountObject = getModel().getDataEntity().getDynamicObject("costaccount");
            if (CadEmptyUtils.isEmpty(costAccountObject)) {
                getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgFeeBillLogarithmPlugin_1", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListFilterParameter filterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            // The account table comes from getAccountAbles, which gives 0 when the org and cost
            // account have no GL book. Accounts must also have an enddate on or after the start of
            // the day returned by DateUtils.getDeFaultExpDate.
            QFilter atF = new QFilter("accounttable", "=", getAccountAbles());
            atF.and("enddate", ">=", DateUtils.getDayStartTime(DateUtils.getDeFaultExpDate()));
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(atF);
            qFilters.add(BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId));
        });

        // 添加条目点击事件
        addClickListeners(new String[] {"entryentity", "value"});
        addItemClickListeners(new String[] {"asstopr"});

        // The assist value lookup takes its entity and filters from the current row's dimension. A
        // row without a dimension cancels the lookup.
        BasedataEdit ass = (BasedataEdit)getControl("value");
        ass.addBeforeF7SelectListener(evt -> {
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject dyn = getModel().getEntryRowEntity("entryentity", rowIndex);
            DynamicObject assisType = dyn.getDynamicObject("fieldname");

            if (assisType == null) {
                evt.setCancel(true);
                return;
            }
            String valuetype = assisType.getString("valuetype");
            ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();

            List<QFilter> qFilters = new ArrayList<>();

            String entityName = null;
            if ("1".equals(valuetype)) {
                // Type "1" uses the valuesource number as entity name. Type "2" uses assistant
                // data detail and limits it to the group whose number matches the dimension's
                // assistant type.
                entityName = assisType.getDynamicObject("valuesource").getString("number");
            } else if ("2".equals(valuetype)) {
                entityName = "bos_assistantdata_detail";
                DynamicObject valueSource = assisType.getDynamicObject("assistanttype");
                String number = valueSource.getString("number");
                qFilters.add(new QFilter("group.number", "=", number));
            }
            if (entityName != null) {
                DynamicObject org = getModel().getDataEntity().getDynamicObject("org");

                // The org-scoped base data filter is added only when the helper returns one.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityName, Long.valueOf(String.valueOf(org.getPkValue())));
                if (orgFilter != null) {
                    qFilters.add(orgFilter);
                }
                // This replaces the lookup's existing filter list instead of adding to it. When
                // the valuetype matched neither code, the filters are left untouched.
                filterParam.setQFilters(qFilters);
            }
        });
        ReportList control = (ReportList)getControl("reportlistap");
        // A billno click opens the bills themselves. An expenseitem click opens a list of the
        // bills that match the row. Clicks on other fields do nothing.
        control.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent e) {
                // 单据编号跳单据，费用项目跳转制造费用单列表
                ReportList rptList = (ReportList)e.getSource();

                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());

                String fieldName = e.getFieldName();
                String formId = "cad_mfgfeebill";
                String billnos = "";
                // A billno cell may hold several comma-separated numbers. For example, "MF01,MF02"
                // queries both numbers, and each id found opens in view mode in its own main tab.
                // An empty cell or no matching bill opens nothing.
                if ("billno".equals(fieldName)) {
                    billnos = row.getString(fieldName);
                    if (CadEmptyUtils.isEmpty(billnos)) {
                        return;
                    }
                    QFilter allocbillnoQF = new QFilter("billno", "in", billnos.split(","));
                    DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id", new QFilter[] {allocbillnoQF});
                    if (allocbill.isEmpty()) {
                        return;
                    }
                    for (DynamicObject obj : allocbill) {
                        BaseShowParameter bsp = new BaseShowParameter();
                        bsp.setFormId(formId);
                        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        bsp.setPkId(Long.valueOf(obj.getLong("id")));
                        bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                        rptList.getView().showForm(bsp);
                    }
                } else if ("expenseitem".equals(fieldName)) {// 费用项目
                    // The six ids read from the row's reference fields form an exact-match filter
                    // on the bill's org, cost account, period, cost center, expense item and
                    // account.
                    long orgId = row.getLong("accountorg.id");
                    long costAccountId = row.getLong("costaccountfield.id");
                    long periodId = row.getLong("period.id");
                    long costCenterId = row.getLong("costcenter.id");
                    long expenseItemId = row.getLong("expenseitem.id");
                    long accountId = row.getLong("accountnumber.id");

                    QFilter qFilter = new QFilter("org", "=", Long.valueOf(orgId));
                    qFilter.and("costaccount", "=", Long.valueOf(costAccountId));
                    qFilter.and("period", "=", Long.valueOf(periodId));
                    qFilter.and("costcenter", "=", Long.valueOf(costCenterId));
                    qFilter.and("expenseitem", "=", Long.valueOf(expenseItemId));
                    qFilter.and("account", "=", Long.valueOf(accountId));
                    List<Object> mfgBillIds = QueryServiceHelper.queryPrimaryKeys(formId, qFilter.toArray(), null, -1);

                    // The list opens with its filter and quick-filter panels hidden, so the user
                    // sees only the linked ids.
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId(formId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setShowFilter(false);
                    showParameter.setShowQuickFilter(false);
                    // When no bill matches, the list still opens, but with no link-query ids
                    // added.
                    if (!CadEmptyUtils.isEmpty(mfgBillIds)) {
                        for (Object billId : mfgBillIds) {
                            showParameter.addLinkQueryPkId(Long.parseLong(String.valueOf(billId)));
                        }
                    }
                    getView().showForm(showParameter);
                }
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Merging is decided per cell while rows stream in order, and lastRowAccountIds carries
        // each amount column's last account between calls. It assumes rows arrive grouped by
        // account and that one plugin instance renders one pass.
        if (evt.getRowData() != null && evt.getRowData().containsProperty("accountnumber")) {
            // Both ids are read through their ".id" paths. For the example below, take rows whose
            // accounts arrive as 5, 5, 7.
            long account = evt.getRowData().getLong("accountnumber.id");
            long periodId = evt.getRowData().getLong("period.id");
            String fieldKey = ((ReportColumn)evt.getSource()).getFieldKey();
            // 期间id为空时，科目号、科目名称及金额列不合并
            if (CadEmptyUtils.isEmpty(Long.valueOf(periodId)) && ("accountnumber".equals(fieldKey) || "accountname".equals(fieldKey) || "biztotalamount".equals(fieldKey) || "diffamount".equals(fieldKey))) {
                // The column is put into the no-merge set for this cell only. lastRowAccountIds is
                // not updated on this path, so such rows leave the stored account as it was.
                evt.getNoMergeKey().add(((ReportColumn)evt.getSource()).getFieldKey());
            } else if ("diffamount".equals(fieldKey) || "biztotalamount".equals(fieldKey)) {
                // The amount columns may merge only within one account. The first row (no last id
                // yet) never blocks a merge.
                Long lastAccount = this.lastRowAccountIds.get(fieldKey);
                // With accounts 5, 5, 7, the first diffamount cell has no stored id and may merge,
                // then stores 5. The second compares 5 to 5 and may merge. The third compares 5 to
                // 7 and is blocked, then stores 7. A stored 0 never blocks.
                if (lastAccount != null && lastAccount.longValue() != 0L && lastAccount.longValue() != account) {
                    evt.getNoMergeKey().add(((ReportColumn)evt.getSource()).getFieldKey());
                }
                this.lastRowAccountIds.put(fieldKey, Long.valueOf(account));
            }
        }
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // periodname holds a row-kind code. "0" is replaced by the row's real period name, "1" by
        // the account-subtotal label and "2" by the grand-total label. Any other value is written
        // back unchanged.
        for (DynamicObject rowDatum : rowData) {
            String periodName = rowDatum.getString("periodname");
            if ("0".equals(periodName)) {
                periodName = rowDatum.getString("period.name");
            } else if ("1".equals(periodName)) {
                periodName = ResManager.loadKDString("科目小计", "MfgFeeBillLogarithmPlugin_9", "macc-cad-report", new Object[0]);
            } else if ("2".equals(periodName)) {
                periodName = ResManager.loadKDString("合计", "MfgFeeBillLogarithmPlugin_10", "macc-cad-report", new Object[0]);
            }
            rowDatum.set("periodname", periodName);
        }
    }

    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        // ReportUtils.clearFileNameValue is given the four listed columns and the two amount
        // columns before export. On empty data it is not called.
        if (!data.isEmpty()) {
            ReportUtils.clearFileNameValue(new String[] {"accountnumber", "periodname", "biztotalamount", "diffamount"}, data, new String[] {"biztotalamount", "diffamount"});
        }
    }

    @Override
    public void setMergeColums(List<String> columns) {
        // These four columns are marked as mergeable here. packageData then vetoes merging cell by
        // cell.
        columns.add("accountnumber");
        columns.add("accountname");
        columns.add("biztotalamount");
        columns.add("diffamount");
        super.setMergeColums(columns);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The order matters: each default reads the one set before it. The org must be in place
        // for setCostAccount, and both org and cost account are needed by setMulPeriod and
        // setCurrency.
        setOrg();
        DynamicObject costAccount = (DynamicObject)getModel().getValue("costaccount");
        // A cost account already present from the bound data is kept. The default is applied only
        // when it is empty.
        if (costAccount == null) {
            setCostAccount();
        }
        setMulPeriod();
        setCurrency();
        // The advanced panel and the cost center and expense item fields stay closed until
        // accounts with those dimensions are chosen in propertyChanged.
        getView().setVisible(Boolean.valueOf(false), new String[] {"advconap"});
        getView().setEnable(Boolean.valueOf(false), new String[] {"mulcostcenter", "mulexpenseitem"});
        // ECA云产品只能总账
        if ("eca".equals(getView().getFormShowParameter().getAppId())) {
            // For the eca app the source-system options are replaced with a single item whose
            // value is "A".
            MulComboEdit srcsys = (MulComboEdit)getControl("srcsys");
            List<ComboItem> comboItems = new ArrayList<>();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(ResManager.loadKDString("总账", "MfgFeeBillLogarithmPlugin_8", "macc-cad-report", new Object[0])));
            comboItem.setValue("A");
            comboItems.add(comboItem);
            srcsys.setComboItems(comboItems);
        }
    }

    /**
     * 设置默认成本账簿
     */
    private void setCostAccount() {
        // With no org the cost account is cleared. The helper's 0 result, meaning no book was
        // found, is also stored as null.
        Object org = getModel().getValue("org");
        if (org == null) {
            getModel().setValue("costaccount", (Object)null);
            return;
        }
        Long mainBookId = CostAccountHelper.getCostAccountByAccoutOrg(Long.valueOf(((DynamicObject)org).getLong("id")), getView().getFormShowParameter().getAppId());
        if (mainBookId.longValue() != 0L) {
            getModel().setValue("costaccount", mainBookId);
        } else {
            getModel().setValue("costaccount", (Object)null);
        }
        getView().updateView("costaccount");
    }

    /**
     * 根据成本账簿，组织默认当前期间
     */
    private void setMulPeriod() {
        // Without either org or cost account the period is cleared, since both are needed to look
        // up the current period.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org == null) {
            getModel().setValue("mulperiod", (Object)null);
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            getModel().setValue("mulperiod", (Object)null);
            return;
        }
        Long orgId = Long.valueOf(org.getLong("id"));
        Long costAccountId = Long.valueOf(costAccount.getLong("id"));
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // The current period comes from the cal_sysctrlentity entry matching both org and cost
        // account. With no match the period is cleared.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[] {qfOrg, qfCostAccount});
        if (res != null) {
            Long currentperiod = Long.valueOf(res.getLong("currentperiod"));
            getModel().setValue("mulperiod", currentperiod);
        } else {
            getModel().setValue("mulperiod", (Object)null);
        }
        getView().updateView("mulperiod");
    }

    /**
     * 设置默认当前登录组织
     */
    private void setOrg() {
        // Only an empty org is filled. The login org must pass the org function check with code
        // "10" and be in the permitted accounting org list, or nothing is set.
        if (getModel().getValue("org") == null) {
            Long orgId = Long.valueOf(RequestContext.get().getOrgId());
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
            if (!isAccounting) {
                return;
            }
            List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(), getView().getFormShowParameter().getAppId());
            if (orgIds.contains(orgId)) {
                getModel().setValue("org", orgId);
                getView().updateView("org");
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The checks run in order org, cost account, period and source system. The first failure
        // shows its tip and returns false, which stops the query.
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObject org = filterInfo.getDynamicObject("org");
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "MfgFeeBillLogarithmPlugin_0", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject costaccount = filterInfo.getDynamicObject("costaccount");
        if (costaccount == null) {
            getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "MfgFeeBillLogarithmPlugin_1", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObject mulperiod = filterInfo.getDynamicObject("mulperiod");
        if (mulperiod == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算期间。", "MfgFeeBillLogarithmPlugin_2", "macc-cad-report", new Object[0]));
            return false;
        }

        // Source system is read from the model as a multi-select string, so contains("A") or
        // contains("B") tests whether that option is among the choices.
        String srcsys = (String)getModel().getValue("srcsys");
        if (CadEmptyUtils.isEmpty(srcsys)) {
            getView().showTipNotification(ResManager.loadKDString("请选来源业务系统。", "MfgFeeBillLogarithmPlugin_3", "macc-cad-report", new Object[0]));
            return false;
        }
        // 来源选择包含总账
        if (srcsys.contains("A")) {
            DynamicObjectCollection account = filterInfo.getDynamicObjectCollection("account");
            if (account == null || account.size() <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择科目。", "MfgFeeBillLogarithmPlugin_4", "macc-cad-report", new Object[0]));
                return false;
            }
        }

        // 来源选择包含应付
        if (srcsys.contains("B")) {
            // The AP init check uses the org from the filter. A null result blocks the query.
            DynamicObject apInit = CostAccountHelper.getApInit(org.getLong("id"));
            if (apInit == null) {
                getView().showTipNotification(ResManager.loadKDString("来源业务系统为应付时，所选核算组织未启动应付初始化。", "MfgFeeBillLogarithmPlugin_5", "macc-cad-report", new Object[0]));
                return false;
            }
        }

        // Assist filter values are rewritten to master ids only after every check has passed, and
        // before the base validation runs.
        beforeQuerySetParam(queryParam);

        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = getModel();
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, both as the new value and, in the value
        // case, for its row index.
        Object propertyValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "org":
                // Changing org clears the accounts, since they were filtered by the old org, and
                // re-defaults the cost account.
                model.setValue("account", (Object)null);
                setCostAccount();
                break;
            case "costaccount":
                // Changing the cost account refreshes the period and currency and clears the
                // accounts, since the account lookup filters on the book's account table.
                setMulPeriod();
                setCurrency();
                model.setValue("account", (Object)null);
                break;
            case "srcsys":
                // A cleared source system hides the account field and the advanced panel.
                if (propertyValue == null) {
                    getView().setVisible(Boolean.valueOf(false), new String[] {"account"});
                    getView().setVisible(Boolean.valueOf(false), new String[] {"advconap"});
                    break;
                }
                if (propertyValue instanceof String) {
                    String value = (String)propertyValue;
                    // Any new source system clears the accounts. The account field is shown only
                    // when "A" is among the choices.
                    getModel().setValue("account", (Object)null);
                    if (value.contains("A")) {// A代表总账
                        getView().setVisible(Boolean.valueOf(true), new String[] {"account"});
                    } else {
                        getView().setVisible(Boolean.valueOf(false), new String[] {"account"});
                    }
                }
                break;
            case "account":
                DynamicObject dataEntity = getModel().getDataEntity();
                DynamicObjectCollection accounts = dataEntity.getDynamicObjectCollection("account");
                // With no accounts left, the cost center and expense item filters are cleared and
                // disabled, and the advanced panel is hidden.
                if (CadEmptyUtils.isEmpty(accounts)) {
                    getView().setVisible(Boolean.valueOf(false), new String[] {"advconap"});
                    getModel().setValue("mulcostcenter", (Object)null);
                    getModel().setValue("mulexpenseitem", (Object)null);
                    getView().setEnable(Boolean.valueOf(false), new String[] {"mulcostcenter", "mulexpenseitem"});
                    break;
                }
                DynamicObjectCollection newAccounts = new DynamicObjectCollection();
                for (DynamicObject dy : accounts) {
                    newAccounts.add(dy.getDynamicObject("fbasedataid"));
                }
                // 辅助核算上存在成本中心和费用项目的核算方案时
                Long costCenterFlexId = LogarithmHelper.getCostCenterAccountId(newAccounts);
                Long expenseitFlexId = LogarithmHelper.getExpenseitemeditAccountId(newAccounts);
                long zeroValue = 0L;
                // A positive id from LogarithmHelper means at least one chosen account uses that
                // assist dimension. The panel shows if either dimension exists, and each field is
                // enabled on its own flag.
                boolean isCostCenter = (costCenterFlexId.longValue() > zeroValue);
                boolean isExpense = (expenseitFlexId.longValue() > zeroValue);
                getView().setVisible(Boolean.valueOf((isCostCenter || isExpense)), new String[] {"advconap"});
                getModel().setValue("mulcostcenter", (Object)null);
                getModel().setValue("mulexpenseitem", (Object)null);
                getView().setEnable(Boolean.valueOf(isCostCenter), new String[] {"mulcostcenter"});
                getView().setEnable(Boolean.valueOf(isExpense), new String[] {"mulexpenseitem"});

                // The assist grid is rebuilt from the same accounts. setEntryEntity repeats the
                // two helper lookups.
                setEntryEntity();
                break;
            case "value":
                // The row's selected base-data ids are gathered into a set, so duplicates
                // collapse.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                DynamicObject entity = entryEntity.get(rowIndex);
                MulBasedataDynamicObjectCollection mulCollection = (MulBasedataDynamicObjectCollection)entity.get("value");
                Set<Long> baseDataIds = new HashSet<>(16);
                mulCollection.forEach(s -> baseDataIds.add(Long.valueOf(s.getLong("fbasedataid_id"))));
                DynamicObject fieldName = entity.getDynamicObject("fieldname");
                DynamicObject valueSource = fieldName.getDynamicObject("valuesource");
                // Rows whose dimension has no valuesource, such as assistant-type rows, end the
                // method here without copying anything.
                if (valueSource == null) {
                    return;
                }
                String number = valueSource.getString("number");
                // The ids are copied into mulcostcenter or mulexpenseitem, chosen by the
                // valuesource number, and that field is enabled. Other numbers copy nothing.
                if ("bos_costcenter".equals(number)) {
                    getModel().setValue("mulcostcenter", baseDataIds.toArray());
                    getView().setEnable(Boolean.valueOf(true), new String[] {"mulcostcenter"});
                } else if ("er_expenseitemedit".equals(number)) {
                    getModel().setValue("mulexpenseitem", baseDataIds.toArray());
                    getView().setEnable(Boolean.valueOf(true), new String[] {"mulexpenseitem"});
                }
                break;
        }
    }

    /**
     * 根据成本账簿查询本位币
     */
    private void setCurrency() {
        // The currency is read through the chain cost account, then its calpolicy, then the
        // currency on cal_bd_calpolicy. A missing link at any step clears the currency.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            getModel().setValue("currency", (Object)null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            getModel().setValue("currency", (Object)null);
            return;
        }
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[] {new QFilter("id", "=", Long.valueOf(calpolicy.getLong("id")))});
        if (result == null) {
            getModel().setValue("currency", (Object)null);
            return;
        }
        Long currency = Long.valueOf(result.getLong("currency"));
        getModel().setValue("currency", currency);
        getView().updateView("currency");
    }

    /**
     * 给成本中心，费用项目添加分录行
     */
    private void setEntryEntity() {
        // Existing rows are deleted first, so each rebuild starts from an empty grid.
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData("entryentity");
        DynamicObject dataEntity = dataModel.getDataEntity();
        DynamicObjectCollection accounts = dataEntity.getDynamicObjectCollection("account");
        DynamicObjectCollection newAccounts = new DynamicObjectCollection();
        for (DynamicObject dy : accounts) {
            newAccounts.add(dy.getDynamicObject("fbasedataid"));
        }
        // 辅助核算上存在成本中心和费用项目的核算方案时
        Long costCenterFlexId = LogarithmHelper.getCostCenterAccountId(newAccounts);
        Long expenseitemeditFlexId = LogarithmHelper.getExpenseitemeditAccountId(newAccounts);
        // index follows the next free row. With only an expense-item dimension, that row lands at
        // index 0. With both, cost center takes 0 and expense item takes 1.
        int index = 0;
        if (costCenterFlexId.longValue() > 0L) {
            dataModel.createNewEntryRow("entryentity");
            dataModel.setValue("fieldname", costCenterFlexId, index);
            // Locking fieldname keeps each row's dimension fixed. Only its value can be edited.
            getView().setEnable(Boolean.valueOf(false), index, new String[] {"fieldname"});
            ++index;
        }
        if (expenseitemeditFlexId.longValue() > 0L) {
            dataModel.createNewEntryRow("entryentity");
            dataModel.setValue("fieldname", expenseitemeditFlexId, index);
            getView().setEnable(Boolean.valueOf(false), index, new String[] {"fieldname"});
        }
        getView().updateView("entryentity");
    }

    /**
     * 将辅助核算过滤值转换为对应基础资料的主数据id
     */
    private void beforeQuerySetParam(ReportQueryParam queryParam) {
        // Goes through the grid rows and, for each row's dimension, replaces the matching flex
        // filter item's selected ids with master ids when the target base data uses them.
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        FilterInfo filterInfo = queryParam.getFilter();

        // Flex items are indexed by property name, so each row finds its filter through the
        // dimension's flexfield.
        Map<String, FilterItemInfo> filterMap = new HashMap<>(filterInfo.getFlexFilterItems().size());
        for (FilterItemInfo item : filterInfo.getFlexFilterItems()) {
            filterMap.put(item.getPropName(), item);
        }

        for (int i = 0; i < rowCount; i++) {
            DynamicObject assisType = (DynamicObject)model.getValue("fieldname", i);
            // Rows without a dimension are skipped, and so are rows with no flex filter item or no
            // selected value.
            if (assisType == null) {
                continue;
            }
            String flexfield = assisType.getString("flexfield");

            FilterItemInfo item = filterMap.get(flexfield);
            if (item == null)
                continue;
            String valueType = assisType.getString("valuetype");
            switch (valueType) {
                case "1":
                case "2":
                    Object value = item.getValue();
                    if (value == null)
                        continue;

                    String entityId;
                    if ("2".equals(valueType)) {
                        entityId = "bos_assistantdata_detail";
                    } else {
                        DynamicObject valueSource = assisType.getDynamicObject("valuesource");
                        entityId = valueSource.getString("id");
                    }

                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                    // The rewrite happens only for a base-data type whose master id type is
                    // non-zero. Otherwise the selected ids are left as they are.
                    if (mainEntityType instanceof BasedataEntityType && ((BasedataEntityType)mainEntityType).getMasteridType() != 0) {
                        String masterIdPropName = ((BasedataEntityType)mainEntityType).getMasteridPropName();
                        Set<Object> val = new HashSet<>();

                        // The dataset is closed by try-with-resources even if reading fails.
                        try (DataSet set = QueryServiceHelper.queryDataSet("gl assist report filter", entityId, "masterid", new QFilter("id", "in", value)
                            .toArray(), null)) {
                            while (set.hasNext()) {
                                val.add(set.next().get(masterIdPropName));
                            }
                        }
                        // For example, if the selected ids 101 and 102 share master id 100, the
                        // item's value becomes {100}. The set also drops duplicates.
                        item.setValue(val);
                    }

                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        String appnum = getView().getFormShowParameter().getAppId();
        FilterInfo filterInfo = queryParam.getFilter();

        // The app id is added as an appnum filter only when none is set, so a value already
        // present in the filter is kept.
        if (CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))) {
            filterInfo.addFilterItem("appnum", appnum, "=");
        }
        queryParam.setFilter(filterInfo);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Runs after every query and writes one operation log entry with localized operation and
        // report names, the form key and the app id.
        super.afterQuery(queryParam);
        String appnum = getView().getFormShowParameter().getAppId();
        String opType = ResManager.loadKDString("查询", "MfgFeeBillLogarithmPlugin_6", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("实际费用科目对比表", "MfgFeeBillLogarithmPlugin_11", "macc-cad-report", new Object[0]);

        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, "cad_mfgfeebilllogarithm", appnum);
    }

    /**
     * 获取科目类别
     */
    private Long getAccountAbles() {
        // 成本账簿
        DynamicObject costaccount = (DynamicObject)getModel().getValue("costaccount");
        // Reached from the account lookup only after org and cost account were found non-empty, so
        // both are present here.
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // 根据核算组织和账簿从账簿科目体系规则取科目类别
        DynamicObject accountBook = CostAccountHelper.getGlAccountBook(org.getLong("id"), costaccount.getLong("id"));

        // 0 is returned when the org and book have no GL account book. The account lookup then
        // filters on an account table of 0.
        Long accounttable = Long.valueOf(0L);
        if (accountBook != null) {
            accounttable = Long.valueOf(accountBook.getLong("accounttable"));
        }
        return accounttable;
    }
}
