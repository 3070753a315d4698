/*
 * Adds linetype "0" to every row and appends rows reduced per period and manufacturing
 * organisation. It then appends rows reduced from the linetype "0" rows with a nonzero cost
 * object, and sorts the result by period, organisation, cost center, cost object, element and
 * resource keys.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algox.DataSetX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 标准成本报表追加小计行和合计行
 *
 */
public class ProductInfoRptSumRow implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        srcData = srcData.addFields(new Field[] {new Field("linetype", DataType.StringType)}, new Object[] {"0"});

        // 按期间和生产组织分组生成小计行
        DataSetX periodSrcData = srcData
            .groupBy(new String[] {"period", "manuorg"})
            .reduceGroup(new ProductInfoRptSumRowFunction(srcData.getRowMeta()));
        // This union runs before the total step, whose filter then passes only rows whose linetype
        // is "0" and whose costobject is nonzero.
        srcData = DataSetXHelper.union(srcData,periodSrcData);
        // 合计行
        DataSetX costObjectSrcData = srcData.filter("linetype = '0' and costobject != 0L")
            .reduceGroup(new ProductInfoRptTotalRowFunction(srcData.getRowMeta()));
        srcData = DataSetXHelper.union(srcData,costObjectSrcData);

        // 排序
        srcData =
            srcData.orderBy(new String[]{"period", "manuorgnumber", "costcenternumber", "costobjectnumber","element", "subelement", "submaterialnumber", "resourcenumber", "costlevel" });
        return srcData;
    }
}
