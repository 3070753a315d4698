/*
 * Adds two behaviours to the planned output collection difference report on top of
 * BaseLogarithmPlugin. The business-org picker only offers production org ids that
 * ImportServiceHelper allows for the chosen accounting org, this form's entity id and the current
 * app id, and it is cleared when "org" changes. Clicking a bill-number cell finds the target
 * record's id and opens it read-only in a new main tab. The lookup key depends on the target form.
 * Each query writes an operation log entry and resets "ishyperlink".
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 计划产量归集差异表
 */
public class PlannedOutputLogarithmPlugin extends BaseLogarithmPlugin {
	/**
	 * Used only by afterQuery to write the query log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
		// With no accounting org chosen, the F7 list is cancelled with a tip. Otherwise the
		// permitted-org "id in" filter is added to the list's own filter list. Unlike the plain
		// org lookup, this one also passes the bill entity id and the app id.
		mulbizorgInput.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (CadEmptyUtils.isEmpty( org)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算组织。", "PlannedOutputLogarithmPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
			}else {
				List<Long> bizorgid = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
				QFilter qfId = new QFilter("id", QCP.in,bizorgid);
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(qfId);
			}
		});

		ReportList control = this.getControl("reportlistap");
		// Drill-through from bizbillno or plannedoutputbillno cells. Clicks on any other column
		// return at once.
		control.addHyperClickListener(new HyperLinkClickListener() {
			
			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				ReportList rptList = (ReportList) e.getSource();
				DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
				String fieldName = e.getFieldName();
				String formId = "";
				String billno = "";
				// bizbillno takes its target form from the row's srcbilltype. plannedoutputbillno
				// always opens cad_plannedoutputbill.
				if("bizbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = row.getString("srcbilltype");
				}
				else if("plannedoutputbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = "cad_plannedoutputbill";
					
				}
				else {
					return;
				}
				// Only the number is checked for emptiness here; formId is not.
				if(CadEmptyUtils.isEmpty(billno)) {
					return;
				}
				QFilter qFilter = null;
				// For the two split-log forms, the shown number is the log record's id itself, so
				// it must be a plain decimal string. Long.parseLong throws on anything else, for
				// example "123" gives id 123, but "A-1" fails.
				if ("pom_mftorder_splitlog".equals(formId) || "om_mftorder_splitog".equals(formId)) {// 单号即为日志id
					qFilter = new QFilter("id", QCP.equals, Long.parseLong(billno));
				} else {
					// For the two order-log forms, the number is matched against xbillno. Every
					// other form is matched on billno.
					if ("pom_xmftorderlog".equals(formId) || "om_xmftorderlog".equals(formId)) {// 按xbillno查询
						qFilter = new QFilter("xbillno", QCP.equals, billno);
					} else {
						qFilter = new QFilter("billno", QCP.equals, billno);
					}
				}
				DynamicObjectCollection allocbill = QueryServiceHelper.query(formId,
						"id", new QFilter[] {qFilter});
				if(allocbill.isEmpty()) {
					return;
				}
				// If several records match, only the first returned id is opened.
				Long billId = allocbill.get(0).getLong("id");
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setPkId(billId);
				bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
				rptList.getView().showForm(bsp);
			}
		});
	}

	/**
	 * Clearing mulbizorg keeps the business orgs consistent with the filter built from the current
	 * "org".
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		case "org":
			this.getModel().setValue("mulbizorg", null);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Writes the query log for cad_plannedoutputlogarith and the current app, then sets
		// "ishyperlink" to false.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "PlannedOutputLogarithmPlugin_1", "macc-cad-report");
		String checkType = ResManager.loadKDString("计划产量归集差异表", "PlannedOutputLogarithmPlugin_2", "macc-cad-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_plannedoutputlogarith",
				this.getView().getFormShowParameter().getAppId());
		this.getModel().setValue("ishyperlink", Boolean.FALSE);
	}

}
