/*
 * Builds a report that expands the standard-cost bill of materials for the materials chosen in the
 * filter. Each component row shows its cost element, subelement, quantity, price and amount. query
 * first finds each place a selected material occurs in a calculation result, either as the header
 * or as a component. It pairs each occurrence with its root record, then walks the BOM down level
 * by level from those roots. Rows with calculation results take their costs from them; the other
 * rows take the latest purchase prices and get one subtotal row per path. Track-number results in
 * cad_trackstdcalcresult are rebuilt separately from their stored entry levels and tree paths, and
 * the two outputs are unioned. init must run first, because every helper reads the cost type,
 * mode, date, period, currency and subtotal label that init stores in instance fields.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * 物料标准成本BOM展开查询报表
 */
public class MatCostBomQueryRpt extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(MatStdCostDownQueryPlugin.class);

    /**
     * Primary key of the cost type chosen in the filter. Every query filters costtype on it,
     * except the effective-mode track queries, which use the first cost type returned by
     * CostTypeHelper.getMnCostByHs when that list is non-empty.
     */
    private Long costTypeId;
    /**
     * True when the chosen cost type's type is "0". It switches the result entity to
     * cad_calceffectiveresult and turns on the date and period filters. It also makes the
     * track-number queries keep only the latest calculation of each material/keycol pair.
     */
    private boolean isEffect;
    /**
     * Result entity set by init: cad_calceffectiveresult in effective mode, otherwise
     * cad_calcsimulationresult. The keycol, root-node and BOM-level queries all read from it.
     */
    private String entity;
    /**
     * The filter's date in effective mode, otherwise the current time at init. The track-number
     * queries fall back to the period only when this is null, while the other queries prefer the
     * period whenever one is set.
     */
    private Date searchDate;
    private Long queryperiodid = 0L;// 期间定位
    /**
     * Currency id of the chosen cost type, written into every output row as a numeric literal in
     * the entrycurrency column.
     */
    private Long currencyId = 0L;
    private boolean isCountOnly; // 是否仅合计
    private String subElement; // 小计


    /**
     * join字段
     */
    private static final String[] joinFields_2 = new String[]{"querymat", "querykeycol", "querymatauxprop", "queryconfiguredcode", "querytracknumber",
            "queryproject", "querylot", "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot"};

    /**
     * Runs the whole report: init loads the filter, getRootNodeMats pairs queried materials with
     * root nodes, getBomStructure expands those roots, addCalcInfo attaches costs, and the
     * track-number rows are appended last. The logged total covers only the span from after the
     * root lookup until addCalcInfo returns. end1 is taken before the track-number part runs, so
     * that part is not counted.
     */
    @Override
    public DataSet query(ReportQueryParam rptParam, Object extraParam) throws Throwable {
        FilterInfo filterInfo = rptParam.getFilter();
        // Must come before every helper call below, since they all read the fields it sets.
        init(filterInfo);
        // 获取所有树的根结点的最明细物料
        DataSet queryMatAndRootMatDataSet = getRootNodeMats(filterInfo);
        Date start = new Date();

        // 获取bom结构
        DataSet bomStructure = getBomStructure(queryMatAndRootMatDataSet);
        Date end = new Date();
        logger.info("查询bom数时间：{}", end.getTime() - start.getTime());
        // 补充结算基础信息
        DataSet bomCalc = addCalcInfo(bomStructure).orderBy(new String[]{"querymat", "querykeycol", "path asc", "datatype asc"});
        Date end1 = new Date();

        // 追踪号单独处理逻辑
        DataSet trackBomCalc = getTrackBomCalc(filterInfo);
        // subElement already carries its single quotes, so this builds a literal comparison
        // subelement='…'. It keeps only the subtotal rows, matching the count-only filter that
        // addCalcInfo applies to the other rows.
        if (isCountOnly) {
            trackBomCalc = trackBomCalc.filter("subelement=" + subElement);
        }
        // Track rows are sorted the same way before they are appended by the union.
        trackBomCalc = trackBomCalc.orderBy(new String[]{"querymat", "querykeycol", "path asc", "datatype asc"});
        bomCalc = DataSetUtils.union(bomCalc, trackBomCalc);
        logger.info("总查询时间：{}", end1.getTime() - start.getTime());

        return bomCalc;
    }

    /**
     * Combines two views of cad_trackstdcalcresult: results in which a selected material appears
     * below the top level, and results whose header material is itself selected. Both build the
     * same column list, so they can be unioned.
     */
    private DataSet getTrackBomCalc(FilterInfo filterInfo) {
        // 原料结构
        DataSet unRootDataSet = getUnRootTrackBomCalcDataSet(filterInfo);
        // 根结构
        DataSet rootDataSet = getRootTrackBomCalcDataSet(filterInfo);
        DataSet dataSet = DataSetUtils.union(unRootDataSet, rootDataSet);
        return dataSet;

    }

    /**
     * Returns the stored BOM trees of track-number results whose header material is selected, so
     * the query columns and the root columns hold the same header values. A light query first
     * picks the qualifying result ids. Their entries and sub-entries are then read, parent links
     * are rebuilt level by level, and rows with identical descriptors are merged.
     */
    private DataSet getRootTrackBomCalcDataSet(FilterInfo filterInfo) {
        // 1、物料id、过滤条件
        // 1、原料已知
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materials");
        Set<Long> materialIds = materials.stream().map(material -> (Long) material.getPkValue()).collect(Collectors.toSet());

        // 2、构建过滤条件
        Long mnCostTypeId = 0L;
        List<QFilter> filters = new ArrayList<>(16);
        // In effective mode the first cost type from CostTypeHelper.getMnCostByHs replaces the
        // chosen one when the list is non-empty. mnCostTypeId remembers it so the detail query
        // further down filters on the same cost type.
        if (isEffect) {
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costTypeId);
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                mnCostTypeId = mnCostType.get(0);
                filters.add(new QFilter("costtype", QCP.equals, mnCostTypeId));
            } else {
                filters.add(new QFilter("costtype", QCP.equals, costTypeId));
            }
            // This date range is inclusive at both ends (expdate >= date), while the calc-result
            // queries use a strict expdate > date. With no date, the period bounds are applied by
            // CostUpdateHelper.getPeriodQF, whose returned list replaces filters.
            if (searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", searchDate));
                filters.add(new QFilter("expdate", ">=", searchDate));
            } else {
                if (queryperiodid != null && queryperiodid != 0) {
                    // 查询期间存在
                    Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                    if (periodtime != null) {
                        filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                    }
                }
            }
        } else {
            filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        }
        // Root variant: the header material of each result must be one of the selected materials.
        filters.add(new QFilter("material", QCP.in, materialIds));

        // mulauxpty arrives as comma-separated ids, for example "11,12" becomes [11, 12]. A part
        // that is not a number makes Long.parseLong throw NumberFormatException.
        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            filters.add(new QFilter("auxproperty", QCP.in, auxptyIds));
        }
        // 配置代码
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        // Only a null collection skips this condition; an empty collection still adds an in-filter
        // with an empty id list.
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("configuredcode", QCP.in, configuredCodeIds));
        }
        // 追踪号
        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("tracknumber", QCP.in, trackNumberIds));
        }
        // 项目号
        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("project", QCP.in, projectNumberIds));
        }
        // 批号
        String lots = filterInfo.getString("mullot");
        // Lots are matched as strings split on commas without trimming, so "A, B" yields "A" and "
        // B".
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", QCP.in, lots.split(",")));
        }

        // 获取keyCol
        String queryFileds = "id,calcdate,material,costtype,keycol,effectdate,expdate,now() as curDate";

        ORM orm = new ORMImpl();
        // Light query, ordered by keycol, used only to decide which result ids qualify. now() as
        // curDate gives each row the current time for the validity test in simulation mode.
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        DataSet dataSet = null;
        // Effective mode keeps, for each material/keycol pair, only rows whose calcdate equals the
        // pair's maximum. For calcdates T1 < T2 only the T2 result survives; two results sharing
        // the maximum are both kept.
        if (isEffect) {
            // 取最大的计算时间
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
            dataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        } else {
            // 模拟/标准核算
            // 拆分为有效期范围内核算的，以及无有效期核算的
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            // 查出有效期范围内的明细数据
            DataSet trackNumberDateDataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            // 查出单据明细里是否存在同一个物料在有效期范围内
            DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
            // Keeps every row of material/keycol pairs that have no row with an expdate at all. A
            // pair with dated rows, none covering the current time, falls out of both halves. For
            // example, pair M/K with one undated row and one expired dated row is returned by
            // neither branch.
            DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material").on("keycol", "keyColcherck")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"keyColcherck"})
                    .finish().filter("keyColcherck is null");// 过滤出不在有效期范围内的明细
            // Qualifying rows: dated rows valid now, plus all rows of pairs that were never dated.
            dataSet = DataSetUtils.union(trackNumberDateDataSet, trackNumberUnDateDataSet);

        }
        // Distinct ids of the qualifying results; duplicates from several rows of one result
        // collapse here.
        Set<Long> ids = new HashSet<>(16);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        QFilter filter = new QFilter("id", QCP.in, ids);
        // Repeats the cost-type choice made for the id lookup so the detail read uses the same
        // cost type.
        if (isEffect && mnCostTypeId != 0) {
            filter.and(new QFilter("costtype", QCP.equals, mnCostTypeId));
        } else {
            filter.and(new QFilter("costtype", QCP.equals, costTypeId));
        }
        // Only sub-entries of data types 1, 2 and 4 are read. Type 1 rows are relabelled with the
        // subtotal label, and type 4 rows become parents of the next level.
        filter.and(new QFilter("entryentity.subentryentity.datatype", QCP.in, new String[]{"1", "2", "4"}));
        // 查询追溯根节点
        String fileds = "id,material querymat,keycol querykeycol,auxproperty querymatauxprop," +
                "configuredcode queryconfiguredcode,tracknumber querytracknumber,project queryproject,lot querylot," +
                "material rootmat,keycol rootkeycol,auxproperty rootmatauxprop," +
                "configuredcode rootconfiguredcode,tracknumber roottracknumber,project rootproject,lot rootlot," +
                "entryentity.entrymaterial.modelnum modelnum," +
                "entryentity.entrymaterial entrymaterial,entryentity.entrykeycol entrykeycol," +
                "entryentity.entryauxproperty entryauxproperty,entryentity.entryconfiguredcode entryconfiguredcode," +
                "entryentity.entrytracknumber entrytracknumber,entryentity.entryproject entryproject," +
                "entryentity.entrylot entrylot,entryentity.subentryentity.element.name element," +
                "entryentity.subentryentity.subelement.name subelement,entryentity.subentryentity.stdprice amount," +
                "entryentity.subentryentity.subkeycol subkeycol," +
                "entryentity.subentryentity.price price,entryentity.subentryentity.qty qty," +
                "entryentity.entrylevel levelcal,entryentity.entrytreepath path,entryentity.subentryentity.datatype datatype,bomid bom";

        // Each row is one sub-entry flattened with its entry and header. The header's material and
        // descriptors are read twice, once as query columns and once as root columns. levelcal is
        // the stored entry level and path is the stored tree path.
        DataSet dataSetTra = orm.queryDataSet("getTrackBomCalc", "cad_trackstdcalcresult", fileds, new QFilter[]{filter}, "keycol", -1, null);
        // Level-0 rows start the tree. Parent columns are filled with 0 or an empty string, level
        // is '0', and matstr and rootnodemat are empty, so these rows carry the same columns as
        // the deeper levels. dataSetTra is copied here and again for the recursion so the same
        // stored rows feed every level.
        DataSet calDataSet = dataSetTra.copy().filter("levelcal=0").select(new String[]{"id", "querymat", "querykeycol", "querymatauxprop",
                "queryconfiguredcode", "querytracknumber", "queryproject", "querylot",
                "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot",
                "modelnum",
                "entrymaterial mat", "entrykeycol keycol", "entryauxproperty matauxprop", "entryconfiguredcode configuredcode",
                "entrytracknumber tracknumber", "entryproject project", "entrylot lot",
                "0L pmat", "0L pmatauxprop", "'' pkeycol", "0L pconfiguredcode", "0L ptracknumber", "0L pproject", "'' plot",
                "bom", "element", "case when datatype = '1' then " + subElement + " else subelement end subelement",
                "qty", "price", "amount", "path", "datatype", "subkeycol", "'0' level", currencyId + " entrycurrency",
                "'0' dataresource", "'' matstr", "'' rootnodemat"});
        // Data-type '4' rows of this level become parent records. Their own descriptors are
        // renamed to the p-columns, and subkeycol is kept to be matched against the keycol of rows
        // one level down.
        DataSet dataSetPrent = calDataSet.copy().filter("datatype = '4'").select(new String[]{"id", "mat pmat", "keycol pkeycol", "matauxprop pmatauxprop",
                "configuredcode pconfiguredcode", "tracknumber ptracknumber", "project pproject", "lot plot", "subkeycol"});
        // Recursion starts only when level 0 has at least one parent row; otherwise the tree is
        // level 0 alone.
        if (dataSetPrent.hasNext()) {
            calDataSet = getTraLevelDataSet(dataSetTra.copy(), calDataSet, 1, dataSetPrent);
        }
        // 查出自制半成品bom行的数据，需要查出合计行
        DataSet result = calDataSet.groupBy(new String[]{"id", "querymat", "querykeycol", "querymatauxprop", "queryconfiguredcode", "querytracknumber", "queryproject", "querylot",
                        "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot", "modelnum",
                        "mat",
                        "keycol", "matauxprop", "configuredcode", "tracknumber", "project", "lot", "pmat", "pmatauxprop", "pkeycol", "pconfiguredcode", "ptracknumber", "pproject", "plot",
                        "bom", "element", "subelement", "path", "datatype", "level", "entrycurrency", "dataresource", "matstr", "rootnodemat"})
                .sum("qty").sum("price")
                .sum("amount").finish();
        // The group-by above merges rows of one result whose listed columns all match, summing
        // qty, price and amount. subkeycol is dropped because it is not a group column. For
        // example, two matching rows with price 4 and 6 become one row with price 10.
        return result;
    }

    /**
     * Adds the rows stored at entry level level to calDataSet, then recurses one level deeper
     * while this level still has data-type '4' rows. A child row is linked to a parent from the
     * level above when the result id matches and the child's keycol equals the parent's subkeycol.
     * The recursion depth equals the number of stored levels that contain parent rows.
     */
    private DataSet getTraLevelDataSet(DataSet dataSetTra, DataSet calDataSet, int level, DataSet dataSetPrent) {
        // For example, level 1 gives '--1' and level 2 gives '----2', used as the level column
        // literal.
        String levelStr = getLevelStr(level);
        DataSet dataSetSub = dataSetTra.copy().filter("levelcal=" + level).select(new String[]{"id", "querymat", "querykeycol", "querymatauxprop", "queryconfiguredcode", "querytracknumber", "queryproject", "querylot",
                "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot", "modelnum",
                "entrymaterial mat", "entrykeycol keycol", "entryauxproperty matauxprop", "entryconfiguredcode configuredcode",
                "entrytracknumber tracknumber", "entryproject project", "entrylot lot",
                "bom", "element", "case when datatype = '1' then " + subElement + " else subelement end subelement",
                "qty", "price", "amount", "path", "datatype", "subkeycol", levelStr + " level", currencyId + " entrycurrency",
                "'0' dataresource", "'' matstr", "'' rootnodemat"});
        // Left join keeps every child row. A child with no matching parent gets null parent
        // columns, and one matching several parent rows is emitted once per parent.
        dataSetSub = dataSetSub.leftJoin(dataSetPrent).on("id", "id").on("keycol", "subkeycol")
                .select(dataSetSub.getRowMeta().getFieldNames(), new String[]{"pmat", "pkeycol", "pmatauxprop", "pconfiguredcode", "ptracknumber", "pproject", "plot"})
                .finish();
        // Parents for the next level, built the same way as at level 0.
        DataSet dataSetSubPrent = dataSetSub.filter("datatype = '4'").select(new String[]{"id", "mat pmat", "keycol pkeycol", "matauxprop pmatauxprop",
                "configuredcode pconfiguredcode", "tracknumber ptracknumber", "project pproject", "lot plot", "subkeycol"});
        calDataSet = DataSetUtils.union(calDataSet, dataSetSub);

        if (dataSetSubPrent.hasNext()) {
            level++;
            // The next call receives the incremented level and the parents just found. Its result
            // replaces calDataSet, so deeper rows are added to the union built so far.
            calDataSet = getTraLevelDataSet(dataSetTra.copy(), calDataSet.copy(), level, dataSetSubPrent);
        }

        return calDataSet;
    }

    /**
     * Returns the stored BOM trees of track-number results in which a selected material appears as
     * a component below the top level. Each such tree is returned whole, tagged with the query
     * columns of the matching entry, while the root columns carry the result's header. Candidate
     * ids are chosen by the same validity rules as the root variant. The material and descriptor
     * filters, however, target sub-entry columns.
     */
    private DataSet getUnRootTrackBomCalcDataSet(FilterInfo filterInfo) {
        // 1、物料id、过滤条件
        // 1、原料已知
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materials");
        Set<Long> materialIds = materials.stream().map(material -> (Long) material.getPkValue()).collect(Collectors.toSet());

        // 2、构建过滤条件
        Long mnCostTypeId = 0L;
        List<QFilter> filters = new ArrayList<>(16);
        if (isEffect) {
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costTypeId);
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                mnCostTypeId = mnCostType.get(0);
                filters.add(new QFilter("costtype", QCP.equals, mnCostTypeId));
            } else {
                filters.add(new QFilter("costtype", QCP.equals, costTypeId));
            }
            if (searchDate != null) {
                // 有效期区间
                filters.add(new QFilter("effectdate", "<=", searchDate));
                filters.add(new QFilter("expdate", ">=", searchDate));
            } else {
                // 期间定位
                if (queryperiodid != null && queryperiodid != 0) {
                    // 查询期间存在
                    Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                    if (periodtime != null) {
                        filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                    }
                }
            }
        } else {
            filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        }
        // Candidates are results that have a sub-entry whose material is selected. The aux
        // property, configured code, track number, project and lot conditions below also apply to
        // the sub-entry.
        filters.add(new QFilter("entryentity.subentryentity.submaterial", QCP.in, materialIds));

        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            filters.add(new QFilter("entryentity.subentryentity.subauxproperty", QCP.in, auxptyIds));
        }
        // 配置代码
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subentryentity.subconfiguredcode", QCP.in, configuredCodeIds));
        }
        // 追踪号
        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subentryentity.subtracknumber", QCP.in, trackNumberIds));
        }
        // 项目号
        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subentryentity.subproject", QCP.in, projectNumberIds));
        }
        // 批号
        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("entryentity.subentryentity.subsublot", QCP.in, lots.split(",")));
        }

        // 获取keyCol
        String queryFileds = "id,calcdate,material,costtype,keycol,effectdate,expdate,now() as curDate";

        ORM orm = new ORMImpl();
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        DataSet dataSet = null;
        // Same id selection as in getRootTrackBomCalcDataSet: in effective mode the latest
        // calcdate per material/keycol; otherwise currently valid dated rows plus pairs that were
        // never dated.
        if (isEffect) {
            // 取最大的计算时间
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
            dataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        } else {
            // 模拟/标准核算
            // 拆分为有效期范围内核算的，以及无有效期核算的
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            // 查出有效期范围内的明细数据
            DataSet trackNumberDateDataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            // 查出单据明细里是否存在同一个物料在有效期范围内
            DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
            DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material").on("keycol", "keyColcherck")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"keyColcherck"})
                    .finish().filter("keyColcherck is null");// 过滤出不在有效期范围内的明细
            dataSet = DataSetUtils.union(trackNumberDateDataSet, trackNumberUnDateDataSet);

        }
        Set<Long> ids = new HashSet<>(16);

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        // Second lookup over the same ids. It finds the entries whose entry material is selected,
        // and each of them supplies the query columns for its result.
        QFilter qfilter = new QFilter("id", QCP.in, ids);
        if (isEffect && mnCostTypeId != 0) {
            qfilter.and(new QFilter("costtype", QCP.equals, mnCostTypeId));
        } else {
            qfilter.and(new QFilter("costtype", QCP.equals, costTypeId));
        }
        qfilter.and(new QFilter("entryentity.entrymaterial", QCP.in, materialIds));
        // Level 0 is excluded, so a material that appears only as the header is not matched here;
        // getRootTrackBomCalcDataSet covers that case.
        qfilter.and(new QFilter("entryentity.entrylevel", QCP.large_than, 0));

        String qfileds = "id,entryentity.entrymaterial querymat,entryentity.entrykeycol querykeycol,entryentity.entryauxproperty querymatauxprop," +
                "entryentity.entryconfiguredcode queryconfiguredcode,entryentity.entrytracknumber querytracknumber,entryentity.entryproject queryproject,entryentity.entrylot querylot";
        DataSet dataSetQuery = orm.queryDataSet("getTrackBomCalc", "cad_trackstdcalcresult", qfileds, new QFilter[]{qfilter}, null, -1, null);
        // filter2 reads all data-type 1, 2 and 4 sub-entries of the candidate ids without the
        // entry-material condition, so the full tree of each result comes back.
        QFilter filter2 = new QFilter("id", QCP.in, ids);
        qfilter.and(new QFilter("costtype", QCP.equals, costTypeId));

        filter2.and(new QFilter("entryentity.subentryentity.datatype", QCP.in, new String[]{"1", "2", "4"}));
        // 查询追溯根节点
        String fileds = "id,material rootmat,keycol rootkeycol,auxproperty rootmatauxprop,configuredcode rootconfiguredcode," +
                "tracknumber roottracknumber,project rootproject,lot rootlot," +
                "entryentity.entrymaterial.modelnum modelnum," +
                "entryentity.entrymaterial entrymaterial,entryentity.entrykeycol entrykeycol," +
                "entryentity.entryauxproperty entryauxproperty,entryentity.entryconfiguredcode entryconfiguredcode," +
                "entryentity.entrytracknumber entrytracknumber,entryentity.entryproject entryproject," +
                "entryentity.entrylot entrylot,entryentity.subentryentity.element.name element," +
                "entryentity.subentryentity.subelement.name subelement,entryentity.subentryentity.stdprice amount," +
                "entryentity.subentryentity.subkeycol subkeycol," +
                "entryentity.subentryentity.price price,entryentity.subentryentity.qty qty," +
                "entryentity.entrylevel levelcal,entryentity.entrytreepath path,entryentity.subentryentity.datatype datatype,bomid bom";

        DataSet dataSetTra = orm.queryDataSet("getTrackBomCalc", "cad_trackstdcalcresult", fileds, new QFilter[]{filter2}, "keycol", -1, null);
        // Inner join on id. A result is repeated once per matching query entry; for example, a
        // result with the selected material in two entries yields its tree twice, with different
        // query columns. Results with no matching entry are dropped.
        dataSetTra = dataSetTra.join(dataSetQuery).on("id", "id").select(dataSetTra.getRowMeta().getFieldNames(), new String[]{"querymat",
                "querykeycol", "querymatauxprop", "queryconfiguredcode", "querytracknumber", "queryproject", "querylot"}).finish();
        DataSet calDataSet = dataSetTra.copy().filter("levelcal=0").select(new String[]{"id", "querymat", "querykeycol", "querymatauxprop",
                "queryconfiguredcode", "querytracknumber", "queryproject", "querylot",
                "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot",
                "modelnum",
                "entrymaterial mat", "entrykeycol keycol", "entryauxproperty matauxprop", "entryconfiguredcode configuredcode",
                "entrytracknumber tracknumber", "entryproject project", "entrylot lot",
                "0L pmat", "0L pmatauxprop", "'' pkeycol", "0L pconfiguredcode", "0L ptracknumber", "0L pproject", "'' plot",
                "bom", "element", "case when datatype = '1' then " + subElement + " else subelement end subelement",
                "qty", "price", "amount", "path", "datatype", "subkeycol", "'0' level", currencyId + " entrycurrency",
                "'0' dataresource", "'' matstr", "'' rootnodemat"});
        DataSet dataSetPrent = calDataSet.copy().filter("datatype = '4'").select(new String[]{"id", "mat pmat", "keycol pkeycol", "matauxprop pmatauxprop",
                "configuredcode pconfiguredcode", "tracknumber ptracknumber", "project pproject", "lot plot", "subkeycol"});
        // Level expansion and parent linking work as in the root variant.
        if (dataSetPrent.hasNext()) {
            calDataSet = getTraLevelDataSet(dataSetTra.copy(), calDataSet, 1, dataSetPrent);
        }
        // 查出自制半成品bom行的数据，需要查出合计行
        DataSet result = calDataSet.groupBy(new String[]{"id", "querymat", "querykeycol", "querymatauxprop", "queryconfiguredcode", "querytracknumber", "queryproject", "querylot",
                        "rootmat", "rootkeycol", "rootmatauxprop", "rootconfiguredcode", "roottracknumber", "rootproject", "rootlot", "modelnum",
                        "mat",
                        "keycol", "matauxprop", "configuredcode", "tracknumber", "project", "lot", "pmat", "pmatauxprop", "pkeycol", "pconfiguredcode", "ptracknumber", "pproject", "plot",
                        "bom", "element", "subelement", "path", "datatype", "level", "entrycurrency", "dataresource", "matstr", "rootnodemat"})
                .sum("qty").sum("price")
                .sum("amount").finish();
        // Same merging group-by as the root variant, so both parts return identical columns.
        return result;


    }

    /**
     * Collects keycols of result headers in entity for the selected materials and cost type,
     * narrowed by configured code, track number, project and lot. Null and empty collections are
     * both skipped here. Aux property and dates are not filtered, and duplicate keycols collapse
     * in the Set.
     */
    private Set<String> getKeyCols(FilterInfo filterInfo) {
        // 1、物料id、过滤条件
        // 1、原料已知
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materials");
        Set<Long> materialIds = materials.stream().map(material -> (Long) material.getPkValue()).collect(Collectors.toSet());

        // 2、构建过滤条件
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        filters.add(new QFilter("material", QCP.in, materialIds));

        // 配置代码
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null && mulConfiguredCode.size()>0) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("configuredcode", QCP.in, configuredCodeIds));
        }
        // 追踪号
        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null && mulTracknumber.size()>0) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("tracknumber", QCP.in, trackNumberIds));
        }
        // 项目号
        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null && mulProjectNumber.size()>0) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("project", QCP.in, projectNumberIds));
        }
        // 批号
        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", QCP.in, lots.split(",")));
        }

        // 获取keyCol
        String queryFileds = "id,costtype,keycol";
        // entity is the effective or simulation result chosen in init.
        DynamicObjectCollection datas = QueryServiceHelper.query(entity, queryFileds, filters.toArray(new QFilter[0]));
        Set<String> keyCols = new HashSet<>(10);
        for (DynamicObject data : datas) {
            keyCols.add(data.getString("keycol"));
        }

        return keyCols;
    }

    /**
     * Collects keycols of result entries whose component material is selected, with the same
     * optional narrowing applied to the entry columns. Only a null collection is skipped, and the
     * List can hold the same keycol several times.
     */
    private List<String> getSubKeyCols(FilterInfo filterInfo) {
        // 1、物料id、过滤条件
        // 1、原料已知
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materials");
        Set<Long> materialIds = materials.stream().map(material -> (Long) material.getPkValue()).collect(Collectors.toSet());

        // 2、构建过滤条件

        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        filters.add(new QFilter("entryentity.submaterial", QCP.in, materialIds));


        // 配置代码
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subconfiguredcode", QCP.in, configuredCodeIds));
        }
        // 追踪号
        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subtracknumber", QCP.in, trackNumberIds));
        }
        // 项目号
        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subproject", QCP.in, projectNumberIds));
        }
        // 批号
        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("entryentity.sublot", QCP.in, lots.split(",")));
        }

        // 获取keyCol
        String queryFileds = "id,costtype,entryentity.subkeycol subkeycol";
        DynamicObjectCollection datas = QueryServiceHelper.query(entity, queryFileds, filters.toArray(new QFilter[0]));
        List<String> keyCols = new ArrayList<>(10);
        for (DynamicObject data : datas) {
            keyCols.add(data.getString("subkeycol"));
        }
        return keyCols;
    }

    /**
     * Finds where the selected materials occur in entity: as a header, through getKeyCols, or as a
     * component, through getSubKeyCols. Each distinct occurrence is paired with the root record
     * whose treepath equals its rootnode. The rows carry the query descriptors, rootnode, the
     * root's descriptors and rootnodemat. getBomStructure uses them to start the expansion and to
     * attach query columns back onto the tree.
     */
    private DataSet getRootNodeMats(FilterInfo filterInfo) {
        QFilter costTypeQf = new QFilter("costtype", QCP.equals, costTypeId);
        QFilter filter = costTypeQf;
        // Effective-mode date conditions are collected on filter. With no date but a period, it
        // adds an overlap test: effectdate must differ from expdate, and the record either starts
        // at or before the period start and expires after it, or starts inside [start, end). For a
        // period of days 1 to 30, a record valid days -5 to 5 passes the first branch and one
        // valid days 10 to 60 the second. A record starting on day 30 passes neither.
        if (isEffect) {
            // 有效期区间
            if (searchDate != null) {
                filter
                        .and(new QFilter("effectdate", "<=", searchDate))
                        .and(new QFilter("expdate", QCP.large_than, searchDate));
            } else {
                // 期间定位
                if (queryperiodid != null && queryperiodid != 0) {
                    // 查询期间存在
                    Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                    if (periodtime != null && periodtime.length == 2) {
                        // 有效期不相同
                        filter.and(QFilter.of("effectdate != expdate", (Object[]) null));

                        Date startDate = periodtime[0];
                        Date endDate = periodtime[1];
                        QFilter filter11 = new QFilter("effectdate", "<=", startDate)
                                .and(new QFilter("expdate", QCP.large_than, startDate));

                        QFilter filter2 = new QFilter("effectdate", ">=", startDate)
                                .and(new QFilter("effectdate", QCP.less_than, endDate));

                        filter11.or(filter2);
                        filter.and(filter11);
                    }
                }
            }
        }
        // Header occurrences: records whose own keycol is one of the selected materials' header
        // keycols, limited to the cost type.
        String fields_1 = "material querymat, keycol querykeycol, auxproperty querymatauxprop, rootnode," +
                "configuredcode queryconfiguredcode,tracknumber querytracknumber,project queryproject,lot querylot";
        QFilter queryMatQf_1 = new QFilter("keycol", QCP.in, getKeyCols(filterInfo));
        queryMatQf_1.and(costTypeQf);
        DataSet queryMatDataSet_1 = QueryServiceHelper.queryDataSet("", entity, fields_1, queryMatQf_1.toArray(), null);

        // Component occurrences: sub-entries whose subkeycol was found by getSubKeyCols, with the
        // component's descriptors exposed as the query columns.
        String fields_2 = "entryentity.submaterial querymat, entryentity.subkeycol querykeycol, entryentity.subauxproperty querymatauxprop, rootnode," +
                "entryentity.subconfiguredcode queryconfiguredcode,entryentity.subtracknumber querytracknumber,entryentity.subproject queryproject,entryentity.sublot querylot";
        QFilter queryMatQf_2 = new QFilter("entryentity.subkeycol", QCP.in, getSubKeyCols(filterInfo));
        queryMatQf_2.and(costTypeQf);
        DataSet queryMatDataSet_2 = QueryServiceHelper.queryDataSet("", entity, fields_2, queryMatQf_2.toArray(), null);

        // The union is reduced to distinct occurrences, since one material can appear in many
        // records that share a root node.
        DataSet queryMatDataSet = queryMatDataSet_1.union(queryMatDataSet_2);
        // 配置代码、追踪号、项目号、批号、物料、keyCol、属性都需要传递下去
        queryMatDataSet = queryMatDataSet.groupBy(("querymat, querykeycol, querymatauxprop, rootnode," +
                "queryconfiguredcode,querytracknumber,queryproject,querylot").split(",")).finish();

        // Distinct rootnode values drive the root lookup. A copy is iterated so queryMatDataSet
        // can still be joined below.
        Set<String> rootNodes = new HashSet<>(16);
        DataSet queryMatDataSetCopy = queryMatDataSet.copy();
        while (queryMatDataSetCopy.hasNext()) {
            Row next = queryMatDataSetCopy.next();
            rootNodes.add(next.getString("rootnode"));
        }
        // rootnodemat is material@keycol@auxproperty; for example, material 100, keycol K1 and aux
        // 0 give 100@K1@0. getBomStructure builds the same string for its level-0 rows so the two
        // can be joined.
        String rootFields = "material rootmat, keycol rootkeycol, auxproperty rootmatauxprop, configuredcode rootconfiguredcode,tracknumber roottracknumber,project rootproject,lot rootlot,treepath,concat(material,concat('@',concat(keycol,concat('@',auxproperty)))) rootnodemat";
        QFilter rootNode = new QFilter("treepath", QCP.in, rootNodes);
        // Only root records with no track number, null or 0, qualify.
        rootNode.and(new QFilter("tracknumber", QCP.is_null, null).or(new QFilter("tracknumber", QCP.equals, 0)));
        DataSet rootDataSet = QueryServiceHelper.queryDataSet("", entity, rootFields, rootNode.toArray(), null)
                .groupBy("rootmat, rootkeycol, rootmatauxprop,rootconfiguredcode,roottracknumber,rootproject,rootlot, treepath, rootnodemat".split(",")).finish();

        // Left join keeps occurrences whose root is not found; their root columns stay null.
        DataSet queryMatAndRootMatDataSet = queryMatDataSet.join(rootDataSet, JoinType.LEFT).on("rootnode", "treepath")
                .select(queryMatDataSet.getRowMeta().getFieldNames(), new String[]{"rootmat", "rootkeycol", "rootmatauxprop", "rootnodemat","rootconfiguredcode","roottracknumber","rootproject","rootlot"}).finish();
        return queryMatAndRootMatDataSet;
    }

    /**
     * Copies the filter's cost type, mode, date, period, count-only flag and labels into fields.
     * Effective mode means type "0", and in simulation mode searchDate is always the current time.
     * The subtotal label is loaded with its single quotes so it can be dropped into filter and
     * case expressions as a literal.
     */
    private void init(FilterInfo filterInfo) {
        DynamicObject costType = filterInfo.getDynamicObject("costtype");
        this.currencyId = costType.getLong("currency.id");
        costTypeId = (Long) costType.getPkValue();
        isEffect = costType.getString("type").equals("0");
        isCountOnly = filterInfo.getBoolean("iscountonly");
        searchDate = isEffect ? filterInfo.getDate("date") : new Date();
        DynamicObject period = filterInfo.getDynamicObject("queryperiod");
        // Without a chosen period, queryperiodid keeps its current value, initially 0, and every
        // helper treats 0 as no period.
        if (period != null) {
            queryperiodid = period.getLong("id");
        }
        subElement =  ResManager.loadKDString("'小计'", "MatCostBomQueryRpt_8", "macc-cad-report", new Object[0]);

        entity = isEffect ? "cad_calceffectiveresult" : "cad_calcsimulationresult";
    }

    /**
     * 补充结算基础信息
     *
     * @param bomStructure BOM结构数据集
     * @return
     */
    private DataSet addCalcInfo(DataSet bomStructure) {
        // Calculation costs, one row per material/keycol/descriptor and element/subelement
        // combination.
        DataSet calcResultDataSet = getCalcResDataSet();
        DataSet copyBomStructure = bomStructure.copy();
        // Left join keeps every structure row. A row whose mat and keycol have calculation results
        // is repeated once per matching cost row; one without results gets null cost columns.
        // Data-type '1' rows take the localized subtotal label.
        DataSet allDataSet = bomStructure.leftJoin(calcResultDataSet).on("mat", "material").on("keycol", "keycol")
                .select(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum", "bom", "element",
                        ResManager.loadKDString("case when datatype = '1' then '小计' else subelement end subelement", "MatCostBomQueryRpt_2", "macc-cad-report", new Object[0]),
                        "qty", "price", "amount", "datatype", "dataresource", currencyId + " entrycurrency"})
                .finish();
        // 自制物料有bom的明细数据取计算结果的bom
        DataSet selfCalcDataSet = allDataSet.filter("bom != null");
        // 去除bom结构中有但是计算结果中没有的数据列
        String[] selfMatFields = (String[]) ArrayUtils.addAll(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum", "bom", "element", "subelement", "qty", "price", "amount", "datatype", "dataresource,entrycurrency"});
        // Arrays.toString gives "[a, b, …]", and stripping the brackets leaves a comma-separated
        // select list; {"mat","keycol"} becomes "mat, keycol". The last element already holds two
        // names joined by a comma.
        selfCalcDataSet = selfCalcDataSet.select(Arrays.toString(selfMatFields).replace("[", "").replace("]", ""));
        // Rows the join left without a bom have no calculation result and are priced from purchase
        // prices below.
        DataSet outCalcDataSet = allDataSet.filter("bom = null");
        //添加采购物料成本
        Set<String> outMatKeyCols = new HashSet<>(10);
        // Keycols of those rows limit the purchase-price query. A copy is iterated so
        // outCalcDataSet can still be selected from.
        outCalcDataSet.copy().forEach(o -> outMatKeyCols.add(o.getString("keycol")));
        DataSet outMaterialDataSet = getOutMaterialDataSet(outMatKeyCols);
        // Drops the empty cost columns so the purchase-price join can supply them under the same
        // names.
        outCalcDataSet = outCalcDataSet.select(copyBomStructure.getRowMeta().getFieldNames());
        outCalcDataSet = outCalcDataSet.leftJoin(outMaterialDataSet).on("mat", "material").on("keycol", "keycol")
                .select(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum", "bom", "element", "subelement", "qty", "price", "amount", "datatype", "dataresource"}).finish();
        // entrycurrency is added as the currency literal, as for the rows with calculation
        // results.
        String[] outMatFields = (String[]) ArrayUtils.addAll(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum", "bom", "element", "subelement", "qty", "price", "amount", "datatype", "dataresource", currencyId + " entrycurrency"});
        outCalcDataSet = outCalcDataSet.select(Arrays.toString(outMatFields).replace("[", "").replace("]", ""));
        //合计行处理
        outCalcDataSet = addSumRow(outCalcDataSet);
        DataSet bomMatDataSet = selfCalcDataSet.union(outCalcDataSet);
        // 仅合计行
        if (isCountOnly){
            bomMatDataSet = bomMatDataSet.filter(ResManager.loadKDString("subelement = '小计'", "MatCostBomQueryRpt_3", "macc-cad-report", new Object[0]));
        }
        return bomMatDataSet;
    }

    /**
     * 过滤采购物料明细并处理
     * 1、只显示明细
     * 2、效期版本超过有效期的去掉数据，只保留最新期间生效版本
     *
     * @param outMatKeyCols
     * @return
     */
    private DataSet getOutMaterialDataSet(Set<String> outMatKeyCols) {
        String outFields;
        String outEntity;
        List<QFilter> filters = new ArrayList<>(16);
        // Simulation mode reads cad_calcpurprices with no date filter and uses calcdate as the
        // version date. Effective mode reads cad_purprices with billstatus C, within the period or
        // the strict date range.
        filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        filters.add(new QFilter("keycol", QCP.in, outMatKeyCols));
        String add2 = ",effectdate";
        outEntity = "cad_calcpurprices";
        if (isEffect) {
            outEntity = "cad_purprices";
            filters.add(new QFilter("billstatus", QCP.equals, "C"));
            // 期间定位
            if (queryperiodid != null && queryperiodid != 0) {
                // 查询期间存在
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQFilter(filters, periodtime);
                }
            } else {
                // 有效期区间
                filters.add(new QFilter("effectdate", "<=", searchDate));
                filters.add(new QFilter("expdate", QCP.large_than, searchDate));
            }
        }else{
            add2 = ",calcdate effectdate";
        }
        // Each price entry becomes a row with qty 1 and bom 0, its price used as both price and
        // amount. Data type '20' and data resource '1' set these rows apart from calculation rows,
        // whose data resource is '0'.
        outFields = "material, keycol, auxpty auxproperty, material.modelnum modelnum, 0 as bom,"+
                "configuredcode,tracknumber,project,lot," +
                "1 as qty,entryentity.element.name as element," +
                "entryentity.subelement.name as subelement,entryentity.price as amount," +
                "entryentity.price as price,'20' datatype,'1' as dataresource" + add2;
        DataSet outMaterialDataSet = QueryServiceHelper.queryDataSet("outDataQuery", outEntity, outFields, filters.toArray(new QFilter[0]), null);
        //同一个物料(多个版本)只取最新版本
        String queryPeriodGroups = "material,keycol";
        String queryPeriodFields = queryPeriodGroups + ",effectdate";
        // Latest version per material/keycol: take the maximum effectdate per pair, then
        // inner-join on all three columns so only rows of that date remain. Two versions sharing
        // the latest date are both kept.
        DataSet queryPeriodDataSet = outMaterialDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
        outMaterialDataSet = outMaterialDataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("effectdate", "effectdate")
                .select(outMaterialDataSet.getRowMeta().getFieldNames(), null).finish();
        outMaterialDataSet.removeFields(new String[]{"effectdate"});

        // The group-by keeps only the listed columns plus the summed amount, so effectdate does
        // not reach the result. Identical entries merge; for example, two entries with the same
        // element, subelement and price 5 become one row with price 5 and amount 10.
        outMaterialDataSet = outMaterialDataSet.groupBy(new String[] {"modelnum","bom", "element",
                "subelement","material","qty","price","keycol","auxproperty",
                "configuredcode","tracknumber","project","lot","modelnum","datatype","dataresource"}).sum("amount").finish();

        return outMaterialDataSet;
    }

    /**
     * 获取计算结果
     *
     * @return
     */
    private DataSet getCalcResDataSet() {
        // Only main-data records (ismaindata 1) and sub-entries of data types 1, 2 and 4 are read,
        // restricted to the cost type.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("ismaindata", QCP.equals, 1));
        qfList.add(new QFilter("costtype", QCP.equals, costTypeId));
        qfList.add(new QFilter("entryentity.datatype", QCP.in, new String[]{"1", "2", "4"}));

        if (isEffect) {
            // 期间定位
            if (queryperiodid != null && queryperiodid != 0) {
                // 查询期间存在
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                if (periodtime != null) {
                    qfList = CostUpdateHelper.getPeriodQFilter(qfList, periodtime);
                }
            } else {
                // 有效期区间
                qfList.add(new QFilter("effectdate", "<=", searchDate));
                qfList.add(new QFilter("expdate", QCP.large_than, searchDate));
            }
        }

        // effectdate is read only in effective mode, where it selects the latest version; it is
        // removed again before grouping.
        String selfFields = (isEffect ? "effectdate," : "") + "material, keycol, auxproperty," +
                "configuredcode,tracknumber,project,lot,material.modelnum modelnum, bom,entryentity.element.name AS element," +
                "entryentity.subelement.name AS subelement," +
                "entryentity.qty AS qty,entryentity.price AS price," +
                "entryentity.stdprice AS amount,entryentity.datatype AS datatype,'0' as dataresource";
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("calcDataQuery", entity, selfFields, qfList.toArray(new QFilter[0]), null);


        if (isEffect) {
            // With a period, rows that are not at the latest effectdate of their
            // material/keycol/aux combination are discarded. With a date range, all rows are kept.
            if (Boolean.TRUE.equals(isQueryPeriod())) {
                String queryPeriodGroups = "material,keycol,auxproperty";
                String queryPeriodFields = queryPeriodGroups + ",effectdate";
                DataSet queryPeriodDataSet = resultDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
                resultDataSet = resultDataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("auxproperty", "auxproperty").on("effectdate", "effectdate")
                        .select(resultDataSet.getRowMeta().getFieldNames(), null).finish();
            }
            resultDataSet = resultDataSet.removeFields(new String[]{"effectdate"});
        }

        // Amounts and quantities are summed per combination, and price is recomputed as
        // amount/qty, or 0 when qty is 0. For example, amounts 30 and 20 with qty 2 and 3 give
        // amount 50, qty 5 and price 10. The queried price column does not survive the group-by.
        resultDataSet = resultDataSet.groupBy(new String[]{"bom", "element",
                "subelement", "material", "keycol", "auxproperty","configuredcode","tracknumber","project","lot", "modelnum", "datatype", "dataresource"}).sum("amount").sum("qty").finish();
        resultDataSet = resultDataSet.select(new String[]{"bom", "element",
                "subelement", "material", "keycol", "auxproperty","configuredcode","tracknumber","project","lot", "modelnum", "datatype", "dataresource", "amount", "qty", "case when qty!= 0 then amount/qty else 0 end price"});
        return resultDataSet;
    }

    /**
     * 获取BOM结构，并关联根结点的查询物料
     *
     * @param queryMatAndRootMatDataSet
     * @return
     */
    private DataSet getBomStructure(DataSet queryMatAndRootMatDataSet) {
        // Distinct root keycols from the root pairing select the level-0 records to expand.
        DataSet rootMatDataSet = queryMatAndRootMatDataSet.copy();
        Set<String> rootKeyCol = new HashSet<>(16);
        while (rootMatDataSet.hasNext()) {
            Row next = rootMatDataSet.next();
            rootKeyCol.add(next.getString("rootkeycol"));
        }
        //查询根层BOM数据
        List<QFilter> filter = getLevelDataQFilter(rootKeyCol);
        // Level-0 rows describe the root itself. Parent material, keycol and aux are 0 or empty,
        // while parent configured code, track number, project and lot repeat the root's own
        // values. matstr and path both start as the material id text.
        String fields = "'0' level," + (isEffect ? "effectdate," : "") + "material mat, keycol, auxproperty matauxprop," +
                "configuredcode,tracknumber,project,lot," +
                "0 pmat, '' pkeycol, 0 pmatauxprop," +
                "configuredcode pconfiguredcode,tracknumber ptracknumber,project pproject,lot plot," +
                "concat('',material) matstr," +
                "concat('',material) path,concat(material,concat('@',concat(keycol,concat('@',auxproperty)))) rootnodemat";
        String groupFields = "level, mat, keycol, matauxprop,configuredcode,tracknumber,project,lot, pmat, pkeycol, pmatauxprop,pconfiguredcode,ptracknumber,pproject,plot, matstr, path, rootnodemat";
        String[] groupFieldArr = groupFields.split(",");
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("", entity, fields, filter.toArray(new QFilter[0]), null);
        // With a period, only the latest effectdate per mat/keycol/aux is kept, as in
        // getCalcResDataSet.
        if (isEffect) {
            if (Boolean.TRUE.equals(isQueryPeriod())) {
                String queryPeriodGroups = "mat,keycol,matauxprop";
                String queryPeriodFields = queryPeriodGroups + ",effectdate";
                DataSet queryPeriodDataSet = calcDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
                calcDataSet = calcDataSet.join(queryPeriodDataSet, JoinType.INNER).on("mat", "mat").on("keycol", "keycol").on("matauxprop", "matauxprop").on("effectdate", "effectdate")
                        .select(calcDataSet.getRowMeta().getFieldNames(), null).finish();
            }
            calcDataSet.removeFields(new String[]{"effectdate"});
        }

        // Grouping on every selected column makes the level-0 rows distinct.
        GroupbyDataSet groupbyDataSet = calcDataSet.groupBy(groupFieldArr);
        DataSet oneLevelDataSet = groupbyDataSet.finish().select(groupFieldArr);
        int level = 0;
        level++;
        // Deeper levels start at 1, and nextLevelData returns all of them in one data set.
        DataSet allDataSet = nextLevelData(oneLevelDataSet, level);
        //root层 + 所有子层
        DataSet currMatAndParentMatDateSet = oneLevelDataSet.union(allDataSet);
        String[] joinFields_1 = currMatAndParentMatDateSet.getRowMeta().getFieldNames();
        // join 源数据
        DataSet finishedBomStructureDataSet = queryMatAndRootMatDataSet.join(currMatAndParentMatDateSet, JoinType.RIGHT)
                .on("rootnodemat", "rootnodemat").select(joinFields_1, joinFields_2).finish();

        return finishedBomStructureDataSet;
    }

    /**
     * 获取 bom明细关键字段
     * 根据类型做过滤
     * @param rootKeyCol
     * @return
     */
    private List<QFilter> getLevelDataQFilter(Set<String> rootKeyCol) {
        // Shared filter for BOM-level queries: cost type, main data, entries of data type '4' and
        // header keyCol in the given set. In effective mode it adds the period bounds, or else the
        // strict date range.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", QCP.equals, costTypeId));
        filters.add(new QFilter("ismaindata", QCP.equals, 1));
        filters.add(new QFilter("entryentity.datatype", QCP.equals, "4"));
        filters.add(new QFilter("keyCol", QCP.in, rootKeyCol));

        if (isEffect) {
            // 期间定位
            if (queryperiodid != null && queryperiodid != 0) {
                // 查询期间存在
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQFilter(filters, periodtime);
                }
            } else {
                // 有效期区间
                filters.add(new QFilter("effectdate", "<=", searchDate));
                filters.add(new QFilter("expdate", QCP.large_than, searchDate));
            }
        }
        return filters;
    }


    /**
     * 求每一层级的bom数据
     *
     * @param dataSet 父层级
     * @return
     */
    private DataSet nextLevelData(DataSet dataSet, int level) {
        // Recursion ends at the first empty parent level, which returns an empty data set with the
        // parent's row layout.
        DataSet copy = dataSet.copy();
        if (!copy.hasNext()) {
            return Algo.create("").createDataSet(new ArrayList(), copy.getRowMeta());
        }
        // Child rows come from the sub-entries of records whose header keycol is one of the
        // parents' keycols. The header supplies the parent columns, the sub-entry the child
        // columns, and level is the dashed literal from getLevelStr.
        String fields = getLevelStr(level) + " level,entryentity.submaterial mat,entryentity.subkeycol keycol," +
                "entryentity.subauxproperty matauxprop,entryentity.subconfiguredcode configuredcode,entryentity.subtracknumber tracknumber," +
                "entryentity.subproject project,entryentity.sublot lot," +
                (isEffect ? "effectdate," : "") + "material pmat, keycol pkeycol, auxproperty pmatauxprop," +
                "configuredcode pconfiguredcode,tracknumber ptracknumber,project pproject,lot plot," +
                "concat('',entryentity.submaterial) matstr";

        String groupFields = "level, mat, keycol, matauxprop,configuredcode,tracknumber,project,lot, pmat, pkeycol, pmatauxprop,pconfiguredcode,ptracknumber,pproject,plot, matstr";

        // Distinct parent keycols limit the query; a copy is iterated so dataSet stays available
        // for the join.
        Set<String> keyCols= new HashSet<>(16);
        while (copy.hasNext()){
            Row row = copy.next();
            keyCols.add(row.getString("keycol"));
        }

        List<QFilter> levelDataQFilter = getLevelDataQFilter(keyCols);
        DataSet calcDataSet = QueryServiceHelper.queryDataSet("", entity, fields,levelDataQFilter.toArray(new QFilter[0]), null);
        if (isEffect) {
            if (Boolean.TRUE.equals(isQueryPeriod())) {
                String queryPeriodGroups = "mat,keycol,matauxprop";
                String queryPeriodFields = queryPeriodGroups + ",effectdate";
                DataSet queryPeriodDataSet = calcDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
                calcDataSet = calcDataSet.join(queryPeriodDataSet, JoinType.INNER).on("mat", "mat").on("keycol", "keycol").on("matauxprop", "matauxprop").on("effectdate", "effectdate")
                        .select(calcDataSet.getRowMeta().getFieldNames(), null).finish();
            }
            calcDataSet = calcDataSet.removeFields(new String[]{"effectdate"});
        }

        DataSet tmpDataSet = calcDataSet.groupBy(groupFields.split(",")).finish();
        // 记录父path
        DataSet levelDataSet = tmpDataSet.join(dataSet, JoinType.INNER).on("pmat", "mat").on("pkeycol", "keycol")
                .select(tmpDataSet.getRowMeta().getFieldNames(), new String[]{"path", "rootnodemat"}).finish();
        // Path grows by the child's material text; root 100 with child 200 and grandchild 300
        // gives paths 100, 100@200 and 100@200@300.
        String[] fields_2 = (String[]) ArrayUtils.addAll(groupFields.split(","), new String[]{"concat(path,concat('@',matstr)) path", "rootnodemat"});
        levelDataSet = levelDataSet.select(fields_2);
        level += 1;
        // Each call returns its own level unioned with every deeper level.
        DataSet nextLevelData = nextLevelData(levelDataSet, level);
        return levelDataSet.union(nextLevelData);
    }

    /**
     * 通过BOM设置获得标准成本计算时勾选了下推的自制物料
     *
     * @param keyCols 物料关键字段集合
     * @return
     */
    private Set<String> getDownCalcMaterialFromBomSetting(Set<String> keyCols) {
        // Reads BOM settings for the cost type and the given keycols with isdowncalc true, status
        // C and enable true. It applies the period or the strict date range in either mode and
        // returns the distinct keycols found.
        List<QFilter> bomSettingQfList = new ArrayList<>();
        bomSettingQfList.add(new QFilter("costtype", QCP.equals, costTypeId));
        bomSettingQfList.add(new QFilter("keycol", QCP.in, keyCols));
        bomSettingQfList.add(new QFilter("isdowncalc", QCP.equals, Boolean.TRUE));
        bomSettingQfList.add(new QFilter("status", QCP.equals, "C"));
        bomSettingQfList.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        if (queryperiodid != null && queryperiodid != 0) {
            // 期间定位
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
            if (periodtime != null) {
                bomSettingQfList = CostUpdateHelper.getPeriodQFilter(bomSettingQfList, periodtime);
            }
        } else {
            // 有效期区间
            bomSettingQfList.add(new QFilter("effectdate", "<=", searchDate));
            bomSettingQfList.add(new QFilter("expdate", QCP.large_than, searchDate));
        }
        DataSet bomSettingData = QueryServiceHelper.queryDataSet("", "cad_bomsetting", "material, bomversion, auxprop,keycol", bomSettingQfList.toArray(new QFilter[0]), null);
        Set<String> selfKeyCols = new HashSet<>(16);
        while (bomSettingData.hasNext()) {
            Row row = bomSettingData.next();
            String keycol = row.getString("keycol");
            selfKeyCols.add(keycol);
        }
        return selfKeyCols;
    }


    /**
     * 通过BOM设置过滤掉不需要展示的成品物料
     *
     * @param calcResDataSet 成品计算结果物料集合
     * @return
     */
    private String getCalcMaterialFromBomSetting(DataSet calcResDataSet) {
        // Returns a comma-separated list of material ids from the calculation rows whose material
        // has a BOM setting with isdowncalc false, status C and enable true. The list starts with
        // 0, so it is never empty; materials 5 and 7 give "0,5,7", and a material is listed once
        // per matching row.
        List<QFilter> bomSettingFilter = new ArrayList<>(16);
        bomSettingFilter.add(new QFilter("costtype", QCP.equals, costTypeId));
        bomSettingFilter.add(new QFilter("isdowncalc", QCP.equals, Boolean.FALSE));
        bomSettingFilter.add(new QFilter("status", QCP.equals, "C"));
        bomSettingFilter.add(new QFilter("enable", QCP.equals, Boolean.TRUE));
        if (queryperiodid != null && queryperiodid != 0) {
            // 期间定位
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
            if (periodtime != null) {
                bomSettingFilter = CostUpdateHelper.getPeriodQFilter(bomSettingFilter, periodtime);
            }
        } else {
            // 有效期区间
            bomSettingFilter.add(new QFilter("effectdate", "<=", searchDate));
            bomSettingFilter.add(new QFilter("expdate", QCP.large_than, searchDate));
        }
        DataSet bomSettingData = QueryServiceHelper.queryDataSet("", "cad_bomsetting", "material,isdowncalc", bomSettingFilter.toArray(new QFilter[0]), null);

        DataSet calcResMatInBomSetting = calcResDataSet.join(bomSettingData, JoinType.INNER).on("material", "material").select(calcResDataSet.getRowMeta().getFieldNames(), new String[]{"isdowncalc"}).finish();
        StringBuilder materials = new StringBuilder("0");
        while (calcResMatInBomSetting.hasNext()) {
            Long matId = calcResMatInBomSetting.next().getLong("material");
            materials.append(",");
            materials.append(matId);
        }
        return materials.toString();
    }

    /**
     * Rebuilds the data set in memory, adding one subtotal row per path after that path's rows.
     */
    private DataSet addSumRow(DataSet dataSet) {
        Date start = new Date();
        // The layout is taken from a copy so the rows of dataSet can still be read below.
        RowMeta rowMeta = dataSet.copy().getRowMeta();
        //同个path的放到一起
        Map<String, List<Row>> map = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String key = row.getString("path");
            List<Row> rows = map.get(key);
            if (rows != null) {
                rows.add(row);
            } else {
                List<Row> list = new ArrayList<>();
                list.add(row);
                map.put(key, list);
            }
        }
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        //循环map求和并插入到dataList
        for (Map.Entry<String, List<Row>> entry : map.entrySet()) {
            //先把每行数据插入到dataList中
            BigDecimal sum = BigDecimal.ZERO;
            Object[] sumRowData = null;
            List<Row> value = entry.getValue();
            for (int i = 0; i < value.size(); i++) {
                Row row = value.get(i);
                Object[] rowData = new Object[fields.length];
                for (int j = 0; j < fields.length; j++) {
                    String name = fields[j].getName();
                    // Null amounts are left out of the sum.
                    if ("amount".equals(name) && row.getBigDecimal(name) != null) {
                        sum = sum.add(row.getBigDecimal(name));
                    }
                    Object val = row.get(name);
                    rowData[j] = val;
                }
                dataList.add(rowData);
                // The subtotal row copies the group's last row and then overrides element ('物料'),
                // subelement ('小计'), data type '0' and amount, which becomes the group sum.
                if (i == value.size() - 1) {
                    sumRowData = rowData.clone();
                    sumRowData[rowMeta.getFieldIndex("element")] = ResManager.loadKDString("物料", "MatCostBomQueryRpt_4", "macc-cad-report", new Object[0]);
                    sumRowData[rowMeta.getFieldIndex("subelement")] = ResManager.loadKDString("小计", "MatCostBomQueryRpt_5", "macc-cad-report", new Object[0]);
                    BigDecimal qty = row.getBigDecimal("qty");
                    // Price is the sum divided by the last row's qty, to 5 decimals rounding half
                    // up; amounts 3.2 and 1.8 with qty 2 give 2.50000. With a null or zero qty,
                    // the copied price stays.
                    if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal price = sum.divide(qty, 5, RoundingMode.HALF_UP);
                        sumRowData[rowMeta.getFieldIndex("price")] = price;
                    }
                    sumRowData[rowMeta.getFieldIndex("datatype")] = "0";
                    sumRowData[rowMeta.getFieldIndex("amount")] = sum;
                }
            }
            //合计为0时不添加合计行
            if (sum.compareTo(BigDecimal.ZERO) != 0) {
                // sumRowData is set by this point, since every group holds at least one row.
                dataList.add(sumRowData);
            }
        }
        Date end = new Date();
        logger.info("处理合计行消耗时间：{}毫秒", end.getTime() - start.getTime());

        // The new data set is built from the collected arrays with the original row layout.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), rowMeta);

    }

    /**
     * Prefixes the level number with two dashes per level and wraps it in single quotes for use as
     * a select literal: 0 gives '0', 1 gives '--1' and 3 gives '------3'.
     */
    private String getLevelStr(int level) {
        String levelStr = "" + level;
        for (int i = 1; i <= level; i++) {
            levelStr = "--" + levelStr;
        }
        return "'" + levelStr + "'";

    }

    private Boolean isQueryPeriod() {
        // Reads the period from the plugin's current query parameters rather than from
        // queryperiodid. It is true only for a chosen period with a non-zero id.
        FilterInfo filterInfo = this.getQueryParam().getFilter();
        DynamicObject period = filterInfo.getDynamicObject("queryperiod");
        if (period != null && period.getLong("id") != 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

}
