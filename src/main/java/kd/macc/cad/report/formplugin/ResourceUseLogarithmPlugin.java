/*
 * Adds three behaviours to the resource usage quantity collection difference report on top of
 * BaseLogarithmPlugin. The business-org F7 only offers production org ids permitted for the chosen
 * accounting org, entity and app, and it is reset whenever "org" changes. Clicking a bizbillno or
 * resourceusebillno cell finds the bill id by billno and opens that bill read-only in a new main
 * tab. After each query an operation log entry is written and "ishyperlink" is reset. When the
 * report runs under the aca app, three quantity columns are hidden as the columns are built.
 */
package kd.macc.cad.report.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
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
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.ColumnHideHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 资源耗用数量归集差异表
 *
 */
public class ResourceUseLogarithmPlugin extends BaseLogarithmPlugin {

	/**
	 * Used only by afterQuery for the query log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
		// Cancels the org F7 with a tip while no accounting org is set. Otherwise it appends an
		// "id in" filter of permitted production orgs to the list's filter list.
		mulbizorgInput.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (CadEmptyUtils.isEmpty( org)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择核算组织。", "ResourceUseLogarithmPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
			}else {
				List<Long> bizorgid = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),this.getBillEntityId(),this.getView().getFormShowParameter().getAppId());
				QFilter qfId = new QFilter("id", QCP.in,bizorgid);
				List<QFilter> qFilters = filterParameter.getQFilters();
				qFilters.add(qfId);
			}
		});

		ReportList control = this.getControl("reportlistap");
		// Maps the clicked column to a form and bill number, then opens the first bill whose
		// billno matches.
		control.addHyperClickListener(new HyperLinkClickListener() {
			
			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				ReportList rptList = (ReportList) e.getSource();
				DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
				String fieldName = e.getFieldName();
				String formId = "";
				String billno = "";
				// bizbillno takes its form from srcbilltype on the row. resourceusebillno always
				// targets sca_resourceuse, whatever the app.
				if("bizbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = row.getString("srcbilltype");
				}
				else if("resourceusebillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = "sca_resourceuse";
				}
				else {
					return;
				}
				// Empty numbers are ignored without a message. formId is not checked before the
				// query.
				if(CadEmptyUtils.isEmpty(billno)) {
					return;
				}
				QFilter allocbillnoQF = new QFilter("billno", QCP.equals, billno);
				DynamicObjectCollection allocbill = QueryServiceHelper.query(formId
						, "id", new QFilter[] {allocbillnoQF});
				if(allocbill.isEmpty()) {
					return;
				}
				// When several bills share a number, only the first returned id is used.
				Long billId = allocbill.get(0).getLong("id");
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				bsp.setPkId(billId);
				// The bill opens in view status in a new main tab, so it cannot be edited from the
				// report.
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
			// The business-org list is filtered by "org", so earlier choices are dropped when it
			// changes.
			this.getModel().setValue("mulbizorg", null);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Logs the query under cad_resourceuselogarithm and the current app, then sets
		// "ishyperlink" to false.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "ResourceUseLogarithmPlugin_1", "macc-cad-report");
		String checkType = ResManager.loadKDString("资源耗用数量归集差异表", "ResourceUseLogarithmPlugin_2", "macc-cad-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_resourceuselogarithm",
				this.getView().getFormShowParameter().getAppId());
		this.getModel().setValue("ishyperlink", Boolean.FALSE);
	}
	
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
    	String appnum = showParameter.getAppId();
    	List<String> hdieFields = Arrays.asList("completqty","factuse","factbatch");
    	// aca应用下隐藏以上列
		if ("aca".equalsIgnoreCase(appnum)) {
			List<AbstractReportColumn> columns = e.getColumns();
			ColumnHideHelper.setColumnHide(hdieFields, columns);
		}
	}

}
