/*
 * Collapses each group of report rows into one summary row whose stdprice is the sum over the rows
 * whose material@keycol@auxpty key is in the given set. With isSmallFlag the row is a subtotal
 * that copies the identifying fields of the first counted row and sorts first with orderby "0".
 * Otherwise it is a grand total with orderby "99999" that fills only the price, currency and
 * label. A group with no counted row emits nothing.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;

public class SmallDiyTotalFunction extends GroupReduceFunction {

    private static final long serialVersionUID = -520289732544126957L;
    private StdCostLevelRptParam stdCostLevelRptParam;
    private Boolean isSmallFlag;
    /**
     * Keys of the form material@keycol@auxpty; rows whose key is absent are ignored entirely.
     */
    private Set<String> matKeyStrSet;

    public SmallDiyTotalFunction(StdCostLevelRptParam stdCostLevelRptParam, boolean isSmallFlag, Set<String> matKeyStrSet) {
        this.stdCostLevelRptParam = stdCostLevelRptParam;
        this.isSmallFlag = isSmallFlag;
        this.matKeyStrSet = matKeyStrSet;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Indexes come from the source layout; this is valid for the new row because
        // getResultRowMeta returns the same layout.
        int srcTypeIndex = this.getSourceRowMeta().getFieldIndex("srctype");
        int qtyindex = this.getSourceRowMeta().getFieldIndex("qty");
        int stdpriceindex = this.getSourceRowMeta().getFieldIndex("stdprice");
        int orderby = this.getSourceRowMeta().getFieldIndex("orderby");
        int currencyindex = this.getSourceRowMeta().getFieldIndex("currency");

        BigDecimal sumQty = BigDecimal.ZERO;
        BigDecimal sumStdPrice = BigDecimal.ZERO;
        int materialindex = this.getSourceRowMeta().getFieldIndex("material");
        int materialnumindex = this.getSourceRowMeta().getFieldIndex("materialnum");
        int materialname = this.getSourceRowMeta().getFieldIndex("materialname");
        int modelnum = this.getSourceRowMeta().getFieldIndex("modelnum");
        int keycolindex = this.getSourceRowMeta().getFieldIndex("keycol");
        int auxptyindex = this.getSourceRowMeta().getFieldIndex("auxpty");
        int configuredcodeindex = this.getSourceRowMeta().getFieldIndex("configuredcode");
        int tracknumberindex = this.getSourceRowMeta().getFieldIndex("tracknumber");
        int bomindex = this.getSourceRowMeta().getFieldIndex("bom");
        int processrouteindex = this.getSourceRowMeta().getFieldIndex("processroute");

        RowX smallDiyTotalRow = null;
        for (RowX rowX : iterable) {
            Long material = rowX.getLong(materialindex);
            String keycol = rowX.getString(keycolindex);
            Long auxpty = rowX.getLong(auxptyindex);
            // For material 100, keycol "k1" and auxpty 0 the key is "100@k1@0"; a null part
            // becomes the text "null".
            String key = material + "@" + keycol + "@" + auxpty;
            if (!matKeyStrSet.contains(key)){
                continue;
            }

            // Counted rows need non-null qty and stdprice, since BigDecimal.add throws on null.
            BigDecimal qty = rowX.getBigDecimal(qtyindex);
            BigDecimal stdprice = rowX.getBigDecimal(stdpriceindex);
            sumQty = sumQty.add(qty);
            sumStdPrice = sumStdPrice.add(stdprice);

            if (smallDiyTotalRow == null) {
                // The first counted row creates the summary row; any field not set below stays
                // null.
                smallDiyTotalRow =  new RowX(new Object[this.getResultRowMeta().getFieldCount()]);
                int linetypeindex = this.getSourceRowMeta().getFieldIndex("mylinetype");
                if (isSmallFlag) {
                    smallDiyTotalRow.set(srcTypeIndex,rowX.getString(srcTypeIndex));
                    smallDiyTotalRow.set(configuredcodeindex,rowX.getLong(configuredcodeindex));
                    smallDiyTotalRow.set(tracknumberindex,rowX.getLong(tracknumberindex));
                    smallDiyTotalRow.set(materialindex,material);
                    smallDiyTotalRow.set(keycolindex,keycol);
                    smallDiyTotalRow.set(auxptyindex,auxpty);
                    smallDiyTotalRow.set(materialname, rowX.get(materialname));
                    smallDiyTotalRow.set(modelnum, rowX.get(modelnum));
                    smallDiyTotalRow.set(bomindex,rowX.get(bomindex));
                    smallDiyTotalRow.set(processrouteindex,rowX.get(processrouteindex));
                    smallDiyTotalRow.set(materialnumindex,rowX.get(materialnumindex));
                    smallDiyTotalRow.set(orderby,"0");
                    // The line type label is loaded as a localized resource, so its displayed text
                    // depends on the user's language.
                    smallDiyTotalRow.set(linetypeindex,ResManager.loadKDString("小计", "SmallDiyTotalFunction_0", "macc-cad-report", new Object[0]));
                }else {
                    smallDiyTotalRow.set(orderby,"99999");
                    smallDiyTotalRow.set(linetypeindex,ResManager.loadKDString("合计", "SmallDiyTotalFunction_1", "macc-cad-report", new Object[0]));
                }
            }
        }

        if (smallDiyTotalRow != null) {
            // Only the stdprice sum is written into the row; the currency comes from the report
            // parameter, not from the rows.
            smallDiyTotalRow.set(stdpriceindex,sumStdPrice);
            smallDiyTotalRow.set(currencyindex,stdCostLevelRptParam.getCurrencyId());
            collector.collect(smallDiyTotalRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // The output layout equals the input layout, so the summary rows can be unioned with the
        // detail rows.
        return this.sourceRowMeta;
    }
}
