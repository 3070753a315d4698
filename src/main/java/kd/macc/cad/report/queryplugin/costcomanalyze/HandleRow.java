/*
 * Builds cost composition report rows that set standard, current period, previous period, same
 * period last year, current-year cumulative and prior-year cumulative figures side by side.
 * doTransform first regroups the source with DealUnionFunction. It then cuts the result into six
 * period slices. Each slice is grouped by the displayed key columns without period, sums only its
 * own measures and sets every other measure column to zero, so all slices carry the same column
 * names. The slices are unioned and, when a material group standard applies, regrouped by
 * DealMaterialGroupFunction. getPeriodFilter turns the parameter's period id, year and number into
 * the bd_period ids that each comparison slice filters on.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * Plugs into the report pipeline as an IDataXTransform. It keeps the parameter object and the
 * context that doTransform and getPeriodFilter both read.
 */
public class HandleRow implements IDataXTransform {

    /**
     * Report context. Only its show key columns are read here, to choose the grouping columns.
     */
    private ReportDataCtx ctx;
    /**
     * Supplies the selected period id, year and number, the org, the cost account and the display
     * switches used throughout.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;
    /**
     * Codes passed to getPeriodFilter to choose which period set to build. CUR_PERIOD returns the
     * selected period id at once without a query.
     */
    private static final String CUR_PERIOD = "0";
    private static final String PRE_PERIOD = "1";
    private static final String PRE_YEAR = "2";
    private static final String CUR_ALL_PERIOD = "3";
    private static final String PRE_ALL_PERIOD = "4";

