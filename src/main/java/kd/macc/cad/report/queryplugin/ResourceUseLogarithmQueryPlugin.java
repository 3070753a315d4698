/*
 * Serves the resource usage collection reconciliation report. init copies the filter into this
 * instance's LogarithmParam and also records whether a cad_sysparam row enables the warehouse
 * point for the org and app number. queryData then builds a QFilter that LogarithmHelper uses,
 * together with the sca_resourceuse entity name, to produce the DataSet. A sourcebill filter item
 * narrows the result by source bill type and transaction type.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 资源耗用量归集对数查询报表插件
 */
public class ResourceUseLogarithmQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(ResourceUseLogarithmQueryPlugin.class);
	
	/**
	 * Runtime class name plus method, for example
	 * kd.macc.cad.report.queryplugin.ResourceUseLogarithmQueryPlugin.queryData, so each subclass
	 * gets its own key.
	 */
	protected String getAlgoKey(String method) {
		return this.getClass().getName() + "." + method;
	}	
	private LogarithmParam logarithmParam;
	
	private Boolean isWareHousePoint;
	
	public ResourceUseLogarithmQueryPlugin() {
		this.logarithmParam = new LogarithmParam();
	}
	
	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		logger.info("资源耗用量归集对数差异表查询开始！");
		FilterInfo filter = queryParam.getFilter();
		init(filter);
		DataSet dataSet = queryData();
		FilterItemInfo item = filter.getFilterItem("sourcebill");
		if (item != null) {
			String sourceBill = filter.getString("sourcebill");
			Long transactionId = filter.getLong("transactiontypeid");

			Map<String, Object> filterParams = new HashMap<String, Object>(2);
			filterParams.put("sourceBillParam", sourceBill);
			// The source bill is bound as the named parameter sourceBillParam, but the transaction
			// id is written into the text, so id 2002 gives transactiontype = 2002.
			String qfBill = "sourcebilltype = sourceBillParam";
			String qfTrans = "transactiontype = " + transactionId + "";

			if (CadEmptyUtils.isEmpty(sourceBill)) {
				qfBill = "sourcebilltype = null";
			}
			// An empty transaction id matches a null or 0 transaction type; an empty source bill
			// matches a null source bill type.
			if (CadEmptyUtils.isEmpty(transactionId)) {
				qfTrans = "(transactiontype = null or transactiontype = 0)";
			}

			return dataSet.filter(qfBill + " and " + qfTrans, filterParams);
		}

		logger.info("资源耗用量归集对数差异表查询结束！");
		return dataSet;
	}

	/**
	 *	初始化appNum, orgId, bizorgId, startDate, endDate等信息
	 * @param filter	查询条件
	 */
	private void init(FilterInfo filter) {
		//核算组织
		DynamicObject org = filter.getDynamicObject("org");
		// The org filter value must be present; its id drives the cost center lookup, the sysparam
		// check and the QFilter.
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
		// An empty or missing appnum becomes an empty string, which both getWareHousePoint and
		// queryData use as is.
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
		//基本信息参数中有无选中仓储库存点
		logarithmParam.setIsWareHousePoint(getWareHousePoint());
	}

    /**
     * 系统参数中是否选中仓储库存点
     *
     * @return 是否存在仓储库存点
     */
	private Boolean getWareHousePoint() {
		// Reads orgId and appnum from the param, so its answer is correct only after init has set
		// both; init calls it after setting them.
		QFilter qFilter1 = new QFilter("accountorg", "=", logarithmParam.getOrgId());
		QFilter qFilter = new QFilter("warehousepoint", "=", Boolean.TRUE);
		QFilter qFilter2 = new QFilter("appnum", "=", logarithmParam.getAppnum());
		// True if any cad_sysparam row matches the org, a checked warehousepoint and the app
		// number.
		if (QueryServiceHelper.exists("cad_sysparam", new QFilter[] { qFilter1, qFilter, qFilter2 })) {
			return true;
		}
		return false;
	}

	/**
	 * 获取DataSet数据集
	 * @return
	 */
	private DataSet queryData() {

		// Unlike the planned output query, this filters on org and bookdate, still over the
		// half-open range [startDate, endDate).
		QFilter qFilter = new QFilter("org", "=", logarithmParam.getOrgId());
		qFilter.and(new QFilter("billstatus", "=", "C"));
		qFilter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
		qFilter.and(new QFilter("bookdate", ">=", logarithmParam.getStartDate()));
		qFilter.and(new QFilter("bookdate", "<", logarithmParam.getEndDate()));
		qFilter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));
		// Keeps only rows whose source is OBJECTRULE or CONFIG.
		qFilter.and(new QFilter("source", "in", new String[] { "OBJECTRULE", "CONFIG" }));
		// Inner-system set for sca_resourceuse under this org and app number; the same entity name
		// is passed to the helper below.
		Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(),
				"sca_resourceuse", logarithmParam.getAppnum());
		DataSet sourceDataSet = LogarithmHelper.getResourceUseLogarithm(logarithmParam, qFilter, getAlgoKey("queryData"),"sca_resourceuse", ranges);
		return sourceDataSet;
	}

}
