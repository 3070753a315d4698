/*
 * Post-processes the report's result rows by filling display fields and sorting them. When source
 * cost-record ids are given, rows of srctype 'S' first take material, configured code and track
 * number from those cost records. Next, one pass over a copy of the rows gathers material, BOM and
 * route ids. Material name, number, unit and model come from bd_material. Without group summary,
 * rows split into sub-material rows and resource rows, each enriched separately and then
 * recombined. Sort keys depend on the query type, the group flag and the supplier flag.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Holds the shared param object and reads it during each transform; it keeps no other state.
 */
public class StdCostLevelRptResultRow implements IDataTransform {
    private StdCostLevelRptParam stdCostLevelRptParam;


    public StdCostLevelRptResultRow(StdCostLevelRptParam stdCostLevelRptParam) {
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }
    @Override
    public DataSet doTransform(DataSet srcData) {
        // An empty or null id set skips the remapping, leaving every row's material fields as they
        // arrived.
        if(!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getSrcMatCostInfoIds())){
            //追溯源头子物料的KeyCol为源头KeyCol，所以需要取源头的明细成本信息
            QFilter qFilter=new QFilter("id","in",stdCostLevelRptParam.getSrcMatCostInfoIds());
            DataSet matCostInfoDs=QueryServiceHelper.queryDataSet("getMatCostInfoDs","cad_matcostinfo","id,material,configuredcode,tracknumber,srckeycol",qFilter.toArray(),null);
            DataSet srcKeyColData=srcData.filter("srctype = 'S'");
            // The three fields are dropped first so the left join can supply them again without a
            // name clash; an 'S' row with no matching srckeycol ends up with nulls in them.
            srcKeyColData=srcKeyColData.removeFields(new String[]{"material","configuredcode","tracknumber"});
            srcKeyColData=srcKeyColData.leftJoin(matCostInfoDs)
                    .on("keycol","srckeycol")
                    .select(srcKeyColData.getRowMeta().getFieldNames(),new String[]{"material","configuredcode","tracknumber"})
                    .finish();
            // The 'S' rows are appended after all other rows, but the final orderBy fixes the
            // order anyway.
            srcData=srcData.filter("srctype != 'S'");
            srcData= DataSetUtils.union(srcData,srcKeyColData);
        }

