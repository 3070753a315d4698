/*
 * Drives a cost update query report whose query panel is keyed by an update request bill. Picking
 * a bill in billno loads that cad_costupdatenew record and copies its source cost type, target
 * cost type and update time into the panel. The currency field follows the target cost type both
 * when data is first bound and when that field changes. The billno picker is narrowed by whichever
 * cost types are already set, and both cost-type pickers are limited by a filter from
 * CostTypeHelper. A query is allowed only when billno is filled; an operation log is then written,
 * and a logging failure does not block the query.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class CostUpdateRptPlugin extends AbstractReportFormPlugin {

	// 记录操作日志
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/**
	 * Receives the error message when writing the operation log fails in verifyQuery.
	 */
	private Log logger = LogFactory.getLog(CostUpdateRptPlugin.class);

	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit billno = (BasedataEdit) this.getControl("billno");
		// A cost type adds a filter only when it is non-null with a non-zero id; setQFilters then
		// installs this new list, so with neither type set the picker gets an empty filter list.
		billno.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			DynamicObject targCostType = getModel().getDataEntity().getDynamicObject("targetcosttype");
			DynamicObject srcCostType = getModel().getDataEntity().getDynamicObject("srccosttype");
			List<QFilter> filters = new ArrayList<QFilter>();
			if (srcCostType != null && srcCostType.getLong("id") != 0) {
				filters.add(new QFilter("srccosttype", "=", srcCostType.getPkValue()));
			}

			if (targCostType != null && targCostType.getLong("id") != 0) {
				filters.add(new QFilter("targetcosttype", "=", targCostType.getPkValue()));
			}

			filterParameter.setQFilters(filters);
		});

		// 目标成本类型
		BasedataEdit targetCostType = (BasedataEdit) this.getControl("targetcosttype");
		targetCostType.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// The cost-type filter is appended to the list's existing filters, and the source cost
			// type picker below does the same.
			filterParameter.getQFilters().add(CostTypeHelper.getScaCostType());
		});

		// 源成本类型
		BasedataEdit srcCostType = (BasedataEdit) this.getControl("srccosttype");
		srcCostType.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			filterParameter.getQFilters().add(CostTypeHelper.getScaCostType());
		});

		// 物料控制
		BasedataEdit mat = (BasedataEdit) this.getControl("querymaterial");
		mat.addBeforeF7SelectListener(evt -> {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Passes the custom parameter isShowAllNoOrg with the string value "true" to the
			// material list form.
			listShowParameter.setCustomParam("isShowAllNoOrg", "true");
		});
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		// Despite the variable name, this reads the update request bill; when it is empty the user
		// is told to fill it and false stops the query.
		DynamicObject costType = getModel().getDataEntity().getDynamicObject("billno");
		if (costType == null) {
			getView().showTipNotification(
					ResManager.loadKDString("请填写更新申请单单号", "CostUpdateRptPlugin_0", "macc-cad-report", new Object[0]));
			return false;
		}

		// Logging is wrapped so that any exception is only written to the logger and the query
		// still goes on to the base verification.
		try {
			// 记录操作日志
			WriteLogUtils.writeLog(logService, RequestContext.get(),
					ResManager.loadKDString("报表查询", "CostUpdateRptPlugin_1", "macc-cad-report", new Object[0]),
					ResManager.loadKDString("成本更新查询", "CostUpdateRptPlugin_2", "macc-cad-report", new Object[0]),
					"cad_costupdatequeryrpt", this.getModel());
		} catch (Exception e) {
			logger.error("+++++成本更新查询报表写操作日志错误" + e.getMessage());
		}

		return super.verifyQuery(queryParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		switch (e.getProperty().getName()) {
		case "targetcosttype":
			updateCurrency();
			break;
		// Choosing or clearing the update request bill refills the panel from that bill.
		case "billno":
			initQueryBanel();
			break;
		default:
			break;
		}
	}

	private void updateCurrency() {
		DynamicObject costType = getModel().getDataEntity().getDynamicObject("targetcosttype");
		// A missing target cost type, or one without a currency, clears the currency field to
		// null.
		DynamicObject currency = Optional.ofNullable(costType).map(s -> s.getDynamicObject("currency")).orElse(null);
		getModel().setValue("currency", currency);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Running the sync after binding makes the initial currency match the initial target cost
		// type.
		updateCurrency();
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
	}

	private void initQueryBanel() {
		DynamicObject billno = this.getModel().getDataEntity().getDynamicObject("billno");
		// When the bill is cleared, both cost types are emptied and updatetime is reset to the
		// current time.
		if (billno == null) {
			getModel().setValue("targetcosttype", null);
			getModel().setValue("srccosttype", null);
			getModel().setValue("updatetime", new Date());
		} else {
			// Loads the full update request record by its primary key so its cost types and update
			// time can be copied into the panel.
			DynamicObject updatebillinfo = BusinessDataServiceHelper.loadSingle(billno.getPkValue(),
					"cad_costupdatenew");
			getModel().setValue("targetcosttype", updatebillinfo.getDynamicObject("targetcosttype"));
			getModel().setValue("srccosttype", updatebillinfo.getDynamicObject("srccosttype"));
			getModel().setValue("updatetime", updatebillinfo.getDate("updatetime"));
		}

	}
}
