/*
 * Prepares the cost-update detail report. setupCtx first backfills target cost types on cost
 * element update records, then reads the report parameter and adds filters built from it to the
 * context's fixed filters. buildShowColumn renames five captions, formats the three price columns,
 * and hides helper columns; element columns are also hidden unless detail is requested. The
 * parameter read in setupCtx is shared state: buildShowColumn, getFixedFilter and both registered
 * transforms use it, so setupCtx has to run before any of them.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 运行时过滤器
 *
 */
public class CostInfoRptSourceCf implements IReportDataHandle {

    private final Log logger = LogFactory.getLog(CostInfoRptSourceCf.class);

    /**
     * Report parameter assigned in setupCtx and null until then; the transforms registered below
     * receive this same instance.
     */
    private CostInfoRptParam param;

    @Override
    public void setupCtx(ReportDataCtx ctx) {
        // Runs before the parameter is read because it does not use it. It saves target cost types
        // on cad_costupdateestablished records before the report query, so those records can match
        // the targetcosttype filter built below.
        setTarCostType();
        logger.info("开始设置上下文");
        this.param = (CostInfoRptParam) ctx.getParam(CostInfoRptParam.class.getName());
        ctx.setShowBlockEntity(false);
        List<QFilter> fixedFs = ctx.getFixedFs();
        // A missing filter list is replaced by the built list; an existing one keeps its entries
        // and gets the new filters appended.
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
            // Every column must be a ReportColumn, or this cast throws.
            ReportColumn repCol = (ReportColumn)iterator.next();
            // Captions are compared in the current locale. Each of the five checks below swaps one
            // loaded caption for another loaded string, and a column that matches none keeps its
            // caption.
            String caption = repCol.getCaption().getLocaleValue();
            if (ResManager.loadKDString("成本要素.编码", "CostInfoRptSourceCf_0", "macc-cad-report", new Object[0]).equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本要素编码", "CostInfoRptSourceCf_1", "macc-cad-report", new Object[0])));
            }
            if (ResManager.loadKDString("成本子要素.编码", "CostInfoRptSourceCf_2", "macc-cad-report", new Object[0]).equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本子要素编码", "CostInfoRptSourceCf_10", "macc-cad-report", new Object[0])));
            }
            if (ResManager.loadKDString("成本要素.名称", "CostInfoRptSourceCf_4", "macc-cad-report", new Object[0]).equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本要素名称", "CostInfoRptSourceCf_5", "macc-cad-report", new Object[0])));
            }
            if (ResManager.loadKDString("成本子要素.名称", "CostInfoRptSourceCf_6", "macc-cad-report", new Object[0]).equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("成本子要素名称", "CostInfoRptSourceCf_7", "macc-cad-report", new Object[0])));
            }
            if (ResManager.loadKDString("成本更新单单据编号", "CostInfoRptSourceCf_8", "macc-cad-report", new Object[0]).equals(caption)) {
                repCol.setCaption(new LocaleString(ResManager.loadKDString("更新申请单单据编号", "CostInfoRptSourceCf_9", "macc-cad-report", new Object[0])));
            }
            // Price columns take their scale from the parameter's price precision and their
            // currency from each row's currency field. linetype, establishednumber, element and
            // subelement are hidden whatever the detail setting.
            switch (repCol.getFieldKey()) {
                case "oldprice":
                case "newprice":
                case "diffprice":
                    repCol.setFieldType("price");
                    // 0值是否保留
                    repCol.setZeroShow(true);
                    // 小数点后为0是否显示
                    repCol.setNoDisplayScaleZero(false);
                    repCol.setCurrencyField("currency");
                    repCol.setScale(this.param.getCurrencyPricePrecision());
                    break;
                case "linetype":
                    repCol.setHide(Boolean.TRUE);
                    break;
                case "establishednumber":
                    repCol.setHide(Boolean.TRUE);
                    break;
                case "element":
                    repCol.setHide(Boolean.TRUE);
                    break;
                case "subelement":
                    repCol.setHide(Boolean.TRUE);
                    break;
                default:
                    // With detail off, any other key containing element is hidden; this test also
                    // matches every key that contains subelement.
                    if(!param.isShowDetail() && (repCol.getFieldKey().contains("subelement") || repCol.getFieldKey().contains("element"))){
                        repCol.setHide(true);
                    }
                    break;
            }
        }
        return cols;
    }

    @Override
    public void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
        // The subtotal transform gets the same parameter instance, since it filters and maps rows
        // by the selected materials, codes, track numbers and update ids.
        transCollector.add(new CostInfoRptSumRow(param));
    }

    @Override
    public void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
        transCollector.add(new CostInfoResultRow(param));
    }

    /**
     * 获取过滤条件
     */
    private List<QFilter> getFixedFilter(){
        // Each filter is added only when its parameter value is non-empty, except targetcosttype,
        // which is added whenever no established numbers were resolved.
        List<QFilter> filters = new ArrayList<>(16);
        // 来源成本类型过滤
        if (!CadEmptyUtils.isEmpty(this.param.getSrcCostTypeId())) {
            filters.add(new QFilter("srccosttype", "=", this.param.getSrcCostTypeId()));
        }
        // 成本要素更新申请单编号
        List<String> establishedNumbers = new ArrayList<>(16);
        // 成本更新申请单过滤
        List<Long> updateBillIds = this.param.getUpdateBillIds();
        // Selected update bill ids resolve in two steps: first their updatebillid on
        // cad_costupdatenew, then the billno of the cad_costupdateestablished records with those
        // ids. Example: bills 11 and 12 that both point at record 101 with billno B1 give the
        // filter establishednumber in [B1].
        if (!CadEmptyUtils.isEmpty(updateBillIds)) {
            // 查询获取主键Id
            List<Long> ids = new ArrayList<>(updateBillIds.size());
            DynamicObjectCollection updateBills = QueryServiceHelper.query("cad_costupdatenew",
                "updatebillid",
                new QFilter[]{new QFilter("id", "in", updateBillIds)});
            for (DynamicObject updateBill : updateBills) {
                Long updateBillId = updateBill.getLong("updatebillid");
                // Bills with an empty updatebillid are skipped, so they contribute no number.
                if (CadEmptyUtils.isEmpty(updateBillId)) {
                    continue;
                }
                ids.add(updateBillId);
            }
            if (!CadEmptyUtils.isEmpty(ids)) {
                DynamicObjectCollection establisheds = QueryServiceHelper.query(
                    "cad_costupdateestablished", "billno", new QFilter[] {new QFilter("id", "in", ids)});
                establisheds.forEach(p -> establishedNumbers.add(p.getString("billno")));
                filters.add(new QFilter("establishednumber", "in", establishedNumbers));
            }else {
                // When no selected bill links to a record, this equality filter takes the place of
                // the in-filter, and establishedNumbers stays empty.
                filters.add(new QFilter("establishednumber", "=", "0"));
            }
        }

        // 成本要素更新申请单
        if (CadEmptyUtils.isEmpty(establishedNumbers)) {
            // The list is empty when no bills were selected, none resolved, or the resolved
            // records returned no billno. Only then does the target cost type filter apply, so a
            // resolved bill selection replaces it.
            filters.add(new QFilter("targetcosttype", "in", this.param.getTargetCostTypeIds()));
        }
        // 物料过滤
        List<Long> matIds = this.param.getMatIds();
        if (!CadEmptyUtils.isEmpty(matIds)) {
            filters.add(new QFilter("material", "in", matIds));
        }
        // 跟踪号过滤
        List<Long> trackNumbers = this.param.getTrackNumbers();
        if (!CadEmptyUtils.isEmpty(trackNumbers)) {
            // Track numbers and configured codes arrive as ids, but the filter compares the field
            // with the values getNumberByIds returns for those ids.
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
        // 生效时间开始日期过滤
        Date startTime = this.param.getStartTime();
        if (startTime != null) {
            // Both effective-time bounds are inclusive, and either may be given without the other.
            filters.add(new QFilter("effecttime", ">=", startTime));
        }
        // 生效时间结束日期过滤
        Date endTime = this.param.getEndTime();
        if (endTime != null) {
            filters.add(new QFilter("effecttime", "<=", endTime));
        }
        return filters;
    }

    /**
     * 设置目标成本类型
     */
    private void setTarCostType(){
        // Backfill pass: established records with targetcosttype 0 take the target cost type of an
        // update bill that has updatestatus Y and an updatebillid equal to the record id. Only the
        // records that change are saved.
        QFilter[] filters = new QFilter[] {new QFilter("targetcosttype", "=", 0L)};
        DynamicObject[] establishs = BusinessDataServiceHelper.load(
            "cad_costupdateestablished", "id,targetcosttype", filters);
        if(CadEmptyUtils.isEmpty(establishs)){
            return;
        }
        // 待更新的成本要素更新单Id
        Set<Long> establishIds = new HashSet<>(establishs.length);
        for (DynamicObject establish : establishs) {
            establishIds.add(establish.getLong("id"));
        }
        // 已更新的成本更新申请单
        filters = new QFilter[]{
            new QFilter("updatestatus", "=", "Y"),
            new QFilter("updatebillid", "in", establishIds)};
        // 查询更新申请单
        DynamicObjectCollection costUpdates = QueryServiceHelper.query("cad_costupdatenew",
            "targetcosttype,updatebillid",
            filters);
        if (CadEmptyUtils.isEmpty(costUpdates)) {
            return;
        }
        // 封装要更新的数据
        Map<Long, Long> idAndCostType = new HashMap<>(costUpdates.size());
        // If several updated bills share one updatebillid, the one iterated last wins the map
        // entry.
        for (DynamicObject costUpdate : costUpdates) {
            idAndCostType.put(costUpdate.getLong("updatebillid"),
                costUpdate.getLong("targetcosttype"));
        }
        // 获取需要更新的成本要素更新单
        List<DynamicObject> establisheds = new ArrayList<>(establishs.length);
        for (DynamicObject establish : establishs) {
            // Example: record 101, matched by a bill with updatebillid 101 and targetcosttype 7,
            // is set to 7 and queued; record 102 with no updated bill stays 0 and is not saved.
            Long tarCostTypeId = idAndCostType.get(establish.getLong("id"));
            if (!CadEmptyUtils.isEmpty(tarCostTypeId)) {
                establish.set("targetcosttype", tarCostTypeId);
                establisheds.add(establish);
            }
        }
        // Saves only when at least one record changed, using a single update call for all of them.
        if (!CadEmptyUtils.isEmpty(establisheds)) {
            SaveServiceHelper.update(establisheds.toArray(new DynamicObject[]{}));
        }
    }
}
