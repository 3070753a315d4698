/*
 * Reduces each group of rows to one row: the group's first row, with its amount and qty replaced
 * by the group sums. Null amounts or quantities are skipped, so a group whose values are all null
 * sums to zero. The output row layout is the source layout.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 按组汇总金额和数量，其余列取组内首行的值
 */
public class CostDetailRptGroupFunction extends GroupReduceFunction {


	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		int amountIndex = getSourceRowMeta().getFieldIndex("amount");
		int qtyIndex = getSourceRowMeta().getFieldIndex("qty");
		BigDecimal sumAmount = BigDecimal.ZERO;
		BigDecimal sumQty = BigDecimal.ZERO;
		RowX smallDiyTotalRow = null;
		for (RowX rowX : iterable) {
			BigDecimal amount = rowX.getBigDecimal(amountIndex);
			if (amount != null) {
				sumAmount = sumAmount.add(amount);
			}

			BigDecimal qty = rowX.getBigDecimal(qtyIndex);
			if (qty != null) {
				sumQty = sumQty.add(qty);
			}

			if (smallDiyTotalRow == null) {
				smallDiyTotalRow = rowX;
			}
		}
		// An empty group emits nothing.
		if(smallDiyTotalRow != null) {
			smallDiyTotalRow.set(amountIndex, sumAmount);
			smallDiyTotalRow.set(qtyIndex, sumQty);
			collector.collect(smallDiyTotalRow);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
