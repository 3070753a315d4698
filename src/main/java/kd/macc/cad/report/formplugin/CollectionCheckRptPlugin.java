/*
 * Drives a collection check summary report with drill-down links. The business-org picker offers
 * only enabled production orgs that the user may access under the chosen accounting org, and
 * changing the accounting org clears that choice. Query filters are validated before the report
 * runs, and each query is logged. Clicking a detail cell opens a drill-down report in a new tab,
 * chosen from the row's target bill code or, for the numabnormal column, the quantity variance
 * report. Subtotal and total rows lose their links in packageData. When this report is itself
 * opened by a drill-through, afterBindData copies the passed custom params into its filter fields.
 */
package kd.macc.cad.report.formplugin;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.service.ServiceFactory;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;

public class CollectionCheckRptPlugin extends BaseLogarithmPlugin {
    /**
     * Used only by afterQuery to record each query; subclasses cannot reach it because it is
     * private.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    protected String getBillEntityId() {
        // The name of the model's data entity type, passed as the permission entity when fetching
        // the production orgs the user may see.
        return this.getView().getModel().getDataEntityType().getName();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
        // Before the business-org list opens, it is cancelled with a tip if no accounting org is
        // set. Otherwise two filters are appended to the list's own QFilters: enabled only, and id
        // among the permitted production orgs.
        mulbizorgInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择核算组织。", "CollectionCheckRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return ;
            }
            QFilter qfId = new QFilter("enable", "=", true);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
            // Only the production orgs the user may access under the chosen accounting org.
            qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                    getBillEntityId(), this.getView().getFormShowParameter().getAppId())));
        });

        ReportList control = this.getControl("reportlistap");
        IReportView view = this.getView();
        control.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList)e.getSource();

                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                String fieldName = e.getFieldName();

                String entrybizorgname = row.getString("entrybizorgname");

                // Both labels are localized before the comparison. A row whose entrybizorgname
                // equals either label is a subtotal or total row, and clicking it shows a tip
                // instead of drilling down.
                if (!ResManager.LoadKDString(ResManager.loadKDString("合计", "CollectionCheckRptPlugin_1", "macc-cad-report", new Object[0]), "macc-cad-report").equals(entrybizorgname)
                        && !ResManager.LoadKDString(ResManager.loadKDString("总计", "CollectionCheckRptPlugin_2", "macc-cad-report", new Object[0]), "macc-cad-report").equals(entrybizorgname)) {
                    Long entryorg = row.getDynamicObject("entryorg").getLong("id");
                    Long entrybizorg = row.getDynamicObject("entrybizorg").getLong("id");
                    // An empty transaction type id maps to 0L; otherwise the string is parsed as a
                    // long.
                    Long transactiontypeid = CadEmptyUtils.isEmpty(row.getString("transactiontypeid"))?0l:Long.parseLong(row.getString("transactiontypeid"));
                    String targetbill = row.getString("targetbill");
                    String sourcebill = row.getString("sourcebilltype");
                    Date startdate = (Date) getModel().getValue("startdate");
                    Date enddate = (Date) getModel().getValue("enddate");

                    String formId = "";
                    // Target codes A to E choose the logarithm report used by the contentabnormal
                    // column. Any other code ends the click here, before fieldName is checked, so
                    // even a numabnormal click on such a row does nothing.
                    if("A".equals(targetbill)) {
                        formId = "cad_costobjectlogarithm";
                    } else if("B".equals(targetbill)) {
                        formId = "cad_plannedoutputlogarith";
                    } else if("C".equals(targetbill)) {
                        formId = "cad_factoutputlogarithm";
                    } else if("D".equals(targetbill)) {
                        formId = "cad_resourceuselogarithm";
                    } else if("E".equals(targetbill)) {
                        formId = "cad_matcollectlogarithm";
                    } else {
                        return;
                    }
                    ReportShowParameter showParameter = new ReportShowParameter();
                    ReportQueryParam queryParam = new ReportQueryParam();
                    // The keys match the ones afterBindData reads on the opened report: org,
                    // mulbizorg, multargetbill, startdate, enddate and ishyperlink. Setting
                    // ishyperlink to true marks the opened report as reached through a link; the
                    // dates come from this report's own filter, not from the row.
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("org", entryorg);
                    // Wrapped as a one-element list because the target's mulbizorg is
                    // multi-select; afterBindData turns it back into an array.
                    map.put("mulbizorg", Collections.singletonList(entrybizorg));
                    map.put("multargetbill", targetbill);
                    map.put("transactiontypeid", transactiontypeid);
                    map.put("sourcebill", sourcebill);
                    map.put("startdate", startdate);
                    map.put("enddate", enddate);
                    map.put("ishyperlink", true);
                    // A numabnormal click replaces the form id with the quantity variance report,
                    // whose plugin extends this class and so reads these params. A contentabnormal
                    // click keeps the form chosen from targetbill. Clicks on any other column do
                    // nothing.
                    if ("numabnormal".equals(fieldName)) {
                        formId = "cad_collectquantityvarrpt";
                        showParameter.setFormId(formId);
                        showParameter.setCustomParams(map);
                        showParameter.setQueryParam(queryParam);
                        showParameter.setHasRight(true);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        rptList.getView().showForm(showParameter);
                        return;
                    } else if ("contentabnormal".equals(fieldName)) {
                        showParameter.setFormId(formId);
                        showParameter.setCustomParams(map);
                        showParameter.setQueryParam(queryParam);
                        showParameter.setHasRight(true);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        rptList.getView().showForm(showParameter);
                    } else {
                        return;
                    }
                } else {
                    // Reached only for subtotal and total rows. packageData normally strips their
                    // links, so this tip covers any click that still arrives.
                    view.showTipNotification(ResManager.loadKDString("合计行的数量异常为总数，不能通过链接查看数量差异表。", "CollectionCheckRptPlugin_3", "macc-cad-report", new Object[0]));
                    return;
                }
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only a change to org has an effect; every other property falls through unchanged.
        switch (propertyName) {
            case "org":
                // The business-org picker is filtered by the accounting org, so orgs chosen under
                // the old accounting org are cleared rather than kept.
                getModel().setValue("mulbizorg", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Rows without an entrybizorgname property are left untouched, and ordinary rows keep
        // their links.
        if (evt.getRowData() != null && evt.getRowData().containsProperty("entrybizorgname")) {
            String entryBizOrgName = evt.getRowData().getString("entrybizorgname");
            if (!ResManager.LoadKDString(ResManager.loadKDString("合计", "CollectionCheckRptPlugin_1", "macc-cad-report", new Object[0]), "macc-cad-report").equals(entryBizOrgName)
                    && !ResManager.LoadKDString(ResManager.loadKDString("总计", "CollectionCheckRptPlugin_2", "macc-cad-report", new Object[0]), "macc-cad-report").equals(entryBizOrgName)) {
                return;
            } else {
                // The current column's field key is added to the no-link set, so this cell of a
                // subtotal or total row renders as plain text.
                evt.getNoLinkKey().add(((ReportColumn) evt.getSource()).getFieldKey());
            }
        }
    }

    /**
     * 从集合汇总列表穿透过来取值
     */
    @Override
    public void afterBindData(EventObject e) {
        ReportShowParameter showParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();

        // With no org in the custom params, the report was opened directly, so the filters are
        // left as the user set them.
        if(customParams.get("org") == null) {
            return;
        }

        // org is set before mulbizorg. If this change raises propertyChanged, it clears mulbizorg,
        // and the assignment below then restores the business orgs.
        this.getModel().setValue("org",customParams.get("org"));

        // The passed list is converted through JSONArray into an Object[] for the multi-select
        // field; for example, a list holding 1001 becomes the array {1001}.
        JSONArray jsonArray = JSONArray.fromObject(customParams.get("mulbizorg"));
        Object[] mulbizorgs = (Object[]) JSONArray.toArray(jsonArray);
        this.getModel().setValue("mulbizorg", mulbizorgs);

        this.getModel().setValue("multargetbill",customParams.get("multargetbill"));
        this.getModel().setValue("startdate",customParams.get("startdate"));
        this.getModel().setValue("enddate",customParams.get("enddate"));
        this.getModel().setValue("ishyperlink",customParams.get("ishyperlink"));
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Each query is logged with a localized operation type and report name, the entity key
        // cad_collectioncheck and the current app id.
        String opType = ResManager.loadKDString("查询", "CollectionCheckRptPlugin_4", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("归集对数汇总表", "CollectionCheckRptPlugin_5", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType,
                "cad_collectioncheck", this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in this order: accounting org, business orgs, target bill, then both dates.
        // Each failure throws KDBizException with a message instead of returning false, and only a
        // fully filled filter reaches the base class check.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        if(org == null){
            throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "CollectionCheckRptPlugin_6", "macc-cad-report", new Object[0]));
        }

        DynamicObjectCollection mulbizorg = filter.getDynamicObjectCollection("mulbizorg");
        // A null or empty business-org collection falls to the else branch and throws before the
        // target bill or dates are checked.
        if(mulbizorg!=null && mulbizorg.size()>0){
            String multargetbill = filter.getString("multargetbill");
            if(CadEmptyUtils.isEmpty(multargetbill)){
                throw new KDBizException(ResManager.loadKDString("请选择成本目标单据。", "CollectionCheckRptPlugin_8", "macc-cad-report", new Object[0]));
            }
            Date startdate = filter.getDate("startdate");
            Date enddate = filter.getDate("enddate");
            if(startdate == null || enddate == null){
                throw new KDBizException(ResManager.loadKDString("请选择日期范围。", "CollectionCheckRptPlugin_9", "macc-cad-report", new Object[0]));
            }
            return super.verifyQuery(queryParam);
        } else {
            throw new KDBizException(ResManager.loadKDString("请选择业务组织。", "CollectionCheckRptPlugin_7", "macc-cad-report", new Object[0]));
        }
    }
}
