/*
 * Row mapper that gets a unit price for each row by dividing stdprice by qty, writing the result
 * into price in place and keeping the input schema.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 标准成本展开-处理数据
 */
public class WorkCenterDataDealFunction extends MapFunction{
    private static final long serialVersionUID = 1L;

    @Override
    public RowMeta getResultRowMeta() {

        return this.sourceRowMeta;
    }

    @Override
    public RowX map(RowX rowx) {
        int qtyIndex = this.getSourceRowMeta().getFieldIndex("qty");
        int priceIndex = this.getSourceRowMeta().getFieldIndex("price");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        //工序成本
        BigDecimal stdprice = rowx.getBigDecimal(stdpriceIndex);
        //基本使用量
        BigDecimal qty = rowx.getBigDecimal(qtyIndex);
        //单价=标准成本/基本使用量
        if(stdprice!=null&&qty!=null && qty.compareTo(BigDecimal.ZERO)!=0){
            // Scale 10 with half-up rounding, so stdprice 10 and qty 3 give 3.3333333333. The
            // zero-qty check prevents a division by zero and leaves price unchanged.
            rowx.set(priceIndex, stdprice.divide(qty, 10, RoundingMode.HALF_UP));
        }
        return rowx;
    }

}
