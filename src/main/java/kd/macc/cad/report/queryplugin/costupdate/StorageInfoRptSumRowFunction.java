/*
 * Reduces one period and costing range group to a single total row. It adds up the old and new
 * price, the old and new amount and the cost difference over the rows that have a period. It then
 * reuses the first such row as the output row, blanks its identifying columns and writes the sums
 * into it. The output layout is the one passed to the constructor, so total rows match the detail
 * rows they are joined to.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class StorageInfoRptSumRowFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -5551514328704390300L;
    /**
     * Layout of the grouped data set; used both to write the total row and as the result layout.
     */
    private RowMeta rowMeta;

    public StorageInfoRptSumRowFunction(RowMeta rowMeta) {
        this.rowMeta = rowMeta;

    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // Holds at most one row, the first with a period, which becomes the total row.
        List<RowX> targetRows = new ArrayList<>(1);

        BigDecimal sumOldPrice = BigDecimal.ZERO;
        BigDecimal sumOldAmount = BigDecimal.ZERO;
        BigDecimal sumNewPrice = BigDecimal.ZERO;
        BigDecimal sumNewAmount = BigDecimal.ZERO;
        BigDecimal sumCostDiff = BigDecimal.ZERO;

        for (RowX rowX : iterable) {

            // Rows with an empty period add nothing; if every row in the group is skipped, the
            // group gives no total row.
            if (CadEmptyUtils.isEmpty(rowX.getLong(this.getSourceRowMeta().getFieldIndex("calperiod")))) {
                continue; //跳过期间为空的行
            }
            if (targetRows.isEmpty()) {
                targetRows.add(rowX);
            }

            BigDecimal oldPrice = rowX.getBigDecimal(this.getSourceRowMeta().getFieldIndex("oldprice"));
            // A null value counts as zero: oldamount values 100, null and 50 give 150. Prices are
            // added the same way as amounts, so the total price is the plain sum of the row
            // prices.
            sumOldPrice = sumOldPrice.add(oldPrice != null ? oldPrice : BigDecimal.ZERO);

            BigDecimal oldAmount = rowX.getBigDecimal(this.getSourceRowMeta().getFieldIndex("oldamount"));
            sumOldAmount = sumOldAmount.add(oldAmount != null ? oldAmount : BigDecimal.ZERO);

            BigDecimal newPrice = rowX.getBigDecimal(this.getSourceRowMeta().getFieldIndex("newprice"));
            sumNewPrice = sumNewPrice.add(newPrice != null ? newPrice : BigDecimal.ZERO);

            BigDecimal newAmount = rowX.getBigDecimal(this.getSourceRowMeta().getFieldIndex("newamount"));
            sumNewAmount = sumNewAmount.add(newAmount != null ? newAmount : BigDecimal.ZERO);

            BigDecimal costDiff = rowX.getBigDecimal(this.getSourceRowMeta().getFieldIndex("costdiff"));
            sumCostDiff = sumCostDiff.add(costDiff != null ? costDiff : BigDecimal.ZERO);

        }

        for (RowX row : targetRows) {
            // Id columns are set to 0L, the model number, configured code and track number to an
            // empty string, and the booking date to null, so the total row keeps only period,
            // costing range and sums.
            row.set(this.rowMeta.getFieldIndex("updatebillno"),0L);
            row.set(this.rowMeta.getFieldIndex("costaccount"),0L);
            row.set(this.rowMeta.getFieldIndex("org"),0L);
            row.set(this.rowMeta.getFieldIndex("baseunit"),0L);
            row.set(this.rowMeta.getFieldIndex("subelement"),0L);
            row.set(this.rowMeta.getFieldIndex("modelnum"),"");
            row.set(this.rowMeta.getFieldIndex("warehouse"),0L);
            row.set(this.rowMeta.getFieldIndex("entrybookdate"),null);
            row.set(this.rowMeta.getFieldIndex("material"),0L);
            row.set(this.rowMeta.getFieldIndex("auxpty"),0L);
            row.set(this.rowMeta.getFieldIndex("configuredcode"),"");
            row.set(this.rowMeta.getFieldIndex("tracknumber"),"");
            row.set(this.rowMeta.getFieldIndex("warehousegroup"),0L);
            row.set(this.rowMeta.getFieldIndex("location"),0L);
            row.set(this.rowMeta.getFieldIndex("storageorgunit"),0L);
            row.set(this.rowMeta.getFieldIndex("element"),0L);

            row.set(this.rowMeta.getFieldIndex("oldprice"),sumOldPrice);
            row.set(this.rowMeta.getFieldIndex("costdiff"),sumCostDiff);
            row.set(this.rowMeta.getFieldIndex("newamount"),sumNewAmount);
            // Base quantity is cleared, not summed.
            row.set(this.rowMeta.getFieldIndex("baseqty"),null);
            row.set(this.rowMeta.getFieldIndex("oldamount"),sumOldAmount);
            row.set(this.rowMeta.getFieldIndex("newprice"),sumNewPrice);

            // Replaces the 0 that every detail row got from the added field.
            row.set(this.rowMeta.getFieldIndex("linetype"),"1");//合计行

            collector.collect(row);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

}
