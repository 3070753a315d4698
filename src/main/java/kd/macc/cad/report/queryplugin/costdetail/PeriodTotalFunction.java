/*
 * Builds one total row for each period, for DiyTotalRow. It copies period from the group's first
 * row and takes currency from the parameter. It sets linetype to "1" and orderby to "0", and
 * writes a localized total label into periodname. It stores the summed amount and leaves the other
 * columns null.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class PeriodTotalFunction extends GroupReduceFunction {

    private CostDetailRptParam costDetailRptParam;

    public PeriodTotalFunction(CostDetailRptParam costDetailRptParam) {
        this.costDetailRptParam = costDetailRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        int amountIndex = getSourceRowMeta().getFieldIndex("amount");
        int periodIndex = getSourceRowMeta().getFieldIndex("period");
        int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");
        int periodnameIndex = getSourceRowMeta().getFieldIndex("periodname");
        int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
        int currencyIndex = getSourceRowMeta().getFieldIndex("currency");

        BigDecimal sumAmount = BigDecimal.ZERO;
        RowX smallDiyTotalRow = null;

        // Null amounts add nothing: for example, amounts 200, null and -30 give 170.
        for (RowX rowX : iterable) {
            BigDecimal amount = rowX.getBigDecimal(amountIndex);
            if (null != amount) {
                sumAmount = sumAmount.add(amount);
            }

            if (smallDiyTotalRow == null) {
                smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
                smallDiyTotalRow.set(periodIndex, rowX.getLong(periodIndex));
                smallDiyTotalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
                smallDiyTotalRow.set(linetypeIndex, "1");
                smallDiyTotalRow.set(periodnameIndex, ResManager.loadKDString("合计", "PeriodTotalFunction_0", "macc-cad-report", new Object[0]));
                smallDiyTotalRow.set(orderbyIndex, "0");
            }
        }

        // A group with no rows produces no total row.
        if (smallDiyTotalRow != null) {

            smallDiyTotalRow.set(amountIndex, sumAmount);
            collector.collect(smallDiyTotalRow);
        }
    }

    /**
     * Returning the source layout keeps the total rows union-compatible with the detail rows and
     * lets the source field indexes be used on the new row.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
