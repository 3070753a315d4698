/*
 * Row mapper for standard cost expansion that sets each row's qty to origentrystdqty times
 * baseqty, then stdprice to price times that quantity, changing the row in place and keeping the
 * input schema.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 标准成本展开-处理数据用
 */
public class TrackDataDealFunction extends MapFunction{
    private static final long serialVersionUID = 2708640135576193476L;

    @Override
    public RowX map(RowX row) {
        // Indexes come from the source row meta on every call, and all five fields are read or
        // written below.
        int qtyIndex = this.getSourceRowMeta().getFieldIndex("qty");
        int baseqtyIndex = this.getSourceRowMeta().getFieldIndex("baseqty");
        int origentrystdqtyIndex = this.getSourceRowMeta().getFieldIndex("origentrystdqty");
        int priceIndex = this.getSourceRowMeta().getFieldIndex("price");
        int stdpriceIndex = this.getSourceRowMeta().getFieldIndex("stdprice");
        //标准成本单位用量
        BigDecimal origentrystdqty = row.getBigDecimal(origentrystdqtyIndex);
        //基本用量
        BigDecimal baseqty = row.getBigDecimal(baseqtyIndex);
        //基本使用数量=标准成本单位用量*基本用量
        BigDecimal basequseqty =null;
        // A null or zero factor leaves qty unchanged and basequseqty null, so the cost step is
        // skipped too. For example, 2 × 3 gives qty 6.
        if(origentrystdqty!=null && baseqty!=null&&BigDecimal.ZERO.compareTo(origentrystdqty)!=0
                &&BigDecimal.ZERO.compareTo(baseqty)!=0) {
            basequseqty = origentrystdqty.multiply(baseqty);
            row.set(qtyIndex, basequseqty);
        }
        //基本标准成本单价
        BigDecimal price = row.getBigDecimal(priceIndex);
        //标准成本=基本标准成本单价 *基本使用数量
        if(price!=null &&basequseqty!=null&&BigDecimal.ZERO.compareTo(price)!=0&&BigDecimal.ZERO.compareTo(basequseqty)!=0){
            // With price 1.5 and qty 6, stdprice becomes 9. If price is null or zero, stdprice
            // keeps its input value.
            row.set(stdpriceIndex,  price.multiply(basequseqty));
        }
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {

        // The output schema equals the input, so only fields that already exist can be set.
        return this.sourceRowMeta;
    }
}
