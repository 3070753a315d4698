/*
 * Builds a report that compares the standard costs of two cost types, A and B, for each material,
 * keycol, auxiliary property and cost element. query sends each side through queryDataSet, which
 * reads either simulation results or effective results, adds tracking-number results and purchase
 * prices, and sums them in groupBy under column names ending in _a or _b. The union of both sides'
 * key columns gives a full key list, and A and then B are left-joined to it, so a key found on
 * only one side still appears with empty cost on the other. count turns the joined rows into
 * subtotal and detail arrays laid out by getRowMetaField. The currency_a field is set at the start
 * of query and read while rows are built, and the report parameter object is changed along the way
 * to carry ids from one step to the next.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.FinalStdAnalysisRptParam;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.FinalStdAnalysisRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Report list data plugin whose query override produces the whole report dataset from the
 * filter-page parameters.
 */
public class FinalStdAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {
    /**
     * Used where getObjectRow and isDetail catch an exception, log it and go on.
     */
    private static final Log logger = LogFactory.getLog(FinalStdAnalysisRptQueryPlugin.class);
    /**
     * Local currency id of cost type A. It is set at the start of every query call and written
     * into the currency column of every subtotal and detail row, so B amounts are labelled with
     * A's currency too.
     */
    private int currency_a;

    /**
     * Returns the full class name, a dot and the method name, and the dataset queries pass this as
     * their algorithm key. For example, the key for this method name is the class name followed by
     * ".queryAnalogDataSet".
     */
    protected String getAlgoKey(String methodName) {
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * Runs queryDataSet for A and then for B. Both calls also write ids into rptParam: material
     * cost info sets, track keycols and sub-material ids. It then builds the common key list, adds
     * the material group in detail mode, left-joins A and then B, and turns the result into arrays
     * through count. Output columns and their order come from getRowMeta(rptParam).
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object extParam) throws Throwable {
        // 获取过滤页签的参数
        FinalStdAnalysisRptParam rptParam = FinalStdAnalysisRptHelper.getRptParam(reportQueryParam);
        // 设置本位币为成本类型A的本位币
        currency_a = rptParam.getCostType_a().getInt("currency.id");
        // 成本类型A的数据集
        DataSet dataSet_a = null;
        // 成本类型B的数据集
        DataSet dataSet_b = null;
        // 成本类型A与B的公共数据集
        DataSet commonDataSet = null;
        // 成本类型A完整数据集
        DataSet allDataSet_a = null;
        // 成本类型B完整数据集
        DataSet allDataSet_b = null;
        // Filled inside the try block, so the finally block closes the intermediate datasets
        // first. It is read only when the try block ends normally.
        List<Object[]> dataList = null;
        try {
            // 首先查出 成本类型A 的数据
            dataSet_a = queryDataSet(rptParam, "A");
            // 再查出成本类型B数据
            dataSet_b = queryDataSet(rptParam, "B");
            // 公用明细字段
            String deteialFields_1 = "submaterial,subkeycol,subauxprop,datatype,calcbasis,resource,submatnumber,matname,resnumber,resname,subconfiguredcode,subtracknumber,subproject,sublot";
            // In detail mode the key also carries the renamed sub-item columns, so there is one
            // key row for each parent line and each sub-item or resource line.
            GroupbyDataSet commonGroupByDataSet = null;
            DataSet dataSet_detail_a = null;
            DataSet dataSet_detail_b = null;
            // 是否勾选了明细核算
            if (rptParam.isDateial()) {
                // 查询 A 成本类构成明细信息
                dataSet_detail_a = dataSet_a.select(getCommonAliasFields() + ",material_a " + "submaterial" + ", keycol_a " + "subkeycol" + ", auxprop_a " + "subauxprop" + ", datatype_a " + "datatype" + ", calcbasis_a " + "calcbasis" + ", resource_a " + "resource" + ","
                        + "matnumber_a " + "submatnumber" + "," + "matname_a " + "matname" + "," + "resnumber_a " + "resnumber" + "," + "resname_a " + "resname" + "," + "subconfiguredcode_a " + "subconfiguredcode" + "," + "subtracknumber_a " + "subtracknumber" + "," + "subproject_a " + "subproject" + "," + "sublot_a " + "sublot");
                // 查询 B 成本类构成明细信息
                dataSet_detail_b = dataSet_b.select(getCommonAliasFields() + ",material_b " + "submaterial" + ", keycol_b " + "subkeycol" + ", auxprop_b " + "subauxprop" + ", datatype_b " + "datatype" + ", calcbasis_b " + "calcbasis" + ",resource_b " + "resource" + ","
                        + "matnumber_b " + "submatnumber" + "," + "matname_b " + "matname" + "," + "resnumber_b " + "resnumber" + "," + "resname_b " + "resname" + "," + "subconfiguredcode_b " + "subconfiguredcode" + "," + "subtracknumber_b " + "subtracknumber" + "," + "subproject_b " + "subproject" + "," + "sublot_b " + "sublot");
                // 聚合去重，提供公共的物料，保证了完整性
                commonGroupByDataSet = DataSetUtils.union(dataSet_detail_a, dataSet_detail_b).groupBy((getCommonAliasFields() + "," + deteialFields_1).split(","));
            } else {
                // 聚合去重，提供公共的物料，保证了完整性
                commonGroupByDataSet = dataSet_a.select(getCommonAliasFields()).union(dataSet_b.select(getCommonAliasFields())).groupBy(getCommonAliasFields().split(","));
            }
            // Grouping the union leaves one row for each distinct key. A material and element pair
            // found in both A and B gives one row, and a pair found only in B still gives a row,
            // so the left joins below keep both sides.
            commonDataSet = commonGroupByDataSet.finish();
            // 明细核算
            if (rptParam.isDateial()) {
                // 获取物料组
                DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(rptParam.getMulmaterialgroup(), false, rptParam.getMaterialgrpstd());
                // 有子项物料的按子项物料关联物料组，否则按物料关联
                DataSet matDataSet = commonDataSet.copy().filter("submaterial!=0");
                // The copy feeds the filter above and commonDataSet itself feeds this one. Rows
                // with a sub-item material take their group from the sub-item, and all other rows
                // take it from the parent material.
                DataSet notMatDataSet = commonDataSet.filter("submaterial=0");
                // The left join keeps key rows whose material has no classified group. Their
                // materialgroup stays empty, and count and getObjectRow later treat that as
                // outside any group filter.
                matDataSet = matDataSet.leftJoin(materialDataSet).on("submaterial", "material").select(commonDataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
                notMatDataSet = notMatDataSet.leftJoin(materialDataSet).on("material", "material").select(commonDataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
                // 合并带 materialgroup 字段的数据
                commonDataSet = DataSetUtils.union(matDataSet, notMatDataSet);
            }

            // 将 A 的计算数据的链接到 A/B 完整数据集
            JoinDataSet joinDataSet_a = commonDataSet.join(dataSet_a, JoinType.LEFT);
            // 关联条件，物料
            joinDataSet_a = joinDataSet_a.on("material", "material");
            // 关联条件，成本项目
            joinDataSet_a = joinDataSet_a.on("keycol", "keycol");
            // 关联条件，成本元素
            joinDataSet_a = joinDataSet_a.on("element", "element");
            // 关联条件，子项成本元素
            joinDataSet_a = joinDataSet_a.on("subelement", "subelement");
            // 明细核算，关联条件，子项成本项目、成本构成对象、数据类型、计算依据、资源
            if (rptParam.isDateial()) {
                // Detail keys were built from renamed sub-item columns, so they are matched back
                // to A's suffixed originals. Without these conditions each key row would match
                // every sub-item line of the same parent.
                joinDataSet_a = joinDataSet_a.on("submaterial", "material_a");
                joinDataSet_a = joinDataSet_a.on("subkeycol", "keycol_a");
                joinDataSet_a = joinDataSet_a.on("datatype", "datatype_a");
                joinDataSet_a = joinDataSet_a.on("calcbasis", "calcbasis_a");
                joinDataSet_a = joinDataSet_a.on("resource", "resource_a");
            }
            // Only A's suffixed value columns come from the right side, and the key columns come
            // from the left. A key found only in B therefore keeps its key values and gets null A
            // values.
            String[] rightFileName = getCostTypeAAliasFields(rptParam, false).split(",");
            if (rptParam.isDateial()) {
                // 查询字段
                String[] leftFileName = (getCommonAliasFields() + "," + "materialgroup" + "," + deteialFields_1).split(",");
                // materialgroup and the detail key columns are carried forward so that the B join
                // and count can still read them.
                allDataSet_a = joinDataSet_a.select(leftFileName, rightFileName).finish();
            } else {
                // 查询字段
                String[] leftFileName = getCommonAliasFields().split(",");
                allDataSet_a = joinDataSet_a.select(leftFileName, rightFileName).finish();
            }

            // 将 B 的计算数据的链接到 A/B 完整数据集
            JoinDataSet joinDataSet_b = allDataSet_a.join(dataSet_b, JoinType.LEFT);
            // The conditions are the same as in the A join. allDataSet_a already holds the key and
            // the A columns, so B's columns are added to the same row.
            joinDataSet_b = joinDataSet_b.on("material", "material");
            joinDataSet_b = joinDataSet_b.on("keycol", "keycol");
            joinDataSet_b = joinDataSet_b.on("element", "element");
            joinDataSet_b = joinDataSet_b.on("subelement", "subelement");
            if (rptParam.isDateial()) {
                joinDataSet_b = joinDataSet_b.on("submaterial", "material_b");
                joinDataSet_b = joinDataSet_b.on("subkeycol", "keycol_b");
                joinDataSet_b = joinDataSet_b.on("datatype", "datatype_b");
                joinDataSet_b = joinDataSet_b.on("calcbasis", "calcbasis_b");
                joinDataSet_b = joinDataSet_b.on("resource", "resource_b");
            }
            if (rptParam.isDateial()) {
                // diffqty and diffcost are written here as the constant 0. getObjectRow recomputes
                // both from the quantities and costs of A and B, and count recomputes diffcost for
                // subtotals.
                allDataSet_b = joinDataSet_b.select((getCommonAliasFields() + "," + "materialgroup" + "," + "0" + " diffqty, " + "0" + " diffcost," + getCostTypeAAliasFields(rptParam, false)).split(","), getCostTypeBAliasFields(rptParam, false).split(","))
                        .finish();
                // 拼接物料/资源的编码与名称
                allDataSet_b = allDataSet_b.addField("matnumber_a" + "+" + "resnumber_a", "matresnumber_a").addField("matname_a" + "+" + "resname_a", "matresname_a").addField("matnumber_b" + "+" + "resnumber_b", "matresnumber_b")
                        .addField("matname_b" + "+" + "resname_b", "matresname_b");
            } else {
                // Without detail accounting, only the bom and cost columns are joined from each
                // side, which matches the short alias lists.
                allDataSet_b = joinDataSet_b.select((getCommonAliasFields() + "," + "0" + " diffqty, " + "0" + " diffcost," + getCostTypeAAliasFields(rptParam, false)).split(","), getCostTypeBAliasFields(rptParam, false).split(",")).finish();
            }
            // 统计小计及明细行
            dataList = count(allDataSet_b, rptParam);
        } finally {
            // 关闭数据集
            DataSetUtils.colse(new DataSet[]{dataSet_a, dataSet_b, commonDataSet, allDataSet_a, allDataSet_b});
        }
        // 生成输出数据集
        DataSet finishDataSet = Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), getRowMeta(rptParam));
        // The returned dataset is built from in-memory arrays, so it can still be read after the
        // finally block has closed the query datasets.
        return finishDataSet;
    }

