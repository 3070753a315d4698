/*
 * Produces the collection quantity comparison report: quantity and size figures for source and
 * target bills, plus a total row for each target bill type. query builds a LogarithmParam through
 * init and gets the rows from CollNumCheckHelper.queryTotalNumDataSet. It then appends grouped
 * totals, sorts by target bill type and adds the org column. init stores the org and app number
 * before calling getWareHousePoint, which reads both back from the parameter.
 */
package kd.macc.cad.report.queryplugin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * desc：归集数量对比查询
 *
 */
public class CollectNumCheckQueryPlugin extends AbstractReportListDataPlugin {

	private static final Log logger=LogFactory.getLog(CollectNumCheckQueryPlugin.class);
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
		FilterInfo filterInfo = reportQueryParam.getFilter();
		LogarithmParam logarithmParam = init(filterInfo);

		String mulTargetBills = filterInfo.getString("multargetbill");
		// Comma-separated target bill keys, so "a,b" gives two entries.
		String[] targetBills = mulTargetBills.split(",");

		DataSet resultDs = CollNumCheckHelper.queryTotalNumDataSet(logarithmParam, targetBills);
		// A null result skips the totals and the org column and is returned as is.
		if (resultDs == null) {
			return resultDs;
		}

		// 合计行
		DataSet sumDs = resultDs.copy().groupBy(new String[] { "targetbilltype" }).sum("srcqty")
				.sum("srcsize")
				.sum("tarqty").sum("tarsize").sum("diffqty").sum("diffsize").finish()
				.addField("null","srcauditdate")
				.addField("null","tarauditdate");

		// The grouped totals above sum the six quantity and size columns per targetbilltype over a
		// copy, so resultDs can still be unioned afterwards; both audit dates are null, and
		// billtypename gets this localized total label as a quoted string literal.
		String sumName = ResManager.loadKDString("合计", "CollectNumCheckQueryPlugin_0", "macc-cad-report", new Object[0]);
		sumDs = sumDs.addField(String.format("'%s'", sumName), "billtypename");

		// The totals are merged with the detail rows through DataSetUtils.unionIfRowDiff, and
		// sorting on targetbilltype groups each total with the rows of its own bill type.
		resultDs = DataSetUtils.unionIfRowDiff(resultDs, sumDs).orderBy(new String[] { "targetbilltype" });

		// The org id becomes a long literal, so id 100 gives "100L" in every row.
		resultDs = resultDs.addField(logarithmParam.getOrgId() + "L", "org");

		return resultDs;
	}

	private LogarithmParam init(FilterInfo filterInfo) {
		LogarithmParam logarithmParam = new LogarithmParam();

		// With no org selected the id falls back to 0L for every lookup below.
		Long orgId = filterInfo.getDynamicObject("forg") == null ? 0L
				: filterInfo.getDynamicObject("forg").getLong("id");
		logarithmParam.setOrgId(orgId);

		DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
		if (!CadEmptyUtils.isEmpty(mulbizorgs)) {
			for (DynamicObject mulbizorg : mulbizorgs) {
				logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
			}
		}

		Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
		logarithmParam.setStartDate(queryTime.get("startDate"));
		logarithmParam.setEndDate(queryTime.get("endDate"));
		logarithmParam.setAppnum(filterInfo.getString("appnum"));
		// This must follow setOrgId and setAppnum, because the lookup reads both from the
		// parameter.
		logarithmParam.setIsWareHousePoint(getWareHousePoint(logarithmParam));

		if ("sca".equals(filterInfo.getString("appnum"))) {
			if(OrgHelper.isOrgEnableMultiFactory(orgId)) {
				logarithmParam.setShowBizOrg(true);
			}
		}

		// Here the search type becomes "1" only when the filter says so; no app-specific override,
		// project or source bill type is applied.
		if("1".equals(filterInfo.getString("entryIdSearchType"))) {
			logarithmParam.setEntryIdSearchType("1");
		}
		List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] { 4L });
		logarithmParam.setCostCenterIds(costCenterIds);

		// 多选单据条目查询条件
		String entryids = filterInfo.getString("entryids");
		// Pieces are parsed as longs: empty ones are skipped and bad ones are logged and dropped,
		// so "12,,x,34" yields 12 and 34.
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
	 * Returns true when cad_sysparam has a record for this accounting org and app number with the
	 * warehouse point flag set.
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
