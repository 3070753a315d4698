/*
 * Builds one subtotal row per group of cost report rows. reduce adds up the group's amount field
 * and writes one output row. That row's period, cost center and, when the cost object name column
 * is shown, cost object come from the group's first row, and the report's currency and the
 * subtotal markers are set on it. Because the result layout is the source layout, source field
 * indexes address the output row.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * 插入成本中心的小计行
 */
public class CostCenterTotalFunction extends GroupReduceFunction {

	private CostDetailRptParam costDetailRptParam;
	private Set<String> showKeyCols;

	public CostCenterTotalFunction(CostDetailRptParam costDetailRptParam, ReportDataCtx ctx) {
		this.costDetailRptParam = costDetailRptParam;
		this.showKeyCols = ctx.getShowKeyCols();
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		int amountIndex = getSourceRowMeta().getFieldIndex("amount");
		int periodIndex = getSourceRowMeta().getFieldIndex("period");
		// Stays -1 when the cost object name column is hidden, and is then never read or written.
		int costobjectIndex = -1;
		if (showKeyCols.contains("costobjectname")) {
			costobjectIndex = getSourceRowMeta().getFieldIndex("costobject");
		}
		int costcenterIndex = getSourceRowMeta().getFieldIndex("costcenter");
		int costcenternameIndex = getSourceRowMeta().getFieldIndex("costcentername");
		int orderbyIndex = getSourceRowMeta().getFieldIndex("orderby");
		int currencyIndex = getSourceRowMeta().getFieldIndex("currency");
		int linetypeIndex = getSourceRowMeta().getFieldIndex("linetype");
		BigDecimal sumAmount = BigDecimal.ZERO;
		RowX smallDiyTotalRow = null;
		for (RowX rowX : iterable) {
			BigDecimal b = rowX.getBigDecimal(amountIndex);
			// Null amounts are skipped: amounts 10, null and 5 give a subtotal of 15.
			if (b != null) {
				sumAmount = sumAmount.add(b);
			}
			// Only the first row supplies key values; fields not set here stay null.
			if (smallDiyTotalRow == null) {
				smallDiyTotalRow = new RowX(new Object[getResultRowMeta().getFieldCount()]);
				smallDiyTotalRow.set(periodIndex, rowX.getLong(periodIndex));
				if (showKeyCols.contains("costobjectname")) {
					smallDiyTotalRow.set(costobjectIndex, rowX.getLong(costobjectIndex));
				}
				smallDiyTotalRow.set(costcenterIndex, rowX.getLong(costcenterIndex));
				smallDiyTotalRow.set(currencyIndex, costDetailRptParam.getCurrencyId());
				smallDiyTotalRow.set(linetypeIndex, "1");// 小计
				smallDiyTotalRow.set(costcenternameIndex,
						ResManager.loadKDString("小计", "CostCenterTotalFunction_0", "macc-cad-report"));
				smallDiyTotalRow.set(orderbyIndex, "1");// 汇总行
			}
		}
		// An empty group emits no row.
		if (smallDiyTotalRow != null) {
			smallDiyTotalRow.set(amountIndex, sumAmount);
			collector.collect(smallDiyTotalRow);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return getSourceRowMeta();
	}

}
