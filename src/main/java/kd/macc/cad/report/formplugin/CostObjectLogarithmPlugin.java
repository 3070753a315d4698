/*
 * Backs a report form where the user picks an accounting organization, then business
 * organizations, and can click bill numbers in the result grid. The business-organization picker
 * is limited to organizations the helper permits under the chosen accounting organization, and
 * changing that organization clears the earlier picks. A hyperlink on either bill-number column
 * looks up the bill id by its number and opens the bill read-only in a new main tab. After each
 * query the plugin writes an operation log and resets the ishyperlink flag. When the report runs
 * under app "aca", it hides the bizstatus column.
 */
package kd.macc.cad.report.formplugin;

import java.util.Collections;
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
 * 成本对象对数
 * 
 *
 */
public class CostObjectLogarithmPlugin extends BaseLogarithmPlugin {
	
	/**
	 * Obtained once per plugin instance and used only by afterQuery to record the query in the
	 * operation log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mulbizorgInput = (BasedataEdit) this.getControl("mulbizorg");
		// Runs before the mulbizorg selection list opens; an accounting organization must be
		// chosen first, otherwise the list is cancelled and a tip is shown.
		mulbizorgInput.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (CadEmptyUtils.isEmpty(org)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择核算组织。", "CostObjectLogarithmPlugin_0",
								"macc-cad-report", new Object[0]));
				evt.setCancel(true);
			} else {
				// The helper takes the accounting organization id, this report's entity id and the
				// app id, and returns the organization ids allowed for the current user.
				List<Long> bizorgid = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
						this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

				// The id filter is appended to the list's existing filters rather than replacing
				// them, so other restrictions on the list still apply.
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
				// Only two columns react to clicks: for bizbillno the target form comes from the
				// row's own srcbilltype, so each row can open a different bill type; other columns
				// return at once.
				if ("bizbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = row.getString("srcbilltype");
				} else if ("costobjectbillno".equals(fieldName)) {
					billno = row.getString(fieldName);
					formId = "cad_costobject";
				} else {
					return;
				}
				// A blank bill number in the clicked cell ends the handler without a query.
				if (CadEmptyUtils.isEmpty(billno)) {
					return;
				}
				// 根据单据编号查询单据ID
				QFilter allocbillnoQF = new QFilter("billno", "=", billno);
				// The bill number is resolved to an id by querying the target form; if several
				// bills share the number, the first row returned is opened.
				DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id",
						new QFilter[] { allocbillnoQF });
				if (allocbill.isEmpty()) {
					return;
				}
				Long billId = allocbill.get(0).getLong("id");
				// 单据表单
				BaseShowParameter bsp = new BaseShowParameter();
				bsp.setFormId(formId);
				// The bill opens in a new main tab in view status, so the report's tab stays open
				// and the bill cannot be edited from this link.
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
		// Earlier mulbizorg picks were filtered against the old accounting organization, so they
		// are cleared whenever org changes.
		case "org":
			this.getModel().setValue("mulbizorg", null);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		
		// 记录操作日志
		String opType = ResManager.loadKDString("查询", "CostObjectLogarithmPlugin_1", "macc-cad-report",
				new Object[0]);
		String checkType = ResManager.loadKDString("成本核算对象归集差异表", "CostObjectLogarithmPlugin_2",
				"macc-cad-report", new Object[0]);
		// The log entry is tagged with the report form id and the app the report was opened under.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_costobjectlogarithm",this.getView().getFormShowParameter().getAppId());

		
		// The ishyperlink flag is set back to false after every query.
		getModel().setValue("ishyperlink", Boolean.FALSE);
	}

	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		super.afterCreateColumn(e);
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		String appnum = showParameter.getAppId();
		List<String> hdieFields = Collections.singletonList("bizstatus");
		// The app id is compared case-insensitively; for "aca" the bizstatus column is hidden, and
		// under any other app all columns stay visible.
		if ("aca".equalsIgnoreCase(appnum)) {
			List<AbstractReportColumn> columns = e.getColumns();
			ColumnHideHelper.setColumnHide(hdieFields, columns);
		}

	}

}
