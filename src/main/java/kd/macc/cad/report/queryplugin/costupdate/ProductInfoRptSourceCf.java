/*
 * Prepares the standard cost report. setupCtx reads the parameter, hides the block entity and adds
 * the filters from getFixedFilter to the context's fixed filters. buildShowColumn formats the
 * three amount columns and hides establishednumber, and after the sum-row stage
 * ProductInfoRptSumRow is registered to add subtotal and total rows. The parameter read in
 * setupCtx is used by both buildShowColumn and getFixedFilter, so setupCtx has to run first.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 运行时过滤器
 *
 */
public class ProductInfoRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(ProductInfoRptSourceCf.class);

    /**
     * Null until setupCtx assigns it.
     */
    private ProductInfoRptParam param;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        this.param = (ProductInfoRptParam)ctx.getParam(ProductInfoRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // A missing list is replaced by the built filters; an existing one keeps its entries and
        // gets these appended.
        if(fixedFs == null){
            ctx.setFixedFs(getFixedFilter());
        }else{
            fixedFs.addAll(getFixedFilter());
        }
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols,
        ReportDataCtx ctx) {
        logger.info("配置列是否显示");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // Every column must be a ReportColumn, or this cast throws; captions are left
            // unchanged here.
            ReportColumn repCol = (ReportColumn)iterator.next();
            String fieldKey = repCol.getFieldKey();
            switch (fieldKey) {
                // Amount columns take their scale from the parameter's amount precision and their
                // currency from each row's currency field; other keys except establishednumber
                // keep their settings.
                case "oldstdcost":
                case "newstdcost":
                case "diff":
                    repCol.setFieldType("amount");
                    // 0值是否保留
                    repCol.setZeroShow(true);
                    // 小数点后为0是否显示
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setCurrencyField("currency");
                    repCol.setScale(this.param.getAmtPrecision());
                    break;
                case "establishednumber":
                    repCol.setHide(Boolean.TRUE);
                    break;
                default:break;
            }
        }
        return cols;
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new ProductInfoRptSumRow());
    }

    /**
     * 获取过滤条件
     */
    private List<QFilter> getFixedFilter(){
        // Organisation, cost account and the start and end period bounds are always added; the
        // other filters only when their parameter value is set.
        List<QFilter> filters = new ArrayList<>(16);
        // 核算组织过滤
        filters.add(new QFilter("org", "=", this.param.getOrgId()));
        // 成本账簿过滤
        filters.add(new QFilter("costaccount", "=", this.param.getCostAccountId()));
        // 生产组织
        List<Long> manuOrgIds = this.param.getManuOrgIds();
        if (!CadEmptyUtils.isEmpty(manuOrgIds)) {
            filters.add(new QFilter("manuorg", "in", manuOrgIds));
        }
        // 成本中心
        List<Long> costCenterIds = this.param.getCostCenterIds();
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            filters.add(new QFilter("costcenter", "in", costCenterIds));
        }
        // 开始期间过滤
        filters.add(new QFilter("period", ">=", this.param.getStartPeriodId()));
        // 结束期间过滤
        filters.add(new QFilter("period", "<=", this.param.getEndPeriodId()));
        // 日期过滤：期间包含该日期
        Date bookDate = this.param.getBookDate();
        // A book date keeps only periods whose begin and end dates enclose it, both ends
        // inclusive, in addition to the period id range.
        if (bookDate != null) {
            filters.add(new QFilter("period.begindate", "<=", bookDate));
            filters.add(new QFilter("period.enddate", ">=", bookDate));
        }
        // 成本更新申请单过滤
        List<Long> updateBillIds = this.param.getUpdateBillIds();
        // Update bills resolve to established numbers in two steps: updatebillid on
        // cad_costupdatenew, then billno on cad_costupdateestablished. If none link, an equality
        // filter on "0" takes the in-filter's place.
        if (!CadEmptyUtils.isEmpty(updateBillIds)) {
            // 查询获取主键Id
            List<Long> ids = new ArrayList<>(updateBillIds.size());
            DynamicObjectCollection updateBills = QueryServiceHelper.query("cad_costupdatenew",
                "updatebillid",
                new QFilter[]{new QFilter("id", "in", updateBillIds)});
            for (DynamicObject updateBill : updateBills) {
                Long updateBillId = updateBill.getLong("updatebillid");
                if (CadEmptyUtils.isEmpty(updateBillId)) {
                    continue;
                }
                ids.add(updateBillId);
            }
            if (!CadEmptyUtils.isEmpty(ids)) {
                DynamicObjectCollection establisheds = QueryServiceHelper.query(
                    "cad_costupdateestablished", "billno", new QFilter[] {new QFilter("id", "in", ids)});
                List<String> establishedNumbers = new ArrayList<>(establisheds.size());
                establisheds.forEach(p -> establishedNumbers.add(p.getString("billno")));
                filters.add(new QFilter("establishednumber", "in", establishedNumbers));
            }else {
                filters.add(new QFilter("establishednumber", "=", "0"));
            }
        }
        // 业务状态过滤
        String bizStatus = param.getBizStatus();
        // Only the value "ALL" skips this filter; any other value, null included, is compared with
        // the cost object's bizstatus.
        if (!"ALL".equals(bizStatus)) {
            filters.add(new QFilter("costobject.bizstatus", "=", bizStatus));
        }
        // 成本对象过滤
        List<Long> costObjectIds = param.getCostObjectIds();
        if (!CadEmptyUtils.isEmpty(costObjectIds)) {
            filters.add(new QFilter("costobject", "in", costObjectIds));
        }
        // 跟踪号过滤
        List<Long> trackNumbers = this.param.getTrackNumbers();
        if (!CadEmptyUtils.isEmpty(trackNumbers)) {
            // The ids are swapped for the values getNumberByIds returns, and the tracknumber and
            // configuredcode filters compare against those values.
            filters.add(new QFilter("tracknumber", "in", CostUpdateHelper.getNumberByIds("bd_tracknumber", trackNumbers)));
        }
        // 配置编码过滤
        List<Long> configuredCodes = this.param.getConfiguredCodes();
        if (!CadEmptyUtils.isEmpty(configuredCodes)) {
            filters.add(new QFilter("configuredcode", "in", CostUpdateHelper
                .getNumberByIds("bd_configuredcode", configuredCodes)));
        }
        // 成本要素
        List<Long> elementIds = this.param.getElementIds();
        if (!CadEmptyUtils.isEmpty(elementIds)) {
            filters.add(new QFilter("element", "in", elementIds));
        }
        // 成本子要素
        List<Long> subElementIds = this.param.getSubElementIds();
        if (!CadEmptyUtils.isEmpty(subElementIds)) {
            filters.add(new QFilter("subelement", "in", subElementIds));
        }

        return filters;
    }
}