        String queryType= stdCostLevelRptParam.getQueryType();
        // Simulation is decided from the query type string, not from the param's isSimulated flag.
        Boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType) ? true: false;
        Set<Long> matIds = new HashSet<>(16);
        Set<Long> bomIds = new HashSet<>(16);
        Set<Long> processrouteIds = new HashSet<>(16);
        Set<String> subkeycols = new HashSet<>(16);
        // Unboxing here throws if showgroup was never set.
        boolean isShowGroup = stdCostLevelRptParam.getShowgroup();
        // Iterates a copy so srcData itself stays available for the joins below.
        srcData.copy().forEach((o) -> {
            if(!CadEmptyUtils.isEmpty(o.getLong("material"))){
                matIds.add(o.getLong("material"));
            }
            // With group summary on, only material ids are gathered, so no BOM, route or
            // sub-material lookups are made.
            if(!isShowGroup){
                if(!CadEmptyUtils.isEmpty(o.getLong("submaterial"))) {
                    matIds.add(o.getLong("submaterial"));
                }
                if(!CadEmptyUtils.isEmpty(o.getLong("bom"))){
                    bomIds.add(o.getLong("bom"));
                }
                if(!CadEmptyUtils.isEmpty(o.getLong("processroute"))){
                    processrouteIds.add(o.getLong("processroute"));
                }
                if(!CadEmptyUtils.isEmpty(o.getString("subkeycol"))){
                    subkeycols.add(o.getString("subkeycol"));
                }
            }

        });
        // matIds holds both parent and sub-material ids, so the one bd_material query serves both
        // joins below.
        QFilter subMatQFilter = new QFilter("id","in",matIds);
        List<String> selectFields = new ArrayList<>();
        // Keeps every existing column except the four the join refills, so the output keeps the
        // same columns with fresh material text.
        selectFields.addAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
        selectFields.remove("modelnum");
        selectFields.remove("materialname");
        selectFields.remove("unit");
        selectFields.remove("materialnum");
        DataSet materialDs = QueryServiceHelper.queryDataSet("getMaterialDataSet","bd_material","id,number,name,baseunit,baseunit.precision precision,modelnum",subMatQFilter.toArray(),null);



        // Left join keeps rows whose material is not found, with null name, number, unit and
        // model.
        srcData = srcData.leftJoin(materialDs)
                .on("material","id")
                .select(selectFields.toArray(new String[selectFields.size()]),
                        new String[]{"name materialname","number materialnum","baseunit unit","modelnum"})
                .finish();
        //选择展示底层，需要拆分重组按明细，按成本项目，按供应商明细的数据
        if(!isShowGroup){
            // A submaterial of null or 0 marks a resource row, which gets BOM and route text; all
            // other rows get sub-material text.
            DataSet resourceDs = srcData.filter("submaterial is null or submaterial = 0");
            DataSet subMaterialDs = srcData.filter("submaterial is not null and submaterial != 0");

            // Old text columns are removed so the joins can supply them again under the same
            // names.
            resourceDs = resourceDs.removeFields(new String[]{"bomnum","processroutenum","processroutename"});
            DataSet dataSetBom = this.getBomDataSet(bomIds);
            resourceDs = resourceDs.leftJoin(dataSetBom)
                    .on("bom","id")
                    .select(resourceDs.getRowMeta().getFieldNames(),new String[]{"bomnum"})
                    .finish();

            DataSet dataSetProcessroute = this.getProcessrouteDataSet(processrouteIds);
            resourceDs = resourceDs.leftJoin(dataSetProcessroute)
                    .on("processroute","id")
                    .select(resourceDs.getRowMeta().getFieldNames(),new String[]{"processroutenum","processroutename"})
                    .finish();

            //子件物料
            selectFields.clear();
            // Field list is rebuilt from the already-joined srcData, so parent material columns
            // are kept while the six sub-material columns are refilled.
            selectFields.addAll(Arrays.asList(srcData.getRowMeta().getFieldNames()));
            selectFields.remove("submatname");
            selectFields.remove("submatnum");
            selectFields.remove("submatunit");
            selectFields.remove("submaterialnum");
            selectFields.remove("submodelnum");
            selectFields.remove("qtyprecision");
            // The material number goes into both submatnum and submaterialnum, and the unit
            // precision becomes qtyprecision.
            subMaterialDs = subMaterialDs.leftJoin(materialDs)
                    .on("submaterial","id")
                    .select(selectFields.toArray(new String[selectFields.size()]),
                            new String[]{"name submatname","number submatnum","baseunit submatunit","number submaterialnum","modelnum submodelnum","precision qtyprecision"})
                    .finish();

            // Sub-material rows come first in the union, resource rows after, before sorting.
            srcData = DataSetUtils.union(subMaterialDs,resourceDs);
        }
        // For example, simulated with detail and suppliers sorts by material, keycol, orderby,
        // element descending, submatnum, then suplierorder, so SupplierDataDetalMap's row marked
        // "1" precedes those marked "2".
        if(!isSimulated){
            if(isShowGroup){
                srcData = srcData.orderBy(new String[]{"materialnum","material","keycol","orderby"});
            }else{
                srcData = srcData.orderBy(new String[]{"materialnum","material","keycol","orderby","expdate desc","submatnum"});
            }
        }else{
            if(isShowGroup){
                srcData = srcData.orderBy(new String[]{"materialnum","material","keycol","orderby"});
            }else{
                if(stdCostLevelRptParam.getShowSuppier()){
                    srcData = srcData.orderBy(new String[]{"materialnum","material","keycol","orderby","element desc","submatnum","suplierorder"});
                }else{
                    srcData = srcData.orderBy(new String[]{"materialnum","material","keycol","orderby","submatnum"});
                }
            }
        }
        return srcData;
    }

    /**
     * Looks up the ids in both pdm_route and cad_router and unions the two results; distinct
     * removes only rows identical in id, number and name.
     */
    private DataSet getProcessrouteDataSet(Set<Long> processrouteIds){
        QFilter subQf = new QFilter("id","in",processrouteIds);
        DataSet dataPdmSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet","pdm_route","id,number processroutenum,name processroutename",
                new QFilter[]{subQf},null);
        dataPdmSet = dataPdmSet.distinct();
        DataSet dataCostSet = QueryServiceHelper.queryDataSet("getProcessrouteDataSet","cad_router","id,number processroutenum,name processroutename",
                new QFilter[]{subQf},null);
        dataCostSet = dataCostSet.distinct();
        DataSet dataSet = DataSetUtils.union(dataPdmSet,dataCostSet);
        dataSet = dataSet.distinct();
        return dataSet;
    }

    /**
     * Same two-source lookup as for routes, using pdm_mftbom and cad_costbom, returning id with
     * bomnum.
     */
    private DataSet getBomDataSet(Set<Long> bomIds){
        QFilter subQf = new QFilter("id","in",bomIds);
        DataSet dataPdmSet = QueryServiceHelper.queryDataSet("getBomDataSet","pdm_mftbom","id,number bomnum",
                        new QFilter[]{subQf},null);
        dataPdmSet = dataPdmSet.distinct();
        DataSet dataCostSet = QueryServiceHelper.queryDataSet("getBomDataSet","cad_costbom","id,number bomnum",
                new QFilter[]{subQf},null);
        dataCostSet = dataCostSet.distinct();
        DataSet dataSet = DataSetUtils.union(dataPdmSet,dataCostSet);
        dataSet = dataSet.distinct();
        return dataSet;
    }

}
