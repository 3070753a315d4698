/*
 * Builds the inner-distribution report from allocation bills in cad_mfgfeeallocco, either per bill
 * and period or summed across periods. query turns the report filter into QFilters through
 * getQueryFilter and reads bill headers joined to their allocation entries. It groups the rows so
 * each header amount is counted once, and it derives the unallocated amount as total minus
 * allocated. It then returns either only the rows with an unallocated balance, or detail rows
 * together with subtotal and grand-total rows; the sunhand column tags each subtotal or total row.
 * getGroupDataFristData picks one representative entry per group, which carries the header amount,
 * and fills a map of grand totals that query reads afterwards. Bill number, expense item and
 * sub-element name are joined on at the end, and a log entry is written.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 互提报表查询
 */

public class InnerDistributionRptQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Log service that WriteLogUtils uses to record a successful query at the end of query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Builds a key for Algo and query calls from the class name plus a method tag, for example
     * "...InnerDistributionRptQueryPlugin.query".
     */
    protected String getAlgoKey(String methodName){
        return this.getClass().getName() + "." + methodName;
    }

    /**
     * Produces the report rows. The branch taken depends on three filter flags: sumbyperiod drops
     * period and bill from the grouping, onlyundivide returns early with only the rows that still
     * have an unallocated amount, and dividedetail keeps cost object, material and aux property
     * per entry.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object param){
        final FilterInfo filter = reportQueryParam.getFilter();
        final String appnum = filter.getString("appnum");
        final List<QFilter> queryFilter = this.getQueryFilter(filter);

        final Boolean sumByPeriod = (Boolean) CalcRptHelper.getFilterItemValue(filter, "sumbyperiod");
        final Boolean dividedetail = (Boolean) CalcRptHelper.getFilterItemValue(filter, "dividedetail");
        // When multi-factory is enabled for the cost account, manufacturing-org number and name
        // are read. Otherwise both are selected as empty strings, so every later grouping and
        // union still finds the columns.
        boolean isMulFactory = CostAccountHelper.isEnableMulFactory((Long) filter.getDynamicObject("costaccount").getPkValue());
        String queryFileNames;
        if(isMulFactory){
            // allocamt counts only when allocstatus is '2'; for any other status it is forced to
            // 0. unocamt starts at 0 and is recomputed after grouping. entryid lets a single entry
            // row be found again later.
            queryFileNames = "id,billno,period.id periodId,period.name period,manuorg.number manuorgnum, manuorg.name manuorgname,productgroup, " +
                    "benefcostcenter.number as benefcostcenter ,benefcostcenter.name as costcentername," +
                    "element,subelement.number subelement,allocexpenseitem expenseitem,amount sumamount," +
                    "entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty," +
                "case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt ,0 unocamt ,entryentity.id entryid";
        }else{
            queryFileNames = "id,billno,period.id periodId,period.name period, ''  manuorgnum, ''  manuorgname,productgroup, benefcostcenter.number as benefcostcenter ,benefcostcenter.name as costcentername," +
                    "element,subelement.number subelement,allocexpenseitem expenseitem,amount sumamount," +
                    "entryentity.costobject costobject,entryentity.costobject.material material,entryentity.costobject.auxpty auxpty," +
                    "case when allocstatus!='2' then 0 else entryentity.allocamt end allocamt ,0 unocamt ,entryentity.id entryid";
        }

        // The rows must arrive sorted so that rows sharing a grouping key are consecutive, because
        // getGroupDataFristData detects a group change by comparing each row with the previous
        // one.
        String orderByFileName = "period,id,benefcostcenter,element,subelement,entryentity.costobject,productgroup";
        if(sumByPeriod){
            // When summing by period, the cost center, element and sub-element come first, so one
            // cost bucket from different periods sits together.
            orderByFileName = "benefcostcenter,element,subelement,period,entryentity.costobject,id,productgroup";
        }

        DataSet mfgFeeAllDataDataSet =  QueryServiceHelper.queryDataSet(getAlgoKey("query"), "cad_mfgfeeallocco",queryFileNames, queryFilter.toArray(new QFilter[0]), orderByFileName);

        if(mfgFeeAllDataDataSet.isEmpty()){
            // An empty query returns an empty dataset with the same row meta, so the report still
            // gets its columns.
            return Algo.create("dataset").createDataSet(new ArrayList(10).iterator(), mfgFeeAllDataDataSet.getRowMeta());
        }

        // Second aggregation, run after the per-bill grouping. Per bill, the sums leave the values
        // unchanged. With sumbyperiod the period is not a key, so bills from different periods are
        // added up: two bills of 100 and 200 in one cost center give one row of 300.
        String sumSql = "select id,periodId,period,manuorgnum,productgroup,manuorgname, benefcostcenter," +
                "costcentername,element, subelement,  sum(allocamt) allocamt, sum(sumamount) sumamount " +
                "group by id,periodId,period,manuorgnum,manuorgname,benefcostcenter,costcentername, element, subelement,productgroup";

        // Nulls are replaced with 0 so that the unocamt subtraction and the later zero filters
        // work on numbers.
        String nullSql = "id,periodId,period,manuorgnum,productgroup,manuorgname, benefcostcenter,costcentername, element, subelement,  " +
                "case when allocamt is null then 0 else allocamt end allocamt, " +
                " case when sumamount is null then 0 else sumamount end sumamount";

        if(sumByPeriod){
            sumSql = "select manuorgnum,manuorgname,productgroup, benefcostcenter, costcentername,element,subelement, sum(allocamt) allocamt , sum(sumamount) sumamount " +
                    "group by manuorgnum,manuorgname,benefcostcenter,costcentername,element, subelement,productgroup";

            nullSql =" manuorgnum,manuorgname,productgroup,benefcostcenter,costcentername,element,  subelement,  " +
                    "case when allocamt is null then 0 else allocamt end allocamt, " +
                    " case when sumamount is null then 0 else sumamount end sumamount";
        }

        // id always stays in this first grouping, so each bill's header amount is taken once
        // before any cross-bill summing.
        List<String> groupByFields = Lists.newArrayList("periodId","period", "manuorgnum","manuorgname","benefcostcenter","costcentername","element","subelement","id","productgroup");

        if(sumByPeriod){
            groupByFields.remove("periodId");
            groupByFields.remove("period");
        }

        // sumamount is a header value repeated on each entry row, so avg returns it once per bill,
        // while allocamt is summed over the entries. For example, a bill of 100 with entries 30,
        // 40 and 0 gives allocamt 70, sumamount 100 and unocamt 30.
        DataSet goupbyDataSet = mfgFeeAllDataDataSet
                .groupBy(groupByFields.toArray(new String[0]))
                .sum("allocamt")
                .avg("sumamount")
                .finish()
                .executeSql(sumSql)
                .select(nullSql)
                .addField("sumamount-allocamt ", "unocamt");

        // Distinct bill number and expense item per bill id. These are joined back only when rows
        // still carry the bill id, which is not the case when summing by period.
        DataSet billNoAndExpenseItem = mfgFeeAllDataDataSet.copy().select("id,billno,expenseitem").distinct();

        // Lookup of sub-element name by number, used for the final left join on subelement.
        DataSet subElementDs = QueryServiceHelper.queryDataSet("getSubelementInfo","cad_subelement","number,name as subelementname",null,null).distinct();
        // 仅显示未分配
        if((Boolean)CalcRptHelper.getFilterItemValue(filter, "onlyundivide")){
            // Keeps only rows with a positive unallocated balance and tags them 'A'. Subtotal rows
            // get 'B' and the grand total gets 'C'.
            DataSet onlyundivideDatSet = goupbyDataSet.filter("unocamt is not null and unocamt > 0").addField("'A'","sunhand");
            if(sumByPeriod){
                String selectSql = "manuorgnum,manuorgname,productgroup,benefcostcenter,costcentername,0 element,  subelement," +
                        " allocamt , sumamount,unocamt, 'B' sunhand";

                // Subtotal per org, product group, cost center and sub-element, with element fixed
                // to 0. Rows from different elements fall into one subtotal.
                DataSet finish = onlyundivideDatSet.groupBy(new String[]{"manuorgnum","manuorgname","productgroup","benefcostcenter","costcentername","subelement"})
                        .sum("sumamount")
                        .sum("allocamt")
                        .sum("unocamt")
                        .finish()
                        .select(selectSql);

                // Sorting by sunhand after the grouping columns places each 'B' subtotal after its
                // 'A' rows.
                onlyundivideDatSet = onlyundivideDatSet.union(finish)
                                        .orderBy(new String[]{"manuorgnum","benefcostcenter","costcentername","subelement","sunhand"});

                selectSql = "'' manuorgnum,'' manuorgname,0L productgroup,'' benefcostcenter,'' costcentername,0 element,''  subelement, allocamt " +
                        ", sumamount,unocamt, 'C' sunhand";

                // The grand total is the sum of the subtotals, which equals the sum of all 'A'
                // rows. Blank key columns keep it from matching any group.
                DataSet sumHand = finish.groupBy().sum("sumamount").sum("allocamt").sum("unocamt").finish().select(selectSql);

                onlyundivideDatSet = onlyundivideDatSet.union(sumHand);
            }else{
                String selectSql = "0L id,periodId,period,'' manuorgnum,0L productgroup,'' manuorgname,'' benefcostcenter,'' costcentername,0 element,'' subelement," +
                        "  allocamt, sumamount,unocamt,'B' sunhand";

                // Without period summing, the subtotal is per period. id is 0 and the other key
                // columns are blank, so the billno join finds no bill for it.
                DataSet finish = onlyundivideDatSet.groupBy(new String[]{"periodId","period"})
                        .sum("sumamount")
                        .sum("allocamt")
                        .sum("unocamt")
                        .finish()
                        .select(selectSql);

                onlyundivideDatSet = onlyundivideDatSet.union(finish)
                        .orderBy(new String[]{"periodId","period","sunhand"});

                selectSql = "0L id,0L periodId,'' period,'' manuorgnum,0L productgroup,'' manuorgname,'' benefcostcenter,'' costcentername,0 element,'' subelement," +
                        "  allocamt, sumamount,unocamt,'C' sunhand";

                DataSet sumHand = finish.groupBy().sum("sumamount").sum("allocamt").sum("unocamt").finish().select(selectSql);

                onlyundivideDatSet = onlyundivideDatSet.union(sumHand);
            }

            if(!sumByPeriod){
                // Left join, so subtotal and total rows keep their place with a null billno and
                // expenseitem.
                onlyundivideDatSet = onlyundivideDatSet.leftJoin(billNoAndExpenseItem)
                        .on("id","id")
                        .select(onlyundivideDatSet.getRowMeta().getFieldNames()
                                ,new String[]{"billno","expenseitem"})
                        .finish();
            }

            onlyundivideDatSet = onlyundivideDatSet.join(subElementDs, JoinType.LEFT)
                    .on("subelement", "number")
                    .select(onlyundivideDatSet.getRowMeta().getFieldNames()
                            , new String[]{"subelementname"})
                    .finish();

            return onlyundivideDatSet;
        }


        // Filled by getGroupDataFristData with the grand sumamount and allocamt. Read after the
        // detail union to build the 'C' line.
        Map<String,BigDecimal> sumLineMap = new HashMap<>(16);
        // A copy is passed because the helper iterates the rows one by one, and the original
        // dataset is still needed for the detail selection below.
        final DataSet groupDataFirstData = this.getGroupDataFristData(mfgFeeAllDataDataSet.copy(),sumByPeriod,goupbyDataSet,sumLineMap);

        DataSet smallSumDataSet;
        if(sumByPeriod){
            // Summing by period: the 'A' subtotal is per cost center and element. Columns it lacks
            // are added as nulls so it can be unioned with the detail rows.
            smallSumDataSet = goupbyDataSet.groupBy(new String[]{"manuorgnum","manuorgname","productgroup","benefcostcenter","costcentername","element"})
                    .sum("allocamt")
                    .sum("sumamount")
                    .sum("unocamt")
                    .finish()
                    .addNullField(new String[]{"periodId", "period", "costobject", "material", "auxpty", "id","subelement"});

            // The 'B' subtotal is per cost center, and unocamt is recomputed from the summed
            // amounts. finalsort 1 separates these rows from 'A' and detail rows in the final
            // sort.
            DataSet select = goupbyDataSet.groupBy(new String[]{"manuorgnum","manuorgname","productgroup","benefcostcenter","costcentername"})
                    .sum("allocamt")
                    .sum("sumamount")
                    .finish()
                    .select("benefcostcenter,costcentername,0 element,'' subelement,allocamt," +
                            "sumamount,sumamount-allocamt unocamt,0L  periodId,'' period,'' manuorgnum,'' manuorgname,productgroup, 0 costobject, 0 material,0 auxpty,1 id")
                    .addField("'B'","sunhand")
                    .addField("1","finalsort");

             // select with the 'B' row's field names reorders the 'A' columns, because union needs
             // both sides in the same column order.
             smallSumDataSet = smallSumDataSet.addField("'A'","sunhand")
                    .addNullField("finalsort")
                    .select(select.getRowMeta().getFieldNames())
                    .union(select);

        }else{
            // Per-period mode: the 'A' subtotal is per period, org, product group and cost center.
            // The 'B' subtotal below is per period.
            smallSumDataSet = goupbyDataSet.groupBy(new String[]{"periodId","period", "manuorgnum","manuorgname","productgroup","benefcostcenter","costcentername"})
                    .sum("allocamt")
                    .sum("sumamount")
                    .sum("unocamt")
                    .finish()
                    .addNullField(new String[]{"costobject", "material", "auxpty", "id","subelement","element"});

            final DataSet select = goupbyDataSet.groupBy(new String[]{"periodId", "period"})
                    .sum("allocamt")
                    .sum("sumamount")
                    .finish()
                    .select("periodId,period,'' manuorgnum,'' manuorgname,0L productgroup, '' benefcostcenter,'' costcentername,0 element,'' subelement," +
                            "allocamt,sumamount,sumamount-allocamt unocamt,0 costobject, 0 material,0 auxpty,1 id")
                    .addField("'B'", "sunhand")
                    .addField("1", "finalsort");

            smallSumDataSet = smallSumDataSet.addField("'A'","sunhand")
                    .addNullField("finalsort")
                    .select(select.getRowMeta().getFieldNames())
                    .union(select);
        }

        // sumamountfirst 0 lets the final expression fall back to sumamount on subtotal rows. This
        // select fixes the column order that the detail rows are aligned to before the union.
        smallSumDataSet = smallSumDataSet.addField("0","sumamountfirst")
                .select("periodId,period,manuorgnum,manuorgname,productgroup, benefcostcenter,costcentername, element, subelement, sumamount, costobject, material," +
                        "auxpty, allocamt,unocamt,sumamountfirst,id,sunhand,finalsort");

        // Detail rows get sumamount 0 so the header amount is not repeated on every entry. Only
        // the representative entry gets it back through sumamountfirst.
        DataSet mfgFeeAllDataSet = mfgFeeAllDataDataSet.select("id,periodId,period,manuorgnum,productgroup,manuorgname,benefcostcenter,costcentername,element," +
                "subelement,0 sumamount, costobject, material,auxpty, allocamt , unocamt , entryid");

        if(dividedetail){
            // With dividedetail, the rows are grouped down to cost object, material and aux
            // property. id is dropped when summing by period so that bills merge.
            List<String> groupFields = Lists.newArrayList("id", "periodId", "period", "manuorgnum", "manuorgname",
                    "productgroup", "benefcostcenter", "costcentername", "element", "subelement", "sumamount", "costobject", "material", "auxpty");
            if(sumByPeriod){
                groupFields.remove("id");
            }

            // The join on both id and entryid hits only the representative entry chosen by
            // getGroupDataFristData. Every other entry gets a null sumamountfirst, so the summed
            // sumamountfirst equals the group's header amount once.
            mfgFeeAllDataSet = mfgFeeAllDataSet.join(groupDataFirstData, JoinType.LEFT)
                    .on("id","id")
                    .on("entryid","entryid")
                    .select(new String[] { "id", "periodId", "period", "manuorgnum", "manuorgname", "productgroup", "benefcostcenter", "costcentername", "element",
                                                 "subelement", "sumamount", "costobject", "material", "auxpty", "allocamt", "unocamt" },
                    new String[] {"sumamount sumamountfirst" })
                    .finish()
                    .groupBy(groupFields.toArray(new String[0]))
                    .sum("allocamt")
                    .sum("unocamt")
                    .sum("sumamountfirst")
                    .finish();
            if(sumByPeriod){
                // id was grouped away, so it is re-added as null to keep the column set the union
                // expects.
                mfgFeeAllDataSet = mfgFeeAllDataSet.addNullField("id");
            }
        }else{
            // Without dividedetail, the representative rows drive the join. The result is one row
            // per group, holding the group's total amount, allocated and unallocated values, with
            // dimension columns taken from the matching entry.
            mfgFeeAllDataSet = groupDataFirstData.join(mfgFeeAllDataSet, JoinType.LEFT)
                    .on("id", "id")
                    .on("entryid", "entryid")
                    .select(new String[] { "sumamount sumamountfirst", "allocamt", "unocamt" },
                    new String[] { "periodId", "period", "manuorgnum", "manuorgname", "productgroup", "benefcostcenter","costcentername","element",
                    "subelement","sumamount","costobject","material","auxpty","id"})
                    .finish();
        }

        // Detail rows get null sunhand and finalsort, are aligned to the subtotal columns and
        // merged. sumamount then comes from sumamountfirst whenever that is non-null and non-zero.
        // Rows whose amount, allocated and unallocated values are all null or zero are dropped.
        mfgFeeAllDataSet = mfgFeeAllDataSet
                .addNullField("sunhand")
                .addNullField("finalsort")
                .select(smallSumDataSet.getRowMeta().getFieldNames())
                .union(smallSumDataSet)
                .orderBy(this.getOrderByFileName(sumByPeriod))
                .select("id,periodId,period,manuorgnum,manuorgname,productgroup,benefcostcenter,costcentername,element,subelement," +
                        "case when  sumamountfirst is not null and sumamountfirst!=0  then sumamountfirst else sumamount end  sumamount," +
                        "costobject, material,auxpty, allocamt, unocamt,sunhand")
                .filter("(sumamount is not null and sumamount!=0) or (allocamt is not null and allocamt!=0) or (unocamt is not null and unocamt!=0)");

        BigDecimal sumamount = sumLineMap.get("sumamount");
        BigDecimal allocamt = sumLineMap.get("allocamt");

        // The grand-total line is added only when both totals exist and the total amount is not
        // zero.
        if(sumamount!=null&&allocamt!=null&&(BigDecimal.ZERO.compareTo(sumamount) != 0)){
            // The 17 values follow the column order of the select above: key columns blank or
            // zero, then sumamount at 10, allocamt at 14, the difference at 15 and 'C' at 16.
            Object[] objects = new Object[17];
            objects[0]=0L;
            objects[1]=0L;
            objects[2]="";
            objects[3]="";
            objects[4]="";
            objects[5]=0L;
            objects[6]="";
            objects[7]="";
            objects[8]=0;
            objects[9]="";
            objects[10]=sumamount;
            objects[11]=0;
            objects[12]=0;
            objects[13]=0;
            objects[14]=allocamt;
            objects[15]=sumamount.subtract(allocamt);
            objects[16]="C";
            // The row builder uses the current row meta, so the appended values must match its
            // types and order.
            DataSetBuilder sumLine = Algo.create(getAlgoKey("sumLine")).createDataSetBuilder(mfgFeeAllDataSet.getRowMeta());
            sumLine.append(objects);
            mfgFeeAllDataSet = mfgFeeAllDataSet.union(sumLine.build());
        }

        if(!sumByPeriod){
            // Bill number and expense item are attached through the bill id, which exists only in
            // per-period mode.
            mfgFeeAllDataSet = mfgFeeAllDataSet.leftJoin(billNoAndExpenseItem)
                    .on("id","id")
                    .select(mfgFeeAllDataSet.getRowMeta().getFieldNames()
                            ,new String[]{"billno","expenseitem"})
                    .finish();
        }

        // Left join on the sub-element number, so rows with a blank or unknown sub-element keep a
        // null name.
        mfgFeeAllDataSet = mfgFeeAllDataSet.join(subElementDs, JoinType.LEFT)
                .on("subelement", "number")
                .select(mfgFeeAllDataSet.getRowMeta().getFieldNames()
                        , new String[]{"subelementname"})
                .finish();


        // Localized operation name and description for the log entry.
        String opName = ResManager.loadResFormat(ResManager.loadKDString("查询","InnerDistributionRptQueryPlugin_2","macc-cad-report")
                ,"InnerDistributionRptQueryPlugin_2","macc-cad-report");

        String opDescription = ResManager.loadResFormat(ResManager.loadKDString("查询成功","InnerDistributionRptQueryPlugin_3","macc-cad-report")
                ,"InnerDistributionRptQueryPlugin_3","macc-cad-report");

        WriteLogUtils.writeLog(logService,RequestContext.get()
                ,opName
                ,opDescription
                ,"cad_innerdistribution",appnum);

        return mfgFeeAllDataSet;
    }

    /**
     * Sort keys for the merged rows. Summing by period orders by cost center first and then places
     * 'B' rows through finalsort. Otherwise the order is by period first, and sunhand places 'A'
     * subtotals relative to detail rows.
     */
    private String[] getOrderByFileName(Boolean sumByPeriod) {
        return sumByPeriod
                ? new String[] { "benefcostcenter", "costcentername","finalsort", "element", "sunhand", "subelement", "sumamount", "periodId", "costobject", "manuorgnum", "manuorgname", "id" }
                : new String[] { "periodId", "finalsort", "manuorgnum","benefcostcenter", "costcentername", "sunhand", "element", "subelement", "id", "sumamount", "costobject" };
    }

    /**
     * Walks the sorted rows and keeps one representative entry per group, keyed by the
     * concatenated org, cost center, element and sub-element when summing by period, or by bill id
     * otherwise. The first row of a group is the representative unless its allocamt is null or
     * zero, in which case the first later row with a non-zero allocamt replaces it. For allocamt
     * 0, 0, 50, 30 the third row wins. The representatives are then joined to the grouped amounts.
     */
    private DataSet getGroupDataFristData(DataSet mfgFeeAllDataSet, Boolean isSumByPeriod,DataSet goupbyDataSet,Map<String,BigDecimal> sumLineMap) {
        DataSetBuilder dataSetBuilder = Algo.create(getAlgoKey("getGroupDataFristData"))
                .createDataSetBuilder(getInnerRowMeta());
        // Reused for each row's key and emptied at the end of every iteration.
        StringBuilder builder = new StringBuilder();
        String oldDataFlag = null;
        Long firstEntryId = null;
        Long firstId = null;
        Long firstperiodId = null;
        String firstbenefcostcenter = null;
        String firstmanuorgnum = null;
        String firstmanuorgname = null;
        String firstcostcentername = null;
        Long firstelement = null;
        String firstsubelement = null;
        BigDecimal firstallocamt = null;

        if(isSumByPeriod){
            while(mfgFeeAllDataSet.hasNext()){
                Row firstRow = mfgFeeAllDataSet.next();
                String benefcostcenter = firstRow.getString("benefcostcenter");
                String manuorgnum = firstRow.getString("manuorgnum");
                String manuorgname = firstRow.getString("manuorgname");
                String costcentername = firstRow.getString("costcentername");
                Long entryid = firstRow.getLong("entryid");
                Long id = firstRow.getLong("id");
                String subelement = firstRow.getString("subelement");
                Long element = firstRow.getLong("element");
                BigDecimal allocamt = firstRow.getBigDecimal("allocamt");
                String now = builder.append(manuorgnum).append(manuorgname).append(benefcostcenter).append(costcentername).append(element).append(subelement).toString();
                // Replacement within the same group happens at most once in practice, because
                // after it firstallocamt is non-zero.
                if (oldDataFlag != null && oldDataFlag.equals(now) && this.isNullOrZero(firstallocamt) && !this.isNullOrZero(allocamt)) {
                    firstId = id;
                    firstEntryId = entryid;
                    firstbenefcostcenter = benefcostcenter;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                } else if (oldDataFlag == null) {
                    oldDataFlag = now;
                    firstId = id;
                    firstEntryId = entryid;
                    firstbenefcostcenter = benefcostcenter;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                } else if (!oldDataFlag.equals(now)) {
                    oldDataFlag = now;
                    // Period is written as 0 here because period is not part of the key when
                    // summing by period.
                    dataSetBuilder.append(new Object[] { firstId, firstEntryId, 0,firstmanuorgnum,firstmanuorgname,firstbenefcostcenter, firstcostcentername, firstelement, firstsubelement });
                    firstId = id;
                    firstEntryId = entryid;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstbenefcostcenter = benefcostcenter;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                }
                builder.delete(0, builder.length());
            }

        }else{
            while(mfgFeeAllDataSet.hasNext()){
                Row firstRow = mfgFeeAllDataSet.next();
                Long periodId = firstRow.getLong("periodId");
                String manuorgnum = firstRow.getString("manuorgnum");
                String manuorgname = firstRow.getString("manuorgname");
                String benefcostcenter = firstRow.getString("benefcostcenter");
                String costcentername = firstRow.getString("costcentername");
                Long element = firstRow.getLong("element");
                String subelement = firstRow.getString("subelement");
                Long id = firstRow.getLong("id");
                Long entryid = firstRow.getLong("entryid");
                BigDecimal allocamt = firstRow.getBigDecimal("allocamt");
                // In per-bill mode the key is the bill id alone.
                String now = builder.append(id).toString();
                if (oldDataFlag != null && oldDataFlag.equals(now) && this.isNullOrZero(firstallocamt) && !this.isNullOrZero(allocamt)) {
                    firstId = id;
                    firstEntryId = entryid;
                    firstperiodId = periodId;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstbenefcostcenter = benefcostcenter;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                } else if (oldDataFlag == null) {
                    oldDataFlag = now;
                    firstId = id;
                    firstEntryId = entryid;
                    firstperiodId = periodId;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstbenefcostcenter = benefcostcenter;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                } else if (!oldDataFlag.equals(now)) {
                    oldDataFlag = now;
                    dataSetBuilder.append(new Object[] { firstId, firstEntryId, firstperiodId,firstmanuorgnum,firstmanuorgname,firstbenefcostcenter, firstcostcentername, firstelement, firstsubelement });
                    firstId = id;
                    firstEntryId = entryid;
                    firstperiodId = periodId;
                    firstmanuorgnum = manuorgnum;
                    firstmanuorgname = manuorgname;
                    firstbenefcostcenter = benefcostcenter;
                    firstcostcentername = costcentername;
                    firstelement = element;
                    firstsubelement = subelement;
                    firstallocamt = allocamt;
                }
                builder.delete(0, builder.length());
            }
        }

        // Emits the representative of the last group, which the loop never reaches.
        dataSetBuilder.append(new Object[]{firstId, firstEntryId,firstperiodId,firstmanuorgnum,firstmanuorgname,firstbenefcostcenter, firstcostcentername, firstelement, firstsubelement});

        // Grand totals over all grouped rows, handed back to query through the shared map.
        DataSet sumAmountDataSet = goupbyDataSet.executeSql("select sum(sumamount) sumamount ,sum(allocamt) allocamt");
        if(!sumAmountDataSet.isEmpty()){
            Row next = sumAmountDataSet.next();
            sumLineMap.put("sumamount",next.getBigDecimal("sumamount"));
            sumLineMap.put("allocamt",next.getBigDecimal("allocamt"));
        }

        if(isSumByPeriod){
            // The period-summed join matches on the same dimension columns that formed the key, so
            // each representative gains its group's sumamount, allocamt and unocamt.
            return dataSetBuilder.build()
                    .leftJoin(goupbyDataSet)
                    .select(new String[]{"id", "entryid"},
                            new String[]{"sumamount", "allocamt", "unocamt"})
                    .on("manuorgnum","manuorgnum")
                    .on("manuorgname","manuorgname")
                    .on("benefcostcenter", "benefcostcenter")
                    .on("costcentername", "costcentername")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .finish();
        }else{
            // The per-bill join also matches on id and periodId.
            return dataSetBuilder.build()
                    .leftJoin(goupbyDataSet)
                    .select(new String[]{"id", "entryid"},
                            new String[]{"sumamount", "allocamt", "unocamt"})
                    .on("id", "id")
                    .on("periodId", "periodId")
                    .on("manuorgnum","manuorgnum")
                    .on("manuorgname","manuorgname")
                    .on("benefcostcenter", "benefcostcenter")
                    .on("costcentername", "costcentername")
                    .on("element", "element")
                    .on("subelement", "subelement")
                    .finish();
        }
    }

    /**
     * Row meta of the representative rows. The field order must match the Object arrays appended
     * in getGroupDataFristData.
     */
    private RowMeta getInnerRowMeta() {
        ArrayList<Field> fields = new ArrayList<>();
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("entryid", DataType.LongType));
        fields.add(new Field("periodId", DataType.LongType));
        fields.add(new Field("manuorgnum", DataType.StringType));
        fields.add(new Field("manuorgname", DataType.StringType));
        fields.add(new Field("benefcostcenter", DataType.StringType));
        fields.add(new Field("costcentername", DataType.StringType));
        fields.add(new Field("element", DataType.LongType));
        fields.add(new Field("subelement", DataType.StringType));
        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * Every filter is required except manufacturing org, cost center, element and sub-element.
     */
    private List<QFilter> getQueryFilter(FilterInfo filter) {
        String appId = filter.getString("appnum");
        ArrayList<QFilter> qFilters = new ArrayList<>();
        DynamicObject accountorg = filter.getDynamicObject("accountorg");
        qFilters.add(new QFilter("org", "=", accountorg.getPkValue()));
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        qFilters.add(new QFilter("costaccount", "=", costaccount.getPkValue()));
        DynamicObject currency = filter.getDynamicObject("currency");
        qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        DynamicObject beginperiod = filter.getDynamicObject("beginperiod");
        DynamicObject endperiod = filter.getDynamicObject("endperiod");
        // Both boundary periods are added to the range list so they are always included in the
        // period condition.
        List<Object> start2EndAllPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(beginperiod, endperiod);
        start2EndAllPeriodIds.add(beginperiod.getPkValue());
        start2EndAllPeriodIds.add(endperiod.getPkValue());
        qFilters.add(new QFilter("period", "in", start2EndAllPeriodIds));
        // An explicit manufacturing-org selection restricts the query to those orgs. Without one,
        // a multi-factory accounting org is restricted to the production orgs the user has
        // permission for.
        DynamicObjectCollection manuorg = filter.getDynamicObjectCollection("manuorg");
        if (manuorg != null) {
            List collect = (List) manuorg.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("manuorg", "in", collect));
        } else {
            String entityId = filter.getString("entityId");
            if (accountorg != null) {
                long orgId = accountorg.getLong("id");
                if (OrgHelper.isOrgEnableMultiFactory(orgId)) {
                    qFilters.add(new QFilter("manuorg", "in", ImportServiceHelper.getUserHasPermProOrgsByAccOrg(orgId, entityId, appId)));
                }
            }
        }

        List<Long> costcenterId = getMoreSelectValue(filter, "costcenter");
        if(!CollectionUtils.isEmpty(costcenterId)){
            qFilters.add(new QFilter("benefcostcenter","in",costcenterId));
        }

        List<Long> elementId = getMoreSelectValue(filter, "felement");
        if(!CollectionUtils.isEmpty(elementId)){
            qFilters.add(new QFilter("element","in",elementId));
        }

        List<Long> subelementId = getMoreSelectValue(filter, "fsubelement");
        if(!CollectionUtils.isEmpty(subelementId)){
            qFilters.add(new QFilter("subelement","in",subelementId));
        }

        qFilters.add(new QFilter("appnum","=",appId));

        return qFilters;
    }

    /**
     * Returns the ids of a multi-select filter item, or null when the item holds no collection;
     * callers guard with CollectionUtils.isEmpty before adding a condition.
     */
    private  List<Long>  getMoreSelectValue(FilterInfo filter,String fileName) {
        DynamicObjectCollection subelement = filter.getDynamicObjectCollection(fileName);
        if(subelement==null){
            return null;
        }

        return subelement.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Treats null and any numeric zero as zero. compareTo ignores scale, so 0.00 matches as well,
     * and the string 0E-10 is also checked.
     */
    private Boolean isNullOrZero(BigDecimal value){
        if(value == null || BigDecimal.ZERO.compareTo(value) == 0 || "0E-10".equals(value.toString())){
            return true;
        }
        return false;
    }
}
