/*
 * Builds a report listing mismatches between source business bills and the cost-collection records
 * generated from them. The entry point `query` fills the shared `logarithmParam` from the filter
 * through `init`, then asks `getDataSet` for one data set per requested target bill code.
 * `getResultDataSet` builds each data set by pairing a source set with a collected set, using a
 * left join plus a right join. The result is reduced to the common `groupByStr` columns. `query`
 * then keeps only rows missing one side and applies the optional source-bill and transaction-type
 * filter. The QFilter builders at the end all read the same `logarithmParam`, so `init` must run
 * before any of them.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;
import kd.macc.cad.common.constants.MultiLanguageConstants;
import kd.macc.cad.common.helper.CollectRangeHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.OldCollectConfigHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 成本归集数量差异分析表(list)
 */
public class CollectionQuantityVarianceRptQuery extends AbstractReportListDataPlugin {

    /**
     * Shared query state for one run. `init` fills it with the org, business orgs, date range, app
     * number, warehouse-point flag and cost centers. Every filter builder and `LogarithmHelper`
     * call then reads it, so nothing in `getDataSet` works before `init` has run.
     */
    private LogarithmParam logarithmParam = new LogarithmParam();

    /**
     * Final grouping keys used by every branch of `getResultDataSet`. Because each branch ends
     * with these columns plus `targetbillrow`, the per-bill data sets have identical layouts and
     * `getDataSet` can union them.
     */
    private static String[] groupByStr = {"entrybizorg", "sourcebilltype", "bizbillno", "bizbillrow",
            "targetbill", "costbillno", "transactiontypeid", "transactiontype", "srcbilltype", "costcenter"};

    /**
     * Report entry point. It prepares parameters and preloads source data, builds and unions the
     * per-bill data sets, and keeps rows where the source or collected side is absent. When a
     * source-bill filter item is present, it narrows further by bill type and transaction type.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();

        // Must come first: it populates `logarithmParam`, which the preload call below and every
        // data set builder depend on.
        init(filterInfo);

        // When the filter carries no org object, 0 is passed as the org id to the source-bill
        // preload.
        DynamicObject org = filterInfo.getDynamicObject("org");
        // 预先查询源单辅助数据
        LogarithmHelper.queryObjSourceBill(logarithmParam, org == null ? 0L : org.getLong("id"));

        // 获取报表查询区域多数据包单据类型字段值
        String mulTargetBills = filterInfo.getString("multargetbill");
        // The multi-select value is comma separated and must be non-null here. For example "A,,C"
        // splits into "A", "" and "C", and `getDataSet` skips the empty entry.
        String[] targetBills = mulTargetBills.split(",");
        //进行查询操作，返回数据集
        DataSet resultData = getDataSet(targetBills);
        // A null result means no requested bill code produced a data set, so there is nothing to
        // filter.
        if (resultData == null) return resultData;
        // 取改成本归集数量不同的数据
        DataSet dataSet = resultData.filter("bizbillrow=null or targetbillrow=null");

        // The extra bill-type and transaction-type narrowing only applies when the report filter
        // contains a source-bill item.
        FilterItemInfo sourceBillItem = filterInfo.getFilterItem("sourcebill");
        if (sourceBillItem != null) {
            String sourcebilltype = filterInfo.getString("sourcebill");
            Long transactiontypeid = filterInfo.getLong("transactiontypeid");
            // Both conditions are built as text expressions for `DataSet.filter`. The bill type is
            // quoted because it is compared as a string; the transaction type id is left unquoted
            // as a number.
            String fieldBillType = "sourcebilltype = '" + sourcebilltype + "'";
            String fieldTran = "transactiontypeid = " + transactiontypeid + "";
            // 过滤单据类型
            if (MultiLanguageConstants.getCadMftOrder().equals(sourcebilltype)) {
                // When the selected type is the manufacturing-order name, rows from its log and
                // split-log types also match. Those types are folded into the same source set in
                // branch B, so filtering on the order type alone would drop them.
                fieldBillType = fieldBillType + " or sourcebilltype = '" + MultiLanguageConstants.getCadMftOrderLog() + "' or sourcebilltype = '" + MultiLanguageConstants.getCadMftOrderSplitLog() + "'";
            }
            if (MultiLanguageConstants.getCadOmMftOrder().equals(sourcebilltype)) {
                // The outsourced order type likewise also accepts its log type. It has no
                // split-log entry in this expression.
                fieldBillType = fieldBillType + " or sourcebilltype = '" + MultiLanguageConstants.getCadOmMftOrderLog() + "'";
            }

            // An empty selection overrides any widened expression above and keeps only rows with
            // no source bill type.
            if (CadEmptyUtils.isEmpty(sourcebilltype)) {
                fieldBillType = "sourcebilltype = null";
            }
            // Each branch replaces a null transaction type id with 0 in its final select, so an
            // empty selection has to match both null and 0.
            if (CadEmptyUtils.isEmpty(transactiontypeid)) {
                fieldTran = "(transactiontypeid = null or transactiontypeid = 0)";
            }

            // The two filters apply one after the other, so a row must satisfy both the bill-type
            // and the transaction-type condition.
            return dataSet.filter(fieldBillType).filter(fieldTran);
        } else {
            // With no source-bill item, every mismatch row passes through unfiltered.
            return dataSet;
        }

    }


    /**
     * 获得计算数据集
     *
     * @param targetBills 归集保单单据类型
     * @return 计算数据集
     */
    private DataSet getDataSet(String[] targetBills) {
        List<DataSet> dataSetList = new ArrayList<>(5);
        DataSet resultDataSet = null;
        // Builds one data set per non-empty code. The first non-null result becomes the base, and
        // later ones are collected for a single union at the end.
        for (int i = 0; i < targetBills.length; i++) {
            // Empty entries come from consecutive or trailing commas in the filter value and are
            // ignored.
            if (!CadEmptyUtils.isEmpty(targetBills[i])) {
                DataSet dataSet = getResultDataSet(targetBills[i]);
                // A null from `getResultDataSet` just contributes nothing; it never resets the
                // base already chosen.
                if (dataSet != null)
                    if (resultDataSet == null) {
                        resultDataSet = dataSet;
                    } else {
                        dataSetList.add(dataSet);
                    }

            }
        }

        // Returns null when nothing was built, and the base alone when only one code produced
        // data. Otherwise it unions the rest onto the base. For example, codes A and C give the A
        // set unioned with the C set, which works because both end with the `groupByStr` columns
        // plus `targetbillrow`.
        return (resultDataSet == null || CadEmptyUtils.isEmpty(dataSetList)) ? resultDataSet
                : resultDataSet.union(dataSetList.toArray(new DataSet[0]));
    }

