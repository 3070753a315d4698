/*
 * Turns the report's source rows into a multi-level standard cost breakdown. For simulated cost
 * queries it first keeps only the rows with the newest calcdate for each material and keycol. It
 * then takes A/B rows as level one and grows the result one level per pass through
 * getNextSubMatFee. It appends the D/F parent rows that have no A/B counterpart. When the
 * parameter carries trace ids, the C and S rows get their level, bom, ordering and process route
 * back from the trace calculation results read in getOtherTrackDataSetX. Last, it blanks the
 * work-center and process columns that the parameter hides.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * @Description 递归整理数据
 */
public class HandleRow implements IDataXTransform {
    //region 全局变量
    private final Log logger = LogFactory.getLog(HandleRow.class);
    /**
     * Report context; its current job turns the queried trace DataSet into a DataSetX so it can be
     * joined with the source rows.
     */
    private ReportDataCtx ctx;
    /**
     * Holds the query type, trace ids, cost type ids and the display switches that steer every
     * branch below.
     */
    private StdCostLevelRptParam stdCostLevelRptParam;
    //endregion

    public HandleRow(StdCostLevelRptParam stdCostLevelRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }

    public DataSetX doTransform(DataSetX srcData) {
        String queryType = stdCostLevelRptParam.getQueryType();
        boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);
        // 模拟成本按物料和keycol分组，只保留计算日期最新的记录
        if (isSimulated) {
            // For each material and keycol this finds the largest calcdate: two calculations of
            // one pair with calcdate values 1 and 3 give maxcalcdate 3.
            DataSetX srcDataMax = srcData.groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate");
            // The inner join plus the filter drops the older calculations; rows that tie on the
            // newest calcdate are all kept, and maxcalcdate stays as an extra column.
            srcData = srcData.join(srcDataMax).on("material", "material").on("keycol", "keycol")
                    .select(srcData.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"})
                    .filter("calcdate=maxcalcdate");
        }
        //初始为第1级
        DataSetX calDataSetX = srcData.filter("srctype in ('A','B')");
        // 不能分析为构成的父项
        //小于1 或者null 取小于1或者不存在的合并
        DataSetX outDataSetX = srcData.filter("srctype in ('D','F')");
        // Constant marker 1 on every level-one row, so after the left join below an out row that
        // matched shows 1 and an unmatched one shows null.
        calDataSetX = calDataSetX.addFields(new Field[]{new Field("analogmaterial", DataType.LongType)},
                new Object[]{1L});

        // Anti-join: a D/F row survives only when no A/B row shares its material and keycol, e.g.
        // D row (M1,K1) is dropped if an A row (M1,K1) exists.
        DataSetX filterOutDataSetX = outDataSetX.leftJoin(calDataSetX).on("material", "material").on("keycol", "keycol")
                .select(outDataSetX.getRowMeta().getFieldNames(), new String[]{"analogmaterial"})
                .filter("analogmaterial is null or analogmaterial == 0");

        filterOutDataSetX = filterOutDataSetX.filter("analogmaterial is null or analogmaterial == 0");
        // The marker is removed so this set has the same fields as the level rows it is unioned
        // with.
        filterOutDataSetX = filterOutDataSetX.removeFields(new String[]{"analogmaterial"});

        //移除防止 multiple emit fields : analogmaterial
        calDataSetX = calDataSetX.removeFields(new String[]{"analogmaterial"});

        // Level-one rows are the first part of the result; each later level is unioned onto it.
        DataSetX dataSetResult = calDataSetX;//合并最终组装结果

        //假设BOM展开最大层次为15
        int level = 1;
        // Runs for levels 2 through 15, fourteen passes; each pass expands only the rows the
        // previous pass produced, so an empty level yields empty unions afterwards.
        while (level < 15) {
            level++;
            //下一级的自制组件材料明细 & 自制组件材料工序明细 & 物料本身费用
            calDataSetX = getNextSubMatFee(calDataSetX, level);
            dataSetResult = DataSetXHelper.union(dataSetResult, calDataSetX);
        }

        //合并不能分析为构成的父项
        dataSetResult = DataSetXHelper.union(dataSetResult, filterOutDataSetX);

        // Trace rows (srctype C) are handled only when trace ids were selected; otherwise they
        // never reach the result.
        Set<Long> trackIds = stdCostLevelRptParam.getTrackIds();
        if (!CadEmptyUtils.isEmpty(trackIds)) {
            logger.info("HandleRow doTransform size:" + trackIds.size());
            //处理追溯的数据
            DataSetX calTrackDataSetX = srcData.filter("srctype = 'C'");
            // These columns are dropped so the copies taken from the trace results in the join
            // below replace them instead of colliding.
            calTrackDataSetX = calTrackDataSetX.removeFields(new String[]{"bom", "level", "qtyprecision", "orderby", "processroute"});
            //追溯单的其他项数据集
            DataSetX otherTrackDataSetX = getOtherTrackDataSetX(isSimulated, false);
            // The left join keeps every C row; rows with no match in the trace results carry null
            // level, bom, orderby and process route into TrackDataDealFunction.
            calTrackDataSetX = calTrackDataSetX.leftJoin(otherTrackDataSetX).on("keycol", "keycol").on("path", "path")
                    .on("subkeycol", "subkeycol").on("element", "element").on("subelement", "subelement")
                    .on("datatype", "datatype").on("resource", "resid")
                    .select(calTrackDataSetX.getRowMeta().getFieldNames(), new String[]{"level", "bom", "qtyprecision", "orderby", "origentrystdqty", "processroute"}).filter("1=1");

            // The mapping gets origentrystdqty, which is then removed because it is not part of
            // the report schema.
            calTrackDataSetX = calTrackDataSetX.map(new TrackDataDealFunction());
            calTrackDataSetX = calTrackDataSetX.removeFields(new String[]{"origentrystdqty"});
            dataSetResult = DataSetXHelper.union(dataSetResult, calTrackDataSetX);
        }
        Set<Long> srcTrackIds = stdCostLevelRptParam.getSrcTrackIds();
        if (!CadEmptyUtils.isEmpty(srcTrackIds)) {

            //处理核算单的其他项数据集
            DataSetX calSrcTrackDataSetX = srcData.filter("srctype = 'S'");
            // Same steps as for C rows, applied to S rows against the results filtered by the
            // source trace ids.
            calSrcTrackDataSetX = calSrcTrackDataSetX.removeFields(new String[]{"bom", "level", "qtyprecision", "orderby", "processroute"});
            //追溯单的其他项数据集
            DataSetX otherTrackDataSetX = getOtherTrackDataSetX(isSimulated, true);
            calSrcTrackDataSetX = calSrcTrackDataSetX.leftJoin(otherTrackDataSetX).on("keycol", "keycol").on("path", "path")
                    .on("subkeycol", "subkeycol").on("element", "element").on("subelement", "subelement")
                    .on("datatype", "datatype").on("resource", "resid")
                    .select(calSrcTrackDataSetX.getRowMeta().getFieldNames(), new String[]{"level", "bom", "qtyprecision", "orderby", "origentrystdqty", "processroute"}).filter("1=1");

            //处理追溯的其他项数据集
            calSrcTrackDataSetX = calSrcTrackDataSetX.map(new TrackDataDealFunction());
            calSrcTrackDataSetX = calSrcTrackDataSetX.removeFields(new String[]{"origentrystdqty"});
            dataSetResult = DataSetXHelper.union(dataSetResult, calSrcTrackDataSetX);
        }

        //没有勾选显示工作中心时，工作中心清空居然是0了！
        //追加工作中心和工艺路线字段
        //工艺路线编号,工艺路线名称,制造工序,制造工序编号,制造工序名称,工作中心,工作中心编号,制造工序(文本)
        if (!stdCostLevelRptParam.getShowWorkCenter()) {
            // The columns are dropped and re-added as constants "" and 0, so hidden work-center
            // data never shows while the field list stays the same.
            dataSetResult = dataSetResult.removeFields(new String[]{"workcenternum", "workcenter"});
            dataSetResult = dataSetResult.addFields(new Field[]{new Field("workcenternum", DataType.StringType),
                new Field("workcenter", DataType.LongType)}, new Object[]{"", 0L});
        }

        if (!stdCostLevelRptParam.getShowProcessInfo()) {
            // Same replacement for the process route and operation columns, with 0 for the
            // operation id and "" for the text fields.
            dataSetResult = dataSetResult.removeFields(new String[]{"processroutenum", "processroutename", "processseq", "operationno", "operationnum", "operationdesc", "operation"});
            dataSetResult = dataSetResult.addFields(new Field[]{new Field("processroutenum", DataType.StringType), new Field("processroutename", DataType.StringType),
                    new Field("processseq", DataType.StringType), new Field("operationno", DataType.StringType), new Field("operationnum", DataType.StringType),
                    new Field("operationdesc", DataType.StringType), new Field("operation", DataType.LongType)}, new Object[]{"", "", "", "", "", "", 0L});
        }

        return dataSetResult;
    }

