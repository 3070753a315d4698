/*
 * Builds the standard cost query report by reading cost calculation results for the chosen cost
 * type and turning them into rows per product, cost element and sub element. query drives the
 * flow: queryDataSet picks one of two sources based on the cost type. Simulated cost types read
 * simulation and track results plus calculated purchase prices. Other cost types first load
 * material cost info through getMatInfos, then read effective or track results and purchase
 * prices. groupBy attaches material groups and merges duplicate entries, dealRouteDataSet adds
 * route number and name, and getdealDataSet adds a subtotal row per product. The
 * StandardMacRptParam built at the start carries derived state between these steps (analog flag,
 * sub material ids, matcostinfo ids, track keycols, simulation cost type).
 */
package kd.macc.cad.report.queryplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MacRptHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PriceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Report data plugin whose query returns one DataSet; its helpers pass filters and the shared
 * StandardMacRptParam between them instead of keeping their own state.
 */
public class StandardMacQueryRptQueryPlugin extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(StandardMacQueryRptQueryPlugin.class);
    /**
     * Price precision of the cost type's currency, read again at the start of every query call.
     */
    private int currencyPricePrecision;

    /**
     * Builds the algo key passed to ORM queries as class name plus method name, for example the
     * fully qualified class name followed by ".queryAnalogDataSet".
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    /**
     * Steps run in a fixed order because each feeds the next: query the rows, add route columns,
     * add subtotals, collapse them when not in detail mode, then sort.
     */
    public DataSet query(ReportQueryParam reportQueryParam, Object extra) throws Throwable {
        long time = System.currentTimeMillis();
        StandardMacRptParam param = MacRptHelper.getRptParam(reportQueryParam);
        // The optional matIds filter item holds a JSON array of material ids; it is only used by
        // later filters when no products are selected.
        String matIds = reportQueryParam.getFilter().getFilterItem("matIds").getString();
        if (!CadEmptyUtils.isEmpty(matIds)) {
            param.setCalcMatIds(SerializationUtils.fromJsonString(matIds, Set.class));
        }
        this.currencyPricePrecision = param.getCostType().getInt("currency.priceprecision");
        DataSet dataSet = queryDataSet(param);
        dataSet = dealRouteDataSet(param.getCostType().getLong("id"), dataSet);
        long midTime = System.currentTimeMillis();
        logger.info("获取结果集耗时：{}ms", Long.valueOf(midTime - time));
        DataSet result = getdealDataSet(dataSet, param);
        // In summary mode the sub material, quantity and price columns are dropped and stdprice is
        // summed per product and element, so entries sharing an element and sub element collapse
        // into one row. Subtotal rows keep their own label in element and stay separate.
        if (!isDetail()) {
            result = result.select("productgroup,material,configuredcode, tracknumber, project, lot,keycol,auxproperty,bom,elementid,elemumber,element,subelementnumber,subelement,cast (stdprice as BigDecimal) stdprice,currencyfield").groupBy(new String[]{"productgroup", "material", "keycol", "configuredcode", "tracknumber", "project", "lot", "auxproperty", "bom", "elementid", "element", "subelement", "currencyfield", "subelementnumber", "elemumber"}).sum("stdprice").finish();
        }
        result = result.orderBy(new String[]{"material desc", "keycol", "auxproperty", "bom", "elemumber asc", "subelementnumber asc"});
        logger.info("处理结果集耗时：{}ms", Long.valueOf(System.currentTimeMillis() - time));
        return result;
    }

    /**
     * Fills routenumber and routename; for cost types that are not analog both columns are empty
     * strings on every row.
     */
    private DataSet dealRouteDataSet(Long costType, DataSet dataSet) {
        boolean isAnalogCost = BomRouterHelper.isAnalogCostType(costType);
        if (!isAnalogCost) {
            return dataSet.addField("''", "routenumber").addField("''", "routename");
        }
        // Only rows without a sub material carry a process route to look up; rows with a sub
        // material get empty route columns.
        DataSet routeDataSet = dataSet.filter("submaterial is null or submaterial = 0");
        DataSet resultDataSet = dataSet.filter("submaterial is not null and submaterial != 0");
        DataSet resultDataSet2 = resultDataSet.addField("''", "routenumber").addField("''", "routename");
        String srcRoute = PriceHelper.getPriceRouteEntity(costType);
        // The id scan runs on a copy so that routeDataSet is still available for the join below.
        DataSet copy = routeDataSet.copy();
        Set<Long> routeIds = new HashSet<>(10);
        while (copy.hasNext()) {
            Row row = copy.next();
            routeIds.add(row.getLong("processroute"));
        }
        // Reads number and name of every collected route from the route entity configured for this
        // cost type.
        DataSet routeNumDataSet = QueryServiceHelper.queryDataSet("dealRouteDataSet", srcRoute, "id,number routenumber,name routename", new QFilter[]{new QFilter("id", "in", routeIds)}, null);
        // The left join keeps route rows whose route id is not found, leaving their route columns
        // null. Selecting the original field names followed by routenumber and routename gives the
        // same column order as resultDataSet2, which the union needs.
        DataSet routeDataSet2 = routeDataSet.join(routeNumDataSet, JoinType.LEFT).on("processroute", "id").select(routeDataSet.getRowMeta().getFieldNames(), new String[]{"routenumber", "routename"}).finish();
        DataSet nowDataSet = resultDataSet2.union(routeDataSet2);
        return nowDataSet;
    }

    /**
     * Re-reads the report parameter to find out whether detail mode is on; any exception is logged
     * and treated as summary mode.
     */
    private boolean isDetail() {
        try {
            StandardMacRptParam rptParam = MacRptHelper.getRptParam(getQueryParam());
            return rptParam.isDateial();
        } catch (Exception e) {
            logger.error("失败", e);
            return false;
        }
    }

    /**
     * Adds one subtotal row per product key (material, keycol, auxproperty, bom, configuredcode,
     * tracknumber, project, lot) holding the summed stdprice. Unless showsum is set, it also keeps
     * the detail rows beside it. For example, element rows of 10, 5 and 2.5 for one product yield
     * a subtotal row of 17.5.
     */
    protected DataSet getdealDataSet(DataSet dataSet, StandardMacRptParam param) {
        Long currencyId = param.getCostType().getLong("currency.id");
        // The localized label is loaded with its quotes so that it becomes a string constant
        // expression in addFields below.
        String countStr = ResManager.loadKDString("'小计'", "StandardMacQueryRptQueryPlugin_3", "macc-cad-report", new Object[0]);
        // The eleven constant expressions fill the eleven named columns in order: an empty
        // subelement, the label as element, the currency id, elementid 0, and empty strings for
        // the rest. These give subtotal rows the same columns as the detail rows.
        DataSet sumDataSet = dataSet.copy().groupBy(new String[]{"material", "keycol", "auxproperty", "bom", "configuredcode", "tracknumber", "project", "lot"}).sum("stdprice").finish().select(new String[]{"material", "keycol", "auxproperty", "bom", "configuredcode", "tracknumber", "project", "lot", "stdprice"}).addFields(new String[]{"''", countStr, String.valueOf(currencyId), "0L", "''", "''", "''", "''", "''", "''", "''"}, new String[]{"subelement", "element", "currencyfield", "elementid", "elemumber", "subelementnumber", "calcbasis", "routenumber", "routename", "processseq", "operationno"});
        if (!param.getShowsum()) {
            boolean isAnalogCost = isAnalogCost(param);
            // Resource rows get type mpdm_resources and the resource id, all other rows
            // bd_material and the sub material id. For element types 003, 004 and 005 with
            // calcbasis 001, qty is divided by 60 and price multiplied by 60. Example: qty 120 at
            // price 0.5 becomes qty 2 at price 30, so stdprice is unchanged. When qty is 0 the
            // price is set to 0.
            String selectFileds = "material,keycol,auxproperty,bom,elementid,element,elemumber,subelement,subelementnumber,calcbasis,case when resource is not null and resource>0 then 'mpdm_resources' else 'bd_material' end matandrestype,case when resource is not null and resource>0 then resource else submaterial end matandres,case when resource is not null and resource>0 then resource else submaterial end matandresname,submaterial,subkeycol,subauxproperty,datatype,routenumber,routename,processseq,operationno,resource,case when elementtype in('003','004','005') and calcbasis ='001' then qty/60 else qty end qty,case when elementtype in('003','004','005') and calcbasis ='001' and qty=0 then 0 when elementtype in('003','004','005') and calcbasis ='001' and qty!=0 then price*60 else price end price,stdprice,productgroup,materialgroup,configuredcode,tracknumber,project,lot,subconfiguredcode,subtracknumber,subproject,sublot," + currencyId + " currencyfield";
            if (!isAnalogCost) {
                // Only effective results carry validity dates; simulated results have none.
                selectFileds = selectFileds + ",effectdate,expdate";
            }
            DataSet subDataSet = dataSet.copy().select(selectFileds);
            DynamicObject materialgrpstd = param.getMaterialgrpstd();
            // When a material group standard other than the fixed id 730148448254487552 is chosen,
            // or several material groups are chosen, rows whose material or sub material was not
            // classified (materialgroup 0 or null) are dropped.
            if ((materialgrpstd != null && Long.compare(materialgrpstd.getLong("id"), 730148448254487552L) != 0) || !CadEmptyUtils.isEmpty(param.getMulmaterialgroup())) {
                subDataSet = subDataSet.filter("materialgroup >0");
            }
            // Set by queryDataSet. Unless specific sub materials were chosen, it also contains 0,
            // so rows without a sub material pass this filter.
            Set<Long> subMatIds = param.getSubMatIds();
            if (subMatIds != null && !subMatIds.isEmpty()) {
                String subMatIdsStr = StringUtils.join(subMatIds.toArray(), ",");
                subDataSet = subDataSet.filter("submaterial in (" + subMatIdsStr + ")");
            }
            // Group mode drops the sub material level and sums stdprice per element and sub
            // element, so qty, price and the sub material columns are absent from these rows.
            if (param.getShowgroup().booleanValue()) {
                subDataSet = subDataSet.groupBy(new String[]{"material", "keycol", "auxproperty", "bom", "elementid", "element", "elemumber", "subelement", "subelementnumber", "productgroup", "materialgroup", "configuredcode", "tracknumber", "project", "lot", "currencyfield", "calcbasis"}).sum("stdprice").finish();
            }
            sumDataSet = DataSetUtils.unionIfRowDiff(subDataSet, sumDataSet);
        } else {
            // Summary-only output has no productgroup column, yet the summary select in query
            // needs one.
            sumDataSet = sumDataSet.addNullField("productgroup");
        }
        return sumDataSet;
    }

    /**
     * Returns those of the given element ids whose cad_element type is 003, 004 or 005, the same
     * types that get the per-60 quantity conversion in getdealDataSet.
     */
    private Set<Long> getNotMatPropElementIds(Set<Long> elementIds) {
        QFilter qFilter = new QFilter("id", "in", elementIds);
        QFilter elementType = new QFilter("type", "in", Arrays.asList("003", "004", "005"));
        DynamicObjectCollection elements = QueryServiceHelper.query("cad_element", "id", new QFilter[]{qFilter, elementType});
        Set<Long> elementIsNotMatPropSet = new HashSet<>(16);
        elements.forEach(e -> {
            elementIsNotMatPropSet.add(Long.valueOf(e.getLong("id")));
        });
        return elementIsNotMatPropSet;
    }

    /**
     * Maps each parent product key (getMatKey format) to the set of sub material keys
     * (getSubMatKey format) it uses, reading main-data simulation results of the cost type whose
     * entries contain any of the given sub materials.
     */
    protected Map<String, Set<String>> getMatParent(Long costTypeId, Set<Long> isNotDownCalcMatIds) {
        String fields = "material, auxproperty, keycol,entryentity.submaterial submaterial,entryentity.subkeycol subkeycol,entryentity.subauxproperty subauxproperty";
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("entryentity.submaterial", "in", isNotDownCalcMatIds));
        filters.add(new QFilter("ismaindata", "=", 1));
        filters.add(new QFilter("costtype", "=", costTypeId));
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(getAlgoKey("getMatParent"), "cad_calcsimulationresult", fields, filters.toArray(new QFilter[0]), "", -1, null);
        Map<String, Set<String>> matMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            String matKey = getMatKey(row);
            String subMatKey = getSubMatKey(row);
            // A parent found in several entries gets one set, and repeated sub keys collapse
            // inside it.
            matMap.computeIfAbsent(matKey, s -> {
                return new HashSet<>();
            }).add(subMatKey);
        }
        return matMap;
    }

    /**
     * Groups rows by getMatKey; each list keeps the iterator's row order.
     */
    protected Map<String, List<Row>> groupMatMap(Iterator<Row> rows) {
        Map<String, List<Row>> matMap = new HashMap<>(16);
        while (rows.hasNext()) {
            Row row = rows.next();
            matMap.computeIfAbsent(getMatKey(row), s -> {
                return new ArrayList<>();
            }).add(row);
        }
        return matMap;
    }

    /**
     * Appends rows to the caller's map under a key of material, bom, configuredcode, tracknumber,
     * project and lot, such as 100@5@0@0@0@L1. When elementIds is non-null, it also collects each
     * row's elementid into it.
     */
    protected void groupMatAndElementMap(Iterator<Row> rows, Map<String, List<Row>> matMap, Set<Long> elementIds, Boolean showgroup) {
        while (rows.hasNext()) {
            Row row = rows.next();
            String key = row.getLong("material") + "@" + row.getLong("bom") + "@" + row.getLong("configuredcode") + "@" + row.getLong("tracknumber") + "@" + row.getLong("project") + "@" + row.getString("lot");
            matMap.computeIfAbsent(key, s -> {
                return new ArrayList<>();
            }).add(row);
            if (elementIds != null) {
                elementIds.add((Long) row.get("elementid"));
            }
        }
    }

    /**
     * Reads the fields as strings, so a material 100 with keycol K1 and auxproperty 0 gives
     * 100@K1@0.
     */
    protected String getMatKey(Row row) {
        return row.getString("material") + "@" + row.getString("keycol") + "@" + row.getString("auxproperty");
    }

    /**
     * Reads the fields as longs, so a missing value is rendered the way getLong returns it, not as
     * text.
     */
    protected String getSubMatKey(Row row) {
        return row.getLong("submaterial") + "@" + row.getLong("subkeycol") + "@" + row.getLong("subauxproperty");
    }

    /**
     * Builds three filter lists: filters for the main result entity, traFilters for track number
     * results, and outFilters for purchase prices. It then narrows them by product, sub material
     * and material group, and reads the data through the analog or audit path. Results are grouped
     * and ordered, with the newest expdate first for effective results.
     */
    protected DataSet queryDataSet(StandardMacRptParam param) {
        Long costTypeId = Long.valueOf(param.getCostTypeId());
        boolean isAnalogCost = isAnalogCost(param);
        if (!isAnalogCost) {
            // Must run before the audit query and before the trackKeyCols check below, since it
            // stores matcostinfo ids, track keycols and the simulation cost type on param.
            getMatInfos(param);
        }
        List<QFilter> filters = new ArrayList<>(10);
        List<QFilter> traFilters = new ArrayList<>(10);
        List<QFilter> outFilters = MacRptHelper.getOutFiltersBy(param);
        // Only top-level track result entries are read.
        traFilters.add(new QFilter("entryentity.entrylevel", "=", 0));
        List<QFilter> commonFilters = MacRptHelper.getCommonFiltersBy(param);
        filters.add(new QFilter("bom", ">=", 0L));
        traFilters.add(new QFilter("bomid", ">=", 0L));
        Set<Long> materialIds = param.getProducts();
        // Products chosen in the filter win; calc material ids from the matIds item are used only
        // when no product is chosen.
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            commonFilters.add(new QFilter("material", "in", matIds));
            outFilters.add(new QFilter("material", "in", matIds));
        } else {
            // InFilterHelper splits the id list into batches of 20000. An empty list is passed
            // when no product is chosen.
            QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material", materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            commonFilters.add(matIdQFilter);
            outFilters.add(matIdQFilter);
        }
        Set<Long> mulmaterialIdSet = new HashSet<>(16);
        DynamicObjectCollection mulgroupmaterial = param.getMulgroupmaterial();
        if (!CadEmptyUtils.isEmpty(mulgroupmaterial)) {
            mulmaterialIdSet = (Set) mulgroupmaterial.stream().map(costObject -> {
                return Long.valueOf(costObject.getLong("id"));
            }).collect(Collectors.toSet());
            // Purchase prices have no sub material, so when sub materials are chosen explicitly,
            // outFilters is replaced by the always-false condition 1 = 2 and no price rows are
            // read.
            outFilters.clear();
            outFilters.add(new QFilter("1", "=", 2));
        }
        // For a material group standard other than the fixed id, materials classified under it
        // either replace an empty sub material set or are intersected with the chosen one.
        // Example: chosen {1,2,3} and classified {2,3,4} leave {2,3}.
        if (Long.compare(param.getMaterialgrpstd().getLong("id"), 730148448254487552L) != 0) {
            Set<Long> classifiedMaterialId = MaterialGroupHelper.getClassifiedMaterialId(null, false, param.getMaterialgrpstd(), true);
            if (mulmaterialIdSet == null || mulmaterialIdSet.size() == 0) {
                mulmaterialIdSet = classifiedMaterialId;
            } else if (classifiedMaterialId != null) {
                mulmaterialIdSet.retainAll(classifiedMaterialId);
            }
            if (mulmaterialIdSet == null) {
                mulmaterialIdSet = new HashSet<>(16);
            }
        }
        filters.addAll(commonFilters);
        logger.info("产品标准成本查询条件1：{}", filters);
        traFilters.addAll(commonFilters);
        // Sub material narrowing is done in two stages. Here, whole result headers whose entries
        // contain one of the sub materials are found and filters becomes id in those keys, so
        // every entry of a matching header is still read. Rows are cut down to the sub materials
        // later in getdealDataSet through subMatIds.
        if (!CadEmptyUtils.isEmpty(mulmaterialIdSet)) {
            filters.add(new QFilter("entryentity.submaterial", "in", mulmaterialIdSet));
            String table = isAnalogCost ? "cad_calcsimulationresult" : "cad_calceffectiveresult";
            List<Object> objects = QueryServiceHelper.queryPrimaryKeys(table, filters.toArray(new QFilter[0]), null, -1);
            filters.clear();
            filters.add(new QFilter("id", "in", objects));
            // Track results are narrowed the same way for simulated costs or when track keycols
            // exist. The rebuilt traFilters keeps only the cost type (the simulation cost type for
            // effective results) and the found ids.
            if (isAnalogCost || !CadEmptyUtils.isEmpty(param.getTrackKeyCols())) {
                traFilters.add(new QFilter("entryentity.subentryentity.submaterial", "in", mulmaterialIdSet));
                List<Object> traObjects = QueryServiceHelper.queryPrimaryKeys("cad_trackstdcalcresult", traFilters.toArray(new QFilter[0]), null, -1);
                traFilters.clear();
                traFilters.add(new QFilter("costtype", "=", isAnalogCost ? param.getCostType().getPkValue() : param.getSimCosttypeId()));
                traFilters.add(new QFilter("id", "in", traObjects));
            }
            // Adding 0 keeps rows without a sub material in the later submaterial in (...) filter;
            // explicit sub material choices leave it out.
            if (CadEmptyUtils.isEmpty(mulgroupmaterial)) {
                mulmaterialIdSet.add(0L);
            }
            param.setSubMatIds(mulmaterialIdSet);
        }
        logger.info("产品标准成本查询条件2：{}", filters);
        DataSet dataSet = null;
        if (isAnalogCost) {
            // Data types 2 and 4 are the only entry data types read, in both paths.
            dataSet = queryAnalogDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        } else {
            dataSet = queryAuditDataSet(filters, traFilters, outFilters, param, Arrays.asList("2", "4"));
        }
        DataSet dataSet2 = groupBy(dataSet, param, isAnalogCost);
        String other = ",qty,price,productgroup,materialgroup,submaterial,subkeycol,subauxproperty,processseq,operationno,resource,stdprice,subconfiguredcode,subtracknumber,subproject,sublot";
        String[] orderFields = {"material desc,keycol,resource"};
        if (!isAnalogCost) {
            other = other + ",effectdate,expdate";
            orderFields = new String[]{"expdate desc,material desc,keycol,resource"};
        }
        String fields = getCommonGroupFields() + other;
        DataSet dataSet3 = dataSet2.select(fields).orderBy(orderFields);
        // A copy is returned so the caller gets its own pass over the rows.
        return dataSet3.copy();
    }

    /**
     * Works out the analog flag once from the cost type and caches it on param, so later calls
     * reuse it without another lookup.
     */
    private boolean isAnalogCost(StandardMacRptParam param) {
        if (param.isAnalogCost() == null) {
            Long costTypeId = Long.valueOf(param.getCostTypeId());
            param.setAnalogCost(BomRouterHelper.isAnalogCostType(costTypeId));
        }
        return param.isAnalogCost().booleanValue();
    }

    /**
     * Reads simulation results, track results and calculated purchase prices, then keeps for each
     * material and keycol only the rows with the latest calcdate. The filter lists passed in are
     * extended in place.
     */
    protected DataSet queryAnalogDataSet(List<QFilter> filters, List<QFilter> traFilters, List<QFilter> outFilters, StandardMacRptParam param, List<String> dateTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
        filters.add(new QFilter("ismaindata", "=", 1));
        traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
        String calcRecordname = param.getCalcRecordName();
        // A named calc record limits results and prices to that record and excludes track results
        // with the false condition 1 = 2. Without a name, only rows with no calc record, or a
        // record id of 0 or less, are read.
        if (!CadEmptyUtils.isEmpty(calcRecordname)) {
            QFilter recordFilter = new QFilter("calcrecord.name", "=", calcRecordname);
            filters.add(recordFilter);
            outFilters.add(recordFilter);
            traFilters.add(new QFilter("1", "=", 2));
        } else {
            QFilter recordFilter2 = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            filters.add(recordFilter2);
            outFilters.add(recordFilter2);
        }
        ORM orm = new ORMImpl();
        DataSet analogDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcsimulationresult", getAnalogSelectFields(), filters.toArray(new QFilter[0]), "treepath asc", -1, null);
        DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_trackstdcalcresult", getTraSelectFields() + ",calcdate", traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
        // A missing expdate is replaced by a far-future timestamp, so open-ended track rows rank
        // above every dated one.
        DataSet trackNumberDataSet2 = trackNumberDataSet.addField("case when expdate is null then cast(to_date('3000-01-01 23:59:59','yyyy-MM-dd hh:mm:ss') as Timestamp) else expdate end", "newcalcdate");
        DataSet dateDataSet = trackNumberDataSet2.copy().groupBy(new String[]{"material", "keycol"}).max("newcalcdate", "maxcalcdate").finish();
        DataSet trackNumberDataSet3 = trackNumberDataSet2.join(dateDataSet).on("material", "material").on("keycol", "keycol").select(trackNumberDataSet2.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
        // Keeps per material and keycol only the track rows with the highest newcalcdate; ties
        // keep all of them.
        DataSet trackNumberDateDataSet = trackNumberDataSet3.filter("newcalcdate=maxcalcdate");
        DataSet dataSet = DataSetUtils.union(analogDataSet, trackNumberDateDataSet);
        DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAnalogDataSet"), "cad_calcpurprices", getOutSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
        DataSet dataSet2 = DataSetUtils.union(dataSet, outDataSet);
        // After merging prices, only the rows with the latest calcdate survive per material and
        // keycol. If a purchase price row is newer than the calculated rows for the same product,
        // only the price rows remain.
        DataSet maxDateDataSet = dataSet2.copy().groupBy(new String[]{"material", "keycol"}).max("calcdate", "maxcalcdate").finish();
        DataSet dataSet3 = dataSet2.join(maxDateDataSet).on("material", "material").on("keycol", "keycol").select(dataSet2.getRowMeta().getFieldNames(), new String[]{"maxcalcdate"}).finish();
        DataSet dataSet4 = dataSet3.filter("calcdate=maxcalcdate");
        return dataSet4;
    }

    /**
     * Looks up material cost info of the cost type for the selected products and dimensions. It
     * also records the first simulation cost type returned by CostTypeHelper.getMnCostByHs.
     */
    private void getMatInfos(StandardMacRptParam param) {
        logger.info("查询物料标准信息开始");
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("costtype", "=", Long.valueOf(param.getCostTypeId())));
        List<Long> mnCostType = CostTypeHelper.getMnCostByHs(Long.valueOf(param.getCostTypeId()));
        if (!CadEmptyUtils.isEmpty(mnCostType)) {
            param.setSimCosttypeId(mnCostType.get(0));
        }
        Set<Long> materialIds = param.getProducts();
        if (CadEmptyUtils.isEmpty(materialIds) && !CadEmptyUtils.isEmpty(param.getCalcMatIds())) {
            Set<Long> matIds = param.getCalcMatIds();
            // Same product choice as in queryDataSet: calc material ids only when no product is
            // chosen.
            filters.add(new QFilter("material", "in", matIds));
        } else {
            QFilter matIdQFilter = InFilterHelper.getQFilterByBachSize("material", materialIds == null ? new ArrayList<>() : new ArrayList<>(materialIds), "in", 20000);
            filters.add(matIdQFilter);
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
        String lots = param.getLots();
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots arrive as one comma-separated string, for example L1,L2 gives two lot values.
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        // A query date selects info valid on that date, effectdate <= date < expdate; otherwise a
        // non-zero period id uses that period's start and end time.
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        String queryFileds = "id,material,keycol,tracknumber";
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getMatInfos", "cad_matcostinfo", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        Set<Long> matCostInfoIds = new HashSet<>(16);
        Set<String> trackKeyCols = new HashSet<>(16);
        // Rows without a track number give matcostinfo ids for the effective result query; rows
        // with one give keycols that switch queryAuditDataSet to the track result entity.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long tracknumber = row.getLong("tracknumber");
            if (CadEmptyUtils.isEmpty(tracknumber)) {
                matCostInfoIds.add(row.getLong("id"));
            } else {
                trackKeyCols.add(row.getString("keycol"));
            }
        }
        param.setMatCostInfoIds(matCostInfoIds);
        param.setTrackKeyCols(trackKeyCols);
        logger.info("查询物料标准信息结束");
    }

    /**
     * Reads rows for cost types that are not simulated. It uses effective results when no track
     * keycols were found, and track results valid now otherwise; purchase prices are added unless
     * sub materials were chosen explicitly.
     */
    protected DataSet queryAuditDataSet(List<QFilter> filters, List<QFilter> traFilters, List<QFilter> outFilters, StandardMacRptParam param, List<String> dateTypeList) {
        filters.add(new QFilter("entryentity.datatype", "in", dateTypeList));
        filters.add(new QFilter("ismaindata", "=", 1));
        if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds())) {
            filters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
        }
        Date date = param.getQueryDate();
        if (param.getQueryDate() != null) {
            filters.add(new QFilter("effectdate", "<=", date));
            filters.add(new QFilter("expdate", ">", date));
        } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        boolean isEmptyTrackNumber = CadEmptyUtils.isEmpty(param.getTrackKeyCols());
        DataSet dataSet = null;
        ORM orm = new ORMImpl();
        if (isEmptyTrackNumber) {
            dataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_calceffectiveresult", getAuditSelectFields(), filters.toArray(new QFilter[0]), "level asc,treepath asc", -1, null);
            // In period mode, several versions of a product can fall inside the period. The inner
            // join on the maximum effectdate keeps only the latest version per costtype, material,
            // keycol and auxproperty.
            if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(getQueryParam()))) {
                String groupFields = "costtype,material,keycol,auxproperty";
                String selectFields = groupFields + ",effectdate";
                DataSet maxDateDataSet = dataSet.copy().select(selectFields.split(",")).groupBy(groupFields.split(",")).max("effectdate").finish();
                dataSet = dataSet.join(maxDateDataSet, JoinType.INNER).on("costtype", "costtype").on("material", "material").on("keycol", "keycol").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(dataSet.getRowMeta().getFieldNames(), null).finish();
            }
        } else {
            traFilters.add(new QFilter("entryentity.subentryentity.datatype", "in", dateTypeList));
            traFilters.add(new QFilter("entryentity.entryismaindata", "=", 1));
            traFilters.add(new QFilter("keycol", "in", param.getTrackKeyCols()));
            if (param.getQueryDate() != null) {
                traFilters.add(new QFilter("effectdate", "<=", date));
                traFilters.add(new QFilter("expdate", ">", date));
            } else if (param.getQueryPeriodId() != null && param.getQueryPeriodId().longValue() != 0) {
                Date[] periodtime2 = PeriodHelper.getPeriodStartAndEndTime(param.getQueryPeriodId());
                if (periodtime2 != null) {
                    traFilters = CostUpdateHelper.getPeriodQF(traFilters, periodtime2);
                }
            }
            DataSet trackNumberDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_trackstdcalcresult", getTraSelectFields(), traFilters.toArray(new QFilter[0]), "treepath asc", -1, null);
            // Rows without an expdate are dropped; the rest must contain the current time, with
            // effectdate <= now <= expdate, both ends included.
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            dataSet = dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            // Removing curdate leaves the same columns, in the same order, as
            // getAuditSelectFields.
            dataSet = dataSet.removeFields(new String[]{"curdate"});
        }
        if (CadEmptyUtils.isEmpty(param.getMulgroupmaterial())) {
            if (!CadEmptyUtils.isEmpty(param.getMatCostInfoIds())) {
                outFilters.add(new QFilter("matcostid", "in", param.getMatCostInfoIds()));
            }
            // Purchase prices use the same matcostinfo ids as the effective results, so both
            // describe the same material cost records.
            DataSet outDataSet = orm.queryDataSet(getAlgoKey("queryAuditDataSet"), "cad_purprices", getOutAuditSelectFields(), outFilters.toArray(new QFilter[0]), null, -1, null);
            dataSet = DataSetUtils.union(dataSet, outDataSet);
        }
        return dataSet;
    }

    /**
     * Attaches material groups and then merges duplicate rows. Rows with a sub material take the
     * group of that sub material, rows without one take the group of the product. productgroup is
     * always the product's own group.
     */
    protected DataSet groupBy(DataSet dataSet, StandardMacRptParam param, boolean isAnalogCost) {
        String groupFields = getCommonGroupFields();
        Set<Long> allMatIds = new HashSet<>(32);
        // Iterates a copy so dataSet can still be filtered below; zero or missing ids are not
        // collected.
        for (Row row : dataSet.copy()) {
            Long subMaterialId = row.getLong("submaterial");
            if (!CadEmptyUtils.isEmpty(subMaterialId)) {
                allMatIds.add(subMaterialId);
            }
            Long materialId = row.getLong("material");
            if (!CadEmptyUtils.isEmpty(materialId)) {
                allMatIds.add(materialId);
            }
        }
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(param.getMulmaterialgroup(), false, param.getMaterialgrpstd(), allMatIds);
        DataSet matDataSet = dataSet.filter("submaterial!=0");
        DataSet notMatDataSet = dataSet.filter("submaterial=0");
        DataSet matDataSet2 = matDataSet.leftJoin(materialDataSet).on("submaterial", "material").select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        DataSet notMatDataSet2 = notMatDataSet.leftJoin(materialDataSet).on("material", "material").select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        DataSet dataSet2 = DataSetUtils.union(matDataSet2, notMatDataSet2);
        DataSet dataSet3 = dataSet2.leftJoin(materialDataSet).on("material", "material").select(dataSet2.getRowMeta().getFieldNames(), new String[]{"materialgroup as productgroup"}).finish();
        groupFields = groupFields + ",productgroup,materialgroup,submaterial,subkeycol,subauxproperty,processseq,operationno,resource,subconfiguredcode,subtracknumber,subproject,sublot";
        if (!isAnalogCost) {
            groupFields = groupFields + ",effectdate,expdate";
        }
        String selectFields = groupFields + ",qty,price,stdprice";
        DataSet dataSet4 = dataSet3.select(selectFields);
        // Rows identical in every descriptive field are merged: qty and stdprice are summed, price
        // is a plain average. Example: qty 2 at price 3 (stdprice 6) and qty 1 at price 5
        // (stdprice 5) give qty 3, price 4 and stdprice 11.
        GroupbyDataSet gds = dataSet4.groupBy(groupFields.split(","));
        GroupbyDataSet gds2 = gds.sum("qty");
        GroupbyDataSet gds3 = gds2.avg("price");
        DataSet dataSet5 = gds3.sum("stdprice").finish();
        return dataSet5;
    }

    /**
     * Shared column list for groupBy and for the final select in queryDataSet; each name must
     * match an alias produced by the select field methods.
     */
    private String getCommonGroupFields() {
        String selectFields = "costtype,treepath,elementid,element,elemumber,elementtype,subelement,subelementnumber,material,keycol,auxproperty,bom,processroute,calcbasis,datatype,configuredcode,tracknumber,project,lot";
        return selectFields;
    }

    /**
     * Maps entry fields of the result entities to the report's column aliases; processseq and
     * operationno are real only for simulated results and empty strings otherwise.
     */
    private String getCommonSelectFields(Boolean isAnalogCost) {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bom,processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,entryentity.subelement.number subelementnumber,entryentity.qty qty,entryentity.stdprice stdprice,entryentity.submaterial submaterial,entryentity.subkeycol subkeycol,entryentity.subauxproperty subauxproperty,entryentity.price price,entryentity.calcbasis calcbasis,entryentity.datatype datatype," + (isAnalogCost.booleanValue() ? "entryentity.processseq processseq,entryentity.operationno operationno" : "'' processseq,'' operationno") + ",entryentity.resource resource,entryentity.subconfiguredcode subconfiguredcode,entryentity.subtracknumber subtracknumber,entryentity.subproject subproject,entryentity.sublot sublot";
        return selectFields;
    }

    /**
     * Puts calculated purchase prices into the same column aliases and order as
     * getAnalogSelectFields. Each price becomes one row with qty 1, stdprice equal to price, and
     * zero or empty sub material, route and resource columns.
     */
    protected String getOutSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,entryentity.subelement.number subelementnumber,1 qty,entryentity.price stdprice,0L submaterial,'' subkeycol,0L subauxproperty,entryentity.price price,'' calcbasis,'' datatype,'' processseq,'' operationno,0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,'' sublot,calcdate";
        return selectFields;
    }

    /**
     * Same layout as getOutSelectFields, but with effectdate and expdate in place of calcdate,
     * matching getAuditSelectFields.
     */
    protected String getOutAuditSelectFields() {
        String selectFields = "costtype,'' treepath,material,auxpty auxproperty,keycol,0L bom,0L processroute,configuredcode,tracknumber,project,lot,entryentity.element.name element,entryentity.element.number elemumber,entryentity.element.type elementtype,entryentity.element elementid,entryentity.subelement.name subelement,entryentity.subelement.number subelementnumber,1 qty,entryentity.price stdprice,0L submaterial,'' subkeycol,0L subauxproperty,entryentity.price price,'' calcbasis,'' datatype,'' processseq,'' operationno,0L resource,0L subconfiguredcode,0L subtracknumber,0L subproject,'' sublot,effectdate,expdate";
        return selectFields;
    }

    /**
     * Track results keep their data one level deeper, in the subentryentity. curdate carries the
     * database's current time for the validity check in queryAuditDataSet.
     */
    protected String getTraSelectFields() {
        String selectFields = "costtype,treepath,material,auxproperty,keycol,bomid bom,processrouteid processroute,configuredcode,tracknumber,project,lot,entryentity.subentryentity.element.name element,entryentity.subentryentity.element.number elemumber,entryentity.subentryentity.element.type elementtype,entryentity.subentryentity.element elementid,entryentity.subentryentity.subelement.name subelement,entryentity.subentryentity.subelement.number subelementnumber,entryentity.subentryentity.qty qty,entryentity.subentryentity.stdprice stdprice,entryentity.subentryentity.submaterial submaterial,entryentity.subentryentity.subkeycol subkeycol,entryentity.subentryentity.subauxproperty subauxproperty,entryentity.subentryentity.price price,entryentity.subentryentity.calcbasis calcbasis,entryentity.subentryentity.datatype datatype,entryentity.subentryentity.processseq processseq,entryentity.subentryentity.operationno operationno,entryentity.subentryentity.resource resource,entryentity.subentryentity.subconfiguredcode subconfiguredcode,entryentity.subentryentity.subtracknumber subtracknumber,entryentity.subentryentity.subproject subproject,entryentity.subentryentity.sublot sublot,effectdate,expdate,now() as curdate";
        return selectFields;
    }

    /**
     * Simulated results are dated by calcdate, which queryAnalogDataSet uses to keep only the
     * latest rows.
     */
    protected String getAnalogSelectFields() {
        String selectFields = getCommonSelectFields(Boolean.TRUE) + ",calcdate";
        return selectFields;
    }

    /**
     * Effective results carry validity dates instead of calcdate; groupBy and queryDataSet keep
     * them for ordering and output.
     */
    protected String getAuditSelectFields() {
        String selectFields = getCommonSelectFields(Boolean.FALSE) + ",effectdate,expdate";
        return selectFields;
    }
}
