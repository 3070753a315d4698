/*
 * Collapses each group of rows into one subtotal row carrying the summed old standard cost, new
 * standard cost and difference. reduce scans the group once, skipping rows whose period is empty,
 * keeps the first remaining row as a template and adds up the three amounts. It then blanks that
 * template's identifying columns, marks it with line type "1" and emits it. Amounts are read
 * through the incoming row meta, while writes and the result structure use the meta given to the
 * constructor, so that meta must hold every column written here.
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

/**
 * 函数名称：分组归并函数类，旧标准成本、新标准成本及差异合计<br>
 * 函数功能：算法框架的分组规约函数<br>
 * 函数说明：-
 * <ol>
 * <li>
 * 对聚合分组属性列的每一个分组所对应的行集合进行分析处理</li>
 * </ol>
 *
 */
public class ProductInfoRptSumRowFunction extends GroupReduceFunction {

	private static final long serialVersionUID = -2746144659256987471L;

	/**
	 * Result row layout: the column indexes for every write come from here, and it is returned as
	 * the result meta.
	 */
	private RowMeta rowMeta;

	public ProductInfoRptSumRowFunction(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> rows, Collector collector) {
		// Holds at most one row, the first row that has a period, which is reused as the output
		// row.
		List<RowX> rowList = new ArrayList<>(1);
		BigDecimal oldstdcost = BigDecimal.ZERO;
		BigDecimal newstdcost = BigDecimal.ZERO;
		BigDecimal diff = BigDecimal.ZERO;
		for (RowX row : rows) {
			// Rows without a period add nothing; if no row in the group has one, the list stays
			// empty and the group emits nothing.
			if (CadEmptyUtils.isEmpty(row.getLong(getSourceRowMeta().getFieldIndex("period"))))
				continue;
			if (rowList.isEmpty())
				rowList.add(row);
			BigDecimal oldstdcost0 = row.getBigDecimal(getSourceRowMeta().getFieldIndex("oldstdcost"));
			// A null amount counts as zero, so old costs of 10, null and 5 sum to 15.
			oldstdcost = oldstdcost.add(oldstdcost0 != null ? oldstdcost0 : BigDecimal.ZERO);
			BigDecimal newstdcost0 = row.getBigDecimal(getSourceRowMeta().getFieldIndex("newstdcost"));
			newstdcost = newstdcost.add(newstdcost0 != null ? newstdcost0 : BigDecimal.ZERO);
			BigDecimal diff0 = row.getBigDecimal(getSourceRowMeta().getFieldIndex("diff"));
			diff = diff.add(diff0 != null ? diff0 : BigDecimal.ZERO);

		}

		for (RowX row : rowList) {
			// Detail identifiers are cleared so the row reads as a subtotal; columns not written
			// here, such as period, keep the template row's values.
			row.set(rowMeta.getFieldIndex("costobject"), 0l);
			row.set(rowMeta.getFieldIndex("costaccount"), 0l);
			row.set(rowMeta.getFieldIndex("product"), 0l);
			row.set(rowMeta.getFieldIndex("submodelnum"), "");
			row.set(rowMeta.getFieldIndex("org"), 0l);
			row.set(rowMeta.getFieldIndex("resource"), 0l);
			row.set(rowMeta.getFieldIndex("calcbasis"), "");
			row.set(rowMeta.getFieldIndex("subelement"), 0l);
			row.set(rowMeta.getFieldIndex("modelnum"), "");
			row.set(rowMeta.getFieldIndex("submaterialnumber"), "");
			row.set(rowMeta.getFieldIndex("costcenternumber"), "");
			row.set(rowMeta.getFieldIndex("costlevel"), "");
			row.set(rowMeta.getFieldIndex("resourcenumber"), "");
			row.set(rowMeta.getFieldIndex("submaterial"), 0l);
			row.set(rowMeta.getFieldIndex("productnumber"), "");
			row.set(rowMeta.getFieldIndex("costcenter"), 0l);

			row.set(rowMeta.getFieldIndex("costobjectnumber"), "");
			row.set(rowMeta.getFieldIndex("auxpty"), 0l);
			row.set(rowMeta.getFieldIndex("configuredcode"), "");
			row.set(rowMeta.getFieldIndex("tracknumber"), "");
			row.set(rowMeta.getFieldIndex("element"), 0l);
			// Line type "1" sets these rows apart from the "2" rows emitted by the total-row
			// function.
			row.set(rowMeta.getFieldIndex("linetype"), "1");
			// The sums overwrite the template row's own amounts, which were already counted in
			// them.
			row.set(rowMeta.getFieldIndex("oldstdcost"), oldstdcost);
			row.set(rowMeta.getFieldIndex("newstdcost"), newstdcost);
			row.set(rowMeta.getFieldIndex("diff"), diff);

			collector.collect(row);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta; // RowMeta结构
	}

}
