/*
 * Fills the instance's logarithmParam from the report filter, builds a query on completed, audited
 * output bills from those values and hands it to LogarithmHelper to produce the data set. The call
 * order matters: init must finish before queryData, because queryData reads every value from
 * logarithmParam and none from the filter. When the filter carries a sourcebill item, the result
 * is further filtered in memory by source bill type and transaction type.
 */
package kd.macc.cad.report.queryplugin;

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
 * 完工产量归集对数查询报表插件: the completion and return inbound entries whose completed output
 * bill (cad_factnedoutputbill) differs; a drill narrows them to its source bill and transaction type.
 */
public class FactoutputLogarithmQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger = LogFactory.getLog(FactoutputLogarithmQueryPlugin.class);

	private static final String ENTITY = "cad_factnedoutputbill";

	/**
	 * Reused across queries on the same instance; init overwrites each value it sets.
	 */
	private final LogarithmParam logarithmParam = new LogarithmParam();

	/**
	 * For example, "…FactoutputLogarithmQueryPlugin.queryData" when called with "queryData".
	 */
	protected String getAlgoKey(String method) {
		return this.getClass().getName() + "." + method;
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		logger.info("完工产量归集对数差异表查询开始！");
		FilterInfo filter = queryParam.getFilter();
		init(filter);
		DataSet dataSet = queryData();
		FilterItemInfo item = filter.getFilterItem("sourcebill");
		// Without a sourcebill item, the data set goes back unfiltered.
		if (item != null) {
			String sourceBill = filter.getString("sourcebill");
			Long transactionId = filter.getLong("transactiontypeid");
			Map<String, Object> filterParams = new HashMap<>(2);
			filterParams.put("sourceBillParam", sourceBill);
			// The bill type is bound as the named parameter sourceBillParam, not joined into the
			// text; a null or blank type instead matches rows without a source bill type.
			String qfBill = CadEmptyUtils.isEmpty(sourceBill) ? "sourcebilltype = null" : "sourcebilltype = sourceBillParam";
			// CadEmptyUtils treats null and 0 alike, so both match rows whose type is null or 0;
			// any other id is joined in as a number, e.g. "transactiontype = 123".
			String qfTrans = CadEmptyUtils.isEmpty(transactionId) ? "(transactiontype = null or transactiontype = 0)"
					: "transactiontype = " + transactionId;
			return dataSet.filter(qfBill + " and " + qfTrans, filterParams);
		}
		logger.info("完工产量归集对数差异表查询结束！");
		return dataSet;
	}

	/**
	 *	初始化appNum, orgId, bizorgId, startDate, endDate等信息
	 * @param filter	查询条件
	 */
	private void init(FilterInfo filter) {
		//核算组织
		logarithmParam.setOrgId(filter.getDynamicObject("org").getLong("id"));
		//生产组织
		List<Long> bizorgIds = logarithmParam.getBizorgIds();
		// Cleared before refilling so that production orgs from an earlier query on this instance
		// do not remain.
		bizorgIds.clear();
		DynamicObjectCollection bizorgs = filter.getDynamicObjectCollection("mulbizorg");
		for (DynamicObject bizorg : bizorgs) {
			bizorgIds.add(bizorg.getLong("id"));
		}
		//appnum
		String appNum = filter.getString("appnum");
		// A null or empty app number becomes "", and queryData then filters on appnum = "".
		logarithmParam.setAppnum(StringUtils.isNotEmpty(appNum) ? appNum : "");
		//统计期间
		Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filter);
		logarithmParam.setStartDate(queryTime.get("startDate"));
		logarithmParam.setEndDate(queryTime.get("endDate"));
		//成本中心
		logarithmParam.setCostCenterIds(CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] { 4L }));
	}

	/**
	 * 获取DataSet数据集: the completed output bills of the org, production orgs and book dates.
	 */
	private DataSet queryData() {
		QFilter qFilter = new QFilter("org", "=", logarithmParam.getOrgId());
		qFilter.and(new QFilter("completetype", "in", new String[] { "WIPCOMPELETE", "WIPCOMPELETEBACK", "WWGRK", "CONFIG" }));
		qFilter.and(new QFilter("billstatus", "=", "C"));
		qFilter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
		qFilter.and(new QFilter("bookdate", ">=", logarithmParam.getStartDate()));
		// The range includes startDate and excludes endDate.
		qFilter.and(new QFilter("bookdate", "<", logarithmParam.getEndDate()));
		qFilter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));
		Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), ENTITY, logarithmParam.getAppnum());
		return LogarithmHelper.getFactoutputLogarithm(logarithmParam, qFilter, getAlgoKey("queryData"), ENTITY, ranges);
	}
}
