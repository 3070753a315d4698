/*
 * Configures the source blocks, filters, row transforms and visible columns of a layered
 * standard-cost report through the IReportDataHandle hooks. setupCtx must run first. It reads the
 * shared StdCostLevelRptParam from the context, and for any query type other than simulated it
 * queries material cost infos and track-number calculation results to fill the param's id and
 * keycol sets. modifyBlocks then uses those sets for each source block: it attaches a common
 * filter, narrows it per entity, or drops blocks the query mode does not need. The three transform
 * hooks add row handlers that share the same param, and buildShowColumn hides and formats columns
 * by mode and display flags.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * @desc 标准成本分层报表数据处理
 */
public class StdCostLevelRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(StdCostLevelRptSourceCf.class);
    /**
     * Columns hidden by buildShowColumn when the param's showgroup flag is off; submaterialname is
     * listed twice, which the set collapses to one entry.
     */
    private Set<String> hideProps = Sets.newHashSet("mylinetype", "submaterial", "submaterialname", "resource",
            "currency", "unit", "datatype", "costtype", "levelmatver", "levelauxpty", "levelmat", "orderby",
            "qtyprecision", "calcbasis", "resourcenum", "resourcename", "material", "submaterialnum",
            "submatversionnum", "submaterialname", "matversionnum", "matversion", "submatversion", "calcdate", "keycol",
            "srctype", "path", "subkeycol", "bom", "processroute", "priceid");

    /**
     * Columns hidden for every query type other than the simulated one.
     */
    private Set<String> simProps = Sets.newHashSet("supplier", "suppliername", "quotaratio", "unitprice", "operation",
            "operationnum", "operationdesc", "workcenter", "workcenternum");
    /**
     * Hide list for the grouped view, wider than hideProps: it also hides quantity, price,
     * supplier, parent material, BOM, routing, operation and work-center columns.
     */
    private Set<String> groupHideProps = Sets.newHashSet("mylinetype", "submatname", "submatnum", "submatversion",
            "subauxpty", "submaterial", "submaterialname", "resource", "currency", "unit", "submatunit", "datatype",
            "costtype", "levelmatver", "levelauxpty", "levelmat", "orderby", "qtyprecision", "calcbasis", "resourcenum",
            "resourcename", "qty", "price", "material", "submaterialnum", "submatversion", "submatversionnum",
            "submaterialname", "matversionnum", "matversion", "suppliername", "supplier", "quotaratio", "unitprice",
            "calcdate", "keycol", "srctype", "path", "subkeycol", "materialattr", "subconfiguredcode", "submodelnum",
            "parentmat", "parentmat_ref_name", "baseqty", "priceid", "processroute", "processroutenum", "bom", "bomnum",
            "operation", "operationnum", "operationdesc", "workcenter", "workcenternum");

    /**
     * In simulated mode these columns are hidden unless the param's supplier flag is set.
     */
    private Set<String> supplierProps = Sets.newHashSet("supplier", "suppliername", "quotaratio", "unitprice");

    /**
     * In simulated mode these columns are hidden unless the param's work-center flag is set.
     */
    private Set<String> workCenterProps = Sets.newHashSet("workcenternum", "workcenter", "operationnum", "operation",
            "operationdesc");

    /**
     * In simulated mode these columns are hidden unless the param's process-info flag is set.
     */
    private Set<String> processInfoProps = Sets.newHashSet("processroutenum", "processroutename", "processseq",
            "operationno", "operationnum", "operation", "operationdesc");

    /**
     * Report parameter, set in setupCtx and read by every other hook. getMatInfos and getTrackQf
     * also write derived id and keycol sets back into it, and later filters and the row transforms
     * read those sets.
     */
    private StdCostLevelRptParam stdCostLevelRptParam;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        stdCostLevelRptParam = (StdCostLevelRptParam) ctx.getParam(StdCostLevelRptParam.class.getName());
        // Any query type other than the simulated value is treated as a calculation query, and
        // only then are the cost-info and track keycol sets precomputed, because the
        // calculation-mode block filters depend on them.
        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        if (isCalType) {
            getMatInfos();
        }
        ctx.setShowBlockEntity(false);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        // An explicit iterator is used so blocks can be removed during the walk; a removed block
        // is not queried.
        Iterator<SrcBlockConf> blockIterator = blockCollector.iterator();
        boolean isCalType =
                !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        while (blockIterator.hasNext()) {
            SrcBlockConf blockConf = blockIterator.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // Every block first gets the common filter from getFixedFilter, either as its whole
            // filter or added to the filter it already has, before the entity-specific rules
            // below.
            if (dataFs == null) {
                dataFs = getFixedFilter(srcEntity);
                blockConf.setDataFs(dataFs);
            } else {
                // 进行其他字段过滤
                dataFs.and(getFixedFilter(srcEntity));
            }
            // Effective results are read only in calculation mode without a real track-number
            // selection; a track-number list holding just 0 counts as no selection, see
            // isHasTrackNumber.
            if ("cad_calceffectiveresult".equals(srcEntity)) {
                if (!isCalType || isHasTrackNumber(stdCostLevelRptParam.getTrackNumberIds())) {
                    // 不需要取有效结果的表
                    blockIterator.remove();
                    continue;
                }
                String queryType = stdCostLevelRptParam.getQueryType();
                if (queryType != null) {
                    // 设置物料成本信息id过滤
                    dataFs.and(new QFilter("matcostid", "in", stdCostLevelRptParam.getMatCostInfoIds()));
                    // Period mode keeps records whose validity overlaps the period: effective on
                    // or before the period end and expiring after its start. For a period 1 to 31
                    // Jan, a record valid 15 Dec to 10 Jan passes.
                    if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                        // 按期间查询
                        dataFs.and(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                        dataFs.and(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
                    } else {
                        // Date mode keeps records valid on that date, effectdate <= date <
                        // expdate; with no date, only an error is logged and no date condition is
                        // added.
                        Date queryDate = stdCostLevelRptParam.getQueryDate();
                        if (queryDate != null) {
                            dataFs.and(new QFilter("effectdate", "<=", queryDate));
                            dataFs.and(new QFilter("expdate", ">", queryDate));
                        } else {
                            logger.error("日期查询条件异常,成本类型为{}", stdCostLevelRptParam.getCostTypeId());
                        }
                    }
                }
            } else if ("cad_purprices".equals(srcEntity)) {
                // Purchase prices are read only in calculation mode and only when no sub-materials
                // are selected.
                if (!isCalType || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulSubMaterialIds())) {
                    // 不需要取采购价格的表
                    blockIterator.remove();
                    continue;
                }
                dataFs.and(new QFilter("matcostid", "in", stdCostLevelRptParam.getMatCostInfoIds()));
            } else if ("cad_calcsimulationresult".equals(srcEntity)) {
                // Simulation results are the simulated-mode counterpart of effective results, so
                // they are dropped in calculation mode.
                if (isCalType) {
                    // 不需要取试算结果的表
                    blockIterator.remove();
                    continue;
                }
                // For a simulated run, rows are tied to the named calc record, or, when no name is
                // given, to rows without a calc record (null or id <= 0).
                if (stdCostLevelRptParam.getIsSimulated()) {
                    String calcRecordName = stdCostLevelRptParam.getCalcRecordName();
                    if (!CadEmptyUtils.isEmpty(calcRecordName)) {
                        dataFs.and(new QFilter("calcrecord.name", "=", calcRecordName));
                    } else {
                        QFilter recordFilter = new QFilter("calcrecord", "is null", null)
                                .or(new QFilter("calcrecord", "<=", 0L));
                        dataFs.and(recordFilter);
                    }
                }
            } else if ("cad_trackstdcalcresult".equals(srcEntity)) {
                // 跟踪号试算结果表
                // 取参数,然后进行过滤
                Map<String, Object> defVals = blockConf.getDefVals();
                // The two track-result blocks are told apart by their srctype default value: 'S',
                // in either case, marks the block matched through source keycols.
                boolean isSrcKeyColSrc = false;
                if (defVals != null && defVals.get("srctype") != null) {
                    String srcType = (String) defVals.get("srctype");
                    isSrcKeyColSrc = "S".equalsIgnoreCase(srcType);
                    if (isSrcKeyColSrc && !isCalType) {
                        // 试算时不需要取按源keycol关联的跟踪号试算结果
                        blockIterator.remove();
                        continue;
                    }
                }
                // In calculation mode this block is kept only if getMatInfos found track keycols
                // or source keycols; in simulated mode it always reaches the next check.
                if (!isCalType || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getTrackKeyCols())
                        || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcTrackKeyCols())) {
                    String calcRecordName = stdCostLevelRptParam.getCalcRecordName();
                    // The filter from getTrackQf replaces the block's filter outright, so the
                    // fixed filter set above no longer applies to this block. A simulated run with
                    // a named calc record drops the block instead.
                    if (!stdCostLevelRptParam.getIsSimulated() || CadEmptyUtils.isEmpty(calcRecordName)) {
                        // 根据跟踪号试算结果重新设置过滤条件
                        QFilter otherQf = getTrackQf(isSrcKeyColSrc);
                        // 加工清单跟踪号试算结果只需要最新的日期范围的试算结果,所以在此进行过滤
                        blockConf.setDataFs(otherQf);
                    } else {
                        // 不需要取试算跟踪号的表
                        blockIterator.remove();
                    }
                } else {
                    // 不需要取试算跟踪号的表
                    blockIterator.remove();
                }
            } else if ("cad_calcpurprices".equals(srcEntity)) {
                // Mirror of the cad_purprices rule: simulated purchase prices are read only in
                // simulated mode with no sub-materials selected, and are tied to the calc record
                // the same way as simulation results, but without checking getIsSimulated.
                if (isCalType || !CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulSubMaterialIds())) {
                    // 不需要取试算采购价格的表
                    blockIterator.remove();
                } else {
                    String calcRecordName = stdCostLevelRptParam.getCalcRecordName();
                    if (!CadEmptyUtils.isEmpty(calcRecordName)) {
                        dataFs.and(new QFilter("calcrecord.name", "=", calcRecordName));
                    } else {
                        QFilter recordFilter = new QFilter("calcrecord", "is null", null)
                                .or(new QFilter("calcrecord", "<=", 0L));
                        dataFs.and(recordFilter);
                    }
                    blockConf.setDataFs(dataFs);
                }
            }
        }
    }

    /**
     * 判断是否有跟踪号
     */
    private boolean isHasTrackNumber(List<Long> trackNumberIds) {
        // Returns true only for a non-empty list other than the one-element list [0]; for example,
        // [0] gives false, while [0, 5] and [7] give true.
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            if (trackNumberIds.size() == 1 && trackNumberIds.get(0) == 0L) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 获取物料信息
     */
    private void getMatInfos() {
        // filters serves the cost-info query and also carries the report's cost type;
        // commonFilters holds the conditions both queries below share.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        List<QFilter> commonFilters = new ArrayList<>();
        Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
        commonFilters.add(new QFilter("material", "in", mulMaterialIds));
        List<Long> configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }
        List<Long> projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            commonFilters.add(new QFilter("project", "in", projectNumberIds));
        }
        String lots = stdCostLevelRptParam.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots arrive as one comma-separated string, so "A,B" becomes the two values A and B.
            commonFilters.add(new QFilter("lot", "in", lots.split(",")));
        }
        // 设置日期过滤
        String queryType = stdCostLevelRptParam.getQueryType();
        // Same validity rule as in modifyBlocks: period overlap or point-in-time, and no date
        // condition when neither applies.
        if (queryType != null) {
            if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                commonFilters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                commonFilters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
            } else {
                Date queryDate = stdCostLevelRptParam.getQueryDate();
                if (queryDate != null) {
                    commonFilters.add(new QFilter("effectdate", "<=", queryDate));
                    commonFilters.add(new QFilter("expdate", ">", queryDate));
                }
            }
        }
        // Copied before the simulation cost type is added below, so the cost-info query uses only
        // the report's cost type and the track query uses only the simulation one.
        filters.addAll(commonFilters);
        String queryFileds = "id,material,keycol,srckeycol,configuredcode,tracknumber";
        ORM orm = new ORMImpl();
        // 获取物料成本信息
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds,
                filters.toArray(new QFilter[0]), "keycol", -1, null);
        // 获取跟踪号试算结果的keycol
        commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        // Only keycols are needed from the track results; they go into a hash set so that each
        // cost-info row is checked with a single lookup.
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackKeyCols", "cad_trackstdcalcresult", "keycol",
                commonFilters.toArray(new QFilter[0]), null, -1, null);
        // 转换为keycol集合,加速过滤
        Set<String> resultKeyCol = new HashSet<>(16);
        trackNumberDataSet.forEach(s -> resultKeyCol.add(s.getString("keycol")));
        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String> trackKeyCols = new HashSet<>(16);
        Set<String> srcTrackKeyCols = new HashSet<>(16);
        Set<Long> srcMatCostInfoIds = new HashSet<>(16);
        // Each cost-info row goes to one bucket. With no track number and no configured code, its
        // id is a plain cost-info id. A keycol that has its own track result becomes a track
        // keycol. Otherwise a row with a source keycol records its id and source keycol, and a row
        // without one is skipped.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            Long configuredCode = row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(tracknumber) && CadEmptyUtils.isEmpty(configuredCode)) {
                // 若跟踪号id和配置id为空,则无试算
                matCostInfoIds.add(row.getLong("id"));
                continue;
            }
            if (resultKeyCol.contains(row.getString("keycol"))) {
                // 有试算结果
                trackKeyCols.add(row.getString("keycol"));
            } else {
                String srcKeyCol = row.getString("srckeycol");
                // 无根据源keycol过滤的试算信息
                if (CadEmptyUtils.isEmpty(srcKeyCol)) {
                    continue;
                }
                srcMatCostInfoIds.add(row.getLong("id"));
                srcTrackKeyCols.add(row.getString("srckeycol"));
            }
            // Both the direct-result branch and the source-keycol branch reach this line, so a
            // source-keyed row's own keycol also ends up in trackKeyCols; in the direct case the
            // add repeats an existing entry.
            trackKeyCols.add(row.getString("keycol"));
        }
        // getFixedFilter, modifyBlocks and getTrackQf read these four sets later, so getMatInfos
        // must have run before any of them.
        stdCostLevelRptParam.setMatCostInfoIds(matCostInfoIds);
        stdCostLevelRptParam.setTrackKeyCols(trackKeyCols);
        stdCostLevelRptParam.setSrcTrackKeyCols(srcTrackKeyCols);
        stdCostLevelRptParam.setSrcMatCostInfoIds(srcMatCostInfoIds);

    }

    /**
     * 获取跟踪号核算结果过滤条件
     */
    private QFilter getTrackQf(boolean isSrcKeyColSrc) {
        List<QFilter> filters = new ArrayList<>(16);
        List<QFilter> commonFilters = new ArrayList<>(16);
        // Calculation mode reads the simulation cost type within the query's validity window;
        // simulated mode reads the report's own cost type with no date limit.
        boolean isCalType = !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        if (isCalType) {
            commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
            String queryType = stdCostLevelRptParam.getQueryType();
            if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
                commonFilters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
                commonFilters.add(new QFilter("expdate", ">", stdCostLevelRptParam.getQueryPeriodBeginDate()));
            } else {
                Date queryDate = stdCostLevelRptParam.getQueryDate();
                if (queryDate != null) {
                    commonFilters.add(new QFilter("effectdate", "<=", queryDate));
                    commonFilters.add(new QFilter("expdate", ">", queryDate));
                }
            }
        } else {
            commonFilters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        }
        filters.addAll(commonFilters);
        // The source-keyed block in calculation mode is matched only on the source keycols
        // collected by getMatInfos. Every other case uses the report's material, configured code,
        // track number, project and lot selections.
        if (isSrcKeyColSrc && isCalType) {
            filters.add(new QFilter("keycol", "in", stdCostLevelRptParam.getSrcTrackKeyCols()));
        } else {
            Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
            filters.add(new QFilter("material", "in", mulMaterialIds));
            List<Long> configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
            if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
                filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
            }
            List<Long> trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
            if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
                filters.add(new QFilter("tracknumber", "in", trackNumberIds));
            }
            List<Long> projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
            if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
                filters.add(new QFilter("project", "in", projectNumberIds));
            }
            String lots = stdCostLevelRptParam.getLots();
            if (!CadEmptyUtils.isEmpty(lots)) {
                filters.add(new QFilter("lot", "in", lots.split(",")));
            }
        }

        // now() adds the query time to each row as curDate, which the calculation branch uses to
        // pick records valid at that moment.
        String queryFileds = "id,material,costtype,keycol,effectdate,expdate,now() as curDate";
        ORM orm = new ORMImpl();
        // The addField after this query gives each row a calcdate: its expdate, or a far-future
        // timestamp when expdate is null, so open-ended results rank as the latest.
        DataSet trackNumberDataSet =
                orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds,
                        filters.toArray(new QFilter[0]), null, -1, null);
        // 针对expdate为null的情况,填充默认值
        trackNumberDataSet = trackNumberDataSet.addField(
                "case when expdate is null then " + "cast(to_date('3000-01-01 23:59:59',"
                        + "'yyyy-MM-dd hh:mm:ss') as Timestamp) else expdate end",
                "calcdate");
        DataSet dataSet;
        if (!isCalType) {
            // 试算,则按物料和keycol取最大的计算日期
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"})
                    .max("calcdate", "maxcalcdate").finish();
            // Joining the per-pair maximum back on material and keycol lets the filter keep the
            // latest rows, and rows tied on the maximum all remain. Example: calcdates of 1 Mar
            // and 1 Jun for one pair keep only the 1 Jun row.
            trackNumberDataSet =
                    trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(
                            trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
            // 取最新的试算结果
            dataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        } else {
            // 核算,则取日期内的结果
            // 过滤出有日期范围的记录
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            // A dated record counts only when the query time lies in its effectdate to expdate
            // range, with both ends inclusive.
            DataSet trackNumberDateDataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            // 获取有日期范围的物料+keycol
            DataSet keyColDateDataSet =
                    dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
            // Undated rows are kept only for material and keycol pairs that have no dated record
            // at all; a pair whose dated records all fall outside the current time contributes
            // nothing.
            DataSet trackNumberUnDateDataSet = trackNumberDataSet.
                    // 若有日期范围的记录,则跳过,若无,则正常处理
                            leftJoin(keyColDateDataSet).on("material", "material").on("keycol", "keyColcherck").
                            // keyColcherck为空的即为无日期范围的记录,与上面有日期范围的结果相互补齐
                            select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"keyColcherck"}).
                            finish().filter("keyColcherck is null");
            // For each pair, the union holds either its currently valid dated rows or all of its
            // undated rows.
            dataSet = DataSetUtils.union(trackNumberDateDataSet, trackNumberUnDateDataSet);
        }
        Set<Long> ids = new HashSet<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        // Ids go to separate param sets for the source-keyed block and the direct block, so the
        // two blocks do not overwrite each other's ids.
        if (isSrcKeyColSrc) {
            stdCostLevelRptParam.setSrcTrackIds(ids);
        } else {
            stdCostLevelRptParam.setTrackIds(ids);
        }
        // The returned filter repeats the cost type chosen above and keeps only rows with
        // origdatatype 2 or 4 whose entry has origentryisleaf "0".
        QFilter qf = new QFilter("id", "in", ids);
        if (isCalType) {
            // 核算,则取试算成本类型的跟踪号结果
            qf.and(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        } else {
            // 试算,则取当前成本类型的跟踪号结果
            qf.and(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        }

        qf.and(new QFilter("origentryentity.origsubentryentity.origdatatype", "in", new String[]{"2", "4"}));
        qf.and(new QFilter("origentryentity.origentryisleaf", "=", "0"));
        return qf;
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("处理数据块数据");
        ctx.logInfo(ResManager.loadKDString("处理数据块数据",
                "StdCostLevelRptSourceCf_0", "macc-cad-report", new Object[0]));
        // HandleRow runs on the unioned block data and shares the param, including the id and
        // keycol sets filled during setup.
        transCollector.add(new HandleRow(stdCostLevelRptParam, ctx));
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("添加完汇总行后执行的数据转换");
        // DiyTotalRow is registered for the stage after the framework has added the summary rows.
        transCollector.add(new DiyTotalRow(stdCostLevelRptParam, ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        logger.info("处理数据转换");
        // The default transforms are added first, so StdCostLevelRptResultRow is appended after
        // them in the collector.
        IReportDataHandle.super.transformResult(transCollector, ctx);
        transCollector.add(new StdCostLevelRptResultRow(stdCostLevelRptParam));
    }


    /**
     * 获取固定过滤条件
     */
    private QFilter getFixedFilter(String srcEntity) {
        // The cost type filter widens to both the report and the simulation cost type only in
        // calculation mode when getMatInfos found track or source keycols. For example, cost type
        // 10 with simulation type 20 gives costtype in (10, 20).
        Long costTypeId = stdCostLevelRptParam.getCostTypeId();
        Set<Long> costTypeIds = new HashSet<>(2);
        costTypeIds.add(costTypeId);
        boolean isCalType =
                !CostTypePtyEnum.SIMULATED.getValue().equals(stdCostLevelRptParam.getQueryType());
        QFilter commonFilters;
        if (isCalType
                && (!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getTrackKeyCols()) || !CadEmptyUtils.isEmpty(
                        stdCostLevelRptParam.getSrcTrackKeyCols()))) {
            // 包含试算成本类型
            costTypeIds.add(stdCostLevelRptParam.getSimCosttypeId());
            commonFilters = new QFilter("costtype", "in", costTypeIds);
        } else {
            commonFilters = new QFilter("costtype", "=", costTypeId);
        }

        Set<Long> mulSubMaterialIds0 = null;
        Set<Long> mulMaterialIds = stdCostLevelRptParam.getMulMaterialIds();
        QFilter matQf = new QFilter("material", "in", mulMaterialIds);
        commonFilters.and(matQf);
        Set<Long> mulSubMaterialIds = stdCostLevelRptParam.getMulSubMaterialIds();
        // Any non-null set counts as a selection, even an empty one. The sub-material path differs
        // per entity, and other entities get no sub-material condition.
        if (mulSubMaterialIds != null) {
            // 有选中项
            QFilter subMatQf = null;
            if ("cad_calceffectiveresult".equals(srcEntity) || "cad_calcsimulationresult".equals(srcEntity)) {
                subMatQf = new QFilter("entryentity.submaterial", "in", mulSubMaterialIds);
            } else if ("cad_trackstdcalcresult".equals(srcEntity)) {
                subMatQf = new QFilter("origentryentity.origsubentryentity.origsubmaterial", "in", mulSubMaterialIds);
            }
            if (subMatQf != null) {
                commonFilters.and(subMatQf);
            }
        }
        List<Long> configuredCodeIds = stdCostLevelRptParam.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            commonFilters.and(new QFilter("configuredcode", "in", configuredCodeIds));
        }
        List<Long> trackNumberIds = stdCostLevelRptParam.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            commonFilters.and(new QFilter("tracknumber", "in", trackNumberIds));
        }
        List<Long> projectNumberIds = stdCostLevelRptParam.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            commonFilters.and(new QFilter("projectnumber", "in", projectNumberIds));
        }
        String lots = stdCostLevelRptParam.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Same comma split as in getMatInfos.
            commonFilters.and(new QFilter("lot", "in", lots.split(",")));
        }
        return commonFilters;
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        // The grouped view swaps in the wider hide list.
        Set<String> hidePropSet = stdCostLevelRptParam.getShowgroup() ? groupHideProps : hideProps;
        String queryType = stdCostLevelRptParam.getQueryType();
        boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);
        while (iterator.hasNext()) {
            // Every column is cast to ReportColumn, so the list must hold only that type.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // The checks below only ever hide columns; a column hidden by an earlier check is
            // never shown again by a later one.
            if (!isSimulated && simProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (fieldKey.equals("parentmat_ref_name")) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("父项物料名称",
                        "StdCostLevelRptSourceCf_1", "macc-cad-report",
                        new Object[0])));
            }
            if (isSimulated && !stdCostLevelRptParam.getShowSuppier() && supplierProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (isSimulated && !stdCostLevelRptParam.getShowWorkCenter() && workCenterProps.contains(fieldKey)) {
                repCol.setHide(true);
            }
            if (isSimulated && !stdCostLevelRptParam.getShowProcessInfo() && processInfoProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            // Columns in the hide list skip the formatting below.
            if (hidePropSet.contains(fieldKey)) {
                repCol.setHide(true);
                continue;
            }
            // Quantities use a fixed scale of 10. Prices take the param's currency price precision
            // and are formatted against the currency column. The level column keeps zero values
            // visible.
            if ("qty".equals(fieldKey) || "baseqty".equals(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setScale(10);
            } else if ("price".equals(fieldKey) || "stdprice".equals(fieldKey)) {
                repCol.setFieldType("price");
                repCol.setZeroShow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
                repCol.setScale(stdCostLevelRptParam.getCurrencyPricePrecision());
            } else if ("level".equals(fieldKey)) {
                repCol.setZeroShow(true);
            }
        }
        return cols;
    }


}
