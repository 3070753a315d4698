/*
 * Builds a where-used cost trace report. Starting from the selected materials, plus the main
 * materials of co-product BOMs that list them, it climbs level by level to every parent that
 * consumes them and attaches standard cost detail rows and subtotals to each node. init must run
 * first, because it fills the cost-type, entity, date, period and currency fields and the
 * "allmaterial" filter item that later queries read. The BOM part walks the effective or
 * simulation result entity chosen by the cost type. It prices each node from its own calculation
 * result or, failing that, from the latest price bill. A second part does the same climb over
 * cad_trackstdcalcresult and is unioned with the first.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 物料标准成本追溯报表查询插件
 */
public class MatStdCostUpRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(MatStdCostUpRptQueryPlugin.class);
    /**
     * Primary key of the selected cost type, set by init and used as the costtype condition in
     * most queries below.
     */
    private Long costtypeid ;
    /**
     * True when the selected cost type's type field is "0". It switches the result entity, the
     * price-bill entity, the date conditions and the cost type read by the track path.
     */
    private boolean iseffect;
    /**
     * Result entity read by the BOM walk: cad_calceffectiveresult when iseffect, otherwise
     * cad_calcsimulationresult.
     */
    private String entity;
    /**
     * Optional search date. When set it takes precedence over the query period, and rows must
     * satisfy effectdate <= date <= expdate.
     */
    private Date searchDate;

    /**
     * Query period id. 0 means no period, in which case no period condition is added.
     */
    private Long queryperiodid = 0L;
    /**
     * Currency id written as a literal entrycurrency column into the cost rows. It stays 0 when no
     * currency is chosen.
     */
    private Long currencyid = 0L;

    /**
     * Report entry point. It returns the BOM-side rows with their cost detail and the track-number
     * rows as one data set.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // The filter is read once here and enriched by init with the expanded material set.
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // init must come first: it sets every field above and stores filter item "allmaterial",
        // which getBomStruct, getKeyCols and the track queries read back.
        init(filterInfo);
        // Each returned row is one node of a chain identified by querymaterial,
        // querymaterialkeycol and path, from a selected material up to its consumers.
        DataSet bomDataSet = getBomStruct(filterInfo);
        // Rows sort by queried material, then path ascending, so a chain reads from the queried
        // material upward. Data type is compared as text, so '0' subtotals come before '1', '2',
        // '20' and '4'.
        bomDataSet = getCalcInfo(bomDataSet) // 带上计算信息
                .orderBy(new String[] { "querymaterialkeycol", "path asc", "keycol", "subauxproperty", "bom",
                        "datatype asc" }); // 排序

        // 获取追踪号维度的主数据信息
        DataSet trackDataSet = getTrackDataSetInfo(filterInfo)
                .orderBy(new String[] {"querymaterialkeycol", "path desc", "keycol", "subauxproperty", "bom","level desc","datatype asc" }); // 排序

        // Track rows are sorted separately, with path and level descending, before both sets are
        // unioned.
        bomDataSet = DataSetUtils.union(bomDataSet,trackDataSet);

        return bomDataSet;
    }

    /**
     * 获取追踪号维度的主数据信息
     * @param filterInfo
     * @return
     */
    private DataSet getTrackDataSetInfo(FilterInfo filterInfo) {

        // The localized labels keep their single quotes because they are used as string-literal
        // expressions in addFields, not as plain values.
        String subelement = ResManager.loadKDString("'小计'","MatStdCostUpRptQueryPlugin_3", "macc-cad-report",new Object[0]);
        String mat = ResManager.loadKDString("'物料'","MatStdCostUpRptQueryPlugin_4", "macc-cad-report",new Object[0]);

        // 获取获取符合条件的单据
        Set<Long> ids = getTrackBomCalcIds(filterInfo);
        // Limits the read to the bills chosen by getTrackBomCalcIds. The cost-type choice below
        // repeats the one made there, so both queries read the same cost type.
        QFilter filter = new QFilter("id", "in", ids);

        if(iseffect)
        {
            // 影响：正式传模拟，取模拟
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costtypeid);
            // Under iseffect the first simulation cost type mapped from the selected cost type is
            // used. If the helper returns none, the selected cost type itself is used.
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                filter.and(new QFilter("costtype", "=", mnCostType.get(0)));
            }
            else
            {
                filter.and(new QFilter("costtype", "=", this.costtypeid));
            }
        }
        else
        {
            filter.and(new QFilter("costtype", "=", this.costtypeid));
        }

        // 只取数据类型为2和4的子分录
        filter.and(new QFilter("entryentity.subentryentity.datatype", "in", new String[] {"2", "4"}));

        // currencyid is concatenated as a numeric literal, so every row carries the same
        // entrycurrency, and dataresource is fixed at '0'. keycol is the entry's key, while the
        // header key is kept as pkeycol.
        String queryFileds = "id,material,keycol pkeycol,calcdate,entryentity.entrymaterial materialid,concat('',entryentity.entrymaterial) materialidstr," +
                "entryentity.entrykeycol keycol,entryentity.entryauxproperty auxproperty,entryentity.entryconfiguredcode configuredcode," +
                "entryentity.entrytracknumber tracknumber,entryentity.entryproject project,entryentity.entrylot lot,entryentity.entrybomid bom," +
                "entryentity.subentryentity.element.name element,entryentity.subentryentity.subelement.name subelement," +
                "entryentity.subentryentity.stdprice amount,entryentity.subentryentity.submaterial submaterial," +
                "entryentity.subentryentity.subkeycol subkeycol,entryentity.subentryentity.subauxproperty subauxproperty,entryentity.id entryid," +
                "entryentity.entrytreepath path,entryentity.subentryentity.datatype datatype,'0' dataresource," +
                currencyid + " entrycurrency";
        ORM orm = new ORMImpl();
        // 单据数据 全维度 带物料对应的配置属性和BOM信息
        DataSet dataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds, new QFilter[] { filter },
                "keycol",-1, null);

        // 最大算法期间的数据
        DataSet dateDataSet = dataSet.copy().groupBy(new String[] { "material", "keycol" }).max("calcdate", "maxcalcdate").finish();
        // Keeps only rows whose calcdate equals the latest calcdate for their header material and
        // entry key. Bills calculated on two dates leave only the later bill's rows, while equal
        // latest dates keep both.
        dataSet = dataSet.join(dateDataSet).on("material", "material" ).on("keycol", "keycol")
                .select(dataSet.getRowMeta().getFieldNames(), new String[] { "maxcalcdate" }).finish();
        dataSet = dataSet.filter("calcdate=maxcalcdate");


        // 根据筛选条件，筛选出需要查询的物料（包括子级物料）
        Set<Long> allmaterial = (Set<Long>) filterInfo.getFilterItem("allmaterial").getValue();
        // Seeds level 0 from entries whose own material is selected. Each sub* column is copied
        // from the entry itself, and the entry is recorded as querymaterial and
        // querymaterialkeycol, so higher levels can be traced back to it.
        DataSet calDataSet = dataSet.copy().filter("materialid in ("+StringUtils.join(allmaterial, ",")+")").
                select(new String[] { "id","entryid","materialid","materialidstr","keycol","auxproperty","configuredcode","tracknumber",
                "project","lot","materialid submaterial","keycol subkeycol","auxproperty subauxproperty","'0' level","materialid querymaterial",
                "keycol querymaterialkeycol","path","configuredcode subconfiguredcode","tracknumber subtracknumber",
                "project subproject","lot sublot","bom","element","subelement","amount","datatype","dataresource","entrycurrency"});

        // A separate copy is passed as the first parent set, because the recursion iterates and
        // joins it independently of calDataSet.
        DataSet calDataSetTemp = calDataSet.copy();

        // 获取追踪号和配置属性维度的递归层级
        calDataSet = getTraLevelDataSet(dataSet.copy(), calDataSet, 1, calDataSetTemp);

        // 提取出 物料小计数据
        DataSet calDataSetSum = calDataSet.copy().
                groupBy(new String[] {"id","entryid", "materialid", "materialidstr", "keycol", "auxproperty","configuredcode",
                        "tracknumber","project","lot","subauxproperty", "level","querymaterial", "querymaterialkeycol", "path",
                        "subconfiguredcode","subtracknumber","subproject","sublot","bom","dataresource","entrycurrency"}).sum("amount").finish().
                addFields(new String[] {subelement, "0L", "''", "'1'",mat},
                        new String[] { "subelement", "submaterial", "subkeycol","datatype","element" }).distinct();

        // 数据联合
        calDataSet = DataSetUtils.union(calDataSet, calDataSetSum);

        // Before returning, a subtotal row per entry and level is added by summing amount over all
        // columns except the cost-element ones. It is labelled with datatype '1', submaterial 0
        // and an empty subkeycol.
        return calDataSet;
    }

    /**
     * 获取追踪号和配置属性维度的递归层级
     * @param dataSet 追踪号维度的单据数据
     * @param calDataSet 用于递归的父数据
     * @param callevel 当前递归的层级
     * @param calDataSetTemp 用于与子件进行关联的父数据
     * @return
     */
    private DataSet getTraLevelDataSet(DataSet dataSet, DataSet calDataSet, int callevel, DataSet calDataSetTemp) {

        // A null parent set returns the input unchanged. The recursive call is made only when some
        // entry consumes the current parents, so the climb also stops when none does.
        if(calDataSetTemp != null)
        {
            // Level label for rows added at this depth; callevel 1 gives '--1'.
            String level = getLevelStr(callevel);
            Set<String> keycols = new HashSet<>(16);
            // Parent keys are wrapped in single quotes to build a textual in-list for the DataSet
            // filter expression.
            calDataSetTemp.copy().forEach(o -> keycols.add("'" + o.getString("keycol") + "'"));
            // An empty parent set uses the always-false condition 1=2 instead of an empty in-list.
            String filterStr =  CadEmptyUtils.isEmpty(keycols)? "1=2":"subkeycol in (" + StringUtils.join(keycols, ",") + ")";

            // Datatype '4' rows are component lines. Keeping those whose component key is a parent
            // key leaves the entries that consume a parent.
            DataSet dataSetTemp = dataSet.copy().filter("datatype = '4'").filter(filterStr);

            if (dataSetTemp.hasNext()) {
                // Joining on the same bill id, and on component key = parent key, carries
                // querymaterial, querymaterialkeycol and the sub* identity columns up from the
                // parent.
                dataSetTemp = dataSetTemp.join(calDataSetTemp).on("id", "id").on("subkeycol", "keycol")
                        .select(dataSetTemp.getRowMeta().getFieldNames(),
                                new String[]{"querymaterial","querymaterialkeycol","subconfiguredcode","subtracknumber",
                                        "subproject","sublot"}).finish();

                // 获取需要递归的keycols
                DataSet keyTemp = dataSetTemp.groupBy(new String[]{"id","keycol","materialid","querymaterial","querymaterialkeycol",
                        "subconfiguredcode","subtracknumber","subproject","sublot"}).finish();

                // The groupBy above makes the consuming entries distinct, so each is joined once.
                // This join pulls every detail row of those entries from the same bill and tags it
                // with this depth's level label.
                DataSet temp = dataSet.copy().join(keyTemp).on("id", "id").on("materialid", "materialid").on("keycol", "keycol").
                        select(new String[] { "id","entryid","materialid","materialidstr","keycol","auxproperty","configuredcode","tracknumber","project","lot",
                                "submaterial","subkeycol","subauxproperty",level + " level","path","bom","element","subelement","amount",
                                "datatype","querymaterial","querymaterialkeycol","subconfiguredcode","subtracknumber","subproject","sublot",
                                "dataresource","entrycurrency"}).finish();

                // 提前复制好dataSet
                DataSet tempCopy = temp.copy();
                // The copy taken above, not temp itself, becomes the next parent set, because temp
                // is consumed by the union.
                callevel++;
                // 上下级，联合
                calDataSet = DataSetUtils.union(calDataSet, temp);
                // The full bill data set is passed unchanged, so each level searches the same
                // bills.
                calDataSet = getTraLevelDataSet(dataSet, calDataSet.copy(), callevel, tempCopy);
            }
        }
        // Returns the union of all levels found, or the input unchanged when no consuming entry
        // exists.
        return calDataSet;
    }

    /**
     * 获取符合条件的追踪号维度计算单据id
     * @param filterInfo 过滤条件
     * @return Set<Long> 找出符合条件的计算单据id
     */
    private Set<Long> getTrackBomCalcIds(FilterInfo filterInfo) {
        // 根据筛选条件，筛选出需要查询的物料（包括子级物料）
        Set<Long> allmaterial = (Set<Long>) filterInfo.getFilterItem("allmaterial").getValue();
        List<QFilter> filters = new ArrayList(16);
        // Under iseffect, bills come from the mapped simulation cost type and are limited by the
        // search date or, failing that, the query period. Otherwise only the cost type is filtered
        // here, and validity is checked after the query.
        if (iseffect) {
            List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costtypeid);
            if (!CadEmptyUtils.isEmpty(mnCostType)) {
                filters.add(new QFilter("costtype", "=", mnCostType.get(0)));
            } else {
                filters.add(new QFilter("costtype", "=", this.costtypeid));
            }

            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if ((this.queryperiodid != null) && (this.queryperiodid.longValue() != 0L)) {
                // CostUpdateHelper turns the period's start and end dates into conditions. A null
                // result leaves the list without a period condition.
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }
        }
        else {
            filters.add(new QFilter("costtype", "=", this.costtypeid));
        }

        // 根据子节点组成物料
        filters.add(new QFilter("entryentity.subentryentity.submaterial", "in", allmaterial));

        // 根据组成物料辅助属性过滤
        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            // mulauxpty is a comma-separated id list, so "11,12" gives [11, 12]. A non-numeric
            // part throws NumberFormatException.
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            filters.add(new QFilter("entryentity.entryauxproperty", "in",  auxptyIds));
        }

        // 根据组成物料配置号筛选
        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        // Each optional multi-select filter adds an in-condition on the entry's matching
        // dimension, using the ids of the selected objects.
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = (List)mulConfiguredCode.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.entryconfiguredcode", "in", configuredCodeIds));
        }

        // 根据组成物料追踪号筛选
        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = (List)mulTracknumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.entrytracknumber", "in", trackNumberIds));
        }

        // 根据组成物料项目编号筛选
        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = (List)mulProjectNumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.entryproject", "in", projectNumberIds));
        }

        // 根据组成物料批号筛选
        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            // Lots are free text split on commas and matched as strings.
            filters.add(new QFilter("entryentity.entrylot", "in", lots.split(",")));
        }


        // now() is read as curDate, so the non-effect branch can compare the current time with
        // each bill's validity range.
        String queryFileds = "id,material,costtype,keycol,effectdate,expdate,now() as curDate,calcdate";
        ORM orm = new ORMImpl();
        DataSet trackNumberDataSet = orm.queryDataSet("getTrackBomCalcIds", "cad_trackstdcalcresult", queryFileds,
                filters.toArray(new QFilter[0]), "keycol",-1, null);

        DataSet dataSet = null;

        // Under iseffect only the bills with the latest calcdate per material and key count.
        if(iseffect)
        {
            // 正式传模拟才可以追溯到追踪号，最大的算法期间的数据
            DataSet dateDataSet = trackNumberDataSet.copy().groupBy(new String[] { "material", "keycol" })
                    .max("calcdate", "maxcalcdate").finish();
            trackNumberDataSet = trackNumberDataSet.join(dateDataSet).on("material", "material" ).on("keycol", "keycol")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] { "maxcalcdate" }).finish();
            dataSet = trackNumberDataSet.filter("calcdate=maxcalcdate");
        }
        else
        {
            // 有失效日期的数据
            DataSet dateDataSet = trackNumberDataSet.copy().filter("expdate is not null");

            // 当前日期在生效期间内的数据
            DataSet trackNumberDateDataSet = dateDataSet.copy().filter("curdate>=effectdate and curdate<=expdate");

            // 再用未记录日期范围的数据联合起来
            DataSet keyColDateDataSet = dateDataSet.groupBy(new String[] { "material", "keycol keyColcherck"  }).finish();

            // A material and key with at least one expiry-dated bill is represented only by its
            // bills valid now. A pair with no expiry-dated bill keeps all its bills, because the
            // left join leaves keyColcherck null for it.
            DataSet trackNumberUnDateDataSet = trackNumberDataSet.leftJoin(keyColDateDataSet).on("material", "material" ).on("keycol", "keyColcherck")
                    .select(trackNumberDataSet.getRowMeta().getFieldNames(), new String[] { "keyColcherck" }).
                    finish().filter("keyColcherck is null");

            // The two parts cannot overlap, since the second excludes every pair that has an
            // expiry-dated bill.
            dataSet = DataSetUtils.union(trackNumberDateDataSet,trackNumberUnDateDataSet);
        }
        // A set drops repeated ids before they are used as an in-list.
        Set<Long> ids = new HashSet<>(16);
        while(dataSet.hasNext())
        {
            Row row = dataSet.next();
            ids.add(row.getLong("id"));
        }

        return ids;
    }

    /**
     * Copies the report filter into the fields. Currency, search date and query period are
     * optional, but costtype must be present because its key and type are read without a null
     * check.
     */
    private void init(FilterInfo filterInfo) {
        DynamicObject currency = filterInfo.getDynamicObject("currency");
        if (currency != null) {
            this.currencyid = ((Long) currency.getPkValue());
        }

        DynamicObject costtype = filterInfo.getDynamicObject("costtype");
        this.searchDate = filterInfo.getDate("searchdate");

        DynamicObject queryPeriod = filterInfo.getDynamicObject("queryperiod");
        if (queryPeriod != null) {
            this.queryperiodid = queryPeriod.getLong("id");
        }

        this.costtypeid = ((Long) costtype.getPkValue());
        // Type "0" selects the effective result entity; any other value selects the simulation
        // entity.
        this.iseffect = costtype.getString("type").equals("0");
        if (this.iseffect) {
            this.entity = "cad_calceffectiveresult";
            this.iseffect = true;
        } else {
            this.entity = "cad_calcsimulationresult";
            this.iseffect = false;
        }

        // The expanded set is stored as a filter item, so later methods read the same materials.
        Set<Long> productFilter = getProductFilter(filterInfo);
        filterInfo.addFilterItem("allmaterial", productFilter);
    }

    /**
     * 物料成本构成报表递归查询体系
     */
    private DataSet getBomStruct(FilterInfo filterInfo) {
        // Start time for the elapsed-time log at the end.
        Date start = new Date();
        // 根据筛选条件获取关键字
        List<String> keyCols = getKeyCols(filterInfo);
        int level = 0;
        // Root rows are component lines whose component key is one of the keys found for the
        // selected materials.
        List<QFilter> filters = getLevelDataQFilter(new QFilter("entryentity.subkeycol", "in", keyCols));

        if (this.iseffect) {
            filters.add(new QFilter("tracknumber", "is null", null).or(new QFilter("tracknumber", "=", 0)));
        }

        // At the root the component itself is the node. Its id fills materialid, submaterial and
        // querymaterial, its key fills keycol, subkeycol and querymaterialkeycol, and path starts
        // as its id in text form.
        String fields = "entryentity.submaterial materialid,"
                + "concat('',entryentity.submaterial) materialidstr,"
                + "entryentity.subconfiguredcode configuredcode,"
                + "entryentity.subtracknumber tracknumber,"
                + "entryentity.subproject project,"
                + "entryentity.sublot lot,"
                + "entryentity.subkeycol keycol," + "entryentity.subauxproperty as auxproperty," + "entryentity.submaterial submaterial," + "entryentity.subkeycol subkeycol," + "entryentity.subauxproperty as subauxproperty," + "'0' level," + "entryentity.submaterial querymaterial," + "entryentity.subkeycol querymaterialkeycol," + "concat('',entryentity.submaterial) path,"
                + "entryentity.subconfiguredcode subconfiguredcode,"
                + "entryentity.subtracknumber subtracknumber,"
                + "entryentity.subproject subproject,"
                + "entryentity.sublot sublot";
        // Simulation rows also carry calcdate so the grouping can aggregate it.
        if (!this.iseffect) {
            fields = fields + ",calcdate calcdate";
        }
        // Grouping over every listed column collapses identical component lines from different
        // bills into one node.
        GroupbyDataSet groupbyDataSet = QueryServiceHelper.queryDataSet(
                        "aa",
                        this.entity,
                        fields,
                        filters.toArray(new QFilter[0]), null).groupBy(new String[] { "materialid", "materialidstr",
                        "keycol", "auxproperty", "configuredcode", "tracknumber", "project", "lot", "submaterial", "subkeycol", "subauxproperty", "level", "querymaterial", "querymaterialkeycol", "path", "subconfiguredcode", "subtracknumber", "subproject", "sublot" });


        if (!this.iseffect) {
            groupbyDataSet.max("calcdate");
        }
        // The select drops the aggregated calcdate, so root rows match the columns of the higher
        // levels.
        DataSet dataSet = groupbyDataSet.
                finish()
                .select(
                        new String[] {"materialid", "materialidstr",  "keycol", "auxproperty", "configuredcode",
                                "tracknumber", "project", "lot", "submaterial", "subkeycol", "subauxproperty",
                                "level", "querymaterial", "querymaterialkeycol", "path","subconfiguredcode",
                                "subtracknumber","subproject","sublot"});

        // The pre-increment makes the first level above the root 1.
        DataSet oneLevelDataSet = nextLevelData(dataSet.copy(), ++level);
        dataSet = DataSetUtils.union(dataSet, oneLevelDataSet);

        Date end = new Date();
        logger.info("BOM树查询耗时：" + (end.getTime() - start.getTime()) + "毫秒");

        return dataSet;
    }

    /**
     * Finds the keys of the selected materials where they appear as components in this.entity. The
     * optional filters apply to the component columns, not the entry columns used on the track
     * path.
     */
    private List<String> getKeyCols(FilterInfo filterInfo) {
        // 根据筛选条件，筛选出需要查询的物料（包括子级物料）
        Set<Long> allmaterial = (Set<Long>) filterInfo.getFilterItem("allmaterial").getValue();
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));

        filters.add(new QFilter("entryentity.submaterial", "in", allmaterial));

        String mulAuxpty = filterInfo.getString("mulauxpty");
        if (!CadEmptyUtils.isEmpty(mulAuxpty)) {
            String[] split = mulAuxpty.split(",");
            List<Long> auxptyIds = new ArrayList<>(10);
            for (String s : split) {
                auxptyIds.add(Long.parseLong(s));
            }
            filters.add(new QFilter("entryentity.subauxproperty", "in",  auxptyIds));
        }

        DynamicObjectCollection mulConfiguredCode = filterInfo.getDynamicObjectCollection("mulconfiguredcode");
        if (mulConfiguredCode != null) {
            List<Long> configuredCodeIds = (List)mulConfiguredCode.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subconfiguredcode", "in", configuredCodeIds));
        }

        DynamicObjectCollection mulTracknumber = filterInfo.getDynamicObjectCollection("multracknumber");
        if (mulTracknumber != null) {
            List<Long> trackNumberIds = (List)mulTracknumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subtracknumber", "in", trackNumberIds));
        }

        DynamicObjectCollection mulProjectNumber = filterInfo.getDynamicObjectCollection("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = (List)mulProjectNumber.stream().map((obj) -> {
                return obj.getLong("id");
            }).collect(Collectors.toList());
            filters.add(new QFilter("entryentity.subproject", "in", projectNumberIds));
        }

        String lots = filterInfo.getString("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            filters.add(new QFilter("entryentity.sublot", "in", lots.split(",")));
        }

        String queryFileds = "id,costtype,entryentity.subkeycol subkeycol";
        // The returned list may repeat keys; it is only used as an in-list.
        DynamicObjectCollection datas = QueryServiceHelper.query(this.entity, queryFileds, filters.toArray(new QFilter[0]));
        List<String> keyCols = new ArrayList(10);
        for (DynamicObject data: datas) {
            keyCols.add(data.getString("subkeycol"));
        }

        return keyCols;
    }

    /**
     * Adds one level of consuming parents per call and returns the union of all levels above the
     * given rows.
     */
    private DataSet nextLevelData(DataSet dataSet, int level) {
        DataSet copy = dataSet.copy();
        // An empty level returns an empty data set with the same columns, which ends the recursion
        // and keeps the caller's union consistent.
        if(!copy.hasNext()) {
            return Algo.create("").createDataSet(new ArrayList(), copy.getRowMeta());
        }

        // At this level the header material is the node, and the entry component is the child it
        // was reached from. Level 2 gives the literal column '----2'.
        String fields = "material materialid,"
                + "concat('',material) materialidstr,"
                + "keycol," + "auxproperty," + "configuredcode," + "tracknumber," + "project," + "lot,"
                + "entryentity.submaterial submaterial,"
                + "entryentity.subkeycol subkeycol," + "entryentity.subauxproperty as subauxproperty,"
                + "entryentity.subconfiguredcode subconfiguredcode,"
                + "entryentity.subtracknumber subtracknumber,"
                + "entryentity.subproject subproject,"
                + "entryentity.sublot sublot,"
                + getLevelStr(level) + " level";
        if (!this.iseffect) {
            fields = fields + ",calcdate";
        }

        Set<String> keyCols = new HashSet(16);
        // The keys of the current level select the bills in which they appear as a component, that
        // is, their direct consumers.
        copy.forEach(e -> keyCols.add(e.getString("keycol")));
        GroupbyDataSet groupbyDataSet = QueryServiceHelper.queryDataSet(
                        "aa",
                        this.entity,
                        fields,
                        getLevelDataQFilter(new QFilter("entryentity.subkeycol", "in", keyCols)).toArray(new QFilter[0]), null)
                .groupBy(new String[] { "materialid", "materialidstr", "keycol", "auxproperty", "configuredcode", "tracknumber", "project", "lot", "submaterial", "subkeycol", "subauxproperty", "subconfiguredcode", "subtracknumber", "subproject", "sublot", "level" });
        if (!this.iseffect) {
            groupbyDataSet.max("calcdate");
        }

        // The inner join on component = current node (material and key) keeps only consumers of
        // this level and inherits querymaterial, querymaterialkeycol and path from it.
        DataSet tmpDataSet = groupbyDataSet.finish();
        // 以本层数据为主表，关联上一层数据
        DataSet levelDataSet = tmpDataSet.join(dataSet, JoinType.INNER)
                .on("submaterial", "materialid")
                .on("subkeycol","keycol")
                .select(
                        tmpDataSet.getRowMeta().getFieldNames(),
                        new String[] { "querymaterial", "querymaterialkeycol","path" }
                ).finish();
        // Path grows by '@' and the parent's id, so path "100" with parent 200 becomes "100@200".
        levelDataSet = levelDataSet.select(new String[] {"materialid", "materialidstr",  "keycol", "auxproperty", "configuredcode",
                "tracknumber", "project", "lot", "submaterial", "subkeycol", "subauxproperty",
                "subconfiguredcode","subtracknumber","subproject","sublot","level", "querymaterial", "querymaterialkeycol",
                "concat(path,concat('@',materialidstr)) path" });
        level ++;

        // Recursion stops only when a level finds no consumers.
        DataSet nextLevelData = nextLevelData(levelDataSet, level);
        return DataSetUtils.union(levelDataSet, nextLevelData);
    }

    /**
     * 获取成本计算信息
     * @param dataSet
     * @return
     */
    private DataSet getCalcInfo(DataSet dataSet) {
        Date start = new Date();
        DataSet resultDataSet = null;
        // allMaterial is copied before dataSet is iterated for keys, because the copy is what the
        // joins below use.
        DataSet allMaterial = dataSet.copy();

        // 1.查询cad_purprices或cad_calcpurprices单
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        // Nodes without their own result are priced from cad_calcpurprices by default, or from
        // cad_purprices with billstatus C under iseffect.
        String outEntity = "cad_calcpurprices";

        // Under iseffect the bill date column is effectdate; otherwise calcdate is aliased as
        // effectdate, so the latest-bill step reads one column name.
        String add1 = ",effectdate";
        Set<String> keyCols = new HashSet<>(16);
        dataSet.forEach(e -> keyCols.add(e.getString("keycol")));

        if (iseffect) {
            outEntity = "cad_purprices";
            filters.add(new QFilter("billstatus", "=", "C"));
            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if (this.queryperiodid != null && this.queryperiodid != 0l) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }
            resultDataSet = getEffectResultDataSet(keyCols);
        } else {
            add1 = ",calcdate effectdate";
            resultDataSet = getSimulaTionResultDataSet(keyCols);
        }

        // 有计算信息
        resultDataSet = allMaterial.leftJoin(resultDataSet)
                .on("materialid", "material")
                .on("keycol","keycol")
                .select(allMaterial.getRowMeta().getFieldNames(), new String[] { "bom", "element", "subelement", "amount", "datatype","dataresource","entrycurrency"})
                .finish();

        // 1、有bom 本身信息存在计算表里
        DataSet selfCalcDataSet = resultDataSet.copy().filter("bom != null");

        // 2、bom本身信息没有计算
        DataSet outCalcDataSet = resultDataSet.filter("bom = null");
        // The left join splits the nodes. Those with a non-null bom have result rows and are kept
        // as they are. Those without are reduced to the tree columns so they can be priced from
        // bills.
        outCalcDataSet = outCalcDataSet.select(allMaterial.getRowMeta().getFieldNames());
        Set<String> outMatkeyCols = new HashSet(16);
        outCalcDataSet.copy().forEach(o -> outMatkeyCols.add(o.getString("keycol")));
        // The bill query is limited to the unpriced nodes' keys. filters already holds the cost
        // type and, under iseffect, the status and date conditions.
        filters.add(new QFilter("keycol", "in", outMatkeyCols));
        // Bill rows get bom 0 and datatype '20' to mark their origin, plus the same literal
        // currency as the result rows.
        String outFields = "keycol," +
                "material," +
                "auxpty as auxproperty," +
                "0 as bom," +
                "entryentity.element.name as element," +
                "entryentity.subelement.name as subelement," +
                "entryentity.price as amount," +
                "'20' datatype," +
                "'0' dataresource," +
                currencyid + " entrycurrency" + add1;
        // 查询单据
        DataSet outMaterialDataSet = QueryServiceHelper.queryDataSet("outDataQuery",
                outEntity,
                outFields,
                filters.toArray(new QFilter[0]), null);

        // 按物料取生效日期最大的单据
        String queryPeriodGroups = "keycol,material";
        String queryPeriodFields = queryPeriodGroups + ",effectdate";

        // Keeps each material and key's bills with the latest date. Two bills sharing that date
        // are both kept and summed by the groupBy below.
        DataSet queryPeriodDataSet = outMaterialDataSet.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
        outMaterialDataSet = outMaterialDataSet.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("effectdate", "effectdate").select(outMaterialDataSet.getRowMeta().getFieldNames(), null).finish();
        outMaterialDataSet = outMaterialDataSet.removeFields(new String[]{"effectdate"});
        // Sums amount over the remaining bill rows per element and sub-element.
        outMaterialDataSet = outMaterialDataSet.groupBy(new String[] { "material", "keycol", "auxproperty", "bom", "element", "subelement","datatype","dataresource","entrycurrency"}).sum("amount").finish();


        // 3、allMaterial 跟剩下的部分进行关联
        outCalcDataSet = outCalcDataSet.leftJoin(outMaterialDataSet).on("materialid", "material")
                .on("keycol", "keycol")
                .select(allMaterial.getRowMeta().getFieldNames(), new String[] { "bom", "element", "subelement", "amount", "datatype","dataresource","entrycurrency"})
                .finish();
        // Subtotals are added only for bill-priced nodes. Result-priced nodes already carry
        // datatype '1' rows, which the result queries relabel as 小计.
        outCalcDataSet = addSumRow(outCalcDataSet); // 添加小计行
        Date end = new Date();
        logger.info("物料成本信息查询耗时：" + (end.getTime() - start.getTime()) + "毫秒");
        // distinct removes repeated rows produced by the joins and unions.
        return selfCalcDataSet.union(outCalcDataSet).distinct();
    }


    /**
     * 从模拟计算结果单中获取仿真数据集
     *
     * @param keyCols
     * @return
     */
    private DataSet getSimulaTionResultDataSet(Set<String> keyCols) {
        // Reads main-data simulation results of data types 1, 2 and 4 for the given keys.
        QFilter ismaindata = new QFilter("ismaindata", "=", 1L);
        QFilter costtypeq = new QFilter("costtype", "=", this.costtypeid);
        QFilter[] selfFilter = {costtypeq, ismaindata, new QFilter("entryentity.datatype", "in", new String[] { "1", "2", "4"}), new QFilter("keycol", "in", keyCols)};
        String selfFields = "keycol,material,auxproperty,material.modelnum modelnum,bom,entryentity.element.name as element,entryentity.subelement.name as subelement,entryentity.qty qty,entryentity.price price ,entryentity.stdprice as amount,entryentity.datatype as datatype,'2' as dataresource";
        // Grouping sums amount across matching rows and keeps the latest calcdate as a column.
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("calcDataQuery", "cad_calcsimulationresult", selfFields + ",calcdate", selfFilter, null)
                .groupBy(new String[] { "keycol", "bom", "element", "subelement", "material", "auxproperty", "modelnum" ,"datatype","dataresource"})
                .max("calcdate").sum("amount").finish();
        // Materials whose bom setting has isdowncalc 0 are excluded here, so such nodes fall into
        // the price-bill path of getCalcInfo.
        String outMaterial = getCalcMaterialFromBomSetting(resultDataSet.copy());
        // Data type '1' rows are relabelled with the localized 小计 text through the case
        // expression.
        return resultDataSet.filter("material not in (" + outMaterial + ")")
                .select(
                        new String[] { "keycol", "material", "auxproperty", "modelnum", "bom", "element",
                                ResManager.loadKDString("case when datatype = '1' then '小计' else subelement end subelement", "MatStdCostUpRptQueryPlugin_0","macc-cad-report", new Object[0]),
                                "amount", "datatype","dataresource",currencyid + " entrycurrency"});
    }

    /**
     * Reads effective results valid at the search date or in the query period, with dataresource
     * '1' and the literal currency, for the given keys.
     */
    public DataSet getEffectResultDataSet(Set<String> keyCols) {
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        filters.add(new QFilter("ismaindata", "=", Long.valueOf(1L)));
        filters.add(new QFilter("entryentity.datatype", "in", new String[] { "1", "2", "4"}));
        filters.add(new QFilter("keycol", "in", keyCols));

        if (this.searchDate != null) {
            filters.add(new QFilter("effectdate", "<=", this.searchDate));
            filters.add(new QFilter("expdate", ">=", this.searchDate));
        } else if (this.queryperiodid != null && this.queryperiodid != 0l) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }

        String selfFields = "keycol,effectdate,material,auxproperty,material.modelnum modelnum,bom,entryentity.element.name as element,entryentity.subelement.name as subelement ,entryentity.stdprice as amount,entryentity.datatype as datatype,'1' as dataresource";
        DataSet effectResult = QueryServiceHelper.queryDataSet("calcDataQuery", this.entity, selfFields, filters.toArray(new QFilter[0]), null);

        // When the report is queried by period, several results can be valid in it. Only the
        // latest effectdate per key, material and auxiliary property is kept.
        if (Boolean.TRUE.equals(CostUpdateHelper.isQueryPeriod(this.getQueryParam()))) {
            // 按物料取生效日期最大的单据
            String queryPeriodGroups = "keycol,material,auxproperty";
            String queryPeriodFields = queryPeriodGroups + ",effectdate";
            DataSet queryPeriodDataSet = effectResult.copy().select(queryPeriodFields.split(",")).groupBy(queryPeriodGroups.split(",")).max("effectdate").finish();
            effectResult = effectResult.join(queryPeriodDataSet, JoinType.INNER).on("material", "material").on("keycol", "keycol").on("auxproperty", "auxproperty").on("effectdate", "effectdate").select(effectResult.getRowMeta().getFieldNames(), null).finish();
        }
        effectResult = effectResult.removeFields(new String[]{"effectdate"});
        // Summing after effectdate is removed merges rows that tie on the latest date.
        effectResult = effectResult.groupBy(new String[] { "keycol", "bom", "element", "subelement", "material", "auxproperty", "modelnum" ,"datatype","dataresource"}).sum("amount").finish();
        return effectResult.select(new String[] { "keycol", "material", "auxproperty", "modelnum", "bom", "element", ResManager.loadKDString("case when datatype = '1' then '小计' else subelement end subelement", "MatStdCostUpRptQueryPlugin_0", "macc-cad-report", new Object[0]),
                "amount", "datatype","dataresource",currencyid + " entrycurrency"});
    }

    /**
     * Returns a comma-separated id list for an in-filter that always starts with 0, so it is never
     * empty. Matches 5 and 7 give "0,5,7", in HashSet order.
     */
    private String getCalcMaterialFromBomSetting(DataSet materialIds) {
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        filters.add(new QFilter("isdowncalc", "=", "0"));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));

        if (this.searchDate != null) {
            filters.add(new QFilter("effectdate", "<=", this.searchDate));
            filters.add(new QFilter("expdate", ">=", this.searchDate));
        } else if (this.queryperiodid != null && this.queryperiodid != 0l) {
            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
            if (periodtime != null) {
                filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
            }
        }
        // Reads enabled bom settings with status C and isdowncalc 0 for this cost type, limited by
        // the same date or period rule as the results.
        DataSet bomSettingData = QueryServiceHelper.queryDataSet("aaa", "cad_bomsetting", "material,keycol,auxprop,isdowncalc", filters.toArray(new QFilter[0]), null);

        // 找到不需要向下计算成本的物料
        DataSet finish = materialIds.join(bomSettingData, JoinType.INNER).on("material", "material").on("keycol", "keycol")
                .select(materialIds.getRowMeta().getFieldNames(), new String[] {"isdowncalc"}
                ).finish();
        // The leading 0 keeps "not in (...)" valid when no material matches.
        StringBuilder materials = new StringBuilder("0");
        Set<Long> set = new HashSet<>(16);
        while(finish.hasNext()){
            set.add(finish.next().getLong("material"));
        }
        for (Long id: set) {
            materials.append(",");
            materials.append(id);
        }
        return materials.toString();
    }

    /**
     * Appends one subtotal row per querymaterial, material and key group, rebuilding the data set
     * in memory.
     */
    private DataSet addSumRow(DataSet dataSet) {
        // The column layout is taken from a copy so the original can be iterated below.
        RowMeta rowMeta = dataSet.copy().getRowMeta();

        Map<String, List<Row>> map = new HashMap<>();

        // 计算小计
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // Group key; querymaterial 10, material 20 and key K1 give "10@20@K1".
            Long querymaterialId = row.getLong("querymaterial");
            Long materialId = row.getLong("materialId");
            String keyCol = row.getString("keycol");
            // 分组
            String key = querymaterialId + "@" + materialId + "@" + keyCol;

            List<Row> rows = map.get(key);
            if (rows != null) {
                rows.add(row);
            } else {
                List<Row> list = new ArrayList<>();
                list.add(row);
                map.put(key, list);
            }
        }

        // 给每个map加sub row
        List<Object[]> dataList = new ArrayList(10);
        Field[] fields = rowMeta.getFields();
        // HashMap iteration order is arbitrary, so groups come out unordered. query sorts the rows
        // afterwards.
        for (Map.Entry<String, List<Row>> entry : map.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            Object[] sumRowData = null;
            List<Row> value = entry.getValue();
            for (int i = 0; i < value.size(); i++) {
                Row row = value.get(i);

                Object[] rowData = new Object[fields.length];
                for (int j = 0; j < fields.length; j++) {
                    String name = fields[j].getName();
                    // Null amounts are left out of the sum but copied as null into the row.
                    if ("amount".equals(name) && row.getBigDecimal(name) != null) {
                        sum = sum.add(row.getBigDecimal(name));
                    }

                    Object val = row.get(name);

                    rowData[j] = val;
                }

                dataList.add(rowData);

                // 最后一行，add sum row
                if (i == value.size() - 1) {
                    // The subtotal reuses the last row's identity columns and overrides element,
                    // sub-element, datatype '0' and amount.
                    sumRowData = rowData.clone();
                    sumRowData[rowMeta.getFieldIndex("element")] = ResManager.loadKDString("物料", "MatStdCostUpRptQueryPlugin_1", "macc-cad-report", new Object[0]);
                    sumRowData[rowMeta.getFieldIndex("subelement")] = ResManager.loadKDString("小计", "MatStdCostUpRptQueryPlugin_2", "macc-cad-report", new Object[0]);
                    sumRowData[rowMeta.getFieldIndex("datatype")] = "0";
                    sumRowData[rowMeta.getFieldIndex("amount")] = sum;
                }
            }

            // 小计不等于0时，添加汇总行
            if(sum.compareTo(BigDecimal.ZERO) != 0) {
                // A group whose amounts sum to zero, including one with only null amounts, gets no
                // subtotal row.
                dataList.add(sumRowData);
            }
        }


        // The collected arrays become a new data set with the original column layout.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), rowMeta);
    }

    /**
     * 获取所选物料及以其为联副产品的BOM主物料
     *
     * @param filterInfo
     * @return
     */
    private Set<Long> getProductFilter(FilterInfo filterInfo) {
        Set<Long> matIds = new HashSet(10);
        // A null filter yields an empty set.
        if (filterInfo == null) {
            return matIds;
        }
        DynamicObjectCollection materials = filterInfo.getDynamicObjectCollection("material");
        for (DynamicObject material : materials) {
            matIds.add(Long.valueOf(material.getLong("id")));
        }
        // 当前成本类型下的联副产物的物料
        Set<Long> bomIds = new HashSet(10);
        // Every BOM referenced by this cost type's bom settings is a candidate.
        DynamicObjectCollection bomSettings = QueryServiceHelper.query("cad_bomsetting", "bom", new QFilter[] {
                new QFilter("costtype", "=", Long.valueOf(filterInfo.getLong("costtype"))) });
        for (DynamicObject bomSetting : bomSettings) {
            bomIds.add(Long.valueOf(bomSetting.getLong("bom")));
        }
        // Adds the main material of each co-product BOM that lists a selected material as
        // co-product, skipping main materials already selected. Selecting 300, a co-product of a
        // BOM for 100, gives {300, 100}.
        QFilter filter = new QFilter("id", "in", bomIds);
        filter.and(new QFilter("iscoproduct", "=", Boolean.valueOf(true)));
        filter.and(new QFilter("copentry.copentrymaterial", "in", matIds));
        filter.and(new QFilter("material", "not in", matIds));
        DynamicObjectCollection boms = QueryServiceHelper.query("cad_costbom", "material", new QFilter[] { filter });
        for (DynamicObject bom : boms) {
            matIds.add(Long.valueOf(bom.getLong("material")));
        }
        return matIds;
    }

    /**
     * Shared conditions for the BOM walk: this cost type, main data only, component rows (datatype
     * '4') and the optional extra condition.
     */
    private List<QFilter> getLevelDataQFilter(QFilter subMaterialFilter) {
        List<QFilter> filters = new ArrayList(16);
        filters.add(new QFilter("costtype", "=", this.costtypeid));
        filters.add(new QFilter("ismaindata", "=", Long.valueOf(1L)));

        if (subMaterialFilter != null) {
            filters.add(subMaterialFilter);
        }

        // 只要组成的物料
        filters.add(new QFilter("entryentity.datatype", "=", "4"));

        // Effective results are limited by search date or query period, and to rows without a
        // track number (null or 0), which leaves track-numbered rows to the track path.
        if (this.iseffect) {
            if (this.searchDate != null) {
                filters.add(new QFilter("effectdate", "<=", this.searchDate));
                filters.add(new QFilter("expdate", ">=", this.searchDate));
            } else if ((this.queryperiodid != null) && (this.queryperiodid.longValue() != 0l)) {
                Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(this.queryperiodid);
                if (periodtime != null) {
                    filters = CostUpdateHelper.getPeriodQF(filters, periodtime);
                }
            }
            filters.add(new QFilter("tracknumber", "is null", null).or(new QFilter("tracknumber", "=", 0)));
        } else {
            // 只取没有计算记录的数据
            QFilter recordFilter = new QFilter("calcrecord", "is null", null).or(new QFilter("calcrecord", "<=", 0L));
            // Simulation results are limited to rows whose calcrecord is null or not above 0.
            filters.add(recordFilter);
        }
        return filters;
    }

    /**
     * Builds a quoted literal for the level column: two dashes per level, then the number. 3 gives
     * '------3' and 0 gives '0'.
     */
    private String getLevelStr(int level) {
        String levelStr = "" + level;
        for (int i = 1; i <= level; i++) {
            levelStr = "--" + levelStr;
        }
        return "'" + levelStr + "'";
    }

}
