/*
 * Drives the input-output report form by making each lookup depend on the choices above it:
 * accounting org, then manufacturing org, cost center, cost object and material. A higher field's
 * change clears the fields below it. The permitted accounting org ids are read once in
 * registerListener and shared by all the lookup listeners. After data binding it defaults the
 * accounting org and sets field visibility, and column creation removes, freezes or hyperlinks
 * columns according to the detail flag. A query needs an accounting org, gets the app number added
 * to its filter and is logged afterwards, and the totalinqty hyperlink opens the matching
 * cad_factnedoutputbill records.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;

/**
 * @Description : 投入产出的插件类
 */
public class InputOutputRptPlugin extends AbstractReportFormPlugin {

    /**
     * 获取主实体标识
     */
    protected String getBillEntityId() {
        // The model's entity type name is passed as the entity key to the permission and
        // cost-center helpers, so the lookup filters depend on which form this plugin is bound to.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Adds one before-F7 listener per lookup field and a hyperlink listener on the report grid.
     * orgIds is computed once here and captured by the lambdas, so every lookup opened later uses
     * that same list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //核算组织
        List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId()  , this.getView().getFormShowParameter().getAppId());
        BasedataEdit accountorgInput = (BasedataEdit) this.getControl("accountorg");
        // Conditions appended to the list returned by getInputQFilters become filters of the
        // lookup list about to open; here only accounting orgs the user has permission for are
        // offered.
        accountorgInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);
            QFilter qfId = new QFilter("id", "in", orgIds);
            qFilters.add(qfId);
        });

        //生产组织的过滤
        BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
        // The manufacturing org lookup needs an accounting org, and without one it shows a tip and
        // cancels so no list opens. It appends to the list filters directly instead of calling
        // getInputQFilters, so the isShowAllNoOrg parameter is not set for this lookup.
        manuorg.addBeforeF7SelectListener(evt ->{
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> qFilters = filterParameter.getQFilters();
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            if(accountorg == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "InputOutputRptPlugin_3", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return;
            } else {
                // Only production orgs the user may use under the chosen accounting org for
                // cad_inputoutputrpt are offered.
                qFilters.add(new QFilter("id", "in",
                        ImportServiceHelper.getUserHasPermProOrgsByAccOrg(Long.valueOf(accountorg.getLong("id")),  "cad_inputoutputrpt", param.getAppId())));
            }
        });

        // 成本中心
        BasedataEdit costcenterInput = (BasedataEdit) this.getControl("costcenter");
        // With no accounting org, cost centers of any permitted accounting org qualify. With one,
        // the helper builds the filter from that org plus any manufacturing orgs chosen.
        costcenterInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);

            DynamicObject accountorg = this.getModel().getDataEntity().getDynamicObject("accountorg");

            QFilter qf;

            // 获取对应成本中心
            if (accountorg == null) {
                qf = new QFilter("accountorg", "in", orgIds);
            } else {
                // 按核算组织及所选生产组织获取成本中心
                DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("manuorg");
                // manuorg holds a collection whose entries reference each chosen org through
                // fbasedataid, and those ids are gathered for the helper.
                List<Long> manuOrgList =  dynamicObjects.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
                qf = CostCenterHelper.getCostCenterByMultFactoryForList(accountorg.getLong("id"), manuOrgList, this.getView().getFormShowParameter().getAppId(), this.getBillEntityId());
            }
            qFilters.add(qf);
            // This is added in both branches, so either source of cost centers is narrowed by the
            // same orgduty condition.
            QFilter finCostCtrQf = new QFilter("orgduty.number", "=", "4");
            qFilters.add(finCostCtrQf);
        });

        // 成本对象
        BasedataEdit costobjectInput = (BasedataEdit) this.getControl("costobject");
        // The cost object lookup uses the most specific choice available. That is the chosen cost
        // center alone, else every cost center of the chosen accounting org, else those of all
        // permitted orgs.
        costobjectInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);

            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject costcenter = dataEntity.getDynamicObject("costcenter");
            QFilter ccIdQF = null;

            if (costcenter == null) {
                DynamicObject accountorg = dataEntity.getDynamicObject("accountorg");
                List<Long> ccIdsList = new ArrayList<>();
                if (accountorg == null) {
                    ccIdsList = getCostCenterIds(orgIds);
                } else {
                    ccIdsList = getCostCenterIds(Long.valueOf(accountorg.getLong("id")));
                }

                ccIdQF = new QFilter("costcenter", "in", ccIdsList);
            } else {
                ccIdQF = new QFilter("costcenter", "=", costcenter.getLong("id"));
            }

            qFilters.add(ccIdQF);
        });

        // 物料
        BasedataEdit materialInput = (BasedataEdit) this.getControl("material");
        // Materials are not filtered by their own fields. Matching cost objects are found first by
        // the most specific choice (cost object, then cost center, then accounting org, then
        // permitted orgs), and only the materials those cost objects reference are offered.
        materialInput.addBeforeF7SelectListener(evt -> {
            List<QFilter> qFilters = getInputQFilters(evt);

            DynamicObject dataEntity = this.getModel().getDataEntity();
            this.getModel().getDataEntity();
            List<Long> ccIdsList = null;
            QFilter ccIdQF = null;
            DynamicObject costobject = dataEntity.getDynamicObject("costobject");
            if (costobject == null) {
                DynamicObject costcenter = dataEntity.getDynamicObject("costcenter");
                if (costcenter == null) {
                    // 如果没选成本中心，获取核算组织的成本中心进行过滤
                    DynamicObject accountorg = dataEntity.getDynamicObject("accountorg");
                    if (accountorg == null) {
                        // 使用当前用户有权限的核算组织的成本中心
                        ccIdsList = getCostCenterIds(orgIds);
                    } else {
                        ccIdsList = getCostCenterIds(Long.valueOf(accountorg.getLong("id")));
                    }
                    ccIdQF = new QFilter("costcenter", "in", ccIdsList);
                } else {
                    ccIdQF = new QFilter("costcenter", "=", costcenter.getLong("id"));
                }
            } else {
                // With a cost object chosen, the query below returns just that object's row, so
                // the lookup offers a single material.
                ccIdQF = new QFilter("id", "=", costobject.getLong("id"));
            }

            // One material id is collected per matching cost object row, and the ids become an
            // in-filter on the material list.
            DynamicObjectCollection coDOC = QueryServiceHelper.query("cad_costobject", "material", new QFilter[]{ccIdQF});
            List<Long> matIds = new ArrayList<>();
            for (DynamicObject coDO : coDOC) {
                matIds.add(Long.valueOf(coDO.getLong("material")));
            }

            QFilter coQF = new QFilter("id", "in", matIds);
            qFilters.add(coQF);
        });

        ReportList control = (ReportList) this.getControl("reportlistap");
        // Drill-down from a report cell builds a filter on cad_factnedoutputbill from the app
        // number and the accounting org. It adds the clicked row's plan number and cost object
        // when present, then opens the matching records as a list in a new main tab. Only
        // totalinqty is made a hyperlink, and only in detail mode.
        control.addHyperClickListener(new HyperLinkClickListener() {
            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                // The accounting org comes from the filter of the last executed query, not the
                // form model, so it matches the rows shown even if the field changed since.
                // verifyQuery guarantees that filter had one.
                FilterInfo filterInfo = rptList.getReportModel().getReportQueryParam().getFilter();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());

                DynamicObject accountorg = filterInfo.getDynamicObject("accountorg");

                QFilter filter = new QFilter("appnum", "=", AppIdHelper.getCurAppNum(getView()));
                filter.and(new QFilter("org", "=", accountorg.getLong("id")));

                String plannum = row.getString("plannum");
                // An empty plan number leaves that condition out, widening the match to every
                // record for the org, app and cost object.
                if (!"".equals(plannum)) {
                    QFilter plannumQF = new QFilter("entryentity.plannedoutput.billno", "=", plannum);
                    filter.and(plannumQF);
                }

                DynamicObject costobject = row.getDynamicObject("costobjectnum");
                if (costobject != null) {
                    QFilter costobjectQF = new QFilter("entryentity.costobject.id", "=", costobject.getPkValue());
                    filter.and(costobjectQF);
                }

                // All matching primary keys are fetched with an empty sort order and -1 as the
                // limit. They go into the link-query collection, while the same filter is also set
                // on the list.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys("cad_factnedoutputbill",
                        new QFilter[]{filter}, "", -1);

                LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
                Iterator<Object> iterator = ids.iterator();
                while (iterator.hasNext()) {
                    linkQueryPkIdCollection.addLinkQueryPkId(iterator.next());
                }

                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cad_factnedoutputbill");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The opened list hides its filter panels, so the user cannot widen it beyond the
                // linked records from that screen.
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);
                showParameter.getListFilterParameter().setFilter(filter);
                showParameter.setLinkQueryPkIdCollection(linkQueryPkIdCollection);
                showParameter.setCustomParam("org", accountorg.getLong("id"));
                showParameter.setHasRight(false);

                showParameter.setCustomParam("source", "HyperLink");

                rptList.getView().showForm(showParameter);
            }
        });
    }

    /**
     * Returns the live QFilter list of the lookup form about to open, so callers narrow the lookup
     * by appending to it. It also sets a custom parameter on that form before returning.
     */
    private List<QFilter> getInputQFilters(BeforeF7SelectEvent evt) {
        ListShowParameter fParameter = (ListShowParameter) evt.getFormShowParameter();
        // 设置isShowAllNoOrg参数为"true"
        fParameter.setCustomParam("isShowAllNoOrg", "true");
        ListFilterParameter filterParameter = fParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();
        return qFilters;
    }

    /**
     * The accounting org default happens only when the request's current org passes the function
     * check. The manufacturing org visibility is then derived from that result, and the plan date
     * range is shown or hidden from the stored detail flag.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();
        IReportView view = this.getView();

        Long orgId = RequestContext.get().getOrgId();
        // 判断orgId是否为核算组织
        boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
        if (isAccounting) {
            // 如果是，就设置默认值
            model.setValue("accountorg", orgId);
            view.updateView("accountorg");
        }

        // This runs after the default is set so manuorg visibility reflects it. It also empties
        // manuorg when the field is shown.
        configManuOrg();

        // 初始化设置 计划投入产出 日期字段
        boolean isshowdetail = (boolean) model.getValue("isshowdetail");
        view.setVisible(isshowdetail, "planneddate");
    }

    /**
     * manuorg is shown only when an accounting org is set and that org has multi-factory enabled.
     * When shown, any earlier selection is cleared; when hidden, its value is left as is. For
     * example, no org hides it, and a multi-factory org shows it empty.
     */
    private void configManuOrg() {
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("accountorg");
        if (org == null) {
            this.getView().setVisible(false, "manuorg");
        } else {
            // 是否支持多厂
            boolean enableMul =  OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
            if (!enableMul) {
                this.getView().setVisible(false, "manuorg");
            } else {
                this.getView().setVisible(true, "manuorg");
                this.getModel().setValue("manuorg", null);
            }
        }
    }

    /**
     * Wraps one org id in a list so both callers share the list overload.
     */
    private List<Long> getCostCenterIds(Long orgId) {
        List<Long> sampleOrgId = new ArrayList<>();
        sampleOrgId.add(orgId);
        return getCostCenterIds(sampleOrgId);
    }

    /**
     * Returns the id of every bos_costcenter whose accountorg is in the given list. No matching
     * rows yield an empty list, which callers still place in an in-filter.
     */
    private List<Long> getCostCenterIds(List<Long> orgIds) {
        QFilter qf = new QFilter("accountorg", "in", orgIds);
        DynamicObjectCollection ccDOC = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{qf});
        List<Long> ccIdsList = new ArrayList<>();

        for (DynamicObject ccDO : ccDOC) {
            ccIdsList.add(Long.valueOf(ccDO.getLong("id")));
        }
        return ccIdsList;
    }

    /**
     * Only the first change-set entry's new value is read. Each lookup filter reads the fields
     * above it, so clearing the dependent fields here keeps earlier picks from contradicting a new
     * parent choice.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        IReportView view = this.getView();
        IDataModel model = this.getModel();

        switch (e.getProperty().getName()) {
            case "isshowdetail":
                // 是否显示明细
                boolean isON = (boolean) newValue;

                // 显示或隐藏计划投入产出日期
                view.setVisible(isON, "planneddate");
                if (isON) {
                    // Turning detail on fills both ends of the plan date range with the current
                    // date and time. Turning it off empties them, so the hidden range holds no
                    // values.
                    model.setValue("planneddate_startdate", new Date());
                    model.setValue("planneddate_enddate", new Date());
                } else {
                    model.setValue("planneddate_startdate", null);
                    model.setValue("planneddate_enddate", null);
                }
                break;
            case "accountorg":
                // 核算组织变化时 清空成本中心、成本对象和物料
                model.setValue("costcenter", null);
                // Reconfiguring here can also clear manuorg when the new org is multi-factory,
                // since its old picks belonged to the previous org.
                configManuOrg();
                model.setValue("costobject", null);
                model.setValue("material", null);
                break;
            case "costcenter":
                // 成本中心变化时 清空成本对象和物料
                model.setValue("costobject", null);
                model.setValue("material", null);
                break;
            case "costobject":
                // 成本对象 清空物料
                model.setValue("material", null);
                break;
            default:
                break;
        }
    }


    /**
     * Without detail, the four plan, status and date columns are removed. The seq and accounting
     * org columns are always frozen. With detail, totalinqty becomes a hyperlink handled by the
     * grid listener. For example, isshowdetail false drops plannum and leaves totalinqty plain.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        List<AbstractReportColumn> cols = e.getColumns();
        // An explicit iterator is used so columns can be removed while the list is walked.
        Iterator<AbstractReportColumn> it = cols.iterator();
        List<String> hideDetailFields = Arrays.asList("plannum", "closeingstatuses", "planneddates", "factneddates");
        List<String> freezeFields = Arrays.asList("seq", "accountorgnum", "accountorgname");
        List<String> hyperlinkFields = new ArrayList<>();
        hyperlinkFields.add("totalinqty");
        boolean isShowDetail = this.getModel().getDataEntity().getBoolean("isshowdetail");
        while (it.hasNext()) {
            ReportColumn reportColumn = (ReportColumn) it.next();
            String key = reportColumn.getFieldKey();
            if (!isShowDetail && hideDetailFields.contains(key)) {
                it.remove();
            }
        }
        for (AbstractReportColumn col : cols) {
            ReportColumn reportColumn = (ReportColumn) col;
            String key = reportColumn.getFieldKey();
            if (freezeFields.contains(key)) {
                reportColumn.setFreeze(true);
            }
            if (isShowDetail && hyperlinkFields.contains(key)) {
                reportColumn.setHyperlink(true);
            }
        }
        // The grid is refreshed after the column changes, then the base handler runs.
        this.getView().updateView("reportlistap");
        super.afterCreateColumn(e);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // The current app number becomes a filter item for the report's data query. The drill-down
        // filters its records by the same app number.
        filter.addFilterItem("appnum", AppIdHelper.getCurAppNum(this.getView()));
    }


    /**
     * Any query without an accounting org is stopped by a business exception. Callers rely on
     * this, including the hyperlink handler reading the org from the query filter.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject accountorg = dataEntity.getDynamicObject("accountorg");
        if (accountorg == null) {
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "InputOutputRptPlugin_4", "macc-cad-report", new Object[0]));
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Each completed query writes one operation log entry with a localized name and
        // description.
        writeLog(ResManager.loadKDString("查询", "InputOutputRptPlugin_1", "macc-cad-report", new Object[0]), ResManager.loadKDString("查询投入产出数据", "InputOutputRptPlugin_2", "macc-cad-report", new Object[0]));
    }

    /**
     * Looks up the app info for getBizAppId and logs its id with the model's entity name through
     * the platform log service.
     */
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);

        AppLogInfo logInfo = buildLogInfo(opName, opDescriotion, AppMetadataCache.getAppInfo(getBizAppId()).getId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * This is static and needs no form. User, org, client type, IP and name come from the current
     * request context, and the time comes from the server time helper. Client type and client name
     * are both filled from getClient.
     */
    public static AppLogInfo buildLogInfo(String opName, String opDescription, String bizAppId, String bizEntityNumber) {
        AppLogInfo logInfo = new AppLogInfo();

        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));

        logInfo.setBizAppID(bizAppId);

        logInfo.setBizObjID(bizEntityNumber);

        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setClientName(RequestContext.get().getClient());

        logInfo.setOpName(opName);

        logInfo.setOpDescription(opDescription);
        return logInfo;
    }

    public String getBizAppId() {
        // Reads from the fixed cad_inputoutputrpt metadata, unlike getBizEntityNumber, which uses
        // the bound model.
        return EntityMetadataCache.getDataEntityType("cad_inputoutputrpt").getAppId();
    }

    public String getBizEntityNumber() {
        // Returns the same value as getBillEntityId.
        return this.getModel().getDataEntityType().getName();
    }
}
