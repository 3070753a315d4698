/*
 * Reduces one group of report rows to a single subtotal row. The group's first row is reused as
 * the template, and the old, new and difference prices of all rows are summed with nulls counted
 * as zero. Element and subelement are set to 0 and linetype to "1"; an empty group emits nothing.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 成本更新报表的小计行计算
 *
 */
public class CostInfoRptSumRowFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -1449979315307743508L;
    /**
     * Layout used to write the subtotal fields and returned as the result layout, so output rows
     * keep the input schema; the caller passes the layout of the rows being grouped.
     */
    private RowMeta rowMeta = null;

    public CostInfoRptSumRowFunction(RowMeta rowMeta){
        this.rowMeta = rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> targetRows = new ArrayList<>(1);
        BigDecimal sumOldprice = BigDecimal.ZERO;
        BigDecimal sumNewPrice = BigDecimal.ZERO;
        BigDecimal sumDiffPrice = BigDecimal.ZERO;
        for (RowX rowX : iterable) {
            if (targetRows.isEmpty()) {
                targetRows.add(rowX);
            }
            BigDecimal oldPrice = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("oldprice"));
            // Example: oldprice values 2.5, null and 1.5 sum to 4.0.
            sumOldprice = sumOldprice.add(oldPrice != null ? oldPrice: BigDecimal.ZERO);
            BigDecimal newPrice = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("newprice"));
            sumNewPrice = sumNewPrice.add(newPrice != null ? newPrice: BigDecimal.ZERO);
            BigDecimal diffPrice = rowX.getBigDecimal(getSourceRowMeta().getFieldIndex("diffprice"));
            sumDiffPrice = sumDiffPrice.add(diffPrice != null ? diffPrice: BigDecimal.ZERO);
        }
        for (RowX row : targetRows) {
            row.set(rowMeta.getFieldIndex("subelement"), 0L);
            row.set(rowMeta.getFieldIndex("element"), 0L);
            row.set(rowMeta.getFieldIndex("linetype"), "1");
            row.set(rowMeta.getFieldIndex("oldprice"), sumOldprice);
            row.set(rowMeta.getFieldIndex("newprice"), sumNewPrice);
            row.set(rowMeta.getFieldIndex("diffprice"), sumDiffPrice);
            collector.collect(row);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
