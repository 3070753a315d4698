/*
 * Answers a material-use collection reconciliation report. query reads the filter panel into the
 * shared logarithmParam, and queryData builds a QFilter over status C collection records for the
 * chosen org, production orgs, period and application, then lets LogarithmHelper build the
 * DataSet. When the filter has a sourcebill item, the result is narrowed further by source bill
 * type and transaction type. init must run before queryData, since queryData reads only what init
 * stored.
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

public class MatUseCollectLogarithmQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(MatUseCollectLogarithmQueryPlugin.class);

    /**
     * Instance state filled by init on each query and read by queryData; values from an earlier
     * query remain until they are overwritten.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        logger.info("材料耗用归集归集差异表查询开始！");

        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 入参
        init(filterInfo);
        // 组装数据
        DataSet dataSet = queryData();
        // 事务类型
        FilterItemInfo filterInfo1 = filterInfo.getFilterItem("sourcebill");
        if (filterInfo1 != null) {
            String sourcebilltype = filterInfo.getString("sourcebill");
            Long transactiontypeid = filterInfo.getLong("transactiontypeid");
            Map<String, Object> filterParams = new HashMap<>(2);
            filterParams.put("sourcebillParam", sourcebilltype);
            // The source bill type is bound as a named parameter, while the transaction type id is
            // concatenated into the expression; an empty value switches its part to a match on
            // null, or on null or 0 for the transaction type.
            String field1 = "sourcebilltype = sourcebillParam";
            String field2 = "transactiontype = " + transactiontypeid + "" ;
            if (CadEmptyUtils.isEmpty(sourcebilltype)) {
                field1 = "sourcebilltype = null" ;
            }
            if (CadEmptyUtils.isEmpty(transactiontypeid)) {
                field2 = "(transactiontype = null or transactiontype = 0)" ;
            }

            // With sourcebill empty and transactiontypeid 5, the expression is "sourcebilltype =
            // null and transactiontype = 5".
            return dataSet.filter(field1 + " and " + field2, filterParams);
        }
        logger.info("材料耗用归集归集差异表查询结束！");
        return dataSet;
    }

    /**
     * 入参初始化
     *
     * @param info
     */
    private void init(FilterInfo info) {
        // 组织
        DynamicObject org = info.getDynamicObject("org");
        // org must be present in the filter, because its id drives both the query and the cost
        // center lookup.
        logarithmParam.setOrgId(org.getLong("id"));
        // 业务组织
        DynamicObjectCollection bizorgs = info.getDynamicObjectCollection("mulbizorg");
        List<Long> bizorgIds = logarithmParam.getBizorgIds();
        if (bizorgIds == null) {
            bizorgIds = new ArrayList<>(10);
        } else if (bizorgIds.size() > 0) {
            bizorgIds.clear();
        }
        for (DynamicObject bizorg : bizorgs) {
            bizorgIds.add(bizorg.getLong("id"));
        }
        // 应用
        String appnum = "";
        if (StringUtils.isNotEmpty(info.getString("appnum"))) {
            appnum = info.getString("appnum");
        }
        logarithmParam.setAppnum(appnum);

        // 业务期间
        Map<String, Date> dateMap = LogarithmHelper.getQueryTime(info);
        logarithmParam.setStartDate(dateMap.get("startDate"));
        logarithmParam.setEndDate(dateMap.get("endDate"));

        // 成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(logarithmParam.getOrgId(), new Long[] {4L});
        logarithmParam.setCostCenterIds(costCenterIds);
    }

    /**
     * 数据封装
     */
    private DataSet queryData() {

        // Only bills with status C are read, from the chosen org, the selected production orgs and
        // the seven listed source bill types.
        QFilter filter = new QFilter("org", "=", logarithmParam.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("manuorg", "in", logarithmParam.getBizorgIds()));
        filter.and(new QFilter("bookdate", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("bookdate", "<", logarithmParam.getEndDate()));
        filter.and(new QFilter("srcbilltype", "in",
            new String[] {"im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder",
                "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill"}));
        filter.and(new QFilter("appnum", "=", logarithmParam.getAppnum()));

        String entity = "sca_matusecollect";
        // The entity switches to the aca variant when appnum is ACA in any letter case; otherwise
        // it is sca.
        if ("ACA".equalsIgnoreCase(logarithmParam.getAppnum())) {
            entity = "aca_matusecollect";
        }
        // ranges comes from OldCollectConfigHelper for this org, entity and application and is
        // passed on to LogarithmHelper.
        Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), entity, logarithmParam.getAppnum());

        return LogarithmHelper.getMatUseCollectLogarithm(logarithmParam, filter, getAlgoKey("queryData"), entity,ranges);

    }

}
