/*
 * Backs a report form where the user picks an accounting organization, then business
 * organizations, and can click bill numbers in the result grid. The business-organization picker
 * is limited to the ids the permission helper returns for the chosen accounting organization, and
 * changing that organization clears the earlier picks. A hyperlink on bizbillno or
 * factoutputbillno resolves the bill number to an id and opens that bill read-only in a new main
 * tab. Each query writes an operation log and then resets the ishyperlink flag.
 */
package kd.macc.cad.report.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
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
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class FactoutputLogarithmPlugin extends BaseLogarithmPlugin {
    /**
     * Obtained once per plugin instance and used only by afterQuery to record the query in the
     * operation log.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit mulbizorgInput = (BasedataEdit) this.getControl("mulbizorg");
        // Before the mulbizorg list opens, an accounting organization must be set; if it is not,
        // the list is cancelled with a tip.
        mulbizorgInput.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (CadEmptyUtils.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "FactoutputLogarithmPlugin_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
            } else {
                // The permission helper here takes only the accounting organization id, with no
                // entity id or app id.
                List<Long> bizorgid = ImportServiceHelper.getUserHasPermOrgsByAccOrg(org.getLong("id"));
                // Appended to the list's existing filters so other restrictions remain in force.
                QFilter qfId = new QFilter("id", "in", bizorgid);
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(qfId);
            }
        });

        ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(new HyperLinkClickListener() {

            @Override
            public void hyperLinkClick(HyperLinkClickEvent e) {
                ReportList rptList = (ReportList) e.getSource();
                DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
                String fieldName = e.getFieldName();
                String formId = "";
                String billno = "";
                // For bizbillno the form to open comes from the row's srcbilltype, so rows can
                // link to different bill types; factoutputbillno always opens
                // cad_factnedoutputbill, and any other column returns.
                if ("bizbillno".equals(fieldName)) {
                    billno = row.getString(fieldName);
                    formId = row.getString("srcbilltype");
                } else if ("factoutputbillno".equals(fieldName)) {
                    billno = row.getString(fieldName);
                    formId = "cad_factnedoutputbill";
                } else {
                    return;
                }
                // A blank bill number ends the handler before any query is made.
                if (CadEmptyUtils.isEmpty(billno)) {
                    return;
                }
                //根据单据编号查询单据ID
                QFilter allocbillnoQF = new QFilter("billno", "=", billno);
                // The id is found by bill number in the target form; no match opens nothing, and
                // with several matches the first row wins.
                DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id", new QFilter[]{allocbillnoQF});
                if (allocbill.isEmpty()) {
                    return;
                }
                Long billId = allocbill.get(0).getLong("id");
                //单据表单
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId(formId);
                // Opened in a new main tab with view status, so the bill is shown read-only
                // alongside the report.
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setPkId(billId);
                bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
                rptList.getView().showForm(bsp);
            }

        });

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            // Business organizations chosen under the previous accounting organization no longer
            // fit the picker's filter, so they are cleared; other fields need no reaction.
            case "org":
                this.getModel().setValue("mulbizorg", null);
                break;
        }
    }
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);

        // 记录操作日志
        String opType = ResManager.loadKDString("查询", "FactoutputLogarithmPlugin_1", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("完工产量归集差异表", "FactoutputLogarithmPlugin_2", "macc-cad-report", new Object[0]);
        // The log entry carries the report form id and the app the report was opened under.
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_factoutputlogarithm", this.getView().getFormShowParameter().getAppId());

        // The ishyperlink flag is set back to false after every query, once the log has been
        // written.
        getModel().setValue("ishyperlink", Boolean.FALSE);
    }
}
