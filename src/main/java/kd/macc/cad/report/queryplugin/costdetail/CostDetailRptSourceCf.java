/*
 * Plugs cost-detail logic into a block-based report pipeline. setupCtx must run first: it stores
 * the query parameter that modifyBlocks and the subtotal transform read, and it widens the key
 * columns that later grouping and sorting rely on. modifyBlocks narrows each source block by
 * account, period, cost center and material, and drops the allocation block that does not match
 * the application. The transform hooks add HandleRow after the blocks are unioned, DiyTotalRow
 * after the sum row, and DealResultRow for final ordering. buildShowColumn hides the id columns
 * again and formats quantity and amount.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostDetailRptSourceCf implements  IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostDetailRptSourceCf.class);

    private CostDetailRptParam costDetailRptParam;

    /**
     * These are the columns that configKeyCols adds as keys for grouping, totals and ordering;
     * they stay in the data but are hidden in the grid.
     */
    private static final List<String> hideProps = Lists.newArrayList("period", "costobject", "costcenter", "submaterial", "material",
            "orderby", "currency","linetype");

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        this.costDetailRptParam = (CostDetailRptParam) ctx.getParam(CostDetailRptParam.class.getName());
        //不显示全行集默认取值范围
        ctx.setShowBlockEntity(false);
        configKeyCols(ctx);
    }

    private void configKeyCols(ReportDataCtx ctx){
        // Period, order key, currency and line type are always keys because the total functions
        // fill them and DealResultRow sorts by period and orderby.
        List<String> groupCols = Lists.newArrayList("period", "periodname", "orderby", "currency","linetype");
        Set<String> showKeyCols = ctx.getShowKeyCols();
        showKeyCols.addAll(groupCols);
        // Each shown name column pulls in its id column. For example, showing costcentername adds
        // costcenter, which DiyTotalRow groups by and DealResultRow sorts on, and showing
        // costobjectname or auxpty adds costobject and material, with HandleRow joining auxpty by
        // costobject.
        if (showKeyCols.contains("costcentername")){
            showKeyCols.add("costcenter");
        }
        if (showKeyCols.contains("costobjectname") || showKeyCols.contains("auxpty")){
            showKeyCols.add("costobject");
            showKeyCols.add("material");
        }
        if (showKeyCols.contains("subauxpty")){
            showKeyCols.add("submaterial");
        }
        ctx.setShowKeyCols(showKeyCols);
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();
        // appNum comes from the parameter stored in setupCtx; a null appNum counts as anything
        // other than "sca".
        String appNum = costDetailRptParam.getAppNum();
        while (selectBlockOr.hasNext()) {
            SrcBlockConf blockConf = selectBlockOr.next();
            String srcEntity = blockConf.getSrcEntity();
            QFilter dataFs = blockConf.getDataFs();
            // A block without its own filter gets a default that limits rows to the selected cost
            // account and period set; a block that already has one keeps it, and the conditions
            // below are added to it.
            if (dataFs == null) {
                dataFs = new QFilter("costaccount", "=", costDetailRptParam.getCostAccountId());
                dataFs.and(new QFilter("period", "in", costDetailRptParam.getPeriodIdSet()));
            }
            // sca_matalloc keeps only entries with a non-zero quantity or amount, and the block
            // survives only when appNum is "sca".
            if ("sca_matalloc".equals(srcEntity)) {
                QFilter qtyOrAmountFilter = new QFilter("entryentity.qty", "!=", 0)
                        .or(new QFilter("entryentity.amount", "!=", 0));
                dataFs.and(qtyOrAmountFilter);
                if (!"sca".equals(appNum)) {
                    selectBlockOr.remove();
                    continue;
                }
                // An empty cost-center or material selection adds no condition, so every cost
                // center or material passes.
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getCostCenterIds())) {
                    dataFs.and(new QFilter("costcenter", "in", costDetailRptParam.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getMaterialIds())) {
                    dataFs.and(new QFilter("entryentity.costobejctentry.material", "in", costDetailRptParam.getMaterialIds()));
                }
            }
            // aca_matalloc is the mirror case and is removed exactly when appNum is "sca": with
            // "sca" only sca_matalloc remains, and with any other value, including null, only
            // aca_matalloc remains.
            if ("aca_matalloc".equals(srcEntity)) {
                QFilter qtyOrAmountFilter = new QFilter("entryentity.qty", "!=", 0)
                        .or(new QFilter("entryentity.amount", "!=", 0));
                dataFs.and(qtyOrAmountFilter);
                if ("sca".equals(appNum)) {
                    selectBlockOr.remove();
                    continue;
                }
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getCostCenterIds())) {
                    dataFs.and(new QFilter("costcenter", "in", costDetailRptParam.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getMaterialIds())) {
                    dataFs.and(new QFilter("entryentity.costobejctentry.material", "in", costDetailRptParam.getMaterialIds()));
                }
            }
            // Manufacturing fee allocation rows need a non-zero allocated amount and are matched
            // on the benefiting cost center, not costcenter.
            if ("cad_mfgfeeallocco".equals(srcEntity)) {
                dataFs.and(new QFilter("entryentity.allocamt", "!=", 0));
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getCostCenterIds())) {
                    dataFs.and(new QFilter("benefcostcenter", "in", costDetailRptParam.getCostCenterIds()));
                }
                if (!CadEmptyUtils.isEmpty(costDetailRptParam.getMaterialIds())) {
                    dataFs.and(new QFilter("entryentity.material", "in", costDetailRptParam.getMaterialIds()));
                }
            }
            // Only a newly built default filter has to be attached to the block.
            if (blockConf.getDataFs() == null) {
                blockConf.setDataFs(dataFs);
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
        // HandleRow runs on the unioned rows: it refreshes auxpty from the cost object and
        // collapses rows by the shown key columns.
        transCollector.add(new HandleRow(ctx));
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterAddSumRow，合计行处理");
        // DiyTotalRow gets the parameter so that the period and cost object total rows carry the
        // selected currency id.
        transCollector.add(new DiyTotalRow(costDetailRptParam,ctx));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        // DealResultRow sorts the final rows by period, by cost object and cost center when shown,
        // and then by orderby.
        transCollector.add(new DealResultRow(ctx));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        IReportDataHandle.super.handleBigtableCols(repoColFilter, ctx);
    }
    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");
        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();

            // Hidden columns remain in the data, so grouping and sorting on them still work.
            if (hideProps.contains(fieldKey)) {
                repCol.setHide(true);
            }

            // Quantity takes its measure unit from the subunit column and amount takes its
            // currency from the currency column, which is why currency is always kept as a key
            // column.
            if ("qty".equals(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setHideSingleColumnRow(false);
                repCol.setFieldType("qty");
                repCol.setMeasureUnitField("subunit");
                repCol.setNoDisplayScaleZero(false);
            }

            if ("amount".equals(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("amount");
                repCol.setHideSingleColumnRow(false);
                repCol.setNoDisplayScaleZero(false);
                repCol.setCurrencyField("currency");
            }
        }
        return cols;
    }
}
