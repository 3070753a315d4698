/*
 * Final transform of the report data. Rows are grouped by the context's displayed key columns,
 * with every quantity, price and amount column summed. The grouped data then goes through
 * DealQtyPriceFunction, which is built from the row meta after grouping together with the report
 * parameters.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

/**
 * 最后的解析
 */
public class HandleFinalRow implements IDataXTransform {
    private ReportDataCtx ctx;
    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public HandleFinalRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx) {
        this.ctx = ctx;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Unit-price columns are summed here just like amounts, and the DealQtyPriceFunction step
        // afterwards handles unit prices. That step is given srcData.getRowMeta() after srcData
        // has been reassigned, so it sees the grouped schema.
        srcData = srcData.groupBy(ctx.getShowKeyCols().toArray(new String[0]))
                .sum("qty")
                .sum("price")
                .sum("stdprice")
                .sum("curqty")
                .sum("cursumqty")
                .sum("curprice")
                .sum("curamt")
                .sum("cursumamt")
                .sum("preqty")
                .sum("presumqty")
                .sum("preprice")
                .sum("preamt")
                .sum("presumamt")
                .sum("preyearqty")
                .sum("preyearsumqty")
                .sum("preyearprice")
                .sum("preyearamt")
                .sum("preyearsumamt")

                .sum("curyearallqty")
                .sum("curyearallsumqty")
                .sum("curyearallprice")
                .sum("curyearallamt")
                .sum("curyearallsumamt")
                .sum("preyearallqty")
                .sum("preyearallsumqty")
                .sum("preyearallprice")
                .sum("preyearallamt")
                .sum("preyearallsumamt");

        //处理单价
        srcData = srcData.reduceGroup(new DealQtyPriceFunction(srcData.getRowMeta(), costComAnalyzeRptParam));

        return srcData;
    }
}
