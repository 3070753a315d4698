/*
 * Drives the quantity variance report, which the collection check report opens from its
 * numabnormal column. It inherits packageData and afterBindData from that parent, so drill-through
 * params fill its filters, and it registers its own pickers and hyperlink handling. The
 * accounting-org picker is limited to the orgs OrgHelper returns for this entity and app, and the
 * business-org picker is filtered as in the parent. A link on bizbillno opens the row's source
 * bill; a link on costbillno opens the cost bill for target codes A to E. Validation runs the
 * parent's checks and then a must-input check, and each query is logged and then clears
 * ishyperlink.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class CollectionQuantityVarianceRptPlugin extends CollectionCheckRptPlugin {
    /**
     * A separate instance for this class's afterQuery, because the parent's field is private.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        // The entity name, app id and allowed accounting orgs are computed once here and captured
        // by the listeners, so the org list reflects what was allowed when the form registered its
        // listeners.
        String entityName = getBillEntityId();
        String appID = this.getView().getFormShowParameter().getAppId();
        List<Long> orgIds = OrgHelper.getCurrAccountOrg(entityName, appID);

        BasedataEdit orgInput = this.getControl("org");
        orgInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            // Limits the accounting-org list to the ids fetched above; an empty list offers no
            // orgs.
            QFilter qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        });

        BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
        // Same rule as the parent's picker: with no accounting org it cancels with a tip,
        // otherwise it keeps enabled production orgs that the user may access under that org.
        mulbizorgInput.addBeforeF7SelectListener(evt -> {
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification( ResManager.loadKDString("请选择核算组织。", "CollectionQuantityVarianceRptPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
                return ;
            }
            QFilter filter = new QFilter("enable", "=", true);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(filter);
            // Only the production orgs the user may access under the chosen accounting org.
            qFilters.add(new QFilter("id", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
                    entityName, appID)));
        });

        // Holds the same app id as appID and decides between the sca and aca material collection
        // forms for code E.
        String appNum=this.getView().getFormShowParameter().getAppId();
        ReportList control = this.getControl("reportlistap");
        control.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList)e.getSource();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                String fieldName = e.getFieldName();

                String formId = "";
                // The bill number is read from the clicked column itself, so it is the business
                // bill number for bizbillno and the cost bill number for costbillno.
                String billno = row.getString(fieldName);
                String targetBillType = row.getString("targetbill");
                // For bizbillno the row's srcbilltype is used directly as the form id. For
                // costbillno the target code picks the form, and any other column or code does
                // nothing.
                if ("bizbillno".equals(fieldName)) {
                    formId = row.getString("srcbilltype");
                } else if ("costbillno".equals(fieldName) && "A".equals(targetBillType)) {
                    formId = "cad_costobject";
                } else if ("costbillno".equals(fieldName) && "B".equals(targetBillType)) {
                    formId = "cad_plannedoutputbill";
                } else if ("costbillno".equals(fieldName) && "C".equals(targetBillType)) {
                    formId = "cad_factnedoutputbill";
                } else if ("costbillno".equals(fieldName) && "D".equals(targetBillType)) {
                    formId = "sca_resourceuse";
                } else if ("costbillno".equals(fieldName) && "E".equals(targetBillType)) {
                    // Under the sca app, code E opens sca_matusecollect; under any other app it
                    // opens aca_matusecollect.
                    if ("sca".equals(appNum)) {
                        formId = "sca_matusecollect";
                    } else {
                        formId = "aca_matusecollect";
                    }
                } else {
                    return;
                }

                QFilter allocbillnoQF = new QFilter("billno", "=", billno);
                // These two log forms are looked up by xbillno instead of billno.
                if ("pom_xmftorderlog".equals(formId) || "om_xmftorderlog".equals(formId)) {
                    allocbillnoQF = new QFilter("xbillno", "=", billno);
                }
                // For these split log forms the cell value is treated as the primary key. It is
                // parsed as a long and opened modally in view state, with no lookup.
                if ("pom_mftorder_splitlog".equals(formId) || "om_mftorder_splitog".equals(formId)) {
                    BaseShowParameter bsp = new BaseShowParameter();
                    bsp.setFormId(formId);
                    bsp.getOpenStyle().setShowType(ShowType.Modal);
                    bsp.setPkId(Long.parseLong(billno));
                    bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                    rptList.getView().showForm(bsp);
                    return;
                }
                // The form's id is looked up by bill number. If nothing matches, the click does
                // nothing; if several rows match, the first id is opened.
                DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id", new QFilter[]{allocbillnoQF});
                if (allocbill.isEmpty()) {
                    return;
                }
                Long billId = allocbill.get(0).getLong("id");

                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId(formId);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(billId);
                bsp.setStatus(OperationStatus.VIEW);
                bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                rptList.getView().showForm(bsp);
                return;
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("org".equals(propertyName)) {
            getModel().setValue("mulbizorg", null);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The parent check throws KDBizException when org, business orgs, target bill or dates are
        // missing, but its boolean result is not used. The outcome here rests on verifyMustInput
        // over the five listed fields, and a false result shows a tip and blocks the query.
        super.verifyQuery(queryParam);
        List<String> pros = Lists.newArrayList(new String[] {"org", "mulbizorg", "multargetbill", "startdate", "enddate"});
        boolean isPass = CalcRptHelper.verifyMustInput(queryParam, pros);
        if (!isPass) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写必填内容。", "CollectionQuantityVarianceRptPlugin_1", "macc-cad-report", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        String opType = ResManager.loadKDString("查询", "CollectionQuantityVarianceRptPlugin_5", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("数量差异表", "CollectionQuantityVarianceRptPlugin_6", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType,
                "cad_collectquantityvarrpt", this.getView().getFormShowParameter().getAppId());
        // After a query the ishyperlink flag, which drill-through params set to true, goes back to
        // false.
        this.getModel().setValue("ishyperlink",false);
    }
}
