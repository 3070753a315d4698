/*
 * Builds the detail rows of a collection comparison report between source bills and the target
 * bills chosen in the filter. query turns the report filter into a LogarithmParam through init. It
 * then passes that parameter and the target bill list to CollNumCheckHelper.queryDetailConDataSet
 * and stamps the chosen accounting org onto every returned row. init fills the parameter in a set
 * order, because getWareHousePoint reads the org and app number that were stored on it first.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.business.numcheck.CollNumCheckHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OrgHelper;

import org.apache.commons.lang3.StringUtils;

public class CollectConCheckQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger=LogFactory.getLog(CollectNumCheckQueryPlugin.class);
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		LogarithmParam logarithmParam = init(filterInfo);

		String mulTargetBills = filterInfo.getString("multargetbill");
		// multargetbill holds comma-separated target bill keys, so "a,b" gives two entries for the
		// helper.
		String[] targetBills = mulTargetBills.split(",");

		DataSet resultDs = CollNumCheckHelper.queryDetailConDataSet(logarithmParam, targetBills);
		// A null result from the helper goes straight back to the report, without the org column.
		if (resultDs == null) {
			return resultDs;
		}

		// The expression is the org id with a long suffix, so id 100 gives "100L" and every row
		// gets that constant in the org column.
		resultDs = resultDs.addField(logarithmParam.getOrgId() + "L", "org");

		return resultDs;
	}

	private LogarithmParam init(FilterInfo filterInfo) {
		LogarithmParam logarithmParam = new LogarithmParam();

		// With no org selected the id falls back to 0L, and that value also drives the cost center
		// and system parameter lookups below.
		Long orgId = filterInfo.getDynamicObject("forg") == null ? 0L : filterInfo.getDynamicObject("forg").getLong("id");
		DynamicObject project = filterInfo.getDynamicObject("fproject");
		logarithmParam.setOrgId(orgId);

		DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
		if (!CadEmptyUtils.isEmpty(mulbizorgs)) {
			for (DynamicObject mulbizorg : mulbizorgs) {
				logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
			}
		}

		Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);

		Long costaccountId = filterInfo.getDynamicObject("fcostaccount") == null ? 0L
				: filterInfo.getDynamicObject("fcostaccount").getLong("id");
		logarithmParam.setCostaccountId(costaccountId);
		logarithmParam.setStartDate(queryTime.get("startDate"));
		logarithmParam.setEndDate(queryTime.get("endDate"));
		logarithmParam.setAppnum(filterInfo.getString("appnum"));
		// This must come after setOrgId and setAppnum, because the lookup reads both from the
		// parameter.
		logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));
		logarithmParam.setShowdiffonly(filterInfo.getBoolean("showdiffonly"));

		// The business org is shown only for the "sca" app when the org has multiple factories
		// enabled; otherwise the flag keeps its default.
		if ("sca".equals(filterInfo.getString("appnum"))) {
			if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
				logarithmParam.setShowBizOrg(true);
			}
		}

		if("1".equals(filterInfo.getString("entryIdSearchType"))) {
			logarithmParam.setEntryIdSearchType("1");
		}

		// For the "eca" app the entry search type is forced to "1" even when the filter did not
		// ask for it, and the selected project, if any, is copied only in this branch.
		if("eca".equals(filterInfo.getString("appnum")) || "1".equals(filterInfo.getString("entryIdSearchType"))) {
			if(project!=null) {
				logarithmParam.setProjectId(project.getLong("id"));
			}
			logarithmParam.setEntryIdSearchType("1");
		}


		DynamicObject fsrcbilltype = filterInfo.getDynamicObject("fsrcbilltype");
		// The filter supplies at most one source bill type, and its id string is added to the
		// parameter's list.
		if (fsrcbilltype != null) {
			logarithmParam.getBillTypes().add(fsrcbilltype.getString("id"));
		}
		List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
		logarithmParam.setCostCenterIds(costCenterIds);

		// 多选单据条目查询条件
		String entryids = filterInfo.getString("entryids");
		// Each comma-separated piece is parsed as a long; empty pieces are skipped and unparsable
		// ones are logged and dropped, so "12,,x,34" yields 12 and 34.
		if (!StringUtils.isEmpty(entryids)) {
			String ids[] = entryids.split(",");
			for (String id : ids) {
				if (!CadEmptyUtils.isEmpty(id)) {
					try {
						logarithmParam.getEntryIds().add( Long.parseLong(id));
					} catch (Exception ex) {
						logger.info("转换报错", ex);
					}
				}
			}
		}
		return logarithmParam;
	}

	/**
	 * Returns true when cad_sysparam holds a record that matches this accounting org, has the
	 * warehouse point flag set and matches this app number, with all three filters applying
	 * together.
	 */
	private Boolean getWareHousePoint(LogarithmParam logarithmParam) {
		QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
		QFilter whFilter = new QFilter("warehousepoint", "=", Boolean.TRUE);
		QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
		if (QueryServiceHelper.exists("cad_sysparam", new QFilter[] { acctOrgFilter, whFilter, appNumFilter })) {
			return true;
		}
		return false;
	}
}
