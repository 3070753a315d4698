/*
 * Adds sum rows for main-material rows only. It keeps the rows with datatype '1', reduces them
 * with DealSumRowFunction using the source row meta and report parameter, and unions the results
 * onto the full data set, so the original rows stay in place.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.DataSetXHelper;

public class CostComAnalyzeRptSumRow implements IDataXTransform {

    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public CostComAnalyzeRptSumRow(CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        //1、只针对主物料行合计
        DataSetX mainMatDataSetX = srcData.filter("datatype='1'");
        //2、按对比字段分组
        mainMatDataSetX = mainMatDataSetX.reduceGroup(new DealSumRowFunction(srcData.getRowMeta(),this.costComAnalyzeRptParam));
        //3、放置到srcData上
        return DataSetXHelper.union(srcData,mainMatDataSetX);
    }
}
