/*
 * Reduces each group of supplier rows for a report line into one summary row followed by
 * per-supplier detail rows. Rows are sorted by quotaratio descending, so the first row, the
 * largest quota, becomes both the summary template and the supplier that absorbs rounding. Other
 * suppliers get price and stdprice recomputed from quota and unit price, and the top supplier gets
 * whatever remains of the total. suplierorder marks the top supplier "1" and the others "2" for
 * the report's later sort.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

public class SupplierDataDetalMap extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    /**
     * Used for field counts and sorting, while indexes come from getSourceRowMeta(), so both must
     * describe the same layout.
     */
    private RowMeta srcMeta;
    private StdCostLevelRptParam stdCostLevelRptParam;

    public SupplierDataDetalMap(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam) {
        this.srcMeta = rowMeta;
        this.stdCostLevelRptParam = stdCostLevelRptParam;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input layout; only values change.
        return getSourceRowMeta();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> targetRows = new ArrayList<>(10);
        int quotaratioIndex = getSourceRowMeta().getFieldIndex("quotaratio");
        int unitpriceIndex = getSourceRowMeta().getFieldIndex("unitprice");
        int qtyIndex = getSourceRowMeta().getFieldIndex("qty");
        int priceIndex = getSourceRowMeta().getFieldIndex("price");
        int stdpriceIndex = getSourceRowMeta().getFieldIndex("stdprice");
        int supplierIndex = getSourceRowMeta().getFieldIndex("supplier");
        int supplierNameIndex = getSourceRowMeta().getFieldIndex("suppliername");
        int supplierOrderIndex = getSourceRowMeta().getFieldIndex("suplierorder");
        // A separate copy of the first sorted row, so blanking its supplier fields below leaves
        // the detail row for that supplier untouched.
        RowX rowMax = new RowX(srcMeta.getFieldCount());
        DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable,new String[]{"quotaratio desc"}, srcMeta);
        int count=0;
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        while (dataset.hasNext()){
            Row row = dataset.next();
            RowX rowx = new RowX(srcMeta.getFieldCount());
            for(int i=0;i<srcMeta.getFieldCount();i++){
                rowx.set(i,row.get(i));
                if(count==0){
                    rowMax.set(i,row.get(i));
                }
            }
            targetRows.add(rowx);
            count++;
        }
        // A lone row with no supplier passes through unchanged, and no summary or detail rows are
        // produced.
        if(count==1&&CadEmptyUtils.isEmpty(rowMax.getLong(getSourceRowMeta().getFieldIndex("supplier")))){
            collector.collect(rowMax);
        }else{
            // The summary row keeps the top row's stdprice as the total, with supplier, quota and
            // unit price cleared and datadealtype set to 1.
            rowMax.set(supplierIndex,0L);
            rowMax.set(supplierNameIndex,"");
            rowMax.set(getSourceRowMeta().getFieldIndex("datadealtype"),1);
            rowMax.set(quotaratioIndex,BigDecimal.ZERO);
            rowMax.set(unitpriceIndex,BigDecimal.ZERO);
            sumStdPrice = BigDecimalUtil.getOrZero(rowMax.getBigDecimal(stdpriceIndex));
            collector.collect(rowMax);
            if(targetRows.size()==1){
                RowX row = targetRows.get(0);
                row.set(supplierOrderIndex,"1");
                collector.collect(row);
            }else{
                BigDecimal stdPriceTotal = BigDecimal.ZERO;
                List<RowX> smallRows = new ArrayList<>(10);
                RowX rowxTemp = targetRows.get(0);
                for(RowX rowx:targetRows){
                    Long supplierRowMax = rowxTemp.getLong(getSourceRowMeta().getFieldIndex("supplier"));
                    Long supplierRowx = rowx.getLong(getSourceRowMeta().getFieldIndex("supplier"));
                    // Rows with the top row's supplier are neither recomputed nor emitted, and if
                    // the top supplier is null no other row is emitted.
                    if(supplierRowMax!=null && supplierRowMax.compareTo(supplierRowx)!=0){
                        BigDecimal quotaratio = BigDecimalUtil.getOrZero(rowx.getBigDecimal(quotaratioIndex));
                        BigDecimal unitprice = BigDecimalUtil.getOrZero(rowx.getBigDecimal(unitpriceIndex));
                        BigDecimal qty = BigDecimalUtil.getOrZero(rowx.getBigDecimal(qtyIndex));
                        // Dividing by 100 always gives an exact decimal, so no rounding mode is
                        // needed there; rows with zero quota or price keep their own stdprice, but
                        // it is not added to the total.
                        if(quotaratio.compareTo(BigDecimal.ZERO)>0 && unitprice.compareTo(BigDecimal.ZERO)>0){
                            rowx.set(priceIndex,quotaratio.divide(BigDecimal.valueOf(100)).multiply(unitprice));
                            BigDecimal stdprice = qty.multiply(quotaratio.divide(BigDecimal.valueOf(100)).multiply(unitprice))
                                    .setScale(stdCostLevelRptParam.getCurrencyPricePrecision(), RoundingMode.HALF_UP);
                            stdPriceTotal = stdPriceTotal.add(stdprice);
                            rowx.set(stdpriceIndex,stdprice);
                        }
                        smallRows.add(rowx);
                    }
                }

                // Example: total 21.6 and qty 2, with the second supplier at quota 40 and unit
                // price 12, gives 2 × 0.4 × 12 = 9.6, so the top supplier gets 12.0 and, at quota
                // 60, a unit price of 12.0 / 1.2 = 10.
                BigDecimal diff = sumStdPrice.subtract(stdPriceTotal);
                BigDecimal qty= BigDecimalUtil.getOrZero(rowxTemp.getBigDecimal(qtyIndex));
                BigDecimal quotaratio = BigDecimalUtil.getOrZero(rowxTemp.getBigDecimal(quotaratioIndex));
                BigDecimal amt = qty.multiply(quotaratio.divide(BigDecimal.valueOf(100)));
                // A zero quantity or quota gives a unit price of 0 instead of dividing by zero.
                BigDecimal unitprice = (amt.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : (diff.divide(qty.multiply(quotaratio.divide(BigDecimal.valueOf(100))),stdCostLevelRptParam.getCurrencyPricePrecision(),RoundingMode.HALF_UP));
                rowxTemp.set(unitpriceIndex,unitprice);
                rowxTemp.set(stdpriceIndex,diff);
                rowxTemp.set(priceIndex,quotaratio.divide(BigDecimal.valueOf(100)).multiply(unitprice));
                rowxTemp.set(supplierOrderIndex,"1");
                // The top supplier is emitted before the others, matching the "1" then "2" order
                // used for sorting.
                collector.collect(rowxTemp);
                for(RowX row:smallRows){
                    row.set(supplierOrderIndex,"2");
                    collector.collect(row);
                }
            }
        }
    }
}
