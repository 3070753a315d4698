/*
 * Acts as the data handler for the plan resource rate report within the scmc report template.
 * setupCtx stores the parameter and registers the grouping keys, and the later callbacks read
 * rptParam without null checks. modifyBlocks narrows each source block by org, cost account,
 * optional id sets and periods. Plan-rate blocks are filtered on plan periods and scheme, and
 * other blocks on allocation periods and beneficiary cost center. After the union,
 * PlanResourceRptHandleRow processes the rows, PlanResourceResultRow sorts the result, and
 * buildShowColumn drops raw id columns from the grouping keys and the visible columns.
 */
package kd.macc.cad.report.queryplugin.planresourceratecal;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class PlanResourceRateCalRptSourceCf implements IReportDataHandle {
    private final Log logger = LogFactory.getLog(PlanResourceRateCalRptSourceCf.class);
    private PlanResourceRateCalRptParam rptParam;
    /**
     * Period number columns that are hidden, not removed, when calcMethod is SUMMARY.
     */
    private static final List<String> hideProps = Lists.newArrayList("periodnumber", "planperiodnumber");

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        logger.info("开始设置上下文");
        // The parameter is looked up by the class's fully qualified name; later callbacks use
        // rptParam directly, so it must be present under that key.
        this.rptParam = (PlanResourceRateCalRptParam) ctx.getParam(PlanResourceRateCalRptParam.class.getName());
        setShowKeys(ctx);
        ctx.setShowBlockEntity(false);
    }

    private void setShowKeys(ReportDataCtx ctx){
        // 设置显示主键，可以实现合计行是基于此分组处理
        Set<String> showKeyCols = ctx.getShowKeyCols();
        // Ids, numbers and names are all registered; buildShowColumn later removes the id keys,
        // which leaves grouping on the number and name columns.
        showKeyCols.add("costcenter");
        showKeyCols.add("costcenternumber");
        showKeyCols.add("costcentername");
        showKeyCols.add("planperiod");
        showKeyCols.add("period");
        showKeyCols.add("costdriver");
        showKeyCols.add("manuorg");
        showKeyCols.add("manuorgnumber");
        showKeyCols.add("manuorgname");

        showKeyCols.add("element");
        showKeyCols.add("elementnumber");
        showKeyCols.add("elementname");
        showKeyCols.add("subelement");
        showKeyCols.add("subelementnumber");
        showKeyCols.add("subelementname");
        showKeyCols.add("resource");
        showKeyCols.add("resourcenumber");
        showKeyCols.add("resourcename");
        showKeyCols.add("mulresource");
    }

    @Override
    public void modifyBlocks(List<SrcBlockConf> blockCollector, ReportDataCtx ctx) {
        logger.info("修改固定数据块");
        Iterator<SrcBlockConf> selectBlockOr = blockCollector.iterator();
        while (selectBlockOr.hasNext()) {
            SrcBlockConf blockConf = selectBlockOr.next();
            QFilter dataFs = blockConf.getDataFs();
            // 数据块无条件时，以恒真条件为基础追加过滤
            if (dataFs == null) {
                dataFs = new QFilter("1", QCP.equals, 1);
            }
            // Always added, even when org or cost account is still the default 0L.
            dataFs.and(new QFilter("org", QCP.equals, rptParam.getOrg()));
            dataFs.and(new QFilter("costaccount", QCP.equals, rptParam.getCostAccountId()));
            // An optional filter, added only when the set is non-empty; a null or empty set leaves
            // that dimension unfiltered.
            if (rptParam.getManuOrgIds() != null && rptParam.getManuOrgIds().size() > 0) {
                dataFs.and(new QFilter("manuorg", QCP.in, rptParam.getManuOrgIds()));
            }
            if (rptParam.getSubElementIds() != null && rptParam.getSubElementIds().size() > 0) {
                dataFs.and(new QFilter("subelement", QCP.in, rptParam.getSubElementIds()));
            }
            String srcEntity = blockConf.getSrcEntity();
            // Plan-rate rows carry the cost center in costcenter and use plan-year periods plus
            // the scheme; every other block uses benefcostcenter and the allocation-year periods.
            if ("cad_resourcplanrate".equals(srcEntity)) {
                if(rptParam.getCostCenterIds() != null && rptParam.getCostCenterIds().size() >0) {
                    dataFs.and(new QFilter("costcenter", QCP.in, rptParam.getCostCenterIds()));
                }
                dataFs.and(new QFilter("period", QCP.in, rptParam.getPlanPeriodIds()));
                dataFs.and(new QFilter("planscheme", QCP.equals, rptParam.getPlanScheme()));

            } else {
                if(rptParam.getCostCenterIds() != null && rptParam.getCostCenterIds().size() >0) {
                    dataFs.and(new QFilter("benefcostcenter", QCP.in, rptParam.getCostCenterIds()));
                }
                dataFs.and(new QFilter("period", QCP.in, rptParam.getPeriodIds()));
            }
            // Relies on the and calls above extending the block's own filter object when one
            // already exists, so only a freshly built filter is stored back.
            if (blockConf.getDataFs() == null) {
                blockConf.setDataFs(dataFs);
            }
        }
    }

    @Override
    public void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // Merged rows from all blocks go through PlanResourceRptHandleRow, which gets both the
        // parameter and the context.
        transCollector.add(new PlanResourceRptHandleRow(rptParam, ctx));
        logger.info("transFormAfterUnion多个数据块union完成后执行，处理数据块");
    }

    @Override
    public void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterGroup，数据分组后处理");
        logger.info("成本分析综合表分组字段：{}", ctx.getShowKeyCols());
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        logger.info("transFormAfterAddSumRow，合计行处理");
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new PlanResourceResultRow(rptParam));
    }

    @Override
    public void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
        // Delegates to the interface's default behaviour unchanged.
        IReportDataHandle.super.handleBigtableCols(repoColFilter, ctx);
    }

    @Override
    public List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
        logger.info("展示列调整开始");
        // Raw id, amount, qty, cost driver and mulresource columns; the keys that overlap with
        // setShowKeys are dropped here from both the grouping keys and the columns.
        List<String> removeProps = Lists.newArrayList("costcenter", "manuorg", "element", "subelement",
                "resource", "planperiod", "period", "amount", "qty", "costdriver", "mulresource");

        // 从显示主键中移除不展示的字段
        Set<String> showKeyCols = ctx.getShowKeyCols();
        removeProps.forEach(showKeyCols::remove);

        Iterator<AbstractReportColumn> iterator = cols.iterator();
        while (iterator.hasNext()) {
            // The cast assumes every column is a ReportColumn; any other AbstractReportColumn
            // subtype would throw ClassCastException.
            ReportColumn repCol = (ReportColumn) iterator.next();
            String fieldKey = repCol.getFieldKey();
            // For example, with SUMMARY the periodnumber and planperiodnumber columns stay in the
            // result but are hidden.
            if(rptParam.getCalcMethod().equals("SUMMARY") && hideProps.contains(fieldKey)){
                repCol.setHide(true);
            }
            if (removeProps.contains(fieldKey)) {
                iterator.remove();
            }
            // The two rate columns are formatted with the qty field type, with the zero-show and
            // no-display-scale-zero flags set to false.
            if ("planrate".equals(fieldKey) || "rate".equals(fieldKey)) {
                repCol.setZeroShow(false);
                repCol.setFieldType("qty");
                repCol.setNoDisplayScaleZero(false);
            }
        }
        return cols;
    }
}
