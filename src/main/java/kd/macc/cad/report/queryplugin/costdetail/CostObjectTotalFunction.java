/*
 * Builds one subtotal row for each period and cost object group, for DiyTotalRow. The row reuses
 * the input row layout and copies period and cost object from the group's first row. Currency
 * comes from the parameter, linetype is set to "1", orderby to "0", and costobjectname to a
 * localized subtotal label. The row holds the summed amount, and all other columns stay null.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class CostObjectTotalFunction extends GroupReduceFunction {
    private static final long serialVersionUID = -520289732544126957L;
    private CostDetailRptParam costDetailRptParam;

    public CostObjectTotalFunction(CostDetailRptParam costDetailRptParam) {
        this.costDetailRptParam = costDetailRptParam;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // The indexes come from the source layout and are also used on the new row, which works
        // only because getResultRowMeta returns that same layout.
        int amountIndex = getSourceRowMeta().getFieldIndex("amount");
        int periodIndex = getSourceRowMeta().getFieldIndex("period");
        int costobjectIndex = getSourceRowMeta().getFieldIndex("costobject");
        int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");
        int costobjectnameIndex = getSourceRowMeta().getFieldIndex("costobjectname");
        int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
        int currencyIndex = getSourceRowMeta().getFieldIndex("currency");

        BigDecimal sumAmount = BigDecimal.ZERO;
        RowX smallDiyTotalRow = null;

        // Null amounts are skipped: for example, amounts 100, null and 50 give 150.
        for (RowX rowX : iterable) {
            BigDecimal amount = rowX.getBigDecimal(amountIndex);
            if (null != amount) {
                sumAmount = sumAmount.add(amount);
            }

            if (smallDiyTotalRow == null) {
                smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
                smallDiyTotalRow.set(periodIndex, rowX.getLong(periodIndex));
                smallDiyTotalRow.set(costobjectIndex, rowX.getLong(costobjectIndex));
                smallDiyTotalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
                smallDiyTotalRow.set(linetypeIndex, "1");
                smallDiyTotalRow.set(costobjectnameIndex, ResManager.loadKDString("小计", "CostObjectTotalFunction_0", "macc-cad-report", new Object[0]));
                smallDiyTotalRow.set(orderbyIndex, "0");
            }
        }

        // An empty group yields no row.
        if (smallDiyTotalRow != null) {

            smallDiyTotalRow.set(amountIndex, sumAmount);
            collector.collect(smallDiyTotalRow);
        }
    }

    /**
     * Keeping the source layout lets DiyTotalRow union the subtotal rows with the detail rows.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
