/*
 * Turns each group of report rows into one total row. It adds up eleven amount columns across the
 * group, treating null as zero. It then reuses the first row of the group: its identity columns
 * are blanked, it is labelled as the total, its quantities and prices are zeroed, the sums go into
 * its amount columns, and it is emitted. The result row meta is the input meta unchanged.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

/**
 * 合计行
 */
public class DealSumRowFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8889163174115271613L;
    /**
     * Input schema. Every column position is looked up by name in it, and it is returned as the
     * result schema.
     */
    private RowMeta srcMeta;
    /**
     * Only isOnlyShowGroup() is read from it, and that decides whether the sub-material columns of
     * the total row are blanked.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;


    public DealSumRowFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.srcMeta = rowMeta;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Holds at most one row, the first of the group, which is changed in place into the total
        // row. An empty group leaves it empty, so nothing is emitted.
        List<RowX> targetRows = new ArrayList<>(1);
        //stdprice 标准单价（标准成本）金额
        int stdpriceIndex = this.srcMeta.getFieldIndex("stdprice");
        //curamt	本期单价（最新成本）金额
        int curamtIndex = this.srcMeta.getFieldIndex("curamt");
        int cursumamtIndex = this.srcMeta.getFieldIndex("cursumamt");
        //preamt	上期单价（上周期成本）金额
        int preamtIndex = this.srcMeta.getFieldIndex("preamt");
        //presumamt	上期累计单价（上周期成本累计）金额
        int presumamtIndex = this.srcMeta.getFieldIndex("presumamt");
        //preyearamt	上年同期单价（上年同期成本）金额
        int preyearamtIndex = this.srcMeta.getFieldIndex("preyearamt");
        //preyearsumamt	上年同期累计单价（上年同期成本累计）金额
        int preyearsumamtIndex = this.srcMeta.getFieldIndex("preyearsumamt");
        //curyearallamt	年度平均本期单价（当前成本期间年累计平均单价）sum
        int curyearallamtIndex = this.srcMeta.getFieldIndex("curyearallamt");
        //curyearallsumamt	年度平均累计单价（当前成本期间年累计平均累计单价）
        int curyearallsumamtIndex = this.srcMeta.getFieldIndex("curyearallsumamt");
        //preyearallamt	上年同期年度平均累计单价（上年年度平均单价 ）
        int preyearallamtIndex = this.srcMeta.getFieldIndex("preyearallamt");
        //preyearallsumamt	上年同期年度平均累计单价（上年同期年度平均单价累计 ）
        int preyearallsumamtIndex = this.srcMeta.getFieldIndex("preyearallsumamt");

        // There is one running total per amount column, and each starts at zero, so a group whose
        // values are all null still gives zero rather than null.
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        BigDecimal sumCurAmt = BigDecimal.ZERO;
        BigDecimal sumCurSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreAmt = BigDecimal.ZERO;
        BigDecimal sumPreSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearSumAmt = BigDecimal.ZERO;
        BigDecimal sumCurYearAllAmt = BigDecimal.ZERO;
        BigDecimal sumCurYearAllSumAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAllAmt = BigDecimal.ZERO;
        BigDecimal sumPreYearAllSumAmt = BigDecimal.ZERO;

        for (RowX rowX : iterable) {
            if (targetRows.isEmpty()) {
                targetRows.add(rowX);
            }

            // Each value goes through getBigDcimalNotnull, so a null cell counts as zero. For
            // example, curamt values 10, null and 5.5 give sumCurAmt 15.5.
            sumStdPrice = sumStdPrice.add(getBigDcimalNotnull(rowX, stdpriceIndex));
            sumCurAmt = sumCurAmt.add(getBigDcimalNotnull(rowX, curamtIndex));
            sumCurSumAmt = sumCurSumAmt.add(getBigDcimalNotnull(rowX, cursumamtIndex));
            sumPreAmt = sumPreAmt.add(getBigDcimalNotnull(rowX, preamtIndex));
            sumPreSumAmt = sumPreSumAmt.add(getBigDcimalNotnull(rowX, presumamtIndex));

            sumPreYearAmt = sumPreYearAmt.add(getBigDcimalNotnull(rowX, preyearamtIndex));
            sumPreYearSumAmt = sumPreYearSumAmt.add(getBigDcimalNotnull(rowX, preyearsumamtIndex));

            sumCurYearAllAmt = sumCurYearAllAmt.add(getBigDcimalNotnull(rowX, curyearallamtIndex));
            sumCurYearAllSumAmt = sumCurYearAllSumAmt.add(getBigDcimalNotnull(rowX, curyearallsumamtIndex));

            sumPreYearAllAmt = sumPreYearAllAmt.add(getBigDcimalNotnull(rowX, preyearallamtIndex));
            sumPreYearAllSumAmt = sumPreYearAllSumAmt.add(getBigDcimalNotnull(rowX, preyearallsumamtIndex));
        }

        // Runs at most once. Id columns get 0L and number columns get "", so the total row does
        // not keep the first row's organisation, material or group.
        for(RowX rowX : targetRows) {
            //成本组织
            rowX.set(srcMeta.getFieldIndex("manuorg"), 0L);
            //成本组织编码
            rowX.set(srcMeta.getFieldIndex("manuorgnum"), "");
            rowX.set(srcMeta.getFieldIndex("material"), 0L);
            //物料编码
            rowX.set(srcMeta.getFieldIndex("materialnum"), "");
            rowX.set(srcMeta.getFieldIndex("configuredcode"), 0L);
            rowX.set(srcMeta.getFieldIndex("tracknumber"), 0L);
            rowX.set(srcMeta.getFieldIndex("auxpty"), 0L);
            rowX.set(srcMeta.getFieldIndex("modelnum"), "");
            rowX.set(srcMeta.getFieldIndex("group"), 0L);

            rowX.set(srcMeta.getFieldIndex("groupnum"), "");
            // When only groups are shown, the sub-material columns are not touched and keep the
            // first row's values.
            if (!costComAnalyzeRptParam.isOnlyShowGroup()) {
                rowX.set(srcMeta.getFieldIndex("submaterial"), 0L);
                rowX.set(srcMeta.getFieldIndex("submaterialnum"), "");
                rowX.set(srcMeta.getFieldIndex("subconfiguredcode"), 0L);
                rowX.set(srcMeta.getFieldIndex("subtracknumber"), 0L);
                rowX.set(srcMeta.getFieldIndex("subauxpty"), 0L);
            }
            //结构项
            rowX.set(srcMeta.getFieldIndex("elementname"), ResManager.loadKDString("合计" , "DealSumRowFunction_0", "macc-cad-report" , new Object[0]));
            //结构项细类
            rowX.set(srcMeta.getFieldIndex("subelementname"), "");
            // datatype "1" is the same value DealUnionFunction gives product-level material rows.
            rowX.set(srcMeta.getFieldIndex("datatype"), "1");

            // Quantity and unit-price columns are zeroed rather than summed. Only the amount
            // columns carry totals.
            rowX.set(srcMeta.getFieldIndex("qty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("price"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("stdprice"), sumStdPrice);

            rowX.set(srcMeta.getFieldIndex("curqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("cursumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curamt"), sumCurAmt);
            rowX.set(srcMeta.getFieldIndex("cursumamt"), sumCurSumAmt);

            rowX.set(srcMeta.getFieldIndex("preqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("presumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preamt"), sumPreAmt);
            rowX.set(srcMeta.getFieldIndex("presumamt"), sumPreSumAmt);

            rowX.set(srcMeta.getFieldIndex("preyearqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearamt"), sumPreYearAmt);
            rowX.set(srcMeta.getFieldIndex("preyearsumamt"), sumPreYearSumAmt);

            rowX.set(srcMeta.getFieldIndex("curyearallqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("curyearallamt"), sumCurYearAllAmt);
            rowX.set(srcMeta.getFieldIndex("curyearallsumamt"), sumCurYearAllSumAmt);

            rowX.set(srcMeta.getFieldIndex("preyearallqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallsumqty"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallprice"), BigDecimal.ZERO);
            rowX.set(srcMeta.getFieldIndex("preyearallamt"), sumPreYearAllAmt);
            rowX.set(srcMeta.getFieldIndex("preyearallsumamt"), sumPreYearAllSumAmt);

            // The changed first row itself is emitted. The other rows of the group are only read
            // for the sums.
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The result meta is the input meta, so the total row has the same columns as the detail
        // rows.
        return this.srcMeta;
    }

    /**
     * Reads a BigDecimal at the given index and returns BigDecimal.ZERO in place of null. Despite
     * the parameter name, it is used for every amount column.
     */
    private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
        BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
        if (bigDecimal == null) {
            bigDecimal = BigDecimal.ZERO;
        }
        return bigDecimal;
    }
}