    /**
     * 获取查询结果数据集
     *
     * @param billType 归集保单单据类型 目标数据包
     * @return 查询结果数据集
     */
    private DataSet getResultDataSet(String billType) {
        // Reads the org and app number from the shared parameters, so `init` must already have set
        // them.
        Long orgId = logarithmParam.getOrgId();
        String appNum = logarithmParam.getAppnum();

        // The same key string is handed to every `LogarithmHelper` call below; its value is used
        // only as a key for those calls.
        String algoKey = "kd.macc.cad.report.queryplugin.CollectionCheckRptQuery#getLogarithmDataSet";

        QFilter filter = null;
        // 成本对象 - A
        if ("A".equals(billType)) {
            // Branch A pairs cost-object source rows with cost objects. Source `entryId` is
            // matched to cost-object `probill`.
            filter = getCollectionQFilter(billType);
            // 成本对象源单
            DataSet costObjectSourceDataSet = LogarithmHelper.getCostObjectSource(logarithmParam, algoKey);
            // 成本对象
            DataSet costObjectDataSet = LogarithmHelper.getCostObject(filter, algoKey);

            // Every row from both joins is projected onto this field list, with the literal 'A' as
            // `targetbill`, so the left and right results have the same columns for the union.
            String unionFields = "entryorg,entrybizorg,bizbillno,entryseq,transactiontypeid,transactiontype," +
                    "sourcebilltype,'A' as targetbill,bizmaterial,srcbillnum," +
                    "costcenter,costobjectbillno,material,bizstatus,billnum,srcbilltype";

            // 左
            DataSet dataSet1 = costObjectSourceDataSet.join(costObjectDataSet, JoinType.LEFT)
                    .on("entryId", "probill")
                    .select(new String[]{"bizorg as entrybizorg", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                            "transactiontypename as transactiontype", "sourcebilltype", "targetbill", "bizmaterial","srcbillnum","srcbilltype"},
                            new String[]{"org as entryorg", "costcenter", "costobjectbillno", "material", "bizstatus", "billnum"})
                    .finish().select(unionFields);
            // 右
            DataSet dataSet2 = costObjectSourceDataSet.join(costObjectDataSet, JoinType.RIGHT)
                    .on("entryId", "probill")
                    .select(new String[]{"org as entryorg", "manuorg as entrybizorg", "costcenter", "costobjectbillno", "material", "bizstatus", "billnum"},
                            new String[]{"bizbillno", "entryseq", "transactiontype as transactiontypeid",
                                    "transactiontypename as transactiontype", "sourcebilltype", "targetbill", "bizmaterial","srcbillnum","srcbilltype"})
                    .finish().select(unionFields);

            // The left join keeps all source rows and the right join keeps all cost objects. Their
            // union therefore covers unmatched rows from either side. A matched pair appears in
            // both, and grouping on every column collapses it to one row when the two copies agree
            // field for field.
            DataSet dataSet = dataSet1.union(dataSet2)
                    .groupBy(dataSet1.getRowMeta().getFieldNames()).finish();

            // Renames to the shared report columns and turns a null transaction type id into 0. It
            // then groups on `groupByStr`, summing `billnum` into `targetbillrow`. For example,
            // two rows with identical keys and `billnum` 1 and 1 become one row with
            // `targetbillrow` 2.
            dataSet = dataSet.select("entrybizorg,sourcebilltype,bizbillno,entryseq as bizbillrow,targetbill,costobjectbillno as costbillno," +
                    "billnum,case when transactiontypeid = null then " + BigDecimal.ZERO + " else transactiontypeid end transactiontypeid,transactiontype,srcbilltype,costcenter")
                    .groupBy(groupByStr).sum("billnum", "targetbillrow").finish();
            return dataSet;
        }

        // 有计划生产单据 - B
        if ("B".equals(billType)) {
            // 获得业务数据包在组织下启用的内部来源
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, "cad_plannedoutputbill", appNum);
            // 业务数据包相关单据类型对应的单据id集合
            Map<String, Map<String, Set<Long>>> collectMap = OldCollectConfigHelper
                    .getCollectBillBizIdsMap(orgId, "cad_plannedoutputbill", appNum);
            // Branch B handles planned output bills. `ranges` holds the internal sources enabled
            // for the org and app, and `collectMap` maps bill types to bill ids for the
            // manufacturing-bill helper below.
            filter = getCollectionQFilter(billType);
            // 有计划生产单源单
            DataSet plannedOutputSourceDataSet = LogarithmHelper.getPlannedOutputSource(logarithmParam, algoKey);

            // 拆分生产工单与委外工单源单
            DataSet manuBillsSourceDataSet = plannedOutputSourceDataSet.copy().filter("srcbilltype = 'pom_mftorder'");
            // The source set is split by source bill type into in-house and outsourced orders.
            // `copy()` gives each filter its own set, so the one source feeds two independent
            // pipelines.
            DataSet omManuBillsSourceDataSet = plannedOutputSourceDataSet.copy().filter("srcbilltype = 'om_mftorder'");

            // Only when the collection range includes in-house orders is that source set replaced
            // by one combined with change logs and split logs. The log filters use the half-open
            // date window from `logarithmParam`.
            if (CollectRangeHelper.checkContainsEntity(logarithmParam, "cad_plannedoutputbill", "pom_mftorder")) {
                DataSet pomXmftOrderLogDataSet = LogarithmHelper.getPomXmftOrderLog(getResourceLogQFilter(), algoKey);
                DataSet pomXmftOrderSplitLogDataSet = LogarithmHelper.getPomMftOrderSplitLog(getResourceSplitLogQFilter(), algoKey);

                manuBillsSourceDataSet = LogarithmHelper.getManuBillDataSet(manuBillsSourceDataSet, pomXmftOrderLogDataSet,
                        pomXmftOrderSplitLogDataSet, getNotCurrManuBillQFilter(), false, algoKey, collectMap);
            }

            // The outsourced counterpart does the same with its own log sources, passing `true`
            // where the in-house call passes `false`.
            if (CollectRangeHelper.checkContainsEntity(logarithmParam, "cad_plannedoutputbill", "om_mftorder")) {
                DataSet omXmftOrderLogDataSet = LogarithmHelper.getOmXmftOrderLog(getResourceLogQFilter(), algoKey);
                DataSet omXmftOrderSplitLogDataSet = LogarithmHelper.getOmMftOrderSplitLog(getResourceSplitLogQFilter(), algoKey);

                omManuBillsSourceDataSet = LogarithmHelper.getManuBillDataSet(omManuBillsSourceDataSet, omXmftOrderLogDataSet,
                        omXmftOrderSplitLogDataSet, getNotCurrManuBillQFilter(), true, algoKey, collectMap);
            }

            // Re-merges both order kinds. The outsourced set is selected into the in-house column
            // order so the union lines up, and grouping on all columns removes exact duplicates.
            plannedOutputSourceDataSet = manuBillsSourceDataSet.union(omManuBillsSourceDataSet.select(
                    manuBillsSourceDataSet.getRowMeta().getFieldNames())).groupBy(manuBillsSourceDataSet.getRowMeta().
                    getFieldNames()).finish();

            // 有计划生产单
            DataSet plannedOutputDataSet = LogarithmHelper.getPlannedOutput(filter, algoKey);

            // aca 才按 "受控内部来源" 过滤处理
            if ("aca".equals(appNum)) {
                // These lists are only filled and applied when the app number is exactly "aca"
                // (case-sensitive). For other app numbers the sets stay unrestricted by enabled
                // ranges.
                List<String> srcbilltype = new ArrayList<>(10);
                List<String> source = new ArrayList<>(10);

                // Each enabled range adds its order type and the related log types, quoted for an
                // `in (...)` expression.
                if (ranges.contains("SCGD")) {
                    srcbilltype.add(String.format("'%s'", "pom_mftorder"));
                    source.add(String.format("'%s'", "pom_mftorder"));
                    source.add(String.format("'%s'", "pom_xmftorderlog"));
                    source.add(String.format("'%s'", "pom_mftorder_splitlog"));
                }
                if (ranges.contains("WWGD")) {
                    srcbilltype.add(String.format("'%s'", "om_mftorder"));
                    source.add(String.format("'%s'", "om_mftorder"));
                    source.add(String.format("'%s'", "om_xmftorderlog"));
                    source.add(String.format("'%s'", "om_mftorder_splitog"));
                }

                // When no range is enabled both lists stay empty, and neither filter is applied.
                if (srcbilltype.size() > 0) {
                    plannedOutputSourceDataSet = plannedOutputSourceDataSet.filter("srcbilltype in (" + StringUtils.join(source, ",") + ")");
                }
                // The collected set is narrowed on its `sourceType` column with the same quoted
                // list.
                if (source.size() > 0) {
                    plannedOutputDataSet = plannedOutputDataSet.filter("sourceType in (" + StringUtils.join(source, ",") + ")");
                }
            }

            String srcUnionFields = "entryorg,entrybizorg,bizbillno,entryseq,transactiontypeid,transactiontype,bizmaterial," +
                    "bizbaseunit,bizqty,bizstatus,bizclosetime,'B' as targetbill,sourcebilltype,srcbillnum," +
                    "costcenter,plannedoutputbillno,material,baseunit,qty,closestatus,closetime,billnum,srcbilltype";

            // 非日志来源数据（fromlogid = 0）
            DataSet plannedOutputSourceDataSet1 = plannedOutputSourceDataSet.filter("fromlogid = 0");
            // Rows with `fromlogid` 0 did not come from a log. They are joined only among
            // themselves on bill id and entry id.
            DataSet plannedOutputDataSet1 = plannedOutputDataSet.filter("fromlogid = 0");

            // 日志来源数据（fromlogid != 0）
            DataSet plannedOutputSourceDataSet2 = plannedOutputSourceDataSet.filter("fromlogid != 0");
            // Log-derived rows are joined separately and also must share `fromlogid`. A source row
            // from one log therefore never pairs with a collected row produced from another log,
            // or with non-log rows.
            DataSet plannedOutputDataSet2 = plannedOutputDataSet.filter("fromlogid != 0");

            // 非日志来源数据 左
            DataSet dataSet1 = plannedOutputSourceDataSet1.join(plannedOutputDataSet1, JoinType.LEFT)
                    .on("id", "sourcebill").on("entryId", "sourcebillentry")
                    .select(new String[]{"bizorg as entrybizorg", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                            "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "bizstatus", "bizclosetime",
                            "targetbill", "sourcebilltype", "srcbillnum","srcbilltype"},
                            new String[]{"accountorg as entryorg", "costcenter", "plannedoutputbillno", "material", "baseunit",
                                    "qty", "closestatus", "closetime", "billnum"})
                    .finish().select(srcUnionFields);

            // 日志来源数据 左，另按 fromlogid 关联
            DataSet dataSet11 = plannedOutputSourceDataSet2.join(plannedOutputDataSet2, JoinType.LEFT)
                    .on("id", "sourcebill").on("entryId", "sourcebillentry").on("fromlogid", "fromlogid")
                    .select(new String[]{"bizorg as entrybizorg", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                            "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "bizstatus", "bizclosetime",
                            "targetbill", "sourcebilltype", "srcbillnum","srcbilltype"},
                            new String[]{"accountorg as entryorg", "costcenter", "plannedoutputbillno", "material", "baseunit",
                                    "qty", "closestatus", "closetime", "billnum"})
                    .finish().select(srcUnionFields);

            // 右
            DataSet dataSet2 = plannedOutputSourceDataSet1.join(plannedOutputDataSet1, JoinType.RIGHT)
                    .on("id", "sourcebill").on("entryId", "sourcebillentry")
                    .select(new String[]{"accountorg as entryorg", "manuorg as entrybizorg", "costcenter", "plannedoutputbillno", "material",
                                    "baseunit", "qty", "closestatus", "closetime", "billnum"},
                            new String[]{"bizbillno", "entryseq", "transactiontype as transactiontypeid","transactiontypename as transactiontype", "bizmaterial",
                                    "bizbaseunit", "bizqty", "bizstatus", "bizclosetime","targetbill","sourcebilltype", "srcbillnum","srcbilltype"})
                    .finish().select(srcUnionFields);
            // 日志来源数据 右
            DataSet dataSet21 = plannedOutputSourceDataSet2.join(plannedOutputDataSet2, JoinType.RIGHT)
                    .on("id", "sourcebill").on("entryId", "sourcebillentry").on("fromlogid", "fromlogid")
                    .select(new String[]{"accountorg as entryorg", "manuorg as entrybizorg", "costcenter", "plannedoutputbillno", "material",
                                    "baseunit", "qty", "closestatus", "closetime", "billnum"},
                            new String[]{"bizbillno", "entryseq", "transactiontype as transactiontypeid", "transactiontypename as transactiontype", "bizmaterial",
                                    "bizbaseunit", "bizqty", "bizstatus", "bizclosetime","targetbill", "sourcebilltype","srcbillnum","srcbilltype"})
                    .finish().select(srcUnionFields);

            // Four sets are unioned: left and right joins for non-log rows, plus left and right
            // joins for log rows. Grouping on every column then collapses matched pairs that
            // appear in both a left and a right result with equal values.
            DataSet dataSet = dataSet1.union(dataSet2).union(dataSet11).union(dataSet21)
                    .groupBy(dataSet1.getRowMeta().getFieldNames()).finish();

            // Same reduction as branch A: `plannedoutputbillno` becomes `costbillno`, a null type
            // id becomes 0, and `billnum` is summed into `targetbillrow` per `groupByStr` key.
            dataSet = dataSet.select("entrybizorg,sourcebilltype,bizbillno,entryseq as bizbillrow,targetbill,plannedoutputbillno as costbillno,billnum," +
                    "case when transactiontypeid = null then " + BigDecimal.ZERO + " else transactiontypeid end transactiontypeid,transactiontype,srcbilltype,costcenter")
                    .groupBy(groupByStr).sum("billnum", "targetbillrow").finish();

            return dataSet;

        }
        // 实际生产单据（完工入库单）- C
        if ("C".equals(billType)) {
            // 获得业务数据包在组织下启用的内部来源
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "cad_factnedoutputbill", logarithmParam.getAppnum());
            // Branch C matches completion source rows with actual output records. Source `id` and
            // `entryId` are paired with `sourcebill` and `sourcebillentry`.
            filter = getCollectionQFilter(billType);

