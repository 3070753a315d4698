/*
 * Produces a distribution of quantity collection differences across the target bills chosen in the
 * report filter. query fills the instance field logarithmParam through init and passes it, with
 * the selected org id, to LogarithmHelper.queryObjSourceBill. It then hands the same object and
 * the target bill list to NumDiffHelper.getNumDiff. The field is shared by init, getWareHousePoint
 * and query, so each step reads what the step before it stored.
 */
package kd.macc.cad.report.queryplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.NumDiffHelper;

/**
 * desc：数量归集差异分布查询
 *
 */
public class CollectionCheckRptQuery extends AbstractReportListDataPlugin {
	
	/**
	 * One parameter object per plugin instance; init writes into it rather than creating a new
	 * one.
	 */
	private LogarithmParam logarithmParam=new LogarithmParam();

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		init(filterInfo);
		
		DynamicObject org=filterInfo.getDynamicObject("org");
		
		//查询单据数据
		LogarithmHelper.queryObjSourceBill(logarithmParam, org==null?0L:org.getLong("id"));
				
		String mulTargetBills=filterInfo.getString("multargetbill");
		
		// Comma-separated target bill keys, so "a,b" gives two entries.
		String[] targetBills=mulTargetBills.split(",");
		
		// The same logarithmParam that was already passed to queryObjSourceBill goes to
		// getNumDiff, so the source bill query runs before the difference calculation.
		DataSet totaResultDs=	NumDiffHelper.getNumDiff(logarithmParam, targetBills);
		
		
		
		return totaResultDs;
	}

	private void init(FilterInfo filterInfo){
		// With no org selected the id falls back to 0L.
		Long orgId = filterInfo.getDynamicObject("org") == null ? 0L
				: filterInfo.getDynamicObject("org").getLong("id");
		logarithmParam.setOrgId(orgId);
		
		DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
		// Each selected business org id is appended to the list already held by the shared
		// parameter.
		for (DynamicObject mulbizorg : mulbizorgs) {
			logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
		}
		
		Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
		logarithmParam.setStartDate(queryTime.get("startDate"));
		logarithmParam.setEndDate(queryTime.get("endDate"));
		logarithmParam.setAppnum(filterInfo.getString("appnum"));
		// getWareHousePoint reads the org and app number from the field, so it must follow
		// setOrgId and setAppnum.
		logarithmParam.setIsWareHousePoint(getWareHousePoint());
		List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] { 4L });
		logarithmParam.setCostCenterIds(costCenterIds);
		
		
		
		
	}
	
	
	
	
	/**
	 * Returns true when cad_sysparam has a record for the stored accounting org and app number
	 * with the warehouse point flag set.
	 */
	private Boolean getWareHousePoint() {
		QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
		QFilter whFilter = new QFilter("warehousepoint", "=", Boolean.TRUE);
		QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
		if (QueryServiceHelper.exists("cad_sysparam", new QFilter[] { acctOrgFilter, whFilter, appNumFilter })) {
			return true;
		}
		return false;
	}
	
	
	
}
