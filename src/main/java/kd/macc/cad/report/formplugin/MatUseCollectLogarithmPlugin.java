/*
 * Adds two behaviours to the material usage collection difference report on top of
 * BaseLogarithmPlugin. The business-org picker is narrowed to the org ids that ImportServiceHelper
 * returns for the chosen accounting org "org", and it is cleared whenever "org" changes, so it
 * never holds ids from an earlier org. Clicking a bill number in the report looks up that bill's
 * id by its number and opens the bill read-only in a new main tab. Each query writes an operation
 * log entry and resets "ishyperlink".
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
 * @Description 材料耗用量归集差异表
 */
public class MatUseCollectLogarithmPlugin extends BaseLogarithmPlugin {

	/**
	 * Created with each plugin instance and used only by afterQuery to write the query log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
		// Runs before the business-org F7 list opens. With no accounting org chosen it shows a tip
		// and cancels, so the list never opens unfiltered. Otherwise it adds an "id in" filter
		// straight into the list filter parameter's own filter list.
		mulbizorgInput.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (CadEmptyUtils.isEmpty( org)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算组织。", "MatUseCollectLogarithmPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
			}else {
				List<Long> bizorgid = ImportServiceHelper.getUserHasPermOrgsByAccOrg(org.getLong("id"));
				QFilter qfId = new QFilter("id", QCP.in,bizorgid);
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(qfId);
			}
		});

		ReportList control = this.getControl("reportlistap");
		// Drill-through from a bill-number cell to the bill it names; clicks on any other column
		// are ignored.
		control.addHyperClickListener(new HyperLinkClickListener() {
			
			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				ReportList rptList = (ReportList) e.getSource();
				DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
				String fieldName = e.getFieldName();
				String formId = "";
				String billno = "";
				// The clicked column decides the target form. For bizbillno the form id comes from
				// the row's srcbilltype. For matcollectbillno it comes from appnum: "SCA" or "sca"
				// gives sca_matusecollect, and any other value, null included, gives
				// aca_matusecollect.
				if("bizbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = row.getString("srcbilltype");
				}
				else if("matcollectbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					if("sca".equalsIgnoreCase(row.getString("appnum"))) {
						formId = "sca_matusecollect";
					}
					else {
						formId = "aca_matusecollect";
					}
					
				}
				else {
					return;
				}
				// An empty number, or a row with no srcbilltype, ends the click with no message.
				if(CadEmptyUtils.isEmpty(billno) || CadEmptyUtils.isEmpty(formId)) {
					return;
				}
				// The bill is found by billno in the chosen form. If several bills share the
				// number, the first returned row's id is opened.
				QFilter allocbillnoQF = new QFilter("billno", "=", billno);
				DynamicObjectCollection allocbill = QueryServiceHelper.query(formId
						, "id", new QFilter[] {allocbillnoQF});
				if(allocbill.isEmpty()) {
					return;
				}
				Long billId = allocbill.get(0).getLong("id");
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setPkId(billId);
				// Opens in view status, so the drilled bill cannot be edited from here.
				bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
				rptList.getView().showForm(bsp);
			}
		});

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		case "org":
			// The business-org choices depend on "org" through the F7 filter above, so a new org
			// clears any earlier choice.
			this.getModel().setValue("mulbizorg", null);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// After each query, log the query under the report's form id and the current app, then set
		// "ishyperlink" to false.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "MatUseCollectLogarithmPlugin_1", "macc-cad-report");
		String checkType = ResManager.loadKDString("材料耗用量归集差异表", "MatUseCollectLogarithmPlugin_2", "macc-cad-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matcollectlogarithm",
				this.getView().getFormShowParameter().getAppId());
		this.getModel().setValue("ishyperlink", Boolean.FALSE);
	}

}
