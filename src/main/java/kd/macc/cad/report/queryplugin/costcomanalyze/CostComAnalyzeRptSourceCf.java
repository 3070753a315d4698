/*
 * Sets up the data source for the cost composition analysis report. setupCtx stores the report
 * parameter and adds the shared query filters. modifyBlocks keeps or drops the four known source
 * blocks by app number and narrows the ones it keeps. The transform hooks then register row
 * handlers that run after union, after grouping, after the sum row and on the final result, and
 * buildShowColumn hides, types and nests the columns. The parameter field is only filled in
 * setupCtx, so setupCtx must run before modifyBlocks, buildShowColumn or any transform hook.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostComAnalyzeRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(CostComAnalyzeRptSourceCf.class);
    /**
     * Report parameter shared by the later hooks and passed to each row handler; it stays null
     * until setupCtx runs.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;
    /**
     * Gain-type codes for getPeriodFilter: "0" is the query period itself, "1" the period before
     * it, "2" the same period number one year earlier, "3" periods 1 to the current number of this
     * year, and "4" every period of the previous year.
     */
    private static final String CUR_PERIOD = "0";
    private static final String PRE_PERIOD = "1";
    private static final String PRE_YEAR = "2";
    private static final String CUR_ALL_PERIOD = "3";
    private static final String PRE_ALL_PERIOD = "4";
    /**
     * Keys of the columns that buildShowColumn moves under each composite header; a key found in
     * none of the six lists stays a top-level column.
     */
    private static final List<String> STD_GROUP = Lists.newArrayList("qty","price","stdprice");
    private static final List<String> CUR_GROUP = Lists.newArrayList("curqty","cursumqty","curprice","curamt","cursumamt");
    private static final List<String> PRE_GROUP = Lists.newArrayList("preqty","presumqty","preprice","preamt","presumamt");
    private static final List<String> PREYEAR_GROUP = Lists.newArrayList("preyearqty","preyearsumqty","preyearprice","preyearamt","preyearsumamt");
    private static final List<String> CURYEARSUM_GROUP = Lists.newArrayList("curyearallqty","curyearallsumqty","curyearallprice","curyearallamt","curyearallsumamt");
    private static final List<String> PREYEARSUM_GROUP = Lists.newArrayList("preyearallqty","preyearallsumqty","preyearallprice","preyearallamt","preyearallsumamt");
    /**
     * The type lists set formatting and are separate from the group lists, so one column can be
     * both typed and grouped.
     */
    private static final List<String> qtyProps = Lists.newArrayList("qty", "curqty", "cursumqty", "preqty", "presumqty", "preyearqty", "preyearsumqty",
            "curyearallqty", "curyearallsumqty", "preyearallqty", "preyearallsumqty");
    private static final List<String> amtProps = Lists.newArrayList("curamt", "cursumamt", "preamt", "presumamt", "preyearamt", "preyearsumamt",
            "curyearallamt", "curyearallsumamt", "preyearallamt", "preyearallsumamt");
    private static final List<String> priceProps = Lists.newArrayList("curprice", "preprice", "preyearprice","curyearallprice", "preyearallprice");
    /**
     * Columns hidden by buildShowColumn under different rules: the manufacturing-org pair only
     * when no manufacturing org is given, hideProps always, and hideMatProps only when the report
     * shows groups alone.
     */
    private static final List<String> manuOrgHideProps = Lists.newArrayList("manuorg", "manuorgnum");
    private static final List<String> hideProps = Lists.newArrayList("datatype", "element", "subelement");
    private static final List<String> hideMatProps = Lists.newArrayList("submaterial", "submaterialnum", "subconfiguredcode", "subtracknumber", "subauxpty", "submatunit");

    public CostComAnalyzeRptSourceCf() {
    }

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        costComAnalyzeRptParam = (CostComAnalyzeRptParam)ctx.getParam(CostComAnalyzeRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // When the context already has filters, the common ones are appended so the existing
        // filters still apply; otherwise a new list is installed.
        if(fixedFs == null){
            ctx.setFixedFs(this.getFixedFilter());
        }else {
            fixedFs.addAll(this.getFixedFilter());
        }
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Iterator<SrcBlockConf> blockIterator = blockCollector.iterator();
        String appNum = this.costComAnalyzeRptParam.getAppNum();
        while(blockIterator.hasNext()) {
            SrcBlockConf blockConf = blockIterator.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // A block with no filter starts from an always-true "1=1" filter so the and() calls
            // below have something to attach to.
            if(dataFs == null){
                dataFs = new QFilter("1","=",1);
            }
            // For "sca" the simulation and aca result blocks are removed and the effective and
            // diff result blocks are narrowed; for any other app the reverse happens. Blocks with
            // other source entities pass through unchanged, apart from getting the "1=1" filter.
            if("sca".equals(appNum)) {
                if("cad_calcsimulationresult".equals(srcEntity) || "aca_calcresult".equals(srcEntity)) {
                    blockIterator.remove();
                    continue;
                }

                if("cad_calceffectiveresult".equals(srcEntity)) {
                    // 加上成本类型、主数据和数据行类型
                    dataFs.and(new QFilter("costtype", QCP.equals, this.costComAnalyzeRptParam.getCostTypeId()));
                    dataFs.and(new QFilter("ismaindata", QCP.equals, 1));
                    // Only entry rows whose datatype is "1", "2" or "4" are kept.
                    dataFs.and(new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"}));
                    // Rows must be valid at the reference date (effectdate <= date < expdate). The
                    // date is the query date when one is given, otherwise the end date of the
                    // query period.
                    if(costComAnalyzeRptParam.isQueryByDate()){
                        dataFs.and(new QFilter("effectdate","<=",costComAnalyzeRptParam.getQueryDate()));
                        dataFs.and(new QFilter("expdate",QCP.large_than,costComAnalyzeRptParam.getQueryDate()));
                    }else{
                        dataFs.and(new QFilter("effectdate","<=",costComAnalyzeRptParam.getQueryPeriodEndDate()));
                        dataFs.and(new QFilter("expdate",QCP.large_than,costComAnalyzeRptParam.getQueryPeriodEndDate()));
                    }
                }

                if("sca_diffcalcresult".equals(srcEntity)) {
                    // 本年累计，上年累计
                    // 加上组织、成本核算维度
                    dataFs.and(new QFilter("org", QCP.equals, this.costComAnalyzeRptParam.getOrg()));
                    dataFs.and(new QFilter("costaccount", QCP.equals, this.costComAnalyzeRptParam.getCostAccountId()));
                    // The manufacturing-org condition is added only when one is given, so an empty
                    // value means all manufacturing orgs.
                    if(!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg())){
                        dataFs.and(new QFilter("costobject.manuorg", QCP.equals, this.costComAnalyzeRptParam.getManuOrg()));
                    }
                    // Cumulative periods for both years, ORed together: for period 5 of year Y
                    // this matches periods 1 to 5 of Y or any period of Y-1.
                    QFilter periodFilter = this.getPeriodFilter(CUR_ALL_PERIOD);
                    periodFilter.or(this.getPeriodFilter(PRE_ALL_PERIOD));
                    dataFs.and(periodFilter);
                }
            } else {
                if("cad_calceffectiveresult".equals(srcEntity) || "sca_diffcalcresult".equals(srcEntity)) {
                    blockIterator.remove();
                    continue;
                }

                if("cad_calcsimulationresult".equals(srcEntity)) {
                    //加上成本类型
                    dataFs.and(new QFilter("costtype", QCP.equals, this.costComAnalyzeRptParam.getCostTypeId()));
                    dataFs.and(new QFilter("ismaindata", QCP.equals, 1));
                    //加上成本计算记录
                    String calcRecordName = this.costComAnalyzeRptParam.getCalcRecordName();
                    // With a record name, rows are matched by that name. Without one, only rows
                    // whose calc record is null or has an id of 0 or less are kept.
                    if (!CadEmptyUtils.isEmpty(calcRecordName)){
                        dataFs.and(new QFilter("calcrecord.name", QCP.equals, calcRecordName));
                    } else {
                        QFilter recordFilter = (new QFilter("calcrecord", QCP.is_null, (Object)null)).or(new QFilter("calcrecord", "<=", Long.valueOf(0L)));
                        dataFs.and(recordFilter);
                    }
                    dataFs.and(new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"}));
                }

                if("aca_calcresult".equals(srcEntity)) {
                    //本年累计，上年累计
                    //加上组织、成本核算维度
                    dataFs.and(new QFilter("org", QCP.equals, this.costComAnalyzeRptParam.getOrg()));
                    dataFs.and(new QFilter("costaccount", QCP.equals, this.costComAnalyzeRptParam.getCostAccountId()));
                    if(!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg())){
                        dataFs.and(new QFilter("costobject.manuorg", QCP.equals, this.costComAnalyzeRptParam.getManuOrg()));
                    }
                    // Same cumulative current-year-or-previous-year period range as the sca diff
                    // block.
                    QFilter periodFilter = this.getPeriodFilter(CUR_ALL_PERIOD);
                    periodFilter.or(this.getPeriodFilter(PRE_ALL_PERIOD));
                    dataFs.and(periodFilter);
                }
            }
            // The return values of and() are discarded, so the changes work through the dataFs
            // reference. Only a filter created here has to be stored on the block; an existing
            // filter was already changed in place.
            if(blockConf.getDataFs() == null){
                blockConf.setDataFs(dataFs);
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
        transCollector.add(new HandleRow(this.costComAnalyzeRptParam,ctx));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterGroup，数据分组后处理");
        logger.info("成本分析综合表分组字段：{}", ctx.getShowKeyCols());
        //分组转行后处理
        transCollector.add(new HandleFinalRow(this.costComAnalyzeRptParam,ctx));
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterAddSumRow，合计行处理");
        transCollector.add(new CostComAnalyzeRptSumRow(this.costComAnalyzeRptParam));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector,ReportDataCtx ctx) {
        transCollector.add(new CostComAnalyzeRptResultRow(this.costComAnalyzeRptParam,ctx));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter,ReportDataCtx ctx) {
        // The default column filter runs first, and then datasrc and sourcebill are added to the
        // set.
        IReportDataHandle.super.handleBigtableCols(repoColFilter,ctx);
        repoColFilter.add("datasrc");
        repoColFilter.add("sourcebill");
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");
        // The six header groups start empty, collect matching columns in the loop below, and are
        // appended after the loop.
        ReportColumnGroup stdGroup = new ReportColumnGroup();
        stdGroup.setCaption(new LocaleString(ResManager.loadKDString("标准成本","CostComAnalyzeRptSourceCf_0","macc-cad-report",new Object[0])));
        stdGroup.setFieldKey("stdgroup");
        ReportColumnGroup curGroup = new ReportColumnGroup();
        curGroup.setCaption(new LocaleString(ResManager.loadKDString("本期实际","CostComAnalyzeRptSourceCf_1","macc-cad-report",new Object[0])));
        curGroup.setFieldKey("curgroup");
        ReportColumnGroup preGroup = new ReportColumnGroup();
        preGroup.setCaption(new LocaleString(ResManager.loadKDString("上期实际","CostComAnalyzeRptSourceCf_2","macc-cad-report",new Object[0])));
        preGroup.setFieldKey("pregroup");
        ReportColumnGroup preYearGroup = new ReportColumnGroup();
        preYearGroup.setCaption(new LocaleString(ResManager.loadKDString("上年同期实际","CostComAnalyzeRptSourceCf_3","macc-cad-report",new Object[0])));
        preYearGroup.setFieldKey("preyeargroup");
        ReportColumnGroup curYearSumGroup = new ReportColumnGroup();
        curYearSumGroup.setCaption(new LocaleString(ResManager.loadKDString("本年累计实际","CostComAnalyzeRptSourceCf_4","macc-cad-report",new Object[0])));
        curYearSumGroup.setFieldKey("curyearsumgroup");
        ReportColumnGroup preYearSumGroup = new ReportColumnGroup();
        preYearSumGroup.setCaption(new LocaleString(ResManager.loadKDString("上年累计实际","CostComAnalyzeRptSourceCf_5","macc-cad-report",new Object[0])));
        preYearSumGroup.setFieldKey("preyearsumgroup");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while(iterator.hasNext()) {
            // Every incoming column is cast to ReportColumn, so a column group or other subtype in
            // cols would fail the cast.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            //隐藏制造部门
            if(CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getManuOrg()) && manuOrgHideProps.contains(fieldKey)){
                repCol.setHide(true);
            }
            //隐藏类型、要素、子要素
            if (hideProps.contains(fieldKey)){
                repCol.setHide(true);
            }
            // When the report shows group rows only, the sub-material detail columns are hidden.
            if(costComAnalyzeRptParam.isOnlyShowGroup()&&hideMatProps.contains(fieldKey)){
                repCol.setHide(true);
            }
            //设置数量类型字段属性
            if (qtyProps.contains(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                //配置数量列的单位列
                repCol.setMeasureUnitField("submatunit");
                repCol.setNoDisplayScaleZero(false);
            }
            //设置金额类型字段属性
            if (amtProps.contains(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
            //设置单价类型字段属性
            if (priceProps.contains(fieldKey)){
                repCol.setZeroShow(false);
                repCol.setFieldType("price");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
            //设置复合列分组
            if (STD_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                stdGroup.getChildren().add(repCol);
                iterator.remove();
            }
            //设置复合列分组
            if (CUR_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curGroup.getChildren().add(repCol);
                iterator.remove();
            }
            //设置复合列分组
            if (PRE_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preGroup.getChildren().add(repCol);
                iterator.remove();
            }
            //设置复合列分组
            if (PREYEAR_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preYearGroup.getChildren().add(repCol);
                iterator.remove();
            }
            //设置复合列分组
            if (CURYEARSUM_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                curYearSumGroup.getChildren().add(repCol);
                iterator.remove();
            }
            if (PREYEARSUM_GROUP.contains(fieldKey)){
                repCol.setNoDisplayScaleZero(false);
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                preYearSumGroup.getChildren().add(repCol);
                iterator.remove();
            }
        }
        // The groups are appended in a fixed order after all ungrouped columns. A group is added
        // even when no column matched it.
        cols.add(stdGroup);
        cols.add(curGroup);
        cols.add(preGroup);
        cols.add(preYearGroup);
        cols.add(curYearSumGroup);
        cols.add(preYearSumGroup);
        return cols;
    }
    /**
     * 公共过滤条件
     */
    private List<QFilter> getFixedFilter() {
        // The material filter is always added. The configured code, track number, project number
        // and lot filters are added only when their values are non-empty.
        List<QFilter> commonFilters = new ArrayList<>();
        Set<Long> mulMaterialIds = this.costComAnalyzeRptParam.getMaterialIds();
        QFilter matQf = new QFilter("material", QCP.in, mulMaterialIds);
        commonFilters.add(matQf);
        List<Long> configuredCodeIds = this.costComAnalyzeRptParam.getConfiguredCodeIds();
        if(!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", QCP.in, configuredCodeIds));
        }

        List<Long> trackNumberIds = this.costComAnalyzeRptParam.getTrackNumberIds();
        if(!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", QCP.in, trackNumberIds));
        }

        List<Long> projectNumberIds = this.costComAnalyzeRptParam.getProjectNumberIds();
        if(!CadEmptyUtils.isEmpty(projectNumberIds)) {
            commonFilters.add(new QFilter("projectnumber", QCP.in, projectNumberIds));
        }

        String lots = this.costComAnalyzeRptParam.getLots();
        if(!CadEmptyUtils.isEmpty(lots)) {
            // Lots arrive as one comma-separated string, so "A1,B2" becomes the values "A1" and
            // "B2"; the parts are not trimmed.
            commonFilters.add(new QFilter("lot", QCP.in, lots.split(",")));
        }
        return commonFilters;
    }

    /**
     * 获取会计期间过滤条件
     */
    private QFilter getPeriodFilter(String gainType) {
        // The current period is matched directly by its id without querying bd_period. Every other
        // gain type builds a bd_period filter limited by the period type for the org and cost
        // account, narrows it, and resolves it to a set of period ids.
        if(CUR_PERIOD.equals(gainType)){
            return new QFilter("period", QCP.equals, this.costComAnalyzeRptParam.getPeriodId());
        }
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("sca", this.costComAnalyzeRptParam.getOrg(), this.costComAnalyzeRptParam.getCostAccountId());
        int periodyear = this.costComAnalyzeRptParam.getPeriodYear();
        int periodnumber = this.costComAnalyzeRptParam.getPeriodNumber();
        if(PRE_PERIOD.equals(gainType)){
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(this.costComAnalyzeRptParam.getPeriodId());
            // When there is no previous period, -1 is used in place of a real period id.
            periodFilter.and(new QFilter("id", QCP.equals, previousPeriod == null ? -1L : previousPeriod.getLong("id")));
        }
        if(PRE_YEAR.equals(gainType)){
            // A negative previous year is replaced by -1, and the period number must equal the
            // query period's number.
            periodFilter.and(new QFilter("periodyear", QCP.equals, periodyear - 1 < 0 ? -1 : periodyear - 1));
            periodFilter.and(new QFilter("periodnumber", QCP.equals, periodnumber));
        }
        if(CUR_ALL_PERIOD.equals(gainType)){
            List<Integer> periodnums = new ArrayList<>(10);
            // Builds the period numbers from 1 up to the current one, so period 3 gives [1, 2, 3];
            // a period number below 1 leaves the list empty.
            for (int i = 1 ; i<= periodnumber; i++) {
                periodnums.add(i);
            }
            periodFilter.and(new QFilter("periodyear", QCP.equals, periodyear));
            periodFilter.and(new QFilter("periodnumber", QCP.in, periodnums));
        }
        if(PRE_ALL_PERIOD.equals(gainType)){
            // No period-number limit is set here, so every period of the previous year matches.
            periodFilter.and(new QFilter("periodyear", QCP.equals, periodyear - 1));
        }
        // The matched period ids are collected into a set and returned as an "in" filter on
        // period; if no period matches, the set is empty.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        HashSet<Long> set = new HashSet<>();
        periods.forEach(p -> {
            set.add(p.getLong("id"));
        });
        return new QFilter("period", QCP.in, set);
    }
}