    /**
     * Reads the material cost info records of one cost type, filtered by the report's material,
     * configured code, tracking number, project, lot and date or period. It stores the ids of
     * records without a tracking number, and the keycols of records with one, into the category's
     * slots in param. queryAuditDataSet and getPurPriceMatDataSet read these sets, so this call
     * must come first for each side.
     */
    private void getMatInfos(FinalStdAnalysisRptParam param, String category, Long costTypeId) {
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", costTypeId));

        // The first cost type returned by CostTypeHelper.getMnCostByHs is kept as the side's
        // simulation cost type. queryDataSet uses it to filter tracking-number results for a
        // non-simulation cost type.
        List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costTypeId);
        if (!CadEmptyUtils.isEmpty(mnCostType)) {
            if ("A".equals(category)) {
                param.setSimCosttypeIdA(mnCostType.get(0));
            } else {
                param.setSimCosttypeIdB(mnCostType.get(0));
            }
        }

        // A chosen material narrows the records to its id, and no material leaves them unfiltered.
        DynamicObject materials = param.getMaterial();
        if (!CadEmptyUtils.isEmpty(materials)) {
            filters.add(new QFilter("material", "=", materials.getLong("id")));
        }

        List<Long> configuredCodeIds = param.getConfiguredCodeIds();
        if (!CadEmptyUtils.isEmpty(configuredCodeIds)) {
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        List<Long> trackNumberIds = param.getTrackNumberIds();
        if (!CadEmptyUtils.isEmpty(trackNumberIds)) {
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        List<Long> projectNumberIds = param.getProjectNumberIds();
        if (!CadEmptyUtils.isEmpty(projectNumberIds)) {
            filters.add(new QFilter("project", "in", projectNumberIds));
        }

        // lots is a comma-separated string split into the in-list, so "L1,L2" gives two values.
        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        // A query date takes precedence over a period. With a date, a record counts when
        // effectdate <= date < expdate. The period filter applies only when there is no date and
        // the period id is set and non-zero.
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        String queryFileds = "id,material,keycol,tracknumber";

        ORM orm = new ORMImpl();
        // Sorted by keycol, and a limit of -1 reads all matching rows.
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        Set<Long> matCostInfoIds = new HashSet(16);
        Set<String> trackKeyCols = new HashSet(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            // Records with a tracking number are not matched by id later; their keycol is used to
            // find tracking-number results instead. For example, two records on keycol K, one with
            // a tracking number and one without, put one id in the first set and K in the second.
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                matCostInfoIds.add(row.getLong("id"));
            } else {
                trackKeyCols.add(row.getString("keycol"));
            }
        }
        // Categories A and B write separate slots, so both sides can share one param without
        // overwriting each other.
        if ("A".equals(category)) {
            param.setMatCostInfoIdsA(matCostInfoIds);
            param.setTrackKeyColsA(trackKeyCols);
        } else {
            param.setMatCostInfoIdsB(matCostInfoIds);
            param.setTrackKeyColsB(trackKeyCols);
        }
    }

    /**
     * Returns one side's rows: the common key columns plus bom and cost, and in detail mode the
     * sub-item columns with the category suffix. The cost type decides between the simulation path
     * and the effective path. For a non-simulation cost type, getMatInfos runs first because the
     * later queries read the sets it stores. When a material id set is built, it is also stored as
     * subMatIds, which getObjectRow then uses.
     */
    protected DataSet queryDataSet(FinalStdAnalysisRptParam param, String category) {
        Long costTypeId = Long.valueOf(0l);
        if ("A".equals(category)) {
            costTypeId = param.getCostType_a().getLong("id");
        } else {
            costTypeId = param.getCostType_b().getLong("id");
        }
        // Simulation cost types skip the material cost info lookup and the date and period
        // filters, and their results come from cad_calcsimulationresult.
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costTypeId);
        if (!isAnalogCost) {
            getMatInfos(param, category, costTypeId);
        }
        List<QFilter> commonFilters = FinalStdAnalysisRptHelper.getCommonFiltersBy(param, category, isAnalogCost);
        List<QFilter> filters = new ArrayList(10);
        List<QFilter> traFilters = new ArrayList(10);
        // Tracking-number results are read only at entry level 0. This filter goes into the
        // primary-key query on those results below.
        traFilters.add(new QFilter("entryentity.entrylevel", "=", Integer.valueOf(0)));