    /**
     * Both arguments are only stored; all work happens in doTransform.
     */
    public HandleRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    /**
     * Returns the final unioned slices, not the input. srcData is reassigned at each stage, so
     * every later filter runs on the previous stage's output.
     */
    public DataSetX doTransform(DataSetX srcData) {
        // Everything below filters and sums the rows that DealUnionFunction produces from the
        // incoming row meta and parameters.
        srcData = srcData.reduceGroup(new DealUnionFunction(srcData.getRowMeta(), costComAnalyzeRptParam));


        /**
         *  1.重新分组取“本期”（qty，price）、“本期累计”（qty,sumqty）、“本年累计”(qty,sumqty)；
         *  2.重新分组取“上期”，追加字段上期金额，“上期累计”，取“上年同期”，追加字段上年同期金额，“上年累计”
         *  3.汇总：本期+汇总下拉
         *  4.上期：本期期间-一期
         *  5.上年同期：本期年份-1，本期期间
         */
        if (costComAnalyzeRptParam.isOnlyShowSum()) {
            // With the sum-only switch, only rows whose datatype is '1' reach any of the six
            // slices.
            srcData = srcData.filter("datatype='1'");
        }
        // The displayed key columns become the group-by keys of all six slices, so any column
        // removed from this set is rolled up.
        Set<String> groupCols = ctx.getShowKeyCols();
        // Period is dropped from the keys so that rows from several periods fold into one row per
        // key. For example, periods 1 to 4 in the cumulative slice become a single row.
        groupCols.remove("period");
        if (costComAnalyzeRptParam.isOnlyShowGroup()) {
            // In group-only mode, the sub-material columns leave the keys, so all components under
            // the same group are summed into one row.
            groupCols.removeAll(Sets.newHashSet("submaterial", "submaterialnum", "subconfiguredcode", "subtracknumber", "subauxpty", "submatunit"));
        }
        // Standard slice: rows with period 0 hold the standard figures. Only qty, price and
        // stdprice are summed, and the 25 current and comparison columns are added as zero so its
        // columns match the other slices for the union.
        DataSetX stdDataSet = srcData.filter("period = 0") // 标准数据
                .groupBy(groupCols.toArray(new String[0]))
                .sum("qty")
                .sum("price")
                .sum("stdprice")
                .addFields(new Field[]{new Field("curqty",DataType.BigDecimalType),new Field("cursumqty",DataType.BigDecimalType),
                        new Field("curprice",DataType.BigDecimalType),new Field("curamt",DataType.BigDecimalType),new Field("cursumamt",DataType.BigDecimalType),
                        new Field("preqty",DataType.BigDecimalType),new Field("presumqty",DataType.BigDecimalType),
                        new Field("preprice",DataType.BigDecimalType),new Field("preamt",DataType.BigDecimalType),new Field("presumamt",DataType.BigDecimalType),
                        new Field("preyearqty",DataType.BigDecimalType),new Field("preyearsumqty",DataType.BigDecimalType),
                        new Field("preyearprice",DataType.BigDecimalType),new Field("preyearamt",DataType.BigDecimalType),new Field("preyearsumamt",DataType.BigDecimalType),
                        new Field("curyearallqty",DataType.BigDecimalType),new Field("curyearallsumqty",DataType.BigDecimalType),
                        new Field("curyearallprice",DataType.BigDecimalType),new Field("curyearallamt",DataType.BigDecimalType),new Field("curyearallsumamt",DataType.BigDecimalType),
                        new Field("preyearallqty",DataType.BigDecimalType),new Field("preyearallsumqty",DataType.BigDecimalType),
                        new Field("preyearallprice",DataType.BigDecimalType),new Field("preyearallamt",DataType.BigDecimalType),new Field("preyearallsumamt",DataType.BigDecimalType)},
                        new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                    BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                    BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                    BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                                    BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        // Current slice filters on the selected period id directly rather than through
        // getPeriodFilter. It sums the five cur measures and zero-fills the standard and
        // comparison columns.
        DataSetX curDataSet = srcData.filter("period = " + costComAnalyzeRptParam.getPeriodId()) // 本期
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty").sum("cursumqty").sum("curprice").sum("curamt").sum("cursumamt")
                .addFields(new Field[]{new Field("qty",DataType.BigDecimalType),new Field("price",DataType.BigDecimalType),new Field("stdprice",DataType.BigDecimalType),
                        new Field("preqty",DataType.BigDecimalType),new Field("presumqty",DataType.BigDecimalType),
                        new Field("preprice",DataType.BigDecimalType),new Field("preamt",DataType.BigDecimalType),new Field("presumamt",DataType.BigDecimalType),
                        new Field("preyearqty",DataType.BigDecimalType),new Field("preyearsumqty",DataType.BigDecimalType),
                        new Field("preyearprice",DataType.BigDecimalType),new Field("preyearamt",DataType.BigDecimalType),new Field("preyearsumamt",DataType.BigDecimalType),
                        new Field("curyearallqty",DataType.BigDecimalType),new Field("curyearallsumqty",DataType.BigDecimalType),
                        new Field("curyearallprice",DataType.BigDecimalType),new Field("curyearallamt",DataType.BigDecimalType),new Field("curyearallsumamt",DataType.BigDecimalType),
                        new Field("preyearallqty",DataType.BigDecimalType),new Field("preyearallsumqty",DataType.BigDecimalType),
                        new Field("preyearallprice",DataType.BigDecimalType),new Field("preyearallamt",DataType.BigDecimalType),new Field("preyearallsumamt",DataType.BigDecimalType)},
                                        new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        // Previous-period slice sums the same cur measures but stores them under pre names. A row
        // from the previous period therefore shows its own current values as the previous figures,
        // and all other measures are zero.
        DataSetX preDataSet = srcData.filter("period in (" + String.join(",",getPeriodFilter(PRE_PERIOD)) + ")") // 上期
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preqty").sum("cursumqty", "presumqty").sum("curprice", "preprice").sum("curamt", "preamt").sum("cursumamt", "presumamt")
                .addFields(new Field[]{new Field("qty",DataType.BigDecimalType),new Field("price",DataType.BigDecimalType),new Field("stdprice",DataType.BigDecimalType),
                        new Field("curqty",DataType.BigDecimalType),new Field("cursumqty",DataType.BigDecimalType),
                        new Field("curprice",DataType.BigDecimalType),new Field("curamt",DataType.BigDecimalType),new Field("cursumamt",DataType.BigDecimalType),
                        new Field("preyearqty",DataType.BigDecimalType),new Field("preyearsumqty",DataType.BigDecimalType),
                        new Field("preyearprice",DataType.BigDecimalType),new Field("preyearamt",DataType.BigDecimalType),new Field("preyearsumamt",DataType.BigDecimalType),
                        new Field("curyearallqty",DataType.BigDecimalType),new Field("curyearallsumqty",DataType.BigDecimalType),
                        new Field("curyearallprice",DataType.BigDecimalType),new Field("curyearallamt",DataType.BigDecimalType),new Field("curyearallsumamt",DataType.BigDecimalType),
                        new Field("preyearallqty",DataType.BigDecimalType),new Field("preyearallsumqty",DataType.BigDecimalType),
                        new Field("preyearallprice",DataType.BigDecimalType),new Field("preyearallamt",DataType.BigDecimalType),new Field("preyearallsumamt",DataType.BigDecimalType)},
               new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        // Same pattern for the same period number one year earlier: that period's cur measures are
        // summed into the preyear columns.
        DataSetX preYearDataSet = srcData.filter("period in (" + String.join(",",getPeriodFilter(PRE_YEAR)) + ")") // 上年同期
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preyearqty").sum("cursumqty", "preyearsumqty").sum("curprice", "preyearprice").sum("curamt", "preyearamt").sum("cursumamt", "preyearsumamt")
                .addFields(new Field[]{new Field("qty",DataType.BigDecimalType),new Field("price",DataType.BigDecimalType),new Field("stdprice",DataType.BigDecimalType),
                        new Field("curqty",DataType.BigDecimalType),new Field("cursumqty",DataType.BigDecimalType),
                        new Field("curprice",DataType.BigDecimalType),new Field("curamt",DataType.BigDecimalType),new Field("cursumamt",DataType.BigDecimalType),
                        new Field("preqty",DataType.BigDecimalType),new Field("presumqty",DataType.BigDecimalType),
                        new Field("preprice",DataType.BigDecimalType),new Field("preamt",DataType.BigDecimalType),new Field("presumamt",DataType.BigDecimalType),
                        new Field("curyearallqty",DataType.BigDecimalType),new Field("curyearallsumqty",DataType.BigDecimalType),
                        new Field("curyearallprice",DataType.BigDecimalType),new Field("curyearallamt",DataType.BigDecimalType),new Field("curyearallsumamt",DataType.BigDecimalType),
                        new Field("preyearallqty",DataType.BigDecimalType),new Field("preyearallsumqty",DataType.BigDecimalType),
                        new Field("preyearallprice",DataType.BigDecimalType),new Field("preyearallamt",DataType.BigDecimalType),new Field("preyearallsumamt",DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        // Current-year cumulative slice: all periods from 1 up to the selected number in the
        // selected year are summed together into the curyearall columns.
        DataSetX curYearAllDataSet = srcData.filter("period in (" + String.join(",",getPeriodFilter(CUR_ALL_PERIOD)) + ")") // 本年累计
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "curyearallqty").sum("cursumqty", "curyearallsumqty").sum("curprice", "curyearallprice").sum("curamt", "curyearallamt").sum("cursumamt", "curyearallsumamt")
                .addFields(new Field[]{new Field("qty",DataType.BigDecimalType),new Field("price",DataType.BigDecimalType),new Field("stdprice",DataType.BigDecimalType),
                        new Field("curqty",DataType.BigDecimalType),new Field("cursumqty",DataType.BigDecimalType),
                        new Field("curprice",DataType.BigDecimalType),new Field("curamt",DataType.BigDecimalType),new Field("cursumamt",DataType.BigDecimalType),
                        new Field("preqty",DataType.BigDecimalType),new Field("presumqty",DataType.BigDecimalType),
                        new Field("preprice",DataType.BigDecimalType),new Field("preamt",DataType.BigDecimalType),new Field("presumamt",DataType.BigDecimalType),
                        new Field("preyearqty",DataType.BigDecimalType),new Field("preyearsumqty",DataType.BigDecimalType),
                        new Field("preyearprice",DataType.BigDecimalType),new Field("preyearamt",DataType.BigDecimalType),new Field("preyearsumamt",DataType.BigDecimalType),
                        new Field("preyearallqty",DataType.BigDecimalType),new Field("preyearallsumqty",DataType.BigDecimalType),
                        new Field("preyearallprice",DataType.BigDecimalType),new Field("preyearallamt",DataType.BigDecimalType),new Field("preyearallsumamt",DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});
        // Prior-year cumulative slice: every period of the previous year is summed into the
        // preyearall columns.
        DataSetX preYearAllDataSet = srcData.filter("period in (" + String.join(",",getPeriodFilter(PRE_ALL_PERIOD)) + ")") // 上年累计
                .groupBy(groupCols.toArray(new String[0]))
                .sum("curqty", "preyearallqty").sum("cursumqty", "preyearallsumqty").sum("curprice", "preyearallprice").sum("curamt", "preyearallamt").sum("cursumamt", "preyearallsumamt")
                .addFields(new Field[]{new Field("qty",DataType.BigDecimalType),new Field("price",DataType.BigDecimalType),new Field("stdprice",DataType.BigDecimalType),
                        new Field("curqty",DataType.BigDecimalType),new Field("cursumqty",DataType.BigDecimalType),
                        new Field("curprice",DataType.BigDecimalType),new Field("curamt",DataType.BigDecimalType),new Field("cursumamt",DataType.BigDecimalType),
                        new Field("preqty",DataType.BigDecimalType),new Field("presumqty",DataType.BigDecimalType),
                        new Field("preprice",DataType.BigDecimalType),new Field("preamt",DataType.BigDecimalType),new Field("presumamt",DataType.BigDecimalType),
                        new Field("preyearqty",DataType.BigDecimalType),new Field("preyearsumqty",DataType.BigDecimalType),
                        new Field("preyearprice",DataType.BigDecimalType),new Field("preyearamt",DataType.BigDecimalType),new Field("preyearsumamt",DataType.BigDecimalType),
                        new Field("curyearallqty",DataType.BigDecimalType),new Field("curyearallsumqty",DataType.BigDecimalType),
                        new Field("curyearallprice",DataType.BigDecimalType),new Field("curyearallamt",DataType.BigDecimalType),new Field("curyearallsumamt",DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,
                        BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO});


        // 合并汇总
        DataSetX dataSetX1 = DataSetXHelper.union(stdDataSet, curDataSet);
        // The slices are stacked in a fixed order: standard, current, previous, same period last
        // year, current-year cumulative, prior-year cumulative. In each slice's rows, only that
        // slice's own columns hold non-zero sums.
        DataSetX dataSetX2 = DataSetXHelper.union(dataSetX1, preDataSet);
        DataSetX dataSetX3 = DataSetXHelper.union(dataSetX2, preYearDataSet);
        DataSetX dataSetX4 = DataSetXHelper.union(dataSetX3, curYearAllDataSet);
        srcData = DataSetXHelper.union(dataSetX4, preYearAllDataSet);

        // 物料分组处理
        if (!CadEmptyUtils.isEmpty(costComAnalyzeRptParam.getMaterialGrpStd()) && costComAnalyzeRptParam.getMaterialGrpStd().longValue() != 730148448254487552L) {
            // Material group regrouping runs only when a material group standard is set and is not
            // the single id excluded in the condition. Otherwise the unioned rows are returned
            // unchanged.
            srcData = srcData.reduceGroup(new DealMaterialGroupFunction(srcData.getRowMeta(), costComAnalyzeRptParam));
        }
        return srcData;
    }

    /**
     * 获取期间过滤
     * @param gainType 获取期间类型，0：本期；1：上期；2：上年同期；3：本年累计；4：上年累计
     * @return 期间ID集合，无匹配期间时为"0"
     */
    private Set<String> getPeriodFilter(String gainType){
        // The current period needs no lookup; the set holds just the parameter's period id as a
        // string.
        if(CUR_PERIOD.equals(gainType)){
            return Sets.newHashSet(String.valueOf(costComAnalyzeRptParam.getPeriodId()));
        }
        // Each other type starts from the period type filter for the org and cost account, so only
        // periods of that calendar match. The conditions below are and-ed onto this filter.
        QFilter periodFilter = StartCostHelper.getPeriodTypeFilter("sca", costComAnalyzeRptParam.getOrg(), costComAnalyzeRptParam.getCostAccountId());
        // The selected period's year and number drive the PRE_YEAR, CUR_ALL_PERIOD and
        // PRE_ALL_PERIOD conditions.
        int periodyear = costComAnalyzeRptParam.getPeriodYear();
        int periodnumber = costComAnalyzeRptParam.getPeriodNumber();
        //  1.上期的取值规则：本期期间的前一期间
        if (PRE_PERIOD.equals(gainType)) {
            // The previous period is looked up from the selected period id. When none is found, -1
            // keeps an id condition in the filter instead of leaving it unrestricted. If nothing
            // then matches, the empty result falls through to the "0" placeholder below.
            DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(costComAnalyzeRptParam.getPeriodId());
            periodFilter.and(new QFilter("id", "=", previousPeriod == null ? -1L : previousPeriod.getLong("id")));
        }
        //  2.上年同期的取值规则：本期年份-1，本期期间
        if (PRE_YEAR.equals(gainType)) {
            // Example: year 10 with number 3 gives year 9 with number 3. A year result below zero
            // is replaced by -1.
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1 < 0 ? -1 : periodyear - 1));
            periodFilter.and(new QFilter("periodnumber", "=", periodnumber));
        }
        //  3.本年累计，即本年1-本期期间
        if (CUR_ALL_PERIOD.equals(gainType)) {
            // Builds the period numbers 1 through the selected number. For example, number 4 gives
            // [1, 2, 3, 4], and a number of 0 or less leaves the list empty.
            List<Integer> periodnums = new ArrayList<>(10);
            for (int i = 1; i <= periodnumber; i++) {
                periodnums.add(i);
            }
            // Restricting to the selected year keeps periods with the same numbers in other years
            // out of the cumulative total.
            periodFilter.and(new QFilter("periodyear", "=", periodyear));
            periodFilter.and(new QFilter("periodnumber", "in", periodnums));
        }
        // 4.上年累计，本期年份-1，全部期间
        if(PRE_ALL_PERIOD.equals(gainType)){
            // No period-number condition is added, so every period of the previous year matches.
            // Unlike PRE_YEAR, the year is used as computed, with no floor.
            periodFilter.and(new QFilter("periodyear", "=", periodyear - 1));
        }

        // Only ids are fetched. Each one is kept as a string because doTransform joins them
        // straight into a filter expression.
        DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "id", periodFilter.toArray());
        Set<String> set = new HashSet<>(10);
        periods.forEach(p -> {
            set.add(p.getString("id"));
        });
        // When no period matches, the set gets "0". String.join then yields "period in (0)"
        // instead of an empty "period in ()" list.
        if(CadEmptyUtils.isEmpty(set)){
            set.add("0");
        }
        // The returned set has no defined order; callers use it only as an in-list, where order
        // does not matter.
        return set;
    }
}