            // 实际生产单源单（完工入库单）
            DataSet factOutputSourceDataSet = LogarithmHelper.getFactoutputSource(logarithmParam, algoKey);
            // 获取生产成品完工入库单
            DataSet factOutputDataSet = LogarithmHelper.getFactoutput(filter, algoKey, "cad_factnedoutputbill");

            // Two parallel lists of quoted values: source bill identifiers for the source side and
            // completion type codes for the collected side.
            List<String> srcbilltype = new ArrayList<>(10);
            List<String> completetype = new ArrayList<>(10);

            // 生产成品完工入库按配置过滤
            if (ranges.contains("WIPCOMPELETE")) {
                // The "WIPCOMPELETE" range enables in-house completion and return bills on the
                // source side, and both completion codes on the collected side.
                srcbilltype.add(String.format("'%s'", "im_mdc_mftmanuinbill"));
                srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnbill"));
                completetype.add(String.format("'%s'", "WIPCOMPELETE"));
                completetype.add(String.format("'%s'", "WIPCOMPELETEBACK"));
            }
            // 委外完工入库
            if (ranges.contains("WWGRK")) {
                // The "WWGRK" range adds the outsourced completion bill and its completion code.
                srcbilltype.add(String.format("'%s'", "im_mdc_omcmplinbill"));
                completetype.add(String.format("'%s'", "WWGRK"));
            }

