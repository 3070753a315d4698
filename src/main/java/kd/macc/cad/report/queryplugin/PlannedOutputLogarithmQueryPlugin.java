/*
 * Serves the planned output collection reconciliation report. query copies the report filter into
 * the LogarithmParam kept by this instance, queryData turns it into a QFilter, and LogarithmHelper
 * returns the DataSet using the inner-system set from OldCollectConfigHelper. A sourcebill filter
 * item narrows that DataSet again by source bill type and transaction type. init must run before
 * queryData, because queryData reads only what init stored in the shared param.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划产量归集对数查询报表插件
 */
public class PlannedOutputLogarithmQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(PlannedOutputLogarithmQueryPlugin.class);
	
	/**
	 * Joins the runtime class name and the method name, so a subclass gets its own key; for
	 * example kd.macc.cad.report.queryplugin.PlannedOutputLogarithmQueryPlugin.queryData.
	 */
	protected String getAlgoKey(String method) {
		return this.getClass().getName() + "." + method;
	}
	private LogarithmParam logarithmParam;
	
	public PlannedOutputLogarithmQueryPlugin() {
		this.logarithmParam = new LogarithmParam();
	}
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		logger.info("计划产量归集对数报表查询开始！");
		FilterInfo filter = queryParam.getFilter();
		init(filter);
		DataSet dataSet = queryData();
		// Narrowing happens only if a sourcebill item exists; an empty value then matches rows
		// whose source bill type is null.
		FilterItemInfo item = filter.getFilterItem("sourcebill");
		if (item != null) {
			String sourceBill = filter.getString("sourcebill");
			Long transactionId = filter.getLong("transactiontypeid");

			Map<String, Object> filterParams = new HashMap<String, Object>(2);
			filterParams.put("sourceBillParam", sourceBill);
			// The source bill is bound as the named parameter sourceBillParam, while the
			// transaction id is written into the text, so id 1001 gives transactiontype = 1001.
			String qfBill = "sourcebilltype = sourceBillParam";
			String qfTrans = "transactiontype = " + transactionId + "";

			if (CadEmptyUtils.isEmpty(sourceBill)) {
				qfBill = "sourcebilltype = null";
			}
			// An empty transaction id matches a transaction type of null or 0.
			if (CadEmptyUtils.isEmpty(transactionId)) {
				qfTrans = "(transactiontype = null or transactiontype = 0)";
			}

			return dataSet.filter(qfBill + " and " + qfTrans, filterParams);
		}

		logger.info("计划产量归集对数报表查询结束！");
		return dataSet;
	}

	/**
	 *	初始化appNum, orgId, bizorgId, startDate, endDate等信息
	 * @param filter	查询条件
	 */
	private void init(FilterInfo filter) {
		//核算组织
		DynamicObject org = filter.getDynamicObject("org");
		// The org filter value must be present; its id feeds the cost center lookup, the config
		// lookup and the QFilter.
		logarithmParam.setOrgId(org.getLong("id"));		
		//生产组织
		DynamicObjectCollection dyCollection = filter.getDynamicObjectCollection("mulbizorg");
		List<Long> bizorgIds = logarithmParam.getBizorgIds();
		if (bizorgIds == null) {
			bizorgIds = new ArrayList<Long>(10);
		} else if (bizorgIds.size() > 0) {
			bizorgIds.clear();
		}		
		for (DynamicObject dyBizorg : dyCollection) {
			bizorgIds.add(dyBizorg.getLong("id"));
		}	
		//appnum
		String appNum = "";
		// A missing or empty appnum becomes an empty string, which queryData then matches
		// literally.
		if (StringUtils.isNotEmpty(filter.getString("appnum"))) {
			appNum = filter.getString("appnum");
		}		
		logarithmParam.setAppnum(appNum);
		//统计期间
		Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filter);
		logarithmParam.setStartDate(queryTime.get("startDate"));
		logarithmParam.setEndDate(queryTime.get("endDate"));
		//成本中心
		List<Long> costCenters = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
		logarithmParam.setCostCenterIds(costCenters);
	}

	/**
	 * 获取DataSet数据集
	 * @return
	 */
	private DataSet queryData() {

		QFilter qFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
		qFilter.and(new QFilter("bizdate", ">=", logarithmParam.getStartDate()));
		// The start is inclusive and the end exclusive, so the business date range is [startDate,
		// endDate).
		qFilter.and(new QFilter("bizdate", "<", logarithmParam.getEndDate()));
		qFilter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));
		qFilter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
		qFilter.and(new QFilter("billstatus", "=", "C"));
		Set<String> innerSet = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "cad_plannedoutputbill", logarithmParam.getAppnum());
		DataSet sourceDataSet = LogarithmHelper.getPlannedOutputLogarithm(logarithmParam, qFilter, getAlgoKey("queryData"), innerSet);
		return sourceDataSet;
	}

}
