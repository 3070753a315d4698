/*
 * Produces the cost object collection reconciliation report. query copies the filter into the
 * instance field logarithmParam through init. queryData then filters bills with billstatus "C" for
 * the chosen org, business orgs and booking period, and gets the rows from
 * LogarithmHelper.getCostObjectLogarithm. When the filter has a sourcebill item, the rows are
 * narrowed further to one source bill type and one transaction type.
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * desc：成本对象归集对数报表查询
 *
 */
public class CostObjectLogarithmQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger=LogFactory.getLog(CostObjectLogarithmQueryPlugin.class);

	private LogarithmParam logarithmParam=new LogarithmParam();

	/**
	 * Joins the runtime class name and the method name, so queryData gives
	 * "kd.macc.cad.report.queryplugin.CostObjectLogarithmQueryPlugin.queryData" as the key passed
	 * to the helper.
	 */
	protected String getAlgoKey(String methodName) {
		return getClass().getName() + "." + methodName;
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		logger.info("成本对象归集对数报表查询开始！");
		FilterInfo filterInfo = reportQueryParam.getFilter();
		init(filterInfo);
		//初始化查询数据
		DataSet dataSet=queryData();
		FilterItemInfo sourceBillItem = filterInfo.getFilterItem("sourcebill");
		// Narrowing applies whenever the item exists, even if its value is empty. An empty bill
		// type matches rows with a null type, and an empty transaction id matches null or 0. With
		// type "abc" and id 5 the condition is "sourcebilltype = 'abc' and transactiontype = 5".
		if(sourceBillItem!=null) {
			
			String sourcebilltype=filterInfo.getString("sourcebill");
			Long transactiontypeid=filterInfo.getLong("transactiontypeid");
			String sourceBillCond = "sourcebilltype = '" + sourcebilltype + "'";
			String transactionCond = "transactiontype = " + transactiontypeid + "";
			if (CadEmptyUtils.isEmpty(sourcebilltype)) {
				sourceBillCond = "sourcebilltype = null";
			}
			if (CadEmptyUtils.isEmpty(transactiontypeid)) {
				transactionCond = "(transactiontype = null or transactiontype = 0)";
			}
			return dataSet.filter(
					sourceBillCond+ " and " + transactionCond);
		}
		logger.info("成本对象归集对数报表查询结束！");
		return dataSet;
	}
	
	
	
	private void init(FilterInfo info){
		DynamicObject org=info.getDynamicObject("org");
		// Here the org is read without a fallback to 0L, unlike the other reports.
		logarithmParam.setOrgId(org.getLong("id"));
		
		DynamicObjectCollection bizorgs=info.getDynamicObjectCollection("mulbizorg");
		List<Long> bizorgIds = logarithmParam.getBizorgIds();
		if (bizorgIds == null) {
			bizorgIds = new ArrayList<>(10);
		}else if(bizorgIds.size()>0){
			bizorgIds.clear();
		}
		for (DynamicObject bizorg : bizorgs) {
			bizorgIds.add( bizorg.getLong("id"));
		}
		
		// appnum defaults to an empty string when the filter has no value.
		String appnum="";
		if (StringUtils.isNotEmpty(info.getString("appnum"))) {
			appnum=info.getString("appnum");
		}
		logarithmParam.setAppnum(appnum);
		
		Map<String, Date> dateMap=LogarithmHelper.getQueryTime(info);
		logarithmParam.setStartDate(dateMap.get("startDate"));
		logarithmParam.setEndDate(dateMap.get("endDate"));
		
		// Cost centers are looked up for the org already stored on the parameter.
		List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] { 4L });
		logarithmParam.setCostCenterIds(costCenterIds);
	}
	
	
	private DataSet queryData() {
		// Matches bills of the chosen org with billstatus "C" and a manuorg among the selected
		// business orgs. bookdate must fall in a half-open range: on or after the start date and
		// before the end date.
		QFilter filter=new QFilter("org","=",logarithmParam.getOrgId());
		filter.and(new QFilter("billstatus","=","C"));
		filter.and(new QFilter("manuorg","in",logarithmParam.getBizorgIds()));
		filter.and(new QFilter("bookdate",">=",logarithmParam.getStartDate()));
		filter.and(new QFilter("bookdate","<",logarithmParam.getEndDate()));
		return LogarithmHelper.getCostObjectLogarithm(logarithmParam, filter,getAlgoKey("queryData"));
	}
	
	
	
	
	
	
	
	
}