            // Source rows are narrowed by the quoted bill id list, while collected rows are
            // narrowed by the matching completetype codes. If no range is enabled, no
            // narrowing happens at all.
            if (srcbilltype.size() > 0) {
                factOutputSourceDataSet = factOutputSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
                factOutputDataSet = factOutputDataSet.filter("completetype in (" + StringUtils.join(completetype, ",") + ")");
            }

            // The common projection for both joins, with the literal 'C' as `targetbill`.
            String crcUnionFields = "entryorg,entrybizorg,manubillno,bizbillno,entryseq,transactiontypeid,transactiontype,bizmaterial," +
                    "bizbaseunit,bizqty,srcbilltype,'C' as targetbill,sourcebilltype,srcbillnum,costcenter," +
                    "factoutputbillno,material,baseunit,completeqty,costobject,billnum";

            // 左
            DataSet dataSet1 = factOutputSourceDataSet.join(factOutputDataSet, JoinType.LEFT).
                    on("id", "sourcebill").on("entryId", "sourcebillentry")
                    .select(new String[]{"bizorg as entrybizorg", "manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                            "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill", "sourcebilltype","srcbillnum"},
                            new String[]{"org as entryorg", "costcenter", "factoutputbillno", "material", "baseunit", "completeqty", "costobject", "billnum"})
                    .finish()
                    .select(crcUnionFields);
            // 右
            DataSet dataSet2 = factOutputSourceDataSet.join(factOutputDataSet, JoinType.RIGHT).on("id", "sourcebill").on("entryId", "sourcebillentry")
                    .select(new String[]{"org as entryorg", "manuorg as entrybizorg", "costcenter", "factoutputbillno", "material", "baseunit", "completeqty", "costobject", "billnum"},
                            new String[]{"manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                                    "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill", "sourcebilltype","srcbillnum"})
                    .finish()
                    .select(crcUnionFields);

            // Left and right joins are unioned and grouped on all columns, covering unmatched rows
            // from both sides.
            DataSet dataSet = dataSet1.union(dataSet2)
                    .groupBy(dataSet1.getRowMeta().getFieldNames()).finish();
            // `factoutputbillno` becomes `costbillno` and `entryseq` becomes `bizbillrow` before
            // the shared grouping and `billnum` sum.
            dataSet = dataSet.select("entrybizorg,sourcebilltype,bizbillno,entryseq as bizbillrow,targetbill,factoutputbillno as costbillno," +
                    "billnum,case when transactiontypeid = null then " + BigDecimal.ZERO + " else transactiontypeid end transactiontypeid,transactiontype,srcbilltype,costcenter")
                    .groupBy(groupByStr).sum("billnum", "targetbillrow").finish();
            return dataSet;
        }
        // 工时归集（工序汇报单）- D
        if ("D".equals(billType)) {
            // 获得业务数据包在组织下启用的内部来源
            Set<String> ranges = OldCollectConfigHelper.getInnerSys(logarithmParam.getOrgId(), "sca_resourceuse", logarithmParam.getAppnum());
            // Branch D matches process-report style source rows with resource-use records.
            filter = getCollectionQFilter(billType);
            // 资源使用记录源单（工序汇报单）  因为要匹配资源使用记录单 需要结合bizbillno seq 子序列 拼接成 资源使用记录源单对应的资源使用记录单的字段
            DataSet resourceUseSourceDataSet = LogarithmHelper.getResourceUseSource(logarithmParam, algoKey).addField("bizbillno+'-'+cast(seq as String)+'-'+cast(subseq as String)", "selectKey");
            // 资源使用记录单下的工时使用记录
            DataSet resourceUseDataSet = LogarithmHelper.getResourceUse(filter, algoKey, "sca_resourceuse");

            // The source side is filtered by bill identifiers. The collected side is filtered by
            // display names from `MultiLanguageConstants`, because its `sourcebilltype` column
            // holds those names.
            List<String> srcbilltype = new ArrayList<>(10);
            List<String> sourcebilltype = new ArrayList<>(10);

            if (ranges.contains("PROCESSREPORT")) {
                // Each enabled range ("PROCESSREPORT", "PROCESSADJUST", "MFTORDERREPORT", "WGXHB")
                // adds one identifier and one matching name.
                srcbilltype.add(String.format("'%s'", "sfc_processreportbill"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReportBill()));
            }

            if (ranges.contains("PROCESSADJUST")) {
                srcbilltype.add(String.format("'%s'", "sfc_reportresource_adjust"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadReportResourceAdjust()));
            }

            if (ranges.contains("MFTORDERREPORT")) {
                srcbilltype.add(String.format("'%s'", "pom_mftorderreport"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadMftOrderReport()));
            }

            if (ranges.contains("WGXHB")) {
                srcbilltype.add(String.format("'%s'", "om_processreport"));
                sourcebilltype.add(String.format("'%s'", MultiLanguageConstants.getCadProcessReport()));
            }

            // Each list is applied only when non-empty. With no enabled range, both sides stay
            // unfiltered.
            if (srcbilltype.size() > 0) {
                resourceUseSourceDataSet = resourceUseSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            }

            if (sourcebilltype.size() > 0) {
                resourceUseDataSet = resourceUseDataSet.filter("sourcebilltype in (" + StringUtils.join(sourcebilltype, ",") + ")");
            }
            // Unlike the other branches, the projection carries `subseq`, which later becomes
            // `bizbillrow`. It also carries no `entryseq`.
            String rcUnionFields = "entryorg,entrybizorg,manubillno,bizbillno,subseq,bizmaterial,oprunit," +
                    "completqty,srcbilltype,entryresource,subentryunit,subentrysumqty,'D' as targetbill," +
                    "sourcebilltype,transactiontypeid,transactiontype,srcbillnum,costcenter,resourceusebillno,material," +
                    "resource,workhour,facthour,factuse,factbatch,costobject,billnum";

            // 做左外连接
            DataSet dataSet1 = resourceUseSourceDataSet.join(resourceUseDataSet, JoinType.LEFT).on("id", "srcbillid").on("selectKey", "resourceusebillno")
                    .select(new String[]{"bizorg as entrybizorg", "manubillno", "bizbillno", "subseq", "bizmaterial", "oprunit",
                                    "completqty", "srcbilltype", "entryresource", "subentryunit", "subentrysumqty", "targetbill", "sourcebilltype", "transactiontype as transactiontypeid",
                                    "transactiontypename as transactiontype", "srcbillnum"},
                            new String[]{"org as entryorg", "costcenter", "resourceusebillno", "material", "resource", "workhour",
                                    "facthour", "factuse", "factbatch", "costobject", "billnum"})
                    .finish().select(rcUnionFields);

            // 做右外连接
            DataSet dataSet2 = resourceUseSourceDataSet.join(resourceUseDataSet, JoinType.RIGHT).on("id", "srcbillid").on("selectKey", "resourceusebillno")
                    .select(new String[]{"org as entryorg", "manuorg as entrybizorg", "costcenter", "resourceusebillno", "material", "resource",
                                    "workhour", "facthour", "factuse", "factbatch", "costobject", "billnum"},
                            new String[]{"manubillno", "bizbillno", "subseq", "bizmaterial", "oprunit", "completqty", "srcbilltype", "entryresource",
                                    "subentryunit", "subentrysumqty", "sourcebilltype", "targetbill", "transactiontype as transactiontypeid", "transactiontypename as transactiontype", "srcbillnum"})
                    .finish().select(rcUnionFields);
            // The usual left/right union, grouped on every column to merge matched pairs.
            DataSet dataSet = dataSet1.union(dataSet2)
                    .groupBy(dataSet1.getRowMeta().getFieldNames()).finish();

            // `subseq` becomes the row key and `resourceusebillno` the cost bill number, followed
            // by the shared grouping and `billnum` sum.
            dataSet = dataSet.select("entrybizorg,sourcebilltype,bizbillno,subseq as bizbillrow,targetbill,resourceusebillno as costbillno," +
                    "billnum,case when transactiontypeid = null then " + BigDecimal.ZERO + " else transactiontypeid end transactiontypeid,transactiontype,srcbilltype,costcenter")
                    .groupBy(groupByStr).sum("billnum", "targetbillrow").finish();

            return dataSet;
        }
        // 材料耗用归集（材料耗用归集单）
        String entity = "sca_matusecollect";
        // Any code other than A–D falls through to material-use collection. The entity switches to
        // the aca variant when the app number equals "ACA" ignoring case, which is looser than the
        // exact "aca" check in branch B.
        if ("ACA".equalsIgnoreCase(appNum)) {
            entity = "aca_matusecollect";
        }
        // 获得业务数据包在组织下启用的内部来源
        Set<String> ranges = OldCollectConfigHelper.getInnerSys(orgId, entity, appNum);
        // The filter is always built with "E" here, whatever code was passed in.
        filter = getCollectionQFilter("E");
        // 材料耗用归集单下的出库信息
        DataSet matUseCollectSourceDataSet = LogarithmHelper.getMatUseCollectSource(logarithmParam, algoKey);
        // 材料耗用归集单下的材料分录
        DataSet matUseCollectDataSet = LogarithmHelper.getMatUseCollect(filter, algoKey, entity);

        // A single list of quoted source bill types serves both sides.
        List<String> srcbilltype = new ArrayList<>(10);
        // 领料
        if (ranges.contains("PRO_GET")) {
            // "PRO_GET" adds the picking, return and feed order types, "GET_OUTSTORAGE" adds
            // material requisition out, and "WLL" adds the outsourced picking, return and feed
            // types.
            srcbilltype.add(String.format("'%s'", "im_mdc_mftproorder"));
            srcbilltype.add(String.format("'%s'", "im_mdc_mftreturnorder"));
            srcbilltype.add(String.format("'%s'", "im_mdc_mftfeedorder"));
        }

        // 材料出库
        if (ranges.contains("GET_OUTSTORAGE")) {
            srcbilltype.add(String.format("'%s'", "im_materialreqoutbill"));
        }
        // 委外领料
        if (ranges.contains("WLL")) {
            srcbilltype.add(String.format("'%s'", "im_mdc_omoutbill"));
            srcbilltype.add(String.format("'%s'", "im_mdc_omreturnbill"));
            srcbilltype.add(String.format("'%s'", "im_mdc_omfeedbill"));
        }

        // When no range is enabled the list is empty and neither side is narrowed.
        if (srcbilltype.size() > 0) {
            matUseCollectSourceDataSet = matUseCollectSourceDataSet.filter("srcbilltype in (" + StringUtils.join(srcbilltype, ",") + ")");
            // The collected side stores the source type in `srcbill`, so the same list is matched
            // against that column.
            matUseCollectDataSet = matUseCollectDataSet.filter("srcbill in (" + StringUtils.join(srcbilltype, ",") + ")");
        }
        String mcUnionFields = "entryorg,entrybizorg,manubillno,bizbillno,entryseq,transactiontypeid," +
                "transactiontype,bizmaterial,bizbaseunit,bizqty,srcbilltype,'E' as targetbill,sourcebilltype,srcbillnum," +
                "costcenter,matcollectbillno,material,unit,qty,appnum,billnum";

        // 左连接
        DataSet dataSet1 = matUseCollectSourceDataSet.join(matUseCollectDataSet, JoinType.LEFT).
                on("id", "sourcebillid").on("entryId", "sourceEntryId")
                .select(new String[]{"bizorg as entrybizorg", "manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                        "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype", "targetbill", "sourcebilltype", "srcbillnum"},
                        new String[]{"org as entryorg", "costcenter", "matcollectbillno", "material", "unit", "qty", "appnum", "billnum"})
                .finish()
                .select(mcUnionFields);

        // 右连接
        DataSet dataSet2 = matUseCollectSourceDataSet.join(matUseCollectDataSet, JoinType.RIGHT).
                on("id", "sourcebillid").on("entryId", "sourceEntryId")
                .select(new String[]{"org as entryorg", "manuorg as entrybizorg", "costcenter", "matcollectbillno",
                                "material", "unit", "qty", "appnum", "billnum"},
                        new String[]{"manubillno", "bizbillno", "entryseq", "transactiontype as transactiontypeid",
                                "transactiontypename as transactiontype", "bizmaterial", "bizbaseunit", "bizqty", "srcbilltype",
                                "targetbill", "sourcebilltype", "srcbillnum"})
                .finish()
                .select(mcUnionFields);

        // Matched pairs from the left and right joins collapse when their values are equal, while
        // unmatched rows from either side remain.
        DataSet dataSet = dataSet1.union(dataSet2).groupBy(dataSet1.getRowMeta().getFieldNames()).finish();

        // `matcollectbillno` becomes `costbillno`, followed by the same null-to-0 type id handling
        // and `billnum` sum as the other branches.
        dataSet = dataSet.select("entrybizorg,sourcebilltype,bizbillno,entryseq as bizbillrow,targetbill,matcollectbillno as costbillno," +
                "billnum,case when transactiontypeid = null then " + BigDecimal.ZERO + " else transactiontypeid end transactiontypeid,transactiontype,srcbilltype,costcenter")
                .groupBy(groupByStr).sum("billnum", "targetbillrow").finish();

        return dataSet;
    }

    /**
     * 初始化查询参数
     *
     * @param filterInfo 报表过滤条件
     */
    private void init(FilterInfo filterInfo) {
        // The org filter field must be present; its id becomes the accounting org for every filter
        // built later.
        Long orgId = filterInfo.getDynamicObject("org").getLong("id");
        this.logarithmParam.setOrgId(orgId);
        DynamicObjectCollection mulbizorgs = filterInfo.getDynamicObjectCollection("mulbizorg");
        for (DynamicObject mulbizorg : mulbizorgs) {
            // Each selected business org id is appended to the list held by `logarithmParam`. That
            // list later feeds the `manuorg in (...)` conditions and the manufacturing-bill
            // filter.
            this.logarithmParam.getBizorgIds().add(mulbizorg.getLong("id"));
        }
        // The start and end dates come from the filter through `LogarithmHelper`. Every date
        // condition treats them as a half-open range: start inclusive, end exclusive.
        Map<String, Date> queryTime = LogarithmHelper.getQueryTime(filterInfo);
        this.logarithmParam.setStartDate(queryTime.get("startDate"));
        this.logarithmParam.setEndDate(queryTime.get("endDate"));
        // The app number must be set before `getWareHousePoint` runs, because that method filters
        // on it.
        this.logarithmParam.setAppnum(filterInfo.getString("appnum"));
        // 设置配置参数,是否成本中心使用仓库点
        this.logarithmParam.setIsWareHousePoint(getWareHousePoint());
        // 获取核算组织下仓库点对应成本中心
        List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(this.logarithmParam.getOrgId(), new Long[]{4L});
        // Cost centers for the accounting org are fetched with the fixed argument shown and stored
        // for the helper queries.
        this.logarithmParam.setCostCenterIds(costCenterIds);
    }

    /**
     * 获取参数中的是否仓库点 取值 针对核算组织
     *
     * @return 当前核算组织下是否使用仓库点
     */
    private Boolean getWareHousePoint() {
        // Three conditions are combined on the system parameter entity: the accounting org, the
        // warehouse-point flag set to true, and the current app number.
        QFilter acctOrgFilter = new QFilter("accountorg", "=", logarithmParam.getOrgId());
        QFilter whFilter = new QFilter("warehousepoint", "=", Boolean.TRUE);
        QFilter appNumFilter = new QFilter("appnum", "=", logarithmParam.getAppnum());
        // Returns true when at least one parameter row matches all three conditions, and false
        // otherwise.
        if (QueryServiceHelper.exists("cad_sysparam", new QFilter[]{acctOrgFilter, whFilter, appNumFilter}))
            return true;
        else
            return false;
    }

    /**
     * 获取各数据包过滤条件
     *
     * @param billType 数据包对应单据类型
     * @return 过滤条件
     */
    private QFilter getCollectionQFilter(String billType) {
        Long orgId = logarithmParam.getOrgId();
        List<Long> bizorgIds = logarithmParam.getBizorgIds();
        Date startDate = logarithmParam.getStartDate();
        Date endDate = logarithmParam.getEndDate();
        String appNum = logarithmParam.getAppnum();
        // A placeholder condition. It is returned unchanged for any code outside A–E, so an
        // unknown code imposes no restriction.
        QFilter filter = new QFilter("1", "=", "1");

        // Every known code ANDs an org condition, bill status "C", business org membership and a
        // half-open date window. They differ in which org, type and date fields they use.
        switch (billType) {
            case "A":
                // 生产
                filter = new QFilter("org", "=", orgId);
                // Code A alone has no app number condition and fixes the type field `sotype` to
                // "PB".
                filter.and(new QFilter("sotype", "=", "PB"));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                // Start is inclusive and end exclusive, so a record dated exactly at `endDate` is
                // left out.
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                break;
            case "B":
                // Code B keys on `accountorg` and on `bizdate` rather than `org` and `bookdate`,
                // and restricts the source bill type to order and order-log types.
                filter = new QFilter("accountorg", "=", orgId);
                filter.and(new QFilter("srcbilltype", "in", new String[]{
                        "pom_mftorder", "pom_xmftorderlog","pom_mftorder_splitlog", "om_mftorder", "om_xmftorderlog", "pom_xmftorderlog", "om_mftorder_splitog"
                }));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bizdate", ">=", startDate));
                filter.and(new QFilter("bizdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "C":
                // 完工
                filter = new QFilter("org", "=", orgId);
                // Code C admits the completion codes used in branch C plus "CONFIG".
                filter.and(new QFilter("completetype", "in", new String[]{"WIPCOMPELETE", "WIPCOMPELETEBACK", "WWGRK", "CONFIG"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "D":
                filter = new QFilter("org", "=", orgId);
                // Code D restricts the `source` field to "OBJECTRULE" and "CONFIG".
                filter.and(new QFilter("source", "in", new String[]{"OBJECTRULE", "CONFIG"}));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            case "E":
                filter = new QFilter("org", "=", orgId);
                // Code E lists the same seven source bill types that branch E can add from its
                // enabled ranges.
                filter.and(new QFilter("srcbilltype", "in", new String[]{
                        "im_materialreqoutbill", "im_mdc_mftproorder", "im_mdc_mftreturnorder", "im_mdc_mftfeedorder",
                        "im_mdc_omoutbill", "im_mdc_omreturnbill", "im_mdc_omfeedbill"
                }));
                filter.and(new QFilter("billstatus", "=", "C"));
                filter.and(new QFilter("manuorg", "in", bizorgIds));
                filter.and(new QFilter("bookdate", ">=", startDate));
                filter.and(new QFilter("bookdate", "<", endDate));
                filter.and(new QFilter("appnum", "=", appNum));
                break;
            default:
                break;
        }
        return filter;
    }

    /**
     * 工单变更日志过滤条件
     *
     * @return 过滤条件
     */
    private QFilter getResourceLogQFilter() {
        // Change-log rows must have change status "B" and a business time inside the query window.
        QFilter filter = new QFilter("changestatus", "=", "B");
        filter.and(new QFilter("biztime", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("biztime", "<", logarithmParam.getEndDate()));
        return filter;
    }

    /**
     * 工单拆分记录日志过滤条件(只取状态为C的记录)
     *
     * @return 过滤条件
     */
    private QFilter getResourceSplitLogQFilter() {
        // Split-log rows must have order status "C" and a creation time inside the same half-open
        // window.
        QFilter filter = new QFilter("orderstatus", "=", "C");
        filter.and(new QFilter("createtime", ">=", logarithmParam.getStartDate()));
        filter.and(new QFilter("createtime", "<", logarithmParam.getEndDate()));
        return filter;
    }

    /**
     * 需要关联计算的生产单据
     *
     * @return 过滤条件
     */
    private QFilter getNotCurrManuBillQFilter() {
        // 业务组织下的生产单据
        QFilter filter = new QFilter("org", "in", logarithmParam.getBizorgIds());
        // 分录任务状态不为 A
        filter.and(new QFilter("treeentryentity.taskstatus", "!=", "A"));
        // sca 只取生产类型为 C 的单据
        if ("sca".equals(logarithmParam.getAppnum()))
            filter.and(new QFilter("treeentryentity.producttype", "=", "C"));
        // The result is ANDed over the business orgs and the entry task status. For the "sca" app
        // it also includes the product type condition; other apps skip that condition.
        return filter;
    }


}
