/*
 * Turns the queried cost-update rows into detail plus subtotal rows. It can first drop rows that
 * carry a configured code or track number, then tags every row linetype "0" and fills updatebillno
 * from the parameter's map keyed by established number. It then appends one subtotal row per group
 * from CostInfoRptSumRowFunction and sorts the union.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 追加合计行
 *
 */
public class CostInfoRptSumRow implements IDataXTransform {


    private CostInfoRptParam param;

    public CostInfoRptSumRow(CostInfoRptParam param){
        this.param = param;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {
        // Applies only with a material filter: if no configured codes (or no track numbers) were
        // chosen, rows with a non-empty value in that field are removed.
        if (!CadEmptyUtils.isEmpty(param.getMatIds())) {
            if (CadEmptyUtils.isEmpty(param.getConfiguredCodes())) {
                srcData = srcData.filter("configuredcode is null or configuredcode = ''");
            }
            if (CadEmptyUtils.isEmpty(param.getTrackNumbers())) {
                srcData = srcData.filter("tracknumber is null or tracknumber = ''");
            }
        }
        Map<String, Long> updateIds = param.getUpdateIds();
        srcData = srcData.addFields(new Field[] {new Field("linetype", DataType.StringType)}, new Object[] {"0"});
        srcData = srcData.map(new MapFunction() {
            private static final long serialVersionUID = 2708640135576193479L;

            @Override
            public RowMeta getResultRowMeta() {
                // Mapped rows keep the source layout, so updatebillno must already be a column; an
                // established number that is missing from the map writes null.
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX rowX) {
                String establishedNo = rowX.getString(getSourceRowMeta().getFieldIndex("establishednumber"));
                rowX.set(getSourceRowMeta().getFieldIndex("updatebillno"),
                    updateIds.get(establishedNo));
                return rowX;
            }

        });
        // 按更新单、物料等分组生成小计行
        DataSetX periodSrcData = srcData
            .groupBy(new String[] {"targetcosttype", "updatebillno", "material", "configuredcode","tracknumber", "auxpty"})
            .reduceGroup(new CostInfoRptSumRowFunction(srcData.getRowMeta()));

        // The union comes before the sort. In the sort, linetype desc is the last key, comparing
        // "1" on subtotal rows with "0" on detail rows only where all earlier keys tie.
        srcData = DataSetXHelper.union(srcData,periodSrcData);
        // 排序：单据编号在前，小计行排在明细行之后
        srcData =
            srcData.orderBy(new String[]{"updatebillno desc", "targetcosttype asc",
                "srccosttype asc", "material asc", "auxpty asc","configuredcode asc","tracknumber asc",
                "element asc","subelement asc","effecttime desc", "linetype desc"});
        return srcData;
    }
}
