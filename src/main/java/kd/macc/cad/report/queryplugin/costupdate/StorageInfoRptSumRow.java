/*
 * Marks each detail row with line type 0 and puts each row's bill id into its bill number column.
 * It also looks up each warehouse's group and writes it into the row. The rows are then grouped by
 * period and costing range, StorageInfoRptSumRowFunction builds a total row for each group, and
 * the totals are joined to the detail rows and sorted. The grouping runs after the map, so total
 * rows start from rows whose values are already rewritten.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

public class StorageInfoRptSumRow implements IDataXTransform {

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        //增加列:单据为0的,都是末级分录
        srcData = srcData.addFields(new Field[]{new Field("linetype", DataType.StringType)}, new Object[]{"0"});

        srcData = srcData.map(new MapFunction() {

            private static final long serialVersionUID = 9141043308883719186L;
            // Maps warehouse id to group id for this map function instance, so a warehouse whose
            // group is found is loaded only once.
            private Map<Long, Long> warehouseGroup = new HashMap<Long, Long>(16);

            // Keeps the source layout, so the total rows built from these rows line up with them
            // in the union below.
            @Override
            public RowMeta getResultRowMeta() {
                return this.sourceRowMeta;
            }

            @Override
            public RowX map(RowX rowX) {

                // The later descending sort on updatebillno therefore orders rows by bill id.
                rowX.set(this.getSourceRowMeta().getFieldIndex("updatebillno"),// 编号字段重新赋值为更新单id
                        rowX.getLong(this.getSourceRowMeta().getFieldIndex("updatebillid")));

                rowX.set(this.getSourceRowMeta().getFieldIndex("warehousegroup"),// 初始化仓库分组
                        getWarehousegroupId(rowX.getLong(this.getSourceRowMeta().getFieldIndex("warehouse"))));

                return rowX;
            }

            //通过仓库id查询仓库分组ID
            private Long getWarehousegroupId(Long warehouseId) {

                // Stays 0 when the warehouse is empty or its record cannot be loaded.
                Long wareGroupId = 0L;

                if (CadEmptyUtils.isEmpty(warehouseId)) {
                    return wareGroupId;
                }

                wareGroupId = warehouseGroup.get(warehouseId);
                if (!CadEmptyUtils.isEmpty(wareGroupId)) {
                    return wareGroupId;
                }

                Map<Object, DynamicObject> warehouses = BusinessDataServiceHelper.loadFromCache(new Long[] { warehouseId }, "bd_warehouse");
                if (CadEmptyUtils.isEmpty(warehouses)) {
                    return wareGroupId;
                }

                for (Map.Entry<Object, DynamicObject> warehouse : warehouses.entrySet()) {
                    DynamicObject warehouseDy = warehouse.getValue();
                    if (warehouseDy != null) {
                        // Only a found group is cached; a warehouse that is not found is looked up
                        // again on each row that has it.
                        wareGroupId = warehouseDy.getLong("group.id");
                        warehouseGroup.put(warehouseId, wareGroupId);
                        return wareGroupId;
                    }
                }
                return wareGroupId;
            }
        });

        //根据期间及核算范围算出合计数据并合并
        DataSetX periodSrcData = srcData//
                .groupBy(new String[] { "calperiod", "calrange" }) //
                .reduceGroup(new StorageInfoRptSumRowFunction(srcData.getRowMeta()));

        // Detail rows keep linetype 0 from the added field, and the total rows carry 1.
        srcData = DataSetXHelper.union(srcData, periodSrcData);

        //排序
        srcData = srcData.orderBy(
                new String[] { "calperiod", "calrange", "entrybookdate desc", //期间、核算范围升序，入账日期降序
                        "storageorgunit", "warehousegroup", "warehouse", "location", //库存组织升序，仓库分组升序，仓库升序，仓位升序
                        "updatebillno desc", "material", "element", "subelement"});//更新单编号降序，物料升序，要素、子要素升序

        return srcData;
    }

}