        // Material ids of the BOM settings and their co-products. The main query is narrowed to
        // them only when a single material is chosen.
        Set<Long> calcMatIds = new HashSet(16);
        Date date = null;
        Long queryPeriodId = Long.valueOf(0l);
        if (!isAnalogCost) {
            date = param.getQueryDate();
            queryPeriodId = param.getQueryPeriodId();
        }
        // For a non-simulation cost type, the date or period narrows the BOM settings. For a
        // simulation cost type both stay null or zero, so every valid setting counts.
        DataSet bomSettingDataSet = getBomSettingMatIds(costTypeId, param.getMaterial(), date, queryPeriodId);
        while (bomSettingDataSet.hasNext()) {
            Row row = bomSettingDataSet.next();
            calcMatIds.add(row.getLong("material"));
            Long copentrymaterial = row.getLong("copentrymaterial");
            // Co-product materials of a BOM setting are added so that their results also pass the
            // material filter. Null or non-positive ids are skipped.
            if (copentrymaterial != null && copentrymaterial > 0l) {
                calcMatIds.add(copentrymaterial);
            }
        }
        // The material filter applies only when a single material is chosen. The main query then
        // accepts that material plus every BOM-setting material and co-product, while tracking
        // results accept only the material itself.
        if (!CadEmptyUtils.isEmpty(param.getMaterial())) {
            long matId = param.getMaterial().getLong("id");
            traFilters.add(new QFilter("material", "=", Long.valueOf(matId)));
            calcMatIds.add(Long.valueOf(matId));
            filters.add(new QFilter("material", "in", calcMatIds));
        }
        DataSet dataSet = null;
        // Null means no restriction on material ids. A set means results are read by primary key
        // and detail rows are later filtered by sub-material.
        Set<Long> mulmaterialIdSet = null;
        DynamicObjectCollection mulgroupmaterial = param.getMulgroupmaterial();
        if (mulgroupmaterial != null) {
            // Ids of the materials chosen explicitly in the multi-select.
            mulmaterialIdSet = (Set) mulgroupmaterial.stream().map((costObject) -> {
                return costObject.getLong("id");
            }).collect(Collectors.toSet());
        }
        // When the material-group standard's id differs from this constant, the chosen materials
        // are intersected with the classified ones. For example, chosen {1,2,3} and classified
        // {2,3,4} keep {2,3}. With nothing chosen, the classified set is used, and a null result
        // becomes an empty set.
        if (Long.compare(param.getMaterialgrpstd().getLong("id"), 730148448254487552l) != 0) {
            Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(param.getMulmaterialgroup(), false, param.getMaterialgrpstd(), true);
            if (mulmaterialIdSet != null && mulmaterialIdSet.size() != 0) {
                if (classifiedMaterialId != null) {
                    mulmaterialIdSet.retainAll(classifiedMaterialId);
                }
            } else {
                mulmaterialIdSet = classifiedMaterialId;
            }
            if (mulmaterialIdSet == null) {
                mulmaterialIdSet = new HashSet();
            }
        }
        // Both lists now hold the common filters. filters also carries the material restriction if
        // one was added above.
        filters.addAll(commonFilters);
        traFilters.addAll(commonFilters);
        if (mulmaterialIdSet != null) {
            String table = isAnalogCost ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
            // The combined filters are resolved to ids first and then replaced by a single id
            // filter, so the filters appended later in queryAnalogDataSet or queryAuditDataSet
            // work on this id list.
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(table, filters.toArray(new QFilter[0]), (String) null, -1);
            filters.clear();
            filters.add(new QFilter("id", "in", objects));

            if ("A".equals(category)) {
                // Tracking results are narrowed the same way only for a simulation cost type, or
                // when getMatInfos found tracked keycols for this side. For a non-simulation cost
                // type, the cost type filter then switches to the simulation cost type that
                // getMatInfos stored.
                if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyColsA())) {
                    List<Object> traObjects = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", traFilters.toArray(new QFilter[0]), (String) null, -1);
                    traFilters.clear();
                    traFilters.add(new QFilter("costtype", "=", isAnalogCost ? costTypeId : param.getSimCosttypeIdA()));
                    traFilters.add(new QFilter("id", "in", traObjects));
                }
            } else if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyColsB())) {
                // Same narrowing for side B, using B's tracked keycols and B's simulation cost
                // type.
                List<Object> traObjects = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", traFilters.toArray(new QFilter[0]), (String) null, -1);
                traFilters.clear();
                traFilters.add(new QFilter("costtype", "=", isAnalogCost ? costTypeId : param.getSimCosttypeIdB()));
                traFilters.add(new QFilter("id", "in", traObjects));
            }

            // With no explicit material choice, 0 is added so that detail rows without a sub-item
            // material still pass the check in getObjectRow, which reads a missing value as 0.
            // With an explicit choice those rows are dropped.
            if (CadEmptyUtils.isEmpty(mulgroupmaterial)) {
                mulmaterialIdSet.add(0L);
            }
            param.setSubMatIds(mulmaterialIdSet);
        }

        // Both paths read only data types "2" and "3" of the result entries.
        if (isAnalogCost) {
            dataSet = queryAnalogDataSet(filters, traFilters, param, Arrays.asList(new String[]{"2", "3"}), category);
        } else {
            dataSet = queryAuditDataSet(filters, traFilters, param, Arrays.asList(new String[]{"2", "3"}), category);
        }
        DataSet subMatDataSet = null;
        // Purchase prices are added here only on the non-simulation path and only with no explicit
        // material choice. The simulation path adds its purchase prices inside queryAnalogDataSet.
        if (mulgroupmaterial == null && !isAnalogCost) {
            // 取出未生成核算单的外购件
            Set<Long> outcalcMatIds = new HashSet(1);
            // When a single material is queried, only its purchase price is read. Otherwise the
            // set stays empty and getPurPriceMatDataSet applies no material filter.
            DynamicObject queryMat = param.getMaterial();
            if (queryMat != null) {
                outcalcMatIds.add(queryMat.getLong("id"));
            }
            // The copy of dataSet is used for the join, so dataSet itself is still available for
            // the select and union below.
            DataSet filterOutDataSet = getPurPriceMatDataSet(costTypeId, outcalcMatIds, param, category, date);
            // 关联核算结果，只保留核算结果中不存在的物料
            filterOutDataSet = filterOutDataSet.leftJoin(dataSet.copy()).on("material", "material").on("keycol", "keycol")
                    .select(filterOutDataSet.getRowMeta().getFieldNames(), new String[]{"material as analogmaterial"}).finish();
            // A purchase-price row is kept only when no calculated result has the same material
            // and keycol. For example, a part with a result on keycol K loses its price row for K
            // but keeps a price row for another keycol.
            filterOutDataSet = filterOutDataSet.filter("analogmaterial is null or analogmaterial == 0");
            // 删除analogmaterial 字段，去重
            filterOutDataSet = filterOutDataSet.removeFields(new String[]{"analogmaterial"}).distinct();
            // 组合成完整的数据集
            subMatDataSet = groupBy(filterOutDataSet, param, category);
        }

        // Both parts are projected to the same column list so that the union lines up column by
        // column, and detail mode appends the suffixed sub-item columns.
        if ("A".equals(category)) {
            String AFields = "costtype," + getCommonAliasFields() + ",bom_a,cost_a";
            if (param.isDateial()) {
                AFields = AFields + ",qty_a,price_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,sublot_a";
            }
            dataSet = dataSet.select(AFields);
            if (subMatDataSet != null) {
                dataSet = dataSet.union(subMatDataSet.select(AFields));
            }
        } else {
            String BFields = "costtype," + getCommonAliasFields() + ",bom_b,cost_b";
            if (param.isDateial()) {
                BFields = BFields + ",qty_b,price_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,sublot_b";
            }
            dataSet = dataSet.select(BFields);
            if (subMatDataSet != null) {
                dataSet = dataSet.union(subMatDataSet.select(BFields));
            }
        }
        return dataSet;
    }

    /**
     * Reads one side from simulation results and tracking-number results, may add purchase prices,
     * keeps only the latest calcdate for each material and keycol, and sums the rows through
     * groupBy. filters and traFilters are the caller's lists and are extended in place.
     */
    protected DataSet queryAnalogDataSet(List<QFilter> filters, List<QFilter> traFilters, FinalStdAnalysisRptParam param, List<String> dateTypeList, String category) {
        Long costTypeId = Long.valueOf(0l);
        if ("A".equals(category)) {
            costTypeId = param.getCostType_a().getLong("id");
        } else {
            costTypeId = param.getCostType_b().getLong("id");
        }

        // Data types are filtered at the entry level for main results and at the sub-entry level
        // for tracking results.
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
        // Only main-data rows are read from both sources.
        filters.add(new QFilter("ismaindata", "=", 1));
        traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
        String calcRecordIdName = param.getCalcRecordAName();
        if ("B".equals(category)) {
            calcRecordIdName = param.getCalcRecordBName();
        }
        // A named calc record selects only that record's results. Without a name, only results
        // with no calc record, null or <= 0, are read.
        if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordIdName);
            filters.add(recordFilter);
            // This condition is never true, so a named calc record removes every tracking-number
            // result.
            traFilters.add(new QFilter("1", "=", 2));
        } else {
            QFilter recordFilter = (new QFilter("calcrecord", "is null", (Object) null)).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
        }
        // Main results are matched on the entry's sub-item material, and tracking results on the
        // original entry material.
        Set<Long> subMatIds = param.getSubMatIds();
        if (!CadEmptyUtils.isEmpty(subMatIds)) {
            QFilter subMaterialFilter = new QFilter("entryentity.submaterial", "in", subMatIds);
            QFilter subMaterialFilter2 = new QFilter("origentryentity.origentrymaterial", "in", subMatIds);
            filters.add(subMaterialFilter);
            traFilters.add(subMaterialFilter2);
        }
        ORM orm = new ORMImpl();
        DataSet analogDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcsimulationresult", this.getAnalogSelectFields(category), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
        DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult", this.getTraSelectFields(category), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
        // Of the rows that have an expiry date, only those whose curdate lies inside [effectdate,
        // expdate] are kept. curdate comes from now() in the tracking select list.
        DataSet dateDataSet = trackNumberDataSet.copy().filter("expdate is not null");
        DataSet trackNumberDateDataSet = dateDataSet.copy().filter("curdate>=effectdate and curdate<=expdate");
        // The material and keycol pairs that have at least one dated tracking row. keycol is
        // aliased so that the join columns stay distinct.
        DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material", "keycol keyColcherck"}).finish();
        // Undated tracking rows survive only for pairs that have no dated row at all. For example,
        // pair M/K with one expired dated row and one undated row gives nothing, while pair M/J
        // with only undated rows keeps them.
        DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material").on("keycol", "keyColcherck").select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"keyColcherck"}).finish().filter("keyColcherck is null");
        // The parts are the simulation results, the current dated tracking rows and the undated
        // tracking rows of pairs with no dates.
        DataSet dataSet = DataSetUtils.union(DataSetUtils.union(analogDataSet, trackNumberDateDataSet), trackNumberUnDateDataSet);
        // Purchase prices without a calculation are added only when no materials are chosen in the
        // multi-select.
        if (CadEmptyUtils.isEmpty(param.getMulgroupmaterial())) {
            // 取出未生成核算单的外购件
            DataSet outDataSet = this.getOutMatDataSet(costTypeId, param, category);
            dataSet = DataSetUtils.union(dataSet, outDataSet);
        }
        // Only rows carrying the latest calcdate for their material and keycol remain. For
        // example, results from two calculation dates keep just the later run, and all rows tied
        // on that date stay.
        DataSet maxDateDataSet = dataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
        dataSet = dataSet.join(maxDateDataSet).on("material", "material").on("keycol", "keycol").select(dataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
        dataSet = dataSet.filter("calcdate=maxcalcdate");

        // groupBy then sums cost, and in detail mode quantity, over the surviving rows.
        return this.groupBy(dataSet, param, category);
    }

    /**
     * 取物料的采购价格
     */
    private DataSet getPurPriceMatDataSet(Long costTypeId, Set<Long> isNotDownCalcMatIds,
                                          FinalStdAnalysisRptParam param, String category, Date date) {
        // Constants give each purchase-price row bom 0, quantity 1 and cost equal to price, so a
        // purchased part counts as one unit at its price. The sub-item columns are empty constants
        // so the rows can be unioned with result rows.
        String fields = "costtype, material, 0 treepath,material.number matnumber,material.baseunit.name unit,material.modelnum model,keycol,configuredcode,tracknumber,project,lot,auxpty auxproperty,entryentity.element.id element"
                + ",entryentity.element.name elementname,entryentity.subelement.id subelement";
        // Starts with A's material cost info ids; category B switches to B's set below.
        Set<Long> matCostInfos = param.getMatCostInfoIdsA();
        if ("A".equals(category)) {
            fields += ",0 AS bom_a, 1.0000000000 AS qty_a, entryentity.price AS price_a, entryentity.price AS cost_a";
            fields += ",0 material_a, '' keycol_a, 0 auxprop_a,'' AS datatype_a, '' AS calcbasis_a,0 resource_a,'' matnumber_a,'' matname_a,'' resnumber_a,'' resname_a,0L subconfiguredcode_a,0L subtracknumber_a,0L subproject_a,'' sublot_a";
        } else {
            matCostInfos = param.getMatCostInfoIdsB();
            fields += ",0 AS bom_b, 1.0000000000 AS qty_b, entryentity.price AS price_b, entryentity.price AS cost_b";
            fields += ",0 material_b, '' keycol_b, 0 auxprop_b,'' AS datatype_b, '' AS calcbasis_b,0 resource_b,'' matnumber_b,'' matname_b,'' resnumber_b,'' resname_b,0L subconfiguredcode_b,0L subtracknumber_b,0L subproject_b,'' sublot_b";
        }

        // Only prices of this cost type with billstatus "C" are read.
        QFilter billStatusQf = new QFilter("billstatus", "=", "C");
        QFilter costTypeQf = new QFilter("costtype", "=", costTypeId);
        // An empty set leaves the material unrestricted.
        if (!CadEmptyUtils.isEmpty(isNotDownCalcMatIds)) {
            costTypeQf.and(new QFilter("material", "in", isNotDownCalcMatIds));
        }
        // Price validity is checked against the end of the query date, or of the current day when
        // there is none (a cost type updated by period).
        Date dayEnd = DateUtils.getDayEndTime(date != null ? date : new Date());
        // A price is valid when effectdate <= day end < expdate.
        QFilter dateQfe = new QFilter("effectdate", "<=", dayEnd);
        QFilter dateQfen = new QFilter("expdate", ">", dayEnd);
        // Rows are limited to the records that getMatInfos found without a tracking number, so
        // getMatInfos must have run for this category.
        QFilter idQf = new QFilter("matcostid", "in", matCostInfos);

        ORM orm = new ORMImpl();
        DataSet subMatDataSet = orm.queryDataSet(this.getAlgoKey("count"),
                "cad_purprices", fields, new QFilter[]{billStatusQf, costTypeQf, dateQfe, dateQfen, idQf},
                "", -1, null);
        return subMatDataSet;
    }

    /***
     * 查询未生成核算单的外购件
     * category:A、B科目
     */
    protected DataSet getOutMatDataSet(Long costTypeId,
                                       FinalStdAnalysisRptParam param, String category) {
        // Uses the same calc-record rule as queryAnalogDataSet but reads cad_calcpurprices.
        // calcdate is selected so that these rows pass through the latest-calcdate step there.
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costTypeId);
        List<QFilter> filters = FinalStdAnalysisRptHelper.getCommonFiltersBy(param, category, isAnalogCost);
        String calcRecordIdName = param.getCalcRecordAName();
        if ("B".equals(category)) {
            calcRecordIdName = param.getCalcRecordBName();
        }
        if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordIdName);
            filters.add(recordFilter);
        } else {
            QFilter recordFilter = (new QFilter("calcrecord", "is null", null)).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter);
        }
        // A chosen single material narrows the purchase prices to that material.
        if (param.getMaterial() != null) {
            long matId = param.getMaterial().getLong("id");
            filters.add(new QFilter("material", "=", Long.valueOf(matId)));
        }
        // The sub-item columns are filled with empty constants so the rows line up with the
        // simulation result columns in the union.
        String fields = "costtype,calcdate, material, '0' treepath,material.number matnumber,material.baseunit.name unit,material.modelnum model,keycol,configuredcode,tracknumber,project,lot,auxpty auxproperty,entryentity.element.id element"
                + ",entryentity.element.name elementname,entryentity.subelement.id subelement";
        if ("A".equals(category)) {
            fields += ",0 AS bom_a, 1.0000000000 AS qty_a, entryentity.price AS price_a, entryentity.price AS cost_a";
            fields += ",0 material_a, '' keycol_a, 0 auxprop_a,'' AS datatype_a,'' AS calcbasis_a, 0L resource_a,'' matnumber_a,'' matname_a,'' resnumber_a,'' resname_a,0L subconfiguredcode_a,0L subtracknumber_a,0L subproject_a,'' sublot_a";
        } else {
            fields += ",0 AS bom_b, 1.0000000000 AS qty_b, entryentity.price AS price_b, entryentity.price AS cost_b";
            fields += ",0 material_b, '' keycol_b, 0 auxprop_b,'' AS datatype_b, '' AS calcbasis_b,0L resource_b,'' matnumber_b,'' matname_b,'' resnumber_b,'' resname_b,0L subconfiguredcode_b,0L subtracknumber_b,0L subproject_b,'' sublot_b";
        }
        ORM orm = new ORMImpl();
        DataSet outDataSet = orm.queryDataSet(getAlgoKey("count"),
                "cad_calcpurprices", fields,
                filters.toArray(new QFilter[0]), "", -1, null);
        return outDataSet;
    }

    /**
     * Reads effective results limited to the material cost info ids from getMatInfos, by date or
     * period. In period mode it keeps the latest effectdate, adds tracking-number results when
     * tracked keycols exist, and sums everything through groupBy. filters and traFilters are
     * extended in place.
     */
    private DataSet queryAuditDataSet(List<QFilter> filters, List<QFilter> traFilters, FinalStdAnalysisRptParam param, List<String> dateTypeList, String category) {
        Long costTypeId = Long.valueOf(0l);
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        filters.add(new QFilter("ismaindata", "=", 1));
        // Starts with A's sets; category B switches both sets.
        Set<Long> matCostInfos = param.getMatCostInfoIdsA();
        Set<String> trackKeyCols = param.getTrackKeyColsA();
        if ("B".equals(category)) {
            trackKeyCols = param.getTrackKeyColsB();
            matCostInfos = param.getMatCostInfoIdsB();
        }

        // Records without a tracking number are matched by id here, while tracked records are
        // reached by keycol below.
        filters.add(new QFilter("matcostid", "in", matCostInfos));
        Date queryDate = param.getQueryDate();
        // With a date, a record must satisfy effectdate <= date <= expdate.
        if (queryDate != null) {
            filters.add(new QFilter("effectdate", "<=", queryDate));
            filters.add(new QFilter("expdate", ">=", queryDate));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }

        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(this.getAlgoKey("queryAuditDataSet"), "cad_calceffectiveresult", this.getAuditSelectFields(category), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);

        // 查询期间时，取期间内最后一次生成的核算结果
        if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(this.getQueryParam()))) {
            String queryPeriodGroups = "material,auxproperty,keycol";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            // In period mode, only the latest effectdate per material, auxiliary property and
            // keycol is kept; the join matches on material, auxiliary property, keycol and
            // effectdate.
            DataSet queryPeriodDataSet = dataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            // select with null as the right-side fields takes nothing from the grouped set, so the
            // row layout stays that of dataSet.
            dataSet = dataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("auxproperty", "auxproperty").on("keycol", "keycol").on("effectdate", "effectdate").select(dataSet.getRowMeta().getFieldNames(), null).finish();
        }

        // Tracking-number results are read only when getMatInfos found tracked keycols for this
        // side, and they are matched by keycol.
        if (!CadEmptyUtils.isEmpty(trackKeyCols)) {
            traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
            traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
            traFilters.add(new QFilter("keycol", "in", trackKeyCols));
            // Same precedence as above: a date wins over a period. A tracking record must satisfy
            // effectdate <= date < expdate.
            if (param.getQueryDate() != null) {
                traFilters.add(new QFilter("effectdate", "<=", queryDate));
                traFilters.add(new QFilter("expdate", ">", queryDate));
            } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId() != 0) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
                if (periodtime != null) {
                    traFilters = CostUpdateHelper.getPeriodQF(traFilters, periodtime);
                }
            }
            DataSet trackNumberDataSet = orm.queryDataSet(this.getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult", this.getTraSelectFields(category), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
            // Within tracking results, only the latest calcdate for each material and keycol is
            // kept, as on the simulation path.
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
            trackNumberDataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
            dataSet = DataSetUtils.union(dataSet, trackNumberDataSet);
        }
        return this.groupBy(dataSet, param, category);
    }

    /**
     * Sums cost for each key. In detail mode it also sums quantity and averages price: rows with
     * cost 3 and 4 and price 2 and 4 give cost 7 and price 3. treepath is selected but not
     * grouped, so it is dropped. The result is ordered by matnumber descending, and the input must
     * carry every selected field.
     */
    protected DataSet groupBy(DataSet dataSet, FinalStdAnalysisRptParam param, String category) {
        if ("A".equals(category)) {
            String selectFields = "costtype,treepath,material,matnumber,unit,model,keycol,auxproperty,configuredcode,tracknumber,project,lot,element,elementname,subelement,bom_a,qty_a,price_a,cost_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,sublot_a";

            // The key leaves out cost, quantity and price, so rows that differ only in those
            // values merge into one.
            List<String> groupFields = new ArrayList<>(Arrays.asList("costtype", "element", "elementname", "subelement", "material", "matnumber", "configuredcode", "tracknumber", "project", "lot", "keycol", "auxproperty",
                    "bom_a", "model", "unit"));
            if (param.isDateial()) {
                groupFields.add("material_a");
                groupFields.add("keycol_a");
                groupFields.add("auxprop_a");
                groupFields.add("datatype_a");
                groupFields.add("calcbasis_a");
                groupFields.add("resource_a");
                groupFields.add("matnumber_a");
                groupFields.add("matname_a");
                groupFields.add("resnumber_a");
                groupFields.add("resname_a");
                groupFields.add("subconfiguredcode_a");
                groupFields.add("subtracknumber_a");
                groupFields.add("subproject_a");
                groupFields.add("sublot_a");
            }
            // Selecting the fixed column list first also drops extra columns such as calcdate,
            // effectdate and maxcalcdate.
            GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.toArray(new String[0]));
            if (param.isDateial()) {
                gds = gds.sum("qty_a").avg("price_a");
            }
            dataSet = gds.sum("cost_a").finish().orderBy(new String[]{"matnumber desc"});
        } else {
            // Mirror of the A branch, with B's suffixed columns.
            String selectFields = "costtype,treepath,material,matnumber,unit,model,keycol,auxproperty,configuredcode,tracknumber,project,lot,element,elementname,subelement,bom_b,qty_b,price_b,cost_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,sublot_b";
            List<String> groupFields = new ArrayList<>(Arrays.asList("costtype", "element", "elementname", "subelement", "material", "matnumber", "configuredcode", "tracknumber", "project", "lot", "keycol", "auxproperty",
                    "bom_b", "model", "unit"));
            if (param.isDateial()) {
                groupFields.add("material_b");
                groupFields.add("keycol_b");
                groupFields.add("auxprop_b");
                groupFields.add("datatype_b");
                groupFields.add("calcbasis_b");
                groupFields.add("resource_b");
                groupFields.add("matnumber_b");
                groupFields.add("matname_b");
                groupFields.add("resnumber_b");
                groupFields.add("resname_b");
                groupFields.add("subconfiguredcode_b");
                groupFields.add("subtracknumber_b");
                groupFields.add("subproject_b");
                groupFields.add("sublot_b");
            }
            GroupbyDataSet gds = dataSet.select(selectFields).groupBy(groupFields.toArray(new String[0]));
            if (param.isDateial()) {
                gds = gds.sum("qty_b").avg("price_b");
            }
            dataSet = gds.sum("cost_b").finish().orderBy(new String[]{"matnumber desc"});
        }
        return dataSet;
    }

    /**
     * Builds the output arrays. Each material, keycol and auxproperty group gets one subtotal row
     * followed by its detail rows, unless showsum is on. With showgroup, the detail rows are
     * merged by material group and sub-element. Every array is sized and indexed by getRowMeta.
     */
    protected List<Object[]> count(DataSet allDataSet_b, FinalStdAnalysisRptParam rptParam) {
        List<Object[]> dataList = new ArrayList(10);
        // A LinkedHashMap keeps the groups in the dataset's row order.
        Map<String, List<Row>> matMap = new LinkedHashMap();
        Set<Long> elementIds = new HashSet();
        // A copy of the joined dataset is read here, so the original stays with query, which
        // closes it.
        this.groupMatMap(allDataSet_b.copy(), matMap, elementIds, rptParam.getShowgroup());
        Set<Long> elementIsMatPropSet = new HashSet(16);
        // elementIsNotMatPropSet 人工费+制费，是按小时计算的
        Set<Long> elementIsNotMatPropSet = new HashSet(16);
        // 判断是否是材料，是重新赋值elementIsNotMatPropSet、elementIsMatPropSet
        this.getMatPropElementIds(elementIds, elementIsMatPropSet, elementIsNotMatPropSet);
        // Accumulator for showgroup mode. It is cleared after each parent group, so merging never
        // crosses groups.
        HashMap<String, Object[]> groupMap = new LinkedHashMap(16);

        // Positions are looked up by name once, because the layout changes with detail mode.
        int materialgroupindex = this.getListFieldIndex("materialgroup", rptParam);
        int costaindexa = this.getListFieldIndex("cost_a", rptParam);
        int costbindexb = this.getListFieldIndex("cost_b", rptParam);
        int diffcostindex = this.getListFieldIndex("diffcost", rptParam);
        int subelementindex = this.getListFieldIndex("subelement", rptParam);
        StringBuilder keyBuilder = new StringBuilder();
        for (Map.Entry<?, ?> entry : matMap.entrySet()) {
            List<Row> items = (List) entry.getValue();

            // A new array is sized from the current row layout for each group, and cells that are
            // not set stay null.
            Object[] countRowData = new Object[getRowMeta(rptParam).getFields().length];
            // The key parts are the material, keycol and auxproperty text that groupMatMap joined
            // with "@".
            String[] matInfos = ((String) entry.getKey()).split("@");
            countRowData[getListFieldIndex("material", rptParam)] = matInfos[0];
            countRowData[getListFieldIndex("keycol", rptParam)] = matInfos[1];
            countRowData[getListFieldIndex("auxprop", rptParam)] = matInfos[2];
            countRowData[getListFieldIndex("elementname", rptParam)] = ResManager.loadKDString("小计", "FinalStdAnalysisRptQueryPlugin_0", "macc-cad-report", new Object[0]);
            // 设置统计值
            BigDecimal totalCost_a = BigDecimal.ZERO;
            BigDecimal totalCost_b = BigDecimal.ZERO;
            // 清单用量
            Long bom_a = 0l;
            Long bom_b = 0l;
            // 基本单位
            String baseunit = null;
            // 是否添加小计行
            Boolean isAddSmallLine = false;
            // 设置行数据
            for (int i = 0; i < items.size(); i++) {
                Row row = items.get(i);
                // The configured code, tracking number, project, lot and keycol are copied from
                // the group's first row, even when that row has no cost.
                if (i == 0) {
                    // 设置一次
                    countRowData[getListFieldIndex("configuredcode", rptParam)] = row.getLong("configuredcode");
                    countRowData[getListFieldIndex("tracknumber", rptParam)] = row.getLong("tracknumber");
                    countRowData[getListFieldIndex("project", rptParam)] = row.getLong("project");
                    countRowData[getListFieldIndex("lot", rptParam)] = row.getString("lot");
                    countRowData[getListFieldIndex("keycol", rptParam)] = row.getString("keycol");

                }

                BigDecimal cost_a = row.getBigDecimal("cost_a");
                BigDecimal cost_b = row.getBigDecimal("cost_b");
                // A、B成本都为空的行不处理
                if (cost_a == null && cost_b == null)
                    continue;

                // A null cost on one side counts as zero. For example, rows (A 10, B 8) and (A
                // null, B 3) give totals A 10 and B 11, so the subtotal diffcost is -1.
                totalCost_a = totalCost_a.add(cost_a == null ? BigDecimal.ZERO : cost_a);
                totalCost_b = totalCost_b.add(cost_b == null ? BigDecimal.ZERO : cost_b);
                // 清单用量，取最后一个不为空的值
                Long rowBom_a = row.getLong("bom_a");
                // bom keeps the last non-null value among costed rows and stays 0 if there is
                // none.
                if (rowBom_a != null) {
                    bom_a = rowBom_a;
                }
                Long rowBom_b = row.getLong("bom_b");
                if (rowBom_b != null) {
                    bom_b = rowBom_b;
                }
                String rowBaseunit = row.getString("unit");
                // unit takes the first non-empty unit among costed rows.
                if (StringUtils.isEmpty(baseunit) && !StringUtils.isEmpty(rowBaseunit)) {
                    baseunit = rowBaseunit;
                }
                // 明细核算；没有物料组就统计到小计
                if (rptParam.isDateial()) {
                    Long materialgroup = row.getLong("materialgroup");
                    // With a material-group filter, a subtotal appears only if some costed row got
                    // a group from the join in query. Without a filter, any costed row is enough.
                    if (CadEmptyUtils.isEmpty(rptParam.getMulmaterialgroup())) {
                        // 为空的，都添加小计
                        isAddSmallLine = true;
                    } else {
                        // 不为空的；只有在范围内才添加
                        if (!CadEmptyUtils.isEmpty(materialgroup)) {
                            isAddSmallLine = true;
                        }
                    }
                } else {
                    // Outside detail mode, any costed row adds the subtotal, so a group whose rows
                    // all lack cost produces no output.
                    isAddSmallLine = true;
                }
            }
            // 本位币
            countRowData[getListFieldIndex("currency", rptParam)] = currency_a;
            // 成本类型A的成本
            countRowData[getListFieldIndex("cost_a", rptParam)] = totalCost_a;
            // 成本类型B的成本
            countRowData[getListFieldIndex("cost_b", rptParam)] = totalCost_b;
            // 差异额
            countRowData[getListFieldIndex("diffcost", rptParam)] = totalCost_a.subtract(totalCost_b);
            // 清单用量
            countRowData[getListFieldIndex("bom_a", rptParam)] = bom_a;
            countRowData[getListFieldIndex("bom_b", rptParam)] = bom_b;
            countRowData[getListFieldIndex("unit", rptParam)] = baseunit;

            // When no subtotal is added, the group's detail rows are skipped too.
            if (isAddSmallLine) {
                // 添加小计行数据
                dataList.add(countRowData);
                // 只显示小计时不添加明细行
                if (rptParam.getShowsum()) {
                    continue;
                }
                // 添加明细行数据
                for (int i = 0; i < items.size(); i++) {
                    // A null from getObjectRow means the row failed the sub-material or
                    // material-group check, and it is dropped.
                    Object[] objectRow = this.getObjectRow(items.get(i), elementIsNotMatPropSet, elementIsMatPropSet, rptParam);
                    if (objectRow != null) {
                        // 按物料组和子项成本元素分组求和
                        if (rptParam.getShowgroup()) {
                            Long materialgroup = (Long) objectRow[materialgroupindex];
                            Long subelement = (Long) objectRow[subelementindex];
                            keyBuilder.setLength(0);
                            // The key is the material group and the sub-element joined by "/", for
                            // example "5/7". A row without a group gives "null/7".
                            String key = keyBuilder.append(materialgroup).append("/").append(subelement).toString();
                            // 已存在同组数据则累加
                            Object[] objects = groupMap.get(key);
                            // The newer row takes on the earlier sums for cost A, cost B and
                            // diffcost and then replaces the earlier row, so its other columns
                            // come from the last row with that key. For example, cost_a values of
                            // 10 and then 5 leave one row of 15.
                            if (objects != null) {
                                // 累加成本类型A的成本
                                this.setRowValue(costaindexa, objectRow, objects[costaindexa]);
                                // 累加成本类型B的成本
                                this.setRowValue(costbindexb, objectRow, objects[costbindexb]);
                                // 累加差异额
                                this.setRowValue(diffcostindex, objectRow, objects[diffcostindex]);
                            }
                            groupMap.put(key, objectRow);
                        } else {
                            dataList.add(objectRow);
                        }
                    }
                }
                // 按物料组和子项成本元素分组求和
                if (rptParam.getShowgroup() && groupMap.size() > 0) {
                    // Merged rows are emitted after the group's subtotal, in first-seen key order.
                    for (Map.Entry<String, Object[]> mapEntry : groupMap.entrySet()) {
                        dataList.add(mapEntry.getValue());
                    }
                    groupMap.clear();
                }
            }
        }
        return dataList;
    }

    /**
     * Adds an earlier group row's value into objectRow at the given index; null or zero earlier
     * values leave objectRow unchanged, and an empty cell in objectRow is replaced by the earlier
     * value, e.g. earlier 10 and current 5 give 15.
     */
    private void setRowValue(int costaindexa, Object[] objectRow, Object object) {
        // A null earlier value leaves the cell as it is.
        if (object == null)
            return;
        BigDecimal stdprice = BigDecimal.ZERO;
        if (object instanceof BigDecimal) {
            stdprice = (BigDecimal) object;
        } else if (object instanceof String) {
            // String values are parsed as decimals, and non-numeric text throws
            // NumberFormatException to the caller. Values of any other type stay zero and return
            // at the check below.
            String value = (String) object;
            stdprice = new BigDecimal(value);
        }
        if (CadEmptyUtils.isEmpty(stdprice))
            return;
        // The current cell is expected to hold a BigDecimal or null.
        BigDecimal rowStdPrice = (BigDecimal) objectRow[costaindexa];
        if (CadEmptyUtils.isEmpty(rowStdPrice)) {
            objectRow[costaindexa] = stdprice;
        } else {
            // 累加统计
            objectRow[costaindexa] = stdprice.add(rowStdPrice);
        }
    }

    /***
     * 查询是否是材料，是重新赋值elementIsMatPropSet、elementIsNotMatPropSet
     */
    private void getMatPropElementIds(Set<Long> elementIds, Set<Long> elementIsMatPropSet, Set<Long> elementIsNotMatPropSet) {
        // Looks up element types in cad_element. Types "003" and "004" go to the not-material set,
        // which drives the unit label and the division by 60 in getObjectRow. Types "001" and
        // "002" go to the material set, which blanks data types. Other types go to neither set.
        QFilter elementNameFilter = new QFilter("id", "in", elementIds);
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id, type", new QFilter[]{elementNameFilter});
        elements.forEach(e -> {
            String type = e.getString("type");
            if ("003".equals(type) || "004".equals(type)) {
                elementIsNotMatPropSet.add(e.getLong("id"));
            } else if ("001".equals(type) || "002".equals(type)) {
                elementIsMatPropSet.add(e.getLong("id"));
            }
        });
    }

    /***
     * 方法将相同的物料分录放在同一个分组
     */
    private void groupMatMap(DataSet rows, Map<String, List<Row>> matMap, Set<Long> elementIds, Boolean showgroup) {
        while (rows.hasNext()) {
            Row row = rows.next();
            // The key is the text of material, keycol and auxproperty joined by "@", for example
            // "100@K1@0". count splits it back on "@".
            String key = row.getString("material") + "@" + row.getString("keycol") + "@" + row.getString("auxproperty");
            matMap.computeIfAbsent(key, (s) -> new ArrayList()).add(row);
            // Element ids of all rows are gathered here so that getMatPropElementIds needs only
            // one lookup.
            elementIds.add((Long) row.get("element"));
        }

    }

    /**
     * Converts one joined row into an array in getRowMeta order, or returns null when the row must
     * be hidden. It reads columns by name, copies sub-item values into the shared sub columns, and
     * rescales values for element types "003" and "004".
     */
    protected Object[] getObjectRow(Row row, Set<Long> elementIsNotMatPropSet, Set<Long> elementIsMatPropSet, FinalStdAnalysisRptParam rptParam) {
        // 不显示的字段
        List<String> notShowFields = new ArrayList<>(Arrays.asList("material", "keycol", "modelnum", "bom", "unit", "configuredcode", "tracknumber", "project", "lot"));

        // Positions of the derived columns, or -1 when the current layout lacks them.
        int matresnumberindex = this.getListFieldIndex("matresnumber", rptParam);
        int matresnameindex = this.getListFieldIndex("matresname", rptParam);
        int subkeycolindex = this.getListFieldIndex("subkeycol", rptParam);
        int subauxpropindex = this.getListFieldIndex("subauxprop", rptParam);
        int subdatatypeindex = this.getListFieldIndex("subdatatype", rptParam);
        int materialaindex = this.getListFieldIndex("material_a", rptParam);
        int materialbindex = this.getListFieldIndex("material_b", rptParam);
        int submaterialindex = this.getListFieldIndex("submaterial", rptParam);

        // isDetail reads the parameters again from the query param instead of using rptParam.
        if (this.isDetail()) {
            // 显示单位
            notShowFields.remove("unit");
        }

        // An element in neither set is treated as neither material nor time-based.
        boolean isNotMatProp = elementIsNotMatPropSet.contains((Long) row.get("element"));
        boolean isMatProp = elementIsMatPropSet.contains((Long) row.get("element"));
        // 获取当前定义的字段列表
        Field[] fields = getRowMeta(rptParam).getFields();
        // Cells that no branch fills stay null.
        Object[] rowData = new Object[fields.length];
        // dataSet数据中不存在，查询后创建的字段
        HashSet<String> dataSetNotExistFileNames = Sets.newHashSet("matresnumber", "matresname", "subkeycol", "subauxprop", "subdatatype", "submaterial");
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // 跳过查询后创建的字段
            if (dataSetNotExistFileNames.contains(name))
                continue;

            // In detail mode material_a comes before material_b, so A's sub-item material is
            // checked first. When subMatIds is set, a row whose sub-item material is not in it,
            // with null read as 0, is dropped.
            if ("material_b".equals(name) || "material_a".equals(name)) {
                Long submaterial = (Long) row.get(name);
                if (submaterial == null) {
                    submaterial = 0l;
                }
                // The submaterial cell takes the non-zero sub-item material. B is handled later
                // and overwrites it when both are set.
                if (!CadEmptyUtils.isEmpty(submaterial)) {
                    rowData[submaterialindex] = submaterial;
                }
                // 明细物料过滤
                Set<Long> subMatIds = rptParam.getSubMatIds();
                // 子项成本元素为自制、委外时有值，否则为0,对ID不存在的也进行过滤
                if (subMatIds != null && !subMatIds.contains(submaterial)) {
                    return null;
                }
            }
            // Hidden parent columns stay null in detail rows.
            if (notShowFields.contains(name))
                continue;

            // An exception while reading or converting a field is logged and leaves that cell
            // null; the row is still returned.
            try {

                if ("currency".equals(name)) {
                    rowData[i] = currency_a;
                    continue;
                }
                // The value starts as the row's column of the same name, and the cases below
                // adjust it.
                Object val = row.get(name);
                switch (name) {
                    // 明细单位按成本元素属性来
                    case "unit":
                        // For element types "003" and "004", the unit becomes the hour label when
                        // either side's calcbasis is "001", and the piece label otherwise. Other
                        // elements keep the material's unit.
                        if (isNotMatProp) {
                            // 如果资源单位、计算依据单位有一个是小时则单位为小时
                            String calcbasisA = row.getString("calcbasis_a");
                            String calcbasisB = row.getString("calcbasis_b");
                            if ("001".equals(calcbasisA) || "001".equals(calcbasisB)) {
                                val = ResManager.loadKDString("小时", "FinalStdAnalysisRptQueryPlugin_1", "macc-cad-report", new Object[0]);
                            } else {
                                // 默认是个
                                val = ResManager.loadKDString("个", "FinalStdAnalysisRptQueryPlugin_2", "macc-cad-report", new Object[0]);
                            }
                        }
                        break;
                    // For element types "003" and "004", quantities are divided by 60 to 10 places
                    // and prices multiplied by 60, so the product still equals the cost. For
                    // example, qty 90 at price 0.5 shows 1.5 at 30, both giving 45.
                    case "qty_a":
                        if (isNotMatProp) {
                            val = ((BigDecimal) val).divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);
                        }
                        break;
                    case "price_a":
                        if (isNotMatProp) {
                            val = ((BigDecimal) val).multiply(new BigDecimal(60));
                        }
                        break;
                    case "qty_b":
                        if (isNotMatProp) {
                            val = ((BigDecimal) val).divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);
                        }
                        break;
                    case "price_b":
                        if (isNotMatProp) {
                            val = ((BigDecimal) val).multiply(new BigDecimal(60));
                        }
                        break;
                    // 用量差异、小时单位进行了60为单位转换
                    case "diffqty":
                        // The difference uses the raw quantities before conversion, with null read
                        // as zero. For example, A 120 and B 60 give 60, which becomes 1 for
                        // element types "003" and "004" and stays 60 otherwise.
                        BigDecimal qty_a = row.get("qty_a") == null ? BigDecimal.ZERO : (BigDecimal) row.get("qty_a");
                        BigDecimal qty_b = row.get("qty_b") == null ? BigDecimal.ZERO : (BigDecimal) row.get("qty_b");
                        BigDecimal diffVal = qty_a.subtract(qty_b);
                        if (isNotMatProp) {
                            diffVal = diffVal.divide(new BigDecimal(60), 10, BigDecimal.ROUND_HALF_UP);
                        }
                        // The difference is formatted with the pattern 0.0000000000.
                        val = BigDecimalUtils.format(diffVal, "0.0000000000");
                        break;
                    // 成本差异额
                    case "diffcost":
                        // Null costs count as zero, so A 10 and B null give 10.
                        BigDecimal cost_a = row.get("cost_a") == null ? BigDecimal.ZERO : (BigDecimal) row.get("cost_a");
                        BigDecimal cost_b = row.get("cost_b") == null ? BigDecimal.ZERO : (BigDecimal) row.get("cost_b");
                        val = cost_a.subtract(cost_b);
                        break;
                    // With showgroup, the data type is blanked only for material elements. Without
                    // it, the data type is also blanked when the row has a non-zero sub-item
                    // material. A non-blank value also fills subdatatype.
                    case "datatype_a":
                        if (rptParam.getShowgroup()) {
                            if (isMatProp) {
                                val = "";
                            }
                        } else {
                            Long subMatId_a = (Long) row.get("material_a");
                            if (isMatProp || (subMatId_a != null && subMatId_a != 0)) {
                                val = "";
                            }
                        }
                        if (val != null && !"".equals(val)) {
                            rowData[subdatatypeindex] = val;
                        }
                        break;
                    // datatype_b comes after datatype_a in the layout, so a non-blank B value
                    // overwrites A's in subdatatype.
                    case "datatype_b":
                        if (rptParam.getShowgroup()) {
                            if (isMatProp) {
                                val = "";
                            }
                        } else {
                            Long subMatId_b = (Long) row.get("material_b");
                            if (isMatProp || (subMatId_b != null && subMatId_b != 0)) {
                                val = "";
                            }
                        }
                        if (val != null && !"".equals(val)) {
                            rowData[subdatatypeindex] = val;
                        }
                        break;
                    // When a group standard other than this constant id is set, or any group
                    // filter is set, rows without a materialgroup are dropped.
                    case "materialgroup":
                        // 按物料组过滤时，过滤掉没有物料组的行
                        DynamicObject materialgrpstd = rptParam.getMaterialgrpstd();
                        if ((materialgrpstd != null && Long.compare(materialgrpstd.getLong("id"), 730148448254487552L) != 0) || !CadEmptyUtils.isEmpty(rptParam.getMulmaterialgroup())) {
                            Long materialgroup = (Long) row.get("materialgroup");
                            if (CadEmptyUtils.isEmpty(materialgroup)) {
                                return null;
                            }
                        }

                        break;
                    // The combined number and name columns fill the shared matresnumber and
                    // matresname cells, and B overwrites A when both are non-empty.
                    case "matresnumber_a":
                    case "matresnumber_b":
                        if (val != null && !"".equals(val)) {
                            rowData[matresnumberindex] = val;
                        }
                        break;
                    case "matresname_a":
                    case "matresname_b":
                        if (val != null && !"".equals(val)) {
                            rowData[matresnameindex] = val;
                        }
                        break;
                    // A non-empty keycol fills subkeycol, and B's value overwrites A's.
                    case "keycol_a":
                    case "keycol_b":
                        if (val != null && !CadEmptyUtils.isEmpty(val + "")) {
                            rowData[subkeycolindex] = val;
                        }
                        break;
                    // A non-empty auxprop fills subauxprop. If the material_b cell is still empty,
                    // it also gets the material_a cell. When auxprop_a does this, the material_b
                    // cell is overwritten later, when material_b is reached in the layout. When
                    // auxprop_b does it, an empty B sub-item material takes A's.
                    case "auxprop_a":
                    case "auxprop_b":
                        if (!CadEmptyUtils.isEmpty((Long) val)) {
                            rowData[subauxpropindex] = val;
                            Long rowDatum = (Long) rowData[materialbindex];
                            if (CadEmptyUtils.isEmpty(rowDatum))
                                rowData[materialbindex] = rowData[materialaindex];
                        }
                        break;
                    default:
                        break;
                }
                // Every field that gets this far has its own cell set to the final value,
                // including the adjusted ones.
                rowData[i] = val;
            } catch (Exception e) {
                logger.error("失败", e);
            }
        }
        return rowData;
    }

    /**
     * The RowMeta is built anew on each call, and getListFieldIndex calls this for every lookup.
     */
    protected RowMeta getRowMeta(FinalStdAnalysisRptParam rptParam) {
        List<Field> field = this.getRowMetaField(rptParam);
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * The order of the fields fixes array positions for count and getObjectRow. The detail columns
     * of A and B are inserted only in detail mode and shift every later position, so positions
     * must always be looked up by name.
     */
    protected List<Field> getRowMetaField(FinalStdAnalysisRptParam rptParam) {
        List<Field> field = new ArrayList(10);
        field.add(new Field("id", DataType.LongType));
        field.add(new Field("material", DataType.LongType));
        field.add(new Field("materialname", DataType.StringType));
        field.add(new Field("model", DataType.StringType));
        field.add(new Field("keycol", DataType.StringType));
        field.add(new Field("auxprop", DataType.LongType));
        field.add(new Field("elementname", DataType.StringType));
        field.add(new Field("subelement", DataType.LongType));
        field.add(new Field("unit", DataType.StringType));
        field.add(new Field("currency", DataType.LongType));
        field.add(new Field("materialgroup", DataType.LongType));
        field.add(new Field("bom_a", DataType.LongType));
        field.add(new Field("cost_a", DataType.BigDecimalType));

        if (rptParam.isDateial()) {
            field.add(new Field("material_a", DataType.LongType));
            field.add(new Field("matname_a", DataType.StringType));
            field.add(new Field("keycol_a", DataType.StringType));
            field.add(new Field("auxprop_a", DataType.LongType));
            field.add(new Field("qty_a", DataType.StringType));
            field.add(new Field("price_a", DataType.StringType));
            field.add(new Field("datatype_a", DataType.StringType));
            field.add(new Field("calcbasis_a", DataType.StringType));
            field.add(new Field("resource_a", DataType.LongType));
            field.add(new Field("matresnumber_a", DataType.StringType));
            field.add(new Field("matresname_a", DataType.StringType));
        }
        field.add(new Field("bom_b", DataType.LongType));
        field.add(new Field("cost_b", DataType.BigDecimalType));

        if (rptParam.isDateial()) {
            field.add(new Field("material_b", DataType.LongType));
            field.add(new Field("matname_b", DataType.StringType));
            field.add(new Field("keycol_b", DataType.StringType));
            field.add(new Field("auxprop_b", DataType.LongType));
            field.add(new Field("qty_b", DataType.StringType));
            field.add(new Field("price_b", DataType.StringType));
            field.add(new Field("datatype_b", DataType.StringType));
            field.add(new Field("calcbasis_b", DataType.StringType));
            field.add(new Field("resource_b", DataType.LongType));
            field.add(new Field("matresnumber_b", DataType.StringType));
            field.add(new Field("matresname_b", DataType.StringType));
        }
        field.add(new Field("diffqty", DataType.StringType));
        field.add(new Field("diffcost", DataType.BigDecimalType));
        // 创建查询字段不存在的字段
        field.add(new Field("matresnumber", DataType.StringType));
        // These derived columns are not read from the dataset. getObjectRow fills them from the
        // suffixed A and B sources.
        field.add(new Field("matresname", DataType.StringType));
        field.add(new Field("subkeycol", DataType.StringType));
        field.add(new Field("subauxprop", DataType.LongType));
        field.add(new Field("subdatatype", DataType.StringType));
        field.add(new Field("submaterial", DataType.LongType));
        // Parent attributes that count copies into subtotals from the group's first row.
        // getObjectRow leaves them out of detail rows.
        field.add(new Field("configuredcode", DataType.LongType));
        field.add(new Field("tracknumber", DataType.LongType));
        field.add(new Field("project", DataType.LongType));
        field.add(new Field("lot", DataType.StringType));
        field.add(new Field("subconfiguredcode", DataType.LongType));
        field.add(new Field("subtracknumber", DataType.LongType));
        field.add(new Field("subproject", DataType.LongType));
        field.add(new Field("sublot", DataType.StringType));
        return field;
    }

    /**
     * Returns false when the parameters cannot be read.
     */
    private boolean isDetail() {
        try {
            FinalStdAnalysisRptParam rptParam = FinalStdAnalysisRptHelper.getRptParam(getQueryParam());
            return rptParam.isDateial();
        } catch (Exception e) {
            logger.error("失败", e);
        }
        return false;
    }

    /**
     * B's columns from result entries, aliased with _b so that they sit beside A's columns after
     * the join.
     */
    private String getCostTypeBSelectFields() {
        String selectFields = "bom bom_b,entryentity.qty qty_b,entryentity.stdprice cost_b,entryentity.submaterial material_b,entryentity.subkeycol keycol_b,entryentity.subauxproperty auxprop_b,entryentity.price price_b, entryentity.datatype datatype_b, entryentity.calcbasis calcbasis_b,"
                + "entryentity.resource resource_b,entryentity.submaterial.number matnumber_b,entryentity.submaterial.name matname_b,entryentity.resource.number resnumber_b,entryentity.resource.name resname_b,entryentity.subconfiguredcode subconfiguredcode_b,"
                + "entryentity.subtracknumber subtracknumber_b,entryentity.subproject subproject_b,entryentity.sublot sublot_b";
        return selectFields;
    }

    /**
     * The same B columns read from the sub-entry level of tracking-number results, with bomid used
     * as bom.
     */
    private String getTraCostTypeBSelectFields() {
        String selectFields = "bomid bom_b,entryentity.subentryentity.qty qty_b,entryentity.subentryentity.stdprice cost_b,entryentity.subentryentity.submaterial material_b,entryentity.subentryentity.subkeycol keycol_b,entryentity.subentryentity.subauxproperty auxprop_b,entryentity.subentryentity.price price_b, entryentity.subentryentity.datatype datatype_b, entryentity.subentryentity.calcbasis calcbasis_b,"
                + "entryentity.subentryentity.resource resource_b,entryentity.subentryentity.submaterial.number matnumber_b,entryentity.subentryentity.submaterial.name matname_b,entryentity.subentryentity.resource.number resnumber_b,entryentity.subentryentity.resource.name resname_b,entryentity.subentryentity.subconfiguredcode subconfiguredcode_b,"
                + "entryentity.subentryentity.subtracknumber subtracknumber_b,entryentity.subentryentity.subproject subproject_b,entryentity.subentryentity.sublot sublot_b";
        return selectFields;
    }

    /**
     * isFinalResult swaps the number and name columns for the combined matres columns, and this
     * class always passes false. Outside detail mode the list is just bom_b and cost_b. The
     * leading comma lets field be appended directly.
     */
    private String getCostTypeBAliasFields(FinalStdAnalysisRptParam rptParam, boolean isFinalResult) {
        String field = ",matnumber_b,matname_b,resnumber_b,resname_b,subconfiguredcode_b,subtracknumber_b,subproject_b,sublot_b";
        if (isFinalResult) {
            field = ",matresnumber_b,matresname_b";
        }

        if (rptParam.isDateial()) {
            return "bom_b,qty_b,cost_b,material_b,keycol_b,auxprop_b,datatype_b,calcbasis_b,resource_b,price_b" + field;
        } else {
            return "bom_b,cost_b";
        }
    }

    /**
     * A's columns from result entries, aliased with _a.
     */
    private String getCostTypeASelectFields() {
        String selectFields = "bom bom_a,entryentity.qty qty_a,entryentity.stdprice cost_a,entryentity.submaterial material_a, entryentity.subkeycol keycol_a,entryentity.subauxproperty auxprop_a,entryentity.price price_a, entryentity.datatype datatype_a, entryentity.calcbasis calcbasis_a, "
                + "entryentity.resource resource_a,entryentity.submaterial.number matnumber_a,entryentity.submaterial.name matname_a,entryentity.resource.number resnumber_a,entryentity.resource.name resname_a,entryentity.subconfiguredcode subconfiguredcode_a,"
                + "entryentity.subtracknumber subtracknumber_a,entryentity.subproject subproject_a,entryentity.sublot sublot_a";
        return selectFields;
    }

    /**
     * A's columns from the sub-entry level of tracking-number results, with bomid used as bom.
     */
    private String getTraCostTypeASelectFields() {
        String selectFields = "bomid bom_a,entryentity.subentryentity.qty qty_a,entryentity.subentryentity.stdprice cost_a,entryentity.subentryentity.submaterial material_a, entryentity.subentryentity.subkeycol keycol_a,entryentity.subentryentity.subauxproperty auxprop_a,entryentity.subentryentity.price price_a, entryentity.subentryentity.datatype datatype_a, entryentity.subentryentity.calcbasis calcbasis_a, "
                + "entryentity.subentryentity.resource resource_a,entryentity.subentryentity.submaterial.number matnumber_a,entryentity.subentryentity.submaterial.name matname_a,entryentity.subentryentity.resource.number resnumber_a,entryentity.subentryentity.resource.name resname_a,entryentity.subentryentity.subconfiguredcode subconfiguredcode_a,"
                + "entryentity.subentryentity.subtracknumber subtracknumber_a,entryentity.subentryentity.subproject subproject_a,entryentity.subentryentity.sublot sublot_a";
        return selectFields;
    }

    /**
     * Same structure as the B alias list, with _a columns.
     */
    private String getCostTypeAAliasFields(FinalStdAnalysisRptParam rptParam, boolean isFinalResult) {
        String field = ",matnumber_a,matname_a,resnumber_a,resname_a,subconfiguredcode_a,subtracknumber_a,subproject_a,sublot_a";
        if (isFinalResult) {
            field = ",matresnumber_a,matresname_a";
        }
        if (rptParam.isDateial()) {
            return "bom_a,qty_a,cost_a,material_a,keycol_a,auxprop_a,datatype_a,calcbasis_a,resource_a,price_a" + field;
        } else {
            return "bom_a,cost_a";
        }
    }

    /**
     * Parent key columns read from result headers and entries.
     */
    private String getCommonNoCostTypeSelectFields() {
        String selectFields = "treepath,material,material.baseunit.name unit,material.number matnumber,material.modelnum model,auxproperty,keycol,configuredcode,tracknumber,project,lot,"
                + "entryentity.element.id element,entryentity.element.name elementname,entryentity.subelement.id subelement";
        return selectFields;
    }

    /**
     * Also selects effectdate, expdate and now() as curDate, which queryAnalogDataSet uses for its
     * validity filter.
     */
    private String getTraCommonNoCostTypeSelectFields() {
        String selectFields = "treepath,material,material.baseunit.name unit,material.number matnumber,material.modelnum model,auxproperty,keycol,configuredcode,tracknumber,project,lot,"
                + "entryentity.subentryentity.element.id element,entryentity.subentryentity.element.name elementname,entryentity.subentryentity.subelement.id subelement,effectdate,expdate,now() as curDate";
        return selectFields;
    }

    /**
     * Key columns present in both sides' datasets. They are used for the union, the grouping and
     * the left side of every join.
     */
    private String getCommonAliasFields() {
        String selectFields = "material,unit,matnumber,model,auxproperty,keycol,configuredcode,tracknumber,project,lot,element,elementname,subelement";
        return selectFields;
    }

    /**
     * The simulation select includes calcdate for the latest-run filter.
     */
    protected String getAnalogSelectFields(String category) {
        if ("A".equals(category)) {
            return "costtype,calcdate,"
                    + FinalStdAnalysisRptQueryPlugin.this.getCommonNoCostTypeSelectFields() + ","
                    + getCostTypeASelectFields();
        }
        return "costtype,calcdate," + FinalStdAnalysisRptQueryPlugin.this.getCommonNoCostTypeSelectFields() + ","
                + getCostTypeBSelectFields();
    }

    protected String getTraSelectFields(String category) {
        if ("A".equals(category)) {
            return "costtype,calcdate,"
                    + FinalStdAnalysisRptQueryPlugin.this.getTraCommonNoCostTypeSelectFields() + ","
                    + getTraCostTypeASelectFields();
        }
        return "costtype,calcdate,"
                + FinalStdAnalysisRptQueryPlugin.this.getTraCommonNoCostTypeSelectFields() + ","
                + getTraCostTypeBSelectFields();
    }

    /**
     * The effective-result select adds effectdate and expdate for the period-mode filter and has
     * no calcdate.
     */
    protected String getAuditSelectFields(String category) {
        String selectFields = ",effectdate,expdate";
        if ("A".equals(category)) {
            return "costtype," + FinalStdAnalysisRptQueryPlugin.this.getCommonNoCostTypeSelectFields() + ","
                    + getCostTypeASelectFields() + selectFields;
        }
        return "costtype," + FinalStdAnalysisRptQueryPlugin.this.getCommonNoCostTypeSelectFields() + ","
                + getCostTypeBSelectFields() + selectFields;
    }

    /**
     * Searches the current layout by name on every call and returns -1 when the name is absent,
     * for example material_a outside detail mode.
     */
    protected int getListFieldIndex(String field, FinalStdAnalysisRptParam rptParam) {
        Field[] fields = getRowMeta(rptParam).getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads the BOM settings of the cost type that have status "C" and are enabled. A date takes
     * precedence over a period, and the period applies only when the query param is in period
     * mode.
     */
    private DataSet getBomSettingMatIds(Long costTypeId, DynamicObject material, Date date, Long queryPeriodId) {
        List<QFilter> filters = new ArrayList();
        filters.add(new QFilter("costtype", "=", costTypeId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        if (material != null) {
            filters.add(new QFilter("material", "=", material.getPkValue()));
        }
        if (date != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(this.getQueryParam()))) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryPeriodId);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        // The master material id is aliased as material, and the co-product entry material is
        // returned next to it.
        String bomSettingFields = "material.masterid AS material, isdowncalc,bom.copentry.copentrymaterial copentrymaterial";
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ".getBomSettingMatIds", "cad_bomsetting", bomSettingFields, filters.toArray(new QFilter[0]), (String) null);
    }
}
