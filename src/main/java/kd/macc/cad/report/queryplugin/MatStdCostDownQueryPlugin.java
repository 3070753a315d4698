/*
 * Builds the rows of a material standard cost drill-down report for one cost type and returns them
 * as an Algo DataSet. query calls init first, which stores the cost type, its kind (effective when
 * its type is "0", otherwise simulation), the result entity, the date or period, the currency and
 * an expanded "allmaterial" filter item; every later step reads these. getBomStructure then loads
 * BOM calculation results level by level into Node objects and flattens them depth-first into
 * path-ordered rows with accumulated bom rates. addCalcInfo prices each node from cost results or,
 * for nodes without a calculated BOM, from purchase price entities, and adds subtotal rows.
 * Finally, tracking-number BOM results from getTrackBomCalc are united with those rows.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.ArrayUtils;

public class MatStdCostDownQueryPlugin extends AbstractReportListDataPlugin {
    private final static Log logger = LogFactory.getLog(MatStdCostDownQueryPlugin.class);
    /**
     * Primary key of the cost type chosen in the filter, set by init. Queries filter on it, except
     * tracking-number queries of effective cost types, which may use the cost type from
     * CostTypeHelper.getMnCostByHs instead.
     */
    private Long costtypeid;
    /**
     * True when the chosen cost type's "type" is "0". It selects effective-result entities,
     * validity-window filters and purchase price bills instead of simulation results and
     * calculated purchase prices.
     */
    private boolean iseffect;
    /**
     * Result entity read by getKeyCols, getLevelDataSet and getEffectResultDataSet:
     * cad_calceffectiveresult when iseffect, otherwise cad_calcsimulationresult.
     */
    private String entity;
    /**
     * Date from the filter. When present it takes precedence over queryperiodid and gives
     * effectdate <= date <= expdate filters.
     */
    private Date searchDate;
    /**
     * Stays 0 when no period is chosen, and every period check treats 0 as "no period".
     */
    private Long queryperiodid = 0L;
    /**
     * Stays 0 when no currency is chosen. Its value is written as a literal number into the
     * entrycurrency columns.
     */
    private Long currencyid = 0L;
    /**
     * init must run before anything else because the helpers read the fields and the "allmaterial"
     * filter item it sets. Main rows are sorted by path so each node's lines stay together, with
     * datatype as tiebreaker; as strings, a subtotal of datatype "0" sorts ahead of detail rows
     * "1", "2", "20" and "4" of the same path.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        init(filterInfo);
        Date start = new Date();
        DataSet allDataSet = getBomStructure(filterInfo);
        Date end = new Date();
        logger.info("查询bom数时间："+(end.getTime()-start.getTime()));
        DataSet datas = addCalcInfo(allDataSet).orderBy(new String[]{"path asc", "datatype"});
        Date queryEnd = new Date();

        // Tracking-number rows are sorted separately by id, path, keycol and datatype, then
        // combined with the main rows through DataSetUtils.union.
        DataSet trackBomCalc = getTrackBomCalc(filterInfo).orderBy(new String[]{"id","path asc","keycol", "datatype"});
        datas =  DataSetUtils.union(datas,trackBomCalc);
        logger.info("总查询时间："+(queryEnd.getTime()-start.getTime()));
        return datas;
    }

    /**
     * 获取跟踪号bom单中的行ID
     */
    private Set<Long> getTrackBomCalcIds(FilterInfo filterInfo){
        // The "allmaterial" item is the Set<Long> that init stores from getProductFilter, so this
        // method only works after init.
        Set<Long> allMaterial = (Set)filterInfo.getFilterItem("allmaterial").getValue();
        List<QFilter> filters = new ArrayList<>(16);

        // For effective cost types the tracking-number results are filtered by the first cost type
        // CostTypeHelper.getMnCostByHs returns for the chosen one, falling back to the chosen cost
        // type when that list is empty. getTrackBomCalc makes the same choice, so both queries
        // read the same results.
        if (this.iseffect) {
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(this.costtypeid);
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                filters.add(new QFilter("costtype", "=", mnCostType.get(0)));
            }else {
                filters.add(new QFilter("costtype", "=", this.costtypeid));
            }
            // A search date gives a validity-window test. Otherwise a nonzero period id with a
            // known start and end is passed to CostUpdateHelper.getPeriodQF, whose returned list
            // replaces the filters. With neither, no date filter applies.
            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }
        } else {
            filters.add(new QFilter("costtype", "=", this.costtypeid));
        }

        filters.add(new QFilter("material", "in", allMaterial));

        // mulauxpty is a comma-separated list of numeric ids; any non-numeric part makes
        // Long.parseLong throw NumberFormatException.
        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            filters.add(new QFilter("auxproperty", "in", auxptyIds));
        }

        // Each multi-select collection adds an IN filter on its ids whenever the collection is
        // non-null.
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = (List)mulConfiguredCode.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = (List)mulTracknumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = (List)mulProjectNumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        // Lot numbers stay strings: the comma-separated text is split and each part matched as-is.
        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }
        // now() as curDate adds the query-time date to each row, so the simulation branch can
        // compare it against effectdate and expdate.
        String queryFileds = "id,calcdate,material,costtype,keycol,effectdate,expdate,now() as curDate";
        ORM orm = new ORMImpl();
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]), "keycol", -1, null);
        DataSet dataSet = null;
        if(this.iseffect){
            // Effective case: for each material and keycol, only rows whose calcdate equals the
            // newest calcdate survive, and rows tied on that date all stay. Example: ids 7 (day 1)
            // and 9 (day 5) for the same pair leave only id 9.
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[]{"material","keycol"}).max("calcdate","maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet)
                    .on("material", "material").on("keycol", "keycol")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(),
                            new String[]{"maxcalcdate"}).finish();
            dataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        }else {
            // Simulation case: rows with an expiry date are kept only when the current date lies
            // inside [effectdate, expdate].
            DataSet dateDataSet = trackNumberDataSet.filter("expdate is not null");
            DataSet trackNumberDateDataSet =  dateDataSet.filter("curdate>=effectdate and curdate<=expdate");
            // Collects the material and keycol pairs that have at least one row with an expiry
            // date, so the left join below can find pairs that never carry one.
            DataSet keyColDateDataSet = dateDataSet.groupBy(new String[]{"material","keycol keyColcherck"}).finish();
            // Rows whose pair has no dated row get a null keyColcherck and are kept regardless of
            // date. A pair whose dated rows are all out of range contributes nothing.
            DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet)
                    .on("material", "material")
                    .on("keycol", "keyColcherck")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(),new String[]{"keyColcherck"})
                    .finish().filter("keyColcherck is null");
            dataSet  = DataSetUtils.union(trackNumberDateDataSet,trackNumberUnDateDataSet);
        }
        // The ids go into a set, so duplicates from the union collapse.
        Set<Long> ids = new HashSet<>(16);
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Prices every node row produced by getBomStructure. Nodes that match a cost result row with a
     * BOM keep that result, scaled by their bom rate. All other nodes are priced from purchase
     * price entities and get a subtotal per path from addSumRow. The two groups are united,
     * deduplicated and projected to the report column list.
     */
    private DataSet addCalcInfo(DataSet bomStructure) {
        DataSet resultDataSet = null;
        List<QFilter> filters = new ArrayList<>(16);
        // These filters apply only to the purchase price query further down. The cost result rows
        // come from getEffectResultDataSet or getSimulaTionResultDataSet, which build their own
        // filters.
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        String outEntity = "cad_calcpurprices";
        String effectField = ",effectdate";
        // Effective cost types read approved (billstatus "C") purchase price bills inside the date
        // window. Simulation cost types read calculated purchase prices and expose calcdate as
        // effectdate, so the latest-date step below works the same way for both.
        if (this.iseffect) {
            outEntity = "cad_purprices";
            filters.add(new QFilter("billstatus", "=", "C"));
            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }
            resultDataSet = getEffectResultDataSet();
        } else {
            effectField = ",calcdate effectdate";
            resultDataSet = getSimulaTionResultDataSet();
        }
        // Localized subtotal label. Result rows of datatype "1" show it in subelement, and the
        // final projection compares against it to decide where subbaseunit is kept.
        String total = ResManager.loadKDString("小计", "MatStdCostDownQueryPlugin_0", "macc-cad-report", new Object[0]);
        // The copy supplies the structure's column list when unpriced rows are cut back to
        // structure columns below.
        DataSet copyBomStructure = bomStructure.copy();
        // Joins each node's submaterial and subkeycol to the material and keycol of cost result
        // rows. One node can match several result rows, one per element, subelement and datatype.
        DataSet allDataSet = bomStructure.leftJoin(resultDataSet).on("submaterial", "material").on("subkeycol", "keycol").select(
                bomStructure.getRowMeta().getFieldNames(),
                new String[]{"modelnum","bom","element", "case when datatype = '1' then '" + total + "' else subelement end subelement","qty","price", "amount", "datatype","dataresource",currencyid+" entrycurrency"}).finish();
        // A non-null bom marks a node that matched a result row. A null bom means nothing matched,
        // so the node is priced as a bought-in item from the price entities.
        DataSet selfCalcDataSet = allDataSet.filter("bom != null");
        DataSet outCalcDataSet = allDataSet.filter("bom = null");
        outCalcDataSet = outCalcDataSet.select(copyBomStructure.getRowMeta().getFieldNames());
        // Only the keycols of unpriced nodes narrow the price query.
        Set<String> outKeyCols =new HashSet<>(16);
        outCalcDataSet.copy().forEach(row -> {
            outKeyCols.add(row.getString("subkeycol"));
        });
        filters.add(new QFilter("keycol", "in", outKeyCols));

        // Self-calculated rows are scaled by the node's accumulated bom rate: bomrate 2, qty 3 and
        // price 5 give qty 6 and amount 30. Arrays.toString, with the brackets removed, turns the
        // array into one comma-separated expression, so the single element
        // "dataresource,entrycurrency" yields two columns.
        String[] selfFieldArr= (String[]) ArrayUtils.addAll(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum","bom", "element", "subelement", "bomrate*qty as qty", "price", "qty*bomrate*price amount", "datatype","dataresource,entrycurrency"});
        selfCalcDataSet =selfCalcDataSet.select(Arrays.toString(selfFieldArr).replace("[", "").replace("]", ""));
        // Each price entry becomes one row with bom 0, qty 1, amount equal to its price, datatype
        // "20" and dataresource "1".
        String outFields ="material,keycol,auxpty as auxproperty,material.modelnum modelnum,0 as bom,entryentity.element.name as element,entryentity.subelement.name as subelement,entryentity.price as price,entryentity.price as amount,1 qty,'20' datatype,'1' as dataresource" + effectField;
        DataSet outMaterialDataSet = QueryServiceHelper.queryDataSet("outDataQuery", outEntity, outFields, filters.toArray(new QFilter[0]),null );
        String queryPeriodGroups = "material,keycol";
        String queryPeriodFields = queryPeriodGroups + ",effectdate";

        String[] queryPeriodFieldArr = queryPeriodFields.split(",");
        String[] queryPeriodGroupArr = queryPeriodGroups.split(",");
        // Keeps, per material and keycol, only price rows whose effectdate equals that pair's
        // latest effectdate. effectdate is then dropped so it no longer splits the grouping.
        DataSet queryPeriodDataSet = outMaterialDataSet.copy().select(queryPeriodFieldArr).groupBy(queryPeriodGroupArr).max("effectdate").finish();
        outMaterialDataSet = outMaterialDataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("effectdate", "effectdate").select(outMaterialDataSet.getRowMeta().getFieldNames(), (String[])null).finish();

        outMaterialDataSet = outMaterialDataSet.removeFields(new String[]{"effectdate"});

        // Rows that are identical in every grouped column are merged and their amounts summed.
        outMaterialDataSet = outMaterialDataSet.groupBy(new String[]{"modelnum","bom", "element", "subelement", "material", "qty", "price", "keycol", "auxproperty", "modelnum", "datatype", "dataresource"}).sum("amount").finish();
        // Unpriced nodes pick up price rows by submaterial and subkeycol. Nodes without a price
        // row keep a null price and amount.
        outCalcDataSet = outCalcDataSet.leftJoin(outMaterialDataSet).on("submaterial", "material").on("subkeycol", "keycol").select(
                bomStructure.getRowMeta().getFieldNames(),
                new String[]{"modelnum","bom", "element", "subelement", "qty","price", "amount", "datatype","dataresource"}).finish();

        // Bought-in rows take the bom rate as quantity and bomrate*price as amount: bomrate 0.5
        // and price 8 give qty 0.5 and amount 4.
        String[] outFieldArr= (String[]) ArrayUtils.addAll(bomStructure.getRowMeta().getFieldNames(), new String[]{"modelnum","bom", "element", "subelement", "bomrate qty", "price", "bomrate*price amount",  "datatype","dataresource,"+currencyid+" entrycurrency"});
        outCalcDataSet =outCalcDataSet.select(Arrays.toString(outFieldArr).replace("[", "").replace("]", ""));
        // addSumRow appends one subtotal row for each path whose amounts do not sum to zero.
        outCalcDataSet = addSumRow(outCalcDataSet);
        DataSet dataSet = selfCalcDataSet.union(outCalcDataSet).distinct();
        // subbaseunit is kept only on rows whose subelement is the subtotal label and set to 0
        // elsewhere, so the unit appears once per node.
        return dataSet.select("level,submaterial,modelnum,subkeycol,subauxproperty,configuredcode,tracknumber,project,lot,bom,element,subelement,case when subelement != '"+total+"' then 0L else subbaseunit end subbaseunit,qty,price,amount,entrycurrency,datatype,dataresource,bomrate,path,keycol");
    }

    /**
     * 获取仿真成本结果表
     */
    private DataSet getSimulaTionResultDataSet(){
        // Reads main-data rows (ismaindata = 1) of the chosen cost type whose entry datatype is
        // "1", "2" or "4".
        QFilter ismaindata = new QFilter("ismaindata", "=", 1);
        QFilter costtypeq = new QFilter("costtype", "=", this.costtypeid);
        QFilter[] selfFilter = new QFilter[]{costtypeq, ismaindata, new QFilter("entryentity.datatype", "in", new String[]{"1", "2", "4"})};
        String selfFields = "material,keycol,auxproperty,material.modelnum modelnum,bom,entryentity.element.name as element,entryentity.subelement.name as subelement,entryentity.qty qty,entryentity.price price ," +
                "entryentity.stdprice as amount,entryentity.datatype as datatype,'0' as dataresource";
        // Entries that agree on every structure column are merged: qty and amount are summed and
        // the newest calcdate is kept.
        DataSet resultDataSet =  QueryServiceHelper.queryDataSet("calcDataQuery", "cad_calcsimulationresult", selfFields+",calcdate", selfFilter, (String)null).groupBy(new String[]{"bom","element", "subelement", "material", "keycol", "auxproperty", "modelnum", "datatype", "dataresource"}).max(
                "calcdate").sum("amount").sum("qty").finish();
        // price is rebuilt as amount/qty, or 0 when qty is 0; amount 12 over qty 4 gives price 3.
        resultDataSet = resultDataSet.select(new String[]{"bom","element", "subelement", "material", "keycol", "auxproperty", "modelnum","datatype", "dataresource", "calcdate", "amount", "qty"," case when qty!= 0 then amount/qty else 0 end price"});
        // Materials whose enabled, approved BOM setting has isdowncalc "0" are removed, so in
        // addCalcInfo their nodes match no result row and are priced from purchase prices.
        // getCalcMaterialFromBomSetting always starts its list with "0", so the NOT IN text is
        // never empty.
        String outMaterial = getCalcMaterialFromBomSetting(resultDataSet.copy());
        return resultDataSet.filter("material not in ("+outMaterial+")");
    }

    /**
     * 获取生效成本结果表
     */
    public DataSet getEffectResultDataSet(){
        // Uses the same structure filters as the simulation reader, plus the validity window from
        // searchDate or the query period.
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        filters.add(new QFilter("ismaindata", "=", Integer.valueOf(1)));
        filters.add(new QFilter("entryentity.datatype","in",new String[]{"1","2","4"}));


        if (this.searchDate != null) {
            filters.add(new QFilter("effectdate", "<=", this.searchDate));
            filters.add(new QFilter("expdate", ">=", this.searchDate));
        } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        String selfFields = "effectdate,material,keycol,auxproperty,material.modelnum modelnum,bom,entryentity.element.name as element,entryentity.subelement.name as subelement,entryentity.qty qty,entryentity.price price ," +
                "entryentity.stdprice as amount,entryentity.datatype as datatype,'0' as dataresource";
        // Reads this.entity, which init sets to cad_calceffectiveresult when iseffect; addCalcInfo
        // calls this method only in that case.
        DataSet effectResult =  QueryServiceHelper.queryDataSet("calcDataQuery", this.entity, selfFields, filters.toArray(new QFilter[0]),null);
        // Only when CostUpdateHelper reports a period query are the rows cut down to the latest
        // effectdate per material, keycol and auxproperty.
        Boolean queryPeriod = CostUpdateHelper.isQueryPeriod(this.getQueryParam());
        if (Boolean.TRUE.equals(queryPeriod)) {
            String queryPeriodGroups = "material,keycol,auxproperty";
            String queryPeriodFields = queryPeriodGroups +",effectdate";
            String[] queryPeriodFieldArr = queryPeriodFields.split(",");
            String[] queryPeriodGroupArr = queryPeriodGroups.split(",");
            DataSet queryPeriodDataSet = effectResult.copy().select(queryPeriodFieldArr).groupBy(queryPeriodGroupArr).max("effectdate").finish();
            // The join condition includes auxproperty, matching the grouping of the max, so rows
            // only match the latest date of their own auxproperty.
            effectResult = effectResult.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(effectResult.getRowMeta().getFieldNames(), (String[])null).finish();
        }
        // effectdate is removed before grouping, so rows from different dates merge into one sum.
        effectResult = effectResult.removeFields(new String[]{"effectdate"});
        effectResult = effectResult.groupBy(new String[]{"bom","element", "subelement", "material", "keycol", "auxproperty", "modelnum", "datatype", "dataresource"}).sum("amount").sum("qty").finish();
        // price = amount/qty, or 0 for zero qty, as in the simulation reader.
        return effectResult.select(new String[]{"bom","element", "subelement", "material", "keycol", "auxproperty", "modelnum", "datatype", "dataresource", "amount", "qty","case when qty!= 0 then amount/qty else 0 end price"});
    }

    private void init(FilterInfo filterInfo) {
        // Currency is optional; without it currencyid stays 0.
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        if (currency != null) {
            currencyid = (Long) currency.getPkValue();
        }
        DynamicObject costtype = filterInfo.getDynamicObject("costtype");
        this.searchDate = filterInfo.getDate("searchdate");
        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
        if (queryPeriod != null) {
            this.queryperiodid = queryPeriod.getLong("id");
        }
        // The cost type is required: without one, costtype.getPkValue() throws a
        // NullPointerException.
        this.costtypeid = (Long)costtype.getPkValue();
        // A type of "0" marks an effective cost type; any other value is treated as simulation.
        this.iseffect = costtype.getString("type").equals("0");
        if (this.iseffect) {
            this.entity = "cad_calceffectiveresult";
            this.iseffect = true;
        } else {
            this.entity = "cad_calcsimulationresult";
            this.iseffect = false;
        }

        // Stores the expanded material set under "allmaterial", which getKeyCols, getOutDataSet
        // and getTrackBomCalcIds read back.
        Set<Long> productFilter = getProductFilter(filterInfo);
        filterInfo.addFilterItem("allmaterial", productFilter);
    }


    /**
     * 获取产品ID集合
     */
    private Set<Long> getProductFilter(FilterInfo filterInfo) {
        // A null filter gives an empty set.
        Set<Long> matIds = new HashSet<Long>(10);
        if (filterInfo == null) {
            return matIds;
        }
        // Starts from the selected materials; the "materials" collection must be present.
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("materials");
        for (DynamicObject material : materials) {
            matIds.add(material.getLong("id"));
        }
        Set<Long> bomIds = new HashSet<Long>(10);
        // Collects the BOMs named in the cost type's BOM settings.
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "bom",
                new QFilter[] { new QFilter("costtype", "=", Long.valueOf(filterInfo.getLong("costtype"))) });
        for (DynamicObject bomSetting : bomSettings) {
            bomIds.add(bomSetting.getLong("bom"));
        }
        // Adds the main material of each co-product BOM among them that lists a selected material
        // as co-product but whose own main material was not selected. Example: selecting A, where
        // the BOM of M has co-product A, adds M, so M's structure is reported too.
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("iscoproduct", "=", Boolean.TRUE));
        filter.and(new QFilter("copentry.copentrymaterial", "in", matIds));
        filter.and(new QFilter("material", "not in", matIds));
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "material", new QFilter[] { filter });
        for (DynamicObject bom : boms) {
            matIds.add(bom.getLong("material"));
        }
        return matIds;
    }

    /**
     * 获取标准成本-跟踪号单BOM算料结果
     */
    private DataSet getTrackBomCalc(FilterInfo filterInfo) {
        // The label is loaded with its quotes because addField takes an expression, which makes it
        // a constant string column.
        String subelement = ResManager.loadKDString("'小计'", "MatStdCostDownQueryPlugin_2", "macc-cad-report", new Object[0]);
        Set<Long> ids = getTrackBomCalcIds(filterInfo);

        // Restricts to the result headers chosen by getTrackBomCalcIds, using the same cost type
        // choice as there.
        QFilter filter = new QFilter("id", "in", ids);
        if (this.iseffect) {
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(this.costtypeid);
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                filter.and(new QFilter("costtype", "=", mnCostType.get(0)));
            }else {
                filter.and(new QFilter("costtype", "=", this.costtypeid));
            }
        } else {
            filter.and(new QFilter("costtype", "=", this.costtypeid));
        }
        // Only sub-entries of datatype "1", "2" or "4" are loaded. Each row is one header, entry
        // and sub-entry combination.
        filter.and(new QFilter("entryentity.subentryentity.datatype", "in", new String[]{"1", "2", "4"}));
        String queryFileds = "id,calcdate,entryentity.entrylevel levelcal,entryentity.entrymaterial material,entryentity.entrymaterial.modelnum modelnum,entryentity.entrykeycol keycol,entryentity.entryauxproperty auxproperty,entryentity.entryconfiguredcode configuredcode,entryentity.entrytracknumber tracknumber,entryentity.entryproject project,entryentity.entrylot lot,entryentity.entrybomid bom,entryentity.subentryentity.element.name element,entryentity.subentryentity.subelement.name subelement,entryentity.entrymaterial.baseunit baseunit, entryentity.subentryentity.qty qty,entryentity.subentryentity.stdprice stdprice,entryentity.subentryentity.submaterial submaterial,entryentity.subentryentity.subkeycol subkeycol,entryentity.subentryentity.subauxproperty subauxproperty,entryentity.subentryentity.submaterial.baseunit subbaseunit,entryentity.entrytreepath path,entryentity.subentryentity.datatype datatype";

        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds, new QFilter[]{filter}, 
                "keycol", -1,null);
        // As in getTrackBomCalcIds, rows are narrowed to the latest calcdate per material and
        // keycol.
        DataSet dateDataSet = dataSet.copy().groupBy(new String[]{"material","keycol"}).max("calcdate","maxcalcdate").finish();
        dataSet = dataSet.join(dateDataSet)
                .on("material", "material").on("keycol", "keycol")
                .select(dataSet.getRowMeta().getFieldNames(),
                        new String[]{"maxcalcdate"}).finish();
        dataSet = dataSet.filter("calcdate=maxcalcdate");
        // 基础数据和半成品算料的明细数据
        DataSet sumDataSet = dataSet.copy().filter("datatype = '1'");

        // 所有底层原材料
        DataSet calDataSet = dataSet.copy().filter("levelcal=0 and datatype != '1'").select(
                new String[]{"id", "levelcal", "material", "keycol", "element", "subelement", "submaterial", "subkeycol", "1 bomrate","'0' level"});
        // 半成品算料
        DataSet dataSetCal = dataSet.copy().filter("levelcal=0 and datatype = '4'").select(new String[]{"id", "material", "keycol", "submaterial", "subkeycol", "qty calqty"});

        // Deeper levels are added only when level 0 holds a semi-finished (datatype "4") row.
        if (dataSetCal.hasNext()) {
            calDataSet = getTraLevelDataSet(dataSet.copy(), calDataSet, 1, dataSetCal);
        }

        // Reduces the structure to one row per id, level, material, keycol, element, subelement,
        // bom rate and level label, for joining the subtotals.
        DataSet calSumDataSet = calDataSet.copy().groupBy(new String[]{"id", "levelcal", "material", "keycol", "element", "subelement", "bomrate","level"}).finish().distinct();

        // 基础数据和半成品算料的明细数据进行汇总
        sumDataSet = sumDataSet.join(calSumDataSet).on("id", "id").on("material", "material").on("keycol", "keycol").on("levelcal", "levelcal").select(sumDataSet.getRowMeta().getFieldNames(),
                new String[]{"bomrate","level"}).finish().select(
                new String[]{"id","levelcal","material", "modelnum", "keycol", "auxproperty","configuredcode","tracknumber","project","lot", "bom", "element", "baseunit", "qty*bomrate qty", "stdprice*bomrate amount", "path", "datatype", "bomrate","level"}).addField(subelement, "subelement");
        // Grouping on all columns removes duplicate subtotal rows.
        sumDataSet = sumDataSet.groupBy(sumDataSet.getRowMeta().getFieldNames()).finish();

        // 外购件补充子行明细
        DataSet detailDataSet = dataSet.copy().filter("datatype != '1'");
        // Detail rows must also match their structure row on subkeycol and subelement, so each
        // detail line gets the bom rate of its own branch.
        detailDataSet = detailDataSet.join(calDataSet).on("id", "id").on("material", "material").on("keycol", "keycol").on("subkeycol", "subkeycol").on("levelcal", "levelcal").on("subelement", "subelement").select(detailDataSet.getRowMeta().getFieldNames(), new String[]{"bomrate", "level"}).finish();

        // qty and stdprice of detail rows that share all listed columns are summed before scaling.
        detailDataSet = detailDataSet.groupBy(new String[]{"id","levelcal", "material", "modelnum", "keycol", "auxproperty","configuredcode","tracknumber","project","lot", "bom", "element", "subelement", "baseunit", "path", "datatype", "bomrate","level"}).sum("qty").sum("stdprice").finish();
        // Detail rows carry baseunit 0, so only subtotal rows show a unit.
        detailDataSet = detailDataSet.select(new String[]{"id","levelcal","material", "modelnum", "keycol", "auxproperty","configuredcode","tracknumber","project","lot", "bom", "element", "subelement", "0L baseunit", "qty*bomrate qty", "stdprice*bomrate amount", "path", "datatype", "bomrate","level"});

        // 规范字段
        DataSet result = DataSetUtils.union(sumDataSet, detailDataSet).select(
                new String[]{"id","level","material submaterial","modelnum", "keycol", "keycol subkeycol","auxproperty subauxproperty","configuredcode","tracknumber","project","lot", "bom", "element", "subelement", "baseunit subbaseunit", "qty","case when qty!= 0 then amount/qty else 0 end price","amount", "datatype", "'0' dataresource", "bomrate", "path",currencyid+" entrycurrency"});
        // Grouping on all columns again removes duplicate rows.
        result = result.groupBy(result.getRowMeta().getFieldNames()).finish();
        return result;
    }

    /**
     * Descends one tracking-BOM level per call. Rows at level callevel join the previous level's
     * semi-finished rows whose submaterial and subkeycol equal their material and keycol within
     * the same id. The parent's calqty becomes the row's bomrate, and qty*calqty becomes the
     * calqty passed further down. Example: a level-0 semi-finished line with qty 2 gives its
     * level-1 lines bomrate 2; a level-1 semi-finished line with qty 3 then yields calqty 6, so
     * its level-2 lines get bomrate 6.
     */
    private DataSet getTraLevelDataSet(DataSet dataSet, DataSet calDataSet, int callevel, DataSet dataSetCal) {
        DataSet otherDataSet = dataSet.copy().filter("levelcal=" + callevel + " and datatype != '1'").select(new String[]{"id", "levelcal", "material", "keycol", "element", "subelement", "submaterial", "subkeycol", "qty", "datatype"});
        // getLevelStr gives the indented label, e.g. '--1' for level 1.
        String level = this.getLevelStr(callevel);

        DataSet calDataSetLevel = otherDataSet.join(dataSetCal).on("id", "id").on("material", "submaterial").on("keycol", "subkeycol").select(otherDataSet.getRowMeta().getFieldNames(), new String[]{"calqty bomrate", "qty*calqty calqty",level+" level"}).finish();
        // 存在下层的数据,循环递归处理
        DataSet dataSetCalNext = calDataSetLevel.copy().filter("datatype = '4'").select(new String[]{"id", "material", "keycol", "submaterial", "subkeycol", "calqty"});
        // The new level is added to the accumulated structure before deciding whether to go
        // deeper. Recursion ends when a level has no datatype "4" row.
        calDataSet = DataSetUtils.union(calDataSet, calDataSetLevel);
        if (dataSetCalNext.hasNext()) {
            ++callevel;
            // The same source rows are passed down; only the levelcal filter changes, through the
            // incremented callevel.
            calDataSet = getTraLevelDataSet(dataSet, calDataSet.copy(), callevel, dataSetCalNext);
        }

        return calDataSet;
    }

    /**
     * 获取算料单BOM算料结果
     */
    private DataSet getBomStructure(FilterInfo filterInfo) {
        // Keycols of the top-level results for the selected materials and filter values.
        Set<String> keyCols = getKeyCols(filterInfo);
        List<Node> list = new ArrayList<Node>(10);

        // Level 0 rows; in the simulation case they still carry calcdate.
        DataSet dataSet = getLevelDataSet(keyCols, 0);

        // Root rows point their sub columns at themselves, so a root is priced as its own
        // material. Both selects give the same column order, ending in bomrate, calcqty, level and
        // path (plus calcdate for simulation, removed below); Node.setBomrate and Node.setPath
        // depend on that order.
        dataSet = this.iseffect ? dataSet.select(new String[]{"id","material", "keycol", "auxproperty", "configuredcode", "tracknumber","project", "lot","baseunit", "material as submaterial", "keycol as subkeycol", "auxproperty as subauxproperty", "baseunit as subbaseunit", "bomrate", "calcqty", "level", "path"})
                : dataSet.select(new String[]{"id","material", "keycol", "auxproperty", "configuredcode", "tracknumber","project", "lot","baseunit", "material as submaterial", "keycol as subkeycol", "auxproperty as subauxproperty", "baseunit as subbaseunit", "bomrate", "calcqty", "level", "path","calcdate"});

        //外购进来的数据
        if(!this.iseffect){
            DataSet outDataSet = getOutDataSet(filterInfo);
            dataSet =  DataSetUtils.union(dataSet,outDataSet);

            DataSet maxDataSet = dataSet.groupBy(new String[]{"material", "keycol"}).max("calcdate").finish();
            dataSet = dataSet.join(maxDataSet)
                    .on("material", "material").on("keycol", "keycol").on("calcdate", "calcdate")
                    .select(dataSet.getRowMeta().getFieldNames(), null)
                    .finish();
            dataSet = dataSet.removeFields(new String[]{"calcdate"});
        }


        // rowMeta fixes the slot order of every Node data array and of the data set built at the
        // end.
        RowMeta rowMeta = dataSet.getRowMeta();

        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Root nodes are keyed "material@keycol" under the parent key "root". A node whose
            // parent-plus-key string is already in the list is skipped.
            String parentKey = "root";
            String key = row.getLong("material") + "@" + row.getString("keycol");
            Node node = new Node(key, parentKey, row.getBigDecimal("bomrate"), this.parseRow(row, rowMeta));
            if (!list.contains(node)) {
                list.add(node);
            }
        }
        //查询半成品（树结构）
        list = getLevelData(keyCols, 1, list);

        List<Node> resultList = new LinkedList();
        Date start = new Date();
        // Depth-first flattening from "root", starting with quantity 1 and path "root". A node
        // reached through several parents yields one row per path.
        this.sortList(list, "root", BigDecimal.ONE, resultList, "root");
        Date end = new Date();
        logger.info("排序消耗时间："+(end.getTime()-start.getTime()));

        // Rows are built from the cloned nodes in traversal order, carrying their updated path and
        // accumulated bomrate.
        List<Object[]> dataList = (List)resultList.stream().map(Node::getData).collect(Collectors.toList());
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * 查询半成品数据
     */
    private List<Node> getLevelData(Set<String> keyCols, int level, List<Node> list) {
        // Loads the structure rows for the given keycols at this level and turns them into nodes,
        // then recurses at level+1 with the collected sub-keycols. It stops when a level yields no
        // rows. The list is changed in place and also returned.
        DataSet dataSet = getLevelDataSet(keyCols, level);
        Set<String> subkeycols = getMaterialSet(list, dataSet);
        if (subkeycols.size() > 0) {
            ++level;
            list = getLevelData(subkeycols, level, list);
        }
        return list;
    }

    /**
     * 获取材料和keycol组合
     */
    private Set<String> getKeyCols(FilterInfo filterInfo) {
        // Header query over this.entity for the selected materials, narrowed by the multi-select
        // filter values.
        Set<Long> allMaterial = (Set) filterInfo.getFilterItem("allmaterial").getValue();
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("costtype", "=", costtypeid));
        filters.add(new QFilter("material", "in", allMaterial));

        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<Long>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            // Here the auxiliary property filter applies to the entry's sub auxiliary property,
            // not to the header.
            filters.add(new QFilter("entryentity.subauxproperty", "in", auxptyIds));
        }

        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        // These multi-select collections filter only when non-empty.
        if (mulConfiguredCode != null && mulConfiguredCode.size()>0) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null && mulTracknumber.size()>0) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null && mulProjectNumber.size()>0) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        String lots =  filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }

        String queryFileds = "id,costtype,keycol";
        // Only the keycol column is used, and duplicates collapse in the set.
        DynamicObjectCollection datas = QueryServiceHelper.query(this.entity, queryFileds, filters.toArray(new QFilter[0]));
        Set<String> keyCols =new HashSet<>(16);
        for(DynamicObject data:datas){
            keyCols.add(data.getString("keycol"));
        }
        return keyCols;
    }

    /**
     * 查询下一层材料和keycol
     */
    private Set<String> getMaterialSet(List<Node> list, DataSet dataSet) {
        // Each row becomes a child node keyed submaterial@subkeycol under parent material@keycol,
        // with the row's bomrate. list.contains uses Node.equals in a linear scan, so a repeated
        // parent-child pair is added once. The returned sub-keycols drive the next level's query.
        RowMeta rowMeta = dataSet.getRowMeta();
        Set<String> subKeyCols = new HashSet<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            subKeyCols.add(row.getString("subkeycol"));

            String parentKey = row.getLong("material") + "@" + row.getString("keycol");
            String key = row.getLong("submaterial") + "@" + row.getString("subkeycol");
            BigDecimal bomrate = row.getBigDecimal("bomrate");
            Node node = new Node(key, parentKey, bomrate, this.parseRow(row, rowMeta));
            if (!list.contains(node)) {
                list.add(node);
            }
        }

        return subKeyCols;
    }

    /**
     * Copies the row's values in row-meta order, giving the slot layout Node relies on.
     */
    private Object[] parseRow(Row row, RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        Object[] rowData = new Object[fields.length];
        for (int j = 0; j < fields.length; ++j) {
            String name = fields[j].getName();
            Object val = row.get(name);
            rowData[j] = val;
        }
        return rowData;
    }

    /**
     * Reads purchase-price rows from cad_calcpurprices shaped like level-0 structure rows: bomrate
     * and calcqty 1, empty path and level '0', with sub columns pointing at the material itself.
     */
    private DataSet getOutDataSet(FilterInfo filterInfo) {
        Set<Long> allMaterial = (Set) filterInfo.getFilterItem("allmaterial").getValue();
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("costtype", "=", costtypeid));
        filters.add(new QFilter("material", "in", allMaterial));

        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<Long>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            // This entity names its auxiliary property auxpty.
            filters.add(new QFilter("auxpty", "in", auxptyIds));
        }

        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = mulConfiguredCode.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("configuredcode", "in", configuredCodeIds));
        }

        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = mulTracknumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("tracknumber", "in", trackNumberIds));
        }

        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = mulProjectNumber.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
            filters.add(new QFilter("project", "in", projectNumberIds));
        }
        String lots =  filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("lot", "in", lots.split(",")));
        }


        String levelStr = this.getLevelStr(0);
        String fields = "id,calcdate,material,keycol,auxpty auxproperty,configuredcode,tracknumber,project,lot,material.baseunit baseunit,material as submaterial,keycol as subkeycol,auxpty as subauxproperty,material.baseunit as subbaseunit,1 bomrate,1 calcqty,'' path," + levelStr + " level";
        ORM orm = new ORMImpl();
        DataSet outDataSet = orm.queryDataSet("out", "cad_calcpurprices", fields, filters.toArray(new QFilter[0]), "", -1, null);
        String queryGroups = "keycol,material";
        String queryFields = queryGroups +",calcdate";
        String[] queryFieldArr = queryFields.split(",");
        String[] queryGroupArr = queryGroups.split(",");
        // Keeps only rows with the latest calcdate per keycol and material; rows tied on that date
        // all stay.
        DataSet queryOutDataSet = outDataSet.copy().select(queryFieldArr).groupBy(queryGroupArr).max("calcdate").finish();
        outDataSet = outDataSet.join(queryOutDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("calcdate", "calcdate").select(outDataSet.getRowMeta().getFieldNames(), (String[])null).finish();
        return outDataSet;
    }

    private DataSet getLevelDataSet(Set<String> keyColsParam, int level) {
        Date start = new Date();
        String levelStr = this.getLevelStr(level);
        QFilter ismaindata = new QFilter("ismaindata", "=", 1);
        QFilter costtypeq = new QFilter("costtype", "=", this.costtypeid);
        String fields;
        // Simulation branch: only semi-finished entries (datatype "4") of the given keycols are
        // read.
        if (!this.iseffect) {
            QFilter[] filter = new QFilter[]{costtypeq, ismaindata, new QFilter("entryentity.datatype","in",new String[]{"4"}), new QFilter("keycol", "in", keyColsParam)};
            // At level 0, bomrate and calcqty are qty/qty, which is 1 per row; deeper levels use
            // the entry qty.
            fields = "id,material,keycol,auxproperty,configuredcode,tracknumber,project,lot,material.baseunit as baseunit,entryentity.submaterial as submaterial,entryentity.subkeycol as subkeycol,entryentity.subauxproperty as subauxproperty,entryentity.submaterial.baseunit as subbaseunit," + (level == 0 ? "entryentity.qty/entryentity.qty bomrate,": "entryentity.qty bomrate,") + (level == 0 ? "entryentity.qty/entryentity.qty calcqty," : "entryentity.qty calcqty,") + levelStr + " level,'' path";
            // calcdate is kept only at level 0, for the later merge with purchase prices in
            // getBomStructure.
            String[] calcdate = level==0 ? new String[]{"calcdate"} : new String[0];
            // The first query finds the latest calcdate per material and keycol. The second loads
            // the rows, and the inner join keeps only rows from that latest calculation.
            DataSet dataSet = QueryServiceHelper.queryDataSet("aa", entity, "material as gmaterial,keycol as gkeycol,auxproperty as gauxproperty,calcdate", filter,null);
            dataSet = dataSet.groupBy(new String[]{"gmaterial","gkeycol"}).max("calcdate").finish();
            DataSet allDataSet = QueryServiceHelper.queryDataSet("aa", entity, fields + ",calcdate as acalcdate", filter,null);
            dataSet = allDataSet.join(dataSet, JoinType.INNER).on("material", "gmaterial").on("keycol", "gkeycol").on("acalcdate", "calcdate").select(allDataSet.getRowMeta().getFieldNames(), calcdate).finish().removeFields(new String[]{"acalcdate"});
            Date end = new Date();
            logger.info("第"+level+"层查询消耗时间："+(end.getTime()-start.getTime())+"毫秒");
            return dataSet;
        } else {
            List<QFilter> filters = new ArrayList<QFilter>(16);
            filters.add(costtypeq);
            filters.add(ismaindata);
            filters.add(new QFilter("entryentity.datatype","in",new String[]{"4"}));
            filters.add(new QFilter("keycol", "in", keyColsParam));

            // Effective branch: only untracked results (tracknumber null or 0) are read; tracked
            // ones are reported by getTrackBomCalc.
            filters.add((new QFilter("tracknumber", "is null", null)).or(new QFilter("tracknumber", "=", Integer.valueOf(0))));
            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }

            // Level 0 uses the literal 1 for bomrate and calcqty.
            fields = "id,material,keycol,auxproperty,configuredcode,tracknumber,project,lot,material.baseunit as baseunit,entryentity.submaterial as submaterial,entryentity.subkeycol as subkeycol,entryentity.subauxproperty as subauxproperty,entryentity.submaterial.baseunit as subbaseunit," + (level == 0 ? "1 bomrate," : "entryentity.qty bomrate,") + (level == 0 ? "1 calcqty," : "entryentity.qty calcqty,") + levelStr + " level,'' path";
            DataSet dataSet = QueryServiceHelper.queryDataSet("aa", entity, fields, filters.toArray(new QFilter[0]),null);
            Date end = new Date();
            logger.info("第"+level+"层查询消耗时间："+(end.getTime()-start.getTime())+"毫秒");
            return dataSet;
        }
    }

    private Set<String> getUpCalcMaterialFromBomSetting(Set<String> keyColsParam) {
        List<QFilter> filters = new ArrayList<QFilter>(16);
        filters.add(new QFilter("costtype", "=", costtypeid));
        filters.add(new QFilter("keycol", "in", keyColsParam));
        filters.add(new QFilter("isdowncalc", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));

        if (this.searchDate != null) {
            filters.add(new QFilter("effectdate", "<=", this.searchDate));
            filters.add(new QFilter("expdate", ">=", this.searchDate));
        } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        DataSet bomSettingData = QueryServiceHelper.queryDataSet("aaa", "cad_bomsetting", "keycol",filters.toArray(new QFilter[0]),null);
        Set<String> selfKeyCol =new HashSet<>(16);
        while (bomSettingData.hasNext()) {
            Row row = bomSettingData.next();
            selfKeyCol.add(row.getString("keycol"));
        }
        return selfKeyCol;
    }

    /**
     * Returns the material ids in materialIds that have an enabled (enable "1"), approved (status
     * "C") BOM setting of this cost type with isdowncalc "0" on the same material and keycol,
     * inside the date window. The text starts with "0": matches 101 and 205 give "0,101,205", and
     * no match gives "0". Id order follows the HashSet and is not fixed.
     */
    private String getCalcMaterialFromBomSetting(DataSet materialIds) {
        List<QFilter> filters = new ArrayList<QFilter>(16);

        filters.add(new QFilter("costtype", "=", costtypeid));

        filters.add(new QFilter("isdowncalc", "=", "0"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));

        if (this.searchDate != null) {
            filters.add(new QFilter("effectdate", "<=", this.searchDate));
            filters.add(new QFilter("expdate", ">=", this.searchDate));
        } else if (this.queryperiodid != null && this.queryperiodid != 0L) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        DataSet bomSettingData = QueryServiceHelper.queryDataSet("aaa", "cad_bomsetting", "material,keycol,auxprop,isdowncalc",filters.toArray(new QFilter[0]),null);

        DataSet finish = materialIds.join(bomSettingData, JoinType.INNER).on("material", "material").on("keycol", "keycol").select(materialIds.getRowMeta().getFieldNames(), new String[]{"isdowncalc"}).finish();
        StringBuilder materials = new StringBuilder("0");
        Set<Long> set =new HashSet<>(16);
        while(finish.hasNext()){
            set.add(finish.next().getLong("material"));
        }
        for (Long id : set) {
            materials.append(",");
            materials.append(id);
        }
        return materials.toString();
    }

    private DataSet addSumRow(DataSet dataSet) {
        Date start = new Date();
        RowMeta rowMeta = dataSet.copy().getRowMeta();
        // Rows are grouped by path in a HashMap, so groups come out in no fixed order; query
        // re-sorts by path afterwards.
        Map<String,List<Row>> map = new HashMap<>();
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            String key = row.getString("path");
            List<Row> rows = map.get(key);
            if(rows!=null){
                rows.add(row);
            }else {
                List<Row> list = new ArrayList<>();
                list.add(row);
                map.put(key, list);
            }
        }
        List<Object[]> dataList = new ArrayList<>(10);
        Field[] fields = rowMeta.getFields();
        for (Map.Entry<String, List<Row>> entry : map.entrySet()){
            BigDecimal sum = BigDecimal.ZERO;
            Object[] sumRowData = null;
            List<Row> value = entry.getValue();
            // Every row is copied unchanged, while its non-null amount is added to the group sum.
            for(int i=0;i<value.size();i++){
                Row row = value.get(i);
                Object[] rowData = new Object[fields.length];
                for (int j = 0; j < fields.length; ++j) {
                    String name = fields[j].getName();
                    if("amount".equals(name)&&row.getBigDecimal(name)!=null){
                        sum = sum.add(row.getBigDecimal(name));
                    }
                    Object val = row.get(name);
                    rowData[j] = val;
                }
                dataList.add(rowData);
                // The group's last row is cloned as the subtotal, with element "物料", subelement
                // "小计", datatype "0" and the summed amount.
                if(i==value.size()-1){
                    sumRowData = rowData.clone();
                    sumRowData[rowMeta.getFieldIndex("element")] =  ResManager.loadKDString("物料", "MatStdCostDownQueryPlugin_1", "macc-cad-report", new Object[0]);
                    sumRowData[rowMeta.getFieldIndex("subelement")] = ResManager.loadKDString("小计", "MatStdCostDownQueryPlugin_0", "macc-cad-report", new Object[0]);
                    // price = sum / last row's qty, rounded to 5 places HALF_UP; with qty 0 the
                    // copied price stays. Example: amounts 4 and 6 with last qty 2 give amount 10
                    // and price 5.00000.
                    BigDecimal qty = row.getBigDecimal("qty");
                    if(qty.compareTo(BigDecimal.ZERO)!=0){
                        BigDecimal price = sum.divide(qty,5, RoundingMode.HALF_UP);
                        sumRowData[rowMeta.getFieldIndex("price")] = price;
                    }
                    sumRowData[rowMeta.getFieldIndex("datatype")] = "0";
                    sumRowData[rowMeta.getFieldIndex("amount")] = sum;
                }
            }
            // A group whose amounts sum to zero gets no subtotal row.
            if(sum.compareTo(BigDecimal.ZERO)!=0){
                dataList.add(sumRowData);
            }
        }
        Date end = new Date();
        logger.info("处理合计行消耗时间："+(end.getTime()-start.getTime())+"毫秒");
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * bom结构类
     */
    public static class Node implements Cloneable {
        /**
         * id is the "material@keycol" key; pid is the parent's key or "root".
         */
        private String id;
        private String pid;
        private BigDecimal bomrate;
        /**
         * path is assigned by sortList, e.g. "root-A-B"; data holds the row values in
         * getBomStructure's row-meta order.
         */
        private String path;
        private Object[] data;

        public Node(String id, String pid, BigDecimal bomrate, Object[] data) {
            this.id = id;
            this.pid = pid;
            this.data = data;
            this.bomrate = bomrate;
        }

        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getPid() {
            return this.pid;
        }

        /**
         * Also writes the path into the last data slot, which must be the path column.
         */
        public void setPath(String path) {
            this.path = path;
            if (this.data != null) {
                this.data[this.data.length - 1] = path;
            }

        }

        public String getPath() {
            return this.path;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public Object[] getData() {
            return this.data;
        }

        public BigDecimal getBomrate() {
            return this.bomrate;
        }

        /**
         * Writes into the fourth-from-last slot, the bomrate column, which is followed by calcqty,
         * level and path.
         */
        public void setBomrate(BigDecimal bomrate) {
            this.bomrate = bomrate;
            if (this.data != null) {
                this.data[this.data.length - 4] = bomrate;
            }
        }

        @Override
        public String toString() {
            return "[ pid=" + this.pid + ", id= " + this.id + "]";
        }

        /**
         * Two nodes are equal when their pid and id strings, concatenated, match.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            } else {
                return ("" + this.getPid() + this.getId()).equals("" + ((Node) obj).getPid() + ((Node) obj).getId());
            }
        }

        /**
         * super.clone copies fields by reference, so the data array is copied as well; the path
         * and bomrate set on one clone then change neither the node in the list nor other clones
         * of it.
         */
        @Override
        public Node clone() {
            Node node = null;
            try {
                node = (Node) super.clone();
            } catch (CloneNotSupportedException e) {
                logger.info(e.getMessage());
            }
            if (node != null) {
                node.data = this.data.clone();
            }
            return node;
        }
    }

    /**
     * Depth-first walk: each node whose pid equals id is cloned, given path parentPath-id and a
     * bomrate multiplied by the parent's accumulated quantity, then its own children are visited.
     * Example: root→A (rate 1)→B (rate 2)→C (rate 3) gives paths root-A, root-A-B, root-A-B-C with
     * bomrates 1, 2 and 6.
     */
    public void sortList(List<Node> list, String id, BigDecimal qty, List<Node> resultList, String parentPath) {

        for(Node node: list) {
            if(node.getPid().equals(id)){
                String path = parentPath + "-" + node.getId();
                Node clone = node.clone();
                clone.setPath(path);
                BigDecimal multiply = clone.getBomrate().multiply(qty);
                clone.setBomrate(multiply);

                boolean has =false;
                // A clone is added only if no earlier row has the same path, but the recursion
                // into its children runs either way.
                for(Node rNode:resultList){
                    if(path.equals(rNode.getPath())){
                        has = true;
                        break;
                    }
                }
                if(!has){
                    resultList.add(clone);
                }
                sortList(list, clone.getId(), multiply, resultList, path);
            }
        }

    }
    /**
     * 将层次转为带"--"前缀的带引号层级字符串
     */
    private String getLevelStr(int level) {
        // Prefixes "--" once per level and wraps the result in quotes for use as a select literal:
        // level 0 gives '0', level 2 gives '----2'.
        String levelStr = "" + level;

        for (int i = 1; i <= level; ++i) {
            levelStr = "--" + levelStr;
        }

        return "'" + levelStr + "'";
    }
}