    //region 其他项数据集
    private DataSetX getOtherTrackDataSetX(boolean isSimulated, boolean isSrcKeyCol) {
        List<QFilter> filters = new ArrayList<>(10);
        if (isSrcKeyCol){
            // Source-calculation trace rows are matched against the source trace ids; other trace
            // rows are matched against the plain trace ids.
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getSrcTrackIds()));
        }else {
            filters.add(new QFilter("id", "in", stdCostLevelRptParam.getTrackIds()));
        }

        if (isSimulated) {
            filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
        } else {
            filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getSimCosttypeId()));
        }

        // Only sub-entries of data type 2 or 4 are read; other data types are not joined back.
        filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype", "in", new String[]{"2", "4"}));
        // Entry level is shifted by +1 so it lines up with the report level, and orderby starts
        // empty and is filled further down.
        String queryFileds = "id,material,keycol,origentryentity.origentrybomid bom,origentryentity.origentrylevel+1 entrylevel,origentryentity.origentrykeycol entrykeycol,origentryentity.origentrytreepath path," +
                "origentryentity.origentrystdqty origentrystdqty," +
                "origentryentity.origsubentryentity.origsubkeycol subkeycol," +
                "origentryentity.origsubentryentity.origelement element," +
                "origentryentity.origsubentryentity.origsubelement subelement,origentryentity.origsubentryentity.origdatatype datatype," +
                "origentryentity.origentryprocessrouteid processroute,origentryentity.origsubentryentity.origresource resid," +
                "origentryentity.origsubentryentity.origsubmaterial subid,'' orderby";
        // Distinct removes the duplicate rows the entry and sub-entry flattening can produce.
        DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), null)
                .select(new String[]{"id", "material", "keycol", "bom", "cast(entrylevel as Integer) level", "path",
                "origentrystdqty", "entrykeycol", "subkeycol", "element", "subelement", "datatype", "resid", "subid", "orderby", "processroute"}).distinct();

        // Type 4 rows take their orderby from the child entry found in getMatDataSet, and type 2
        // rows are kept as they are.
        DataSet matDataSet = getMatDataSet(otherTrackDataSet.filter("datatype='4'"), otherTrackDataSet);
        DataSet unMatDataSet = otherTrackDataSet.filter("datatype='2'");
        // Type 2 rows get orderby path@resid: path "P1" with resid 7 gives "P1@7". qtyprecision is
        // fixed at 0 for all rows.
        DataSet dataSet = DataSetUtils.union(matDataSet, unMatDataSet).select("id,material,keycol,bom,level,0 qtyprecision,path,subkeycol,element,subelement,datatype,resid,case when datatype= '2' then concat(concat(path,'@'),resid) else orderby end orderby,origentrystdqty,processroute");
        DataSetX otherTrackDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));

        return otherTrackDataSetX;
    }

    private DataSet getMatDataSet(DataSet matDataSet, DataSet otherTrackDataSet) {
        // For every entry this gives its keycol, its level minus one and its tree path as orderby,
        // so it can be matched to the row one level above.
        DataSet subData = otherTrackDataSet.select("id,level-1 entrylevel,entrykeycol,path orderby").distinct();
        DataSet matDataSetNext = matDataSet.select("id,material,keycol,bom,level,path,origentrystdqty,entrykeycol,subkeycol,element,subelement,datatype,resid,subid,processroute").distinct();
        // A type 4 row at level 3 with subkeycol K joins an entry of the same id whose entrykeycol
        // is K at level 4; issame is true when that entry's path contains the row's path.
        matDataSetNext = matDataSetNext.join(subData).on("id", "id").on("subkeycol", "entrykeycol").on("level", "entrylevel")
                .select(matDataSetNext.getRowMeta().getFieldNames(), new String[]{"orderby", "contains(orderby,path) as issame"}).finish().distinct();
        // Only children lying under the row's own tree path are kept, so a material used in
        // several branches gets each branch's orderby.
        matDataSetNext = matDataSetNext.filter("issame = true");
        matDataSetNext = matDataSetNext.removeFields(new String[]{"issame"});
        return matDataSetNext;
    }

    //endregion

    //region 零部件合计
    /***
     * 计算费用构成的下一层
     */
    private DataSetX getNextSubMatFee(DataSetX srcData, int level) {
        // reduceGroup runs over the whole set with no grouping key; CalNextLevelGroupFunction gets
        // the current level and the input row layout.
        DataSetX costTypeAllMatDataSetX = srcData.reduceGroup(new CalNextLevelGroupFunction(srcData.getRowMeta(), stdCostLevelRptParam, level));
        return costTypeAllMatDataSetX;
    }
    //endregion
}
