/*
 * Filters and formats a report on storage cost updates. setupCtx reads the report's query
 * parameters from the context and turns them into fixed filters on organization, cost account,
 * currency and booking dates, plus any warehouse, location, bill, material, track number or
 * configured code selections. buildShowColumn formats the price and amount columns with precisions
 * from the same parameters. transFormAfterAddSumRow registers StorageInfoRptSumRow to add period
 * totals. setupCtx has to run first, because the other steps read the parameter object it stores.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.constants.StorageInfoRptParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class StorageInfoRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(StorageInfoRptSourceCf.class);

    private StorageInfoRptParam param;

    @Override
    public void setupCtx(ReportDataCtx ctx) {

        logger.info("开始设置上下文");
        // Must be read before the filters below are built, because getFixedFilter reads every
        // condition from this object.
        this.param = (StorageInfoRptParam) ctx.getParam(StorageInfoRptParam.class.getName());

        ctx.setShowBlockEntity(false);// 是否隐藏数据实体行

        // Filters already in the context are kept: the new conditions are appended to the existing
        // list, and a new list is set only when there is none.
        List<QFilter> fixedFs = ctx.getFixedFs();
        if (fixedFs == null) {
            ctx.setFixedFs(getFixedFilter());
        } else {
            fixedFs.addAll(getFixedFilter());
        }
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("配置列是否显示");

        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Every column in the list must be a ReportColumn, or this cast throws
            // ClassCastException.
            ReportColumn repCol = (ReportColumn) iterator.next();

            String fieldKey = repCol.getFieldKey();
            switch (fieldKey) {
                // Price columns show zero, keep trailing zero decimals, follow the currency column
                // and round to the price precision; the amount columns below do the same with the
                // amount precision.
                case "oldprice":
                case "newprice":
                    repCol.setFieldType("price");
                    repCol.setZeroShow(true);// 是否显示0
                    repCol.setNoDisplayScaleZero(false);// 0隐藏小数位
                    repCol.setCurrencyField("currency"); // 货币字段
                    repCol.setScale(param.getPricePrecision());
                    break;
                case "oldamount":
                case "newamount":
                case "costdiff":
                    repCol.setFieldType("amount");
                    repCol.setZeroShow(true);
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setCurrencyField("currency"); // 货币字段
                    repCol.setScale(param.getAmtPrecision());
                    break;
                // The bill id column is hidden and then falls through to the shared break, so it
                // gets no other formatting; the other listed keys and any unlisted key are left as
                // they are.
                case "updatebillid":
                    repCol.setHide(Boolean.TRUE);
                case "updatebillno":
                case "calperiod":
                case "storageorgunit":
                case "org":
                case "entrybookdate":
                case "warehousegroup":
                case "warehouse":
                case "location":
                case "configuredcode":
                case "tracknumber":
                case "costaccount":
                case "subelement":
                case "material":
                case "auxpty":
                case "element":
                case "modelnum":
                case "baseunit":
                case "baseqty":
                case "calrange":
                default:
                    break;
            }

        }

        return cols;
    }

    /**
     * 增强：对数据集进行转换，添加合计行
     */
    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new StorageInfoRptSumRow());
    }

    private List<QFilter> getFixedFilter(){

        // Organization, cost account, currency and the booking date range are added every time,
        // and both date bounds are inclusive.
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("org", QCP.equals, param.getOrgId()));
        filters.add(new QFilter("costaccount", QCP.equals, param.getCostAccountId()));
        filters.add(new QFilter("currency", QCP.equals, param.getCurrencyId()));
        filters.add(new QFilter("entrybookdate", QCP.large_equals, param.getStartDate()));
        filters.add(new QFilter("entrybookdate", QCP.less_equals, param.getEndDate()));

        // A booking date, when given, adds an equality on the same field alongside the range.
        Date bookDate = param.getBookDate();
        if (bookDate != null) {
            filters.add(new QFilter("entrybookdate", QCP.equals, bookDate));
        }

        List<Long> storageOrgUnitIds = param.getStorageOrgUnitIds();
        // Each selection list below adds an in-filter only when it has entries; an empty selection
        // puts no limit on that field.
        if (!CadEmptyUtils.isEmpty(storageOrgUnitIds)) {
            filters.add(new QFilter("storageorgunit", QCP.in, storageOrgUnitIds));
        }

        List<Long> warehouseGroupIds = param.getWarehouseGroupIds();
        if (!CadEmptyUtils.isEmpty(warehouseGroupIds)) {
            // The selected ids are group ids, so they are matched against the group of each row's
            // warehouse, not the warehouse itself.
            filters.add(new QFilter("warehouse.group", QCP.in, warehouseGroupIds));
        }

        List<Long> warehouseIds = param.getWarehouseIds();
        if (!CadEmptyUtils.isEmpty(warehouseIds)) {
            filters.add(new QFilter("warehouse", QCP.in, warehouseIds));
        }

        List<Long> locationIds = param.getLocationIds();
        if (!CadEmptyUtils.isEmpty(locationIds)) {
            filters.add(new QFilter("location", QCP.in, locationIds));
        }

        List<Long> updateBillIds = param.getUpdateBillIds();
        if (!CadEmptyUtils.isEmpty(updateBillIds)) {
            filters.add(new QFilter("updatebillid", QCP.in, updateBillIds));
        }

        List<Long> materialIds = param.getMaterialIds();
        if (!CadEmptyUtils.isEmpty(materialIds)) {
            filters.add(new QFilter("material", QCP.in, materialIds));
        }

        List<Long> trackNumbers = param.getTrackNumbers();
        if (!CadEmptyUtils.isEmpty(trackNumbers)) {
            // Track numbers arrive as ids but the column holds numbers, so the ids are first
            // turned into numbers from bd_tracknumber; configured codes go through the same step
            // with bd_configuredcode.
            filters.add(new QFilter("tracknumber", QCP.in, CostUpdateHelper.getNumberByIds("bd_tracknumber", trackNumbers)));
        }

        List<Long> configuredCodes = param.getConfiguredCodes();
        if (!CadEmptyUtils.isEmpty(configuredCodes)) {
            filters.add(new QFilter("configuredcode", QCP.in, CostUpdateHelper.getNumberByIds("bd_configuredcode", configuredCodes)));
        }

        return filters;
    }
}
