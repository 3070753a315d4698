/*
 * Drives the filter panel of a report form. It narrows the cost type, material and period pickers,
 * opens a modal editor for "mullot", checks required fields and logs each query. The selected cost
 * type is the shared state. The material and period pickers refuse to open without it.
 * setCurrencyAndPeriod copies its currency and, from its type and period-update setting, shows
 * either the query period or the query date. afterBindData and propertyChanged both route through
 * setCurrencyAndPeriod, so currency and the period/date fields track the cost type on load and on
 * every change.
 */
package kd.macc.cad.report.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostBomHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 物料上查标准成本报表
 */
public class MatStdCostUpRptPlugin extends AbstractReportFormPlugin {
    /**
     * Obtained once for each plugin instance and used only by afterQuery to record queries.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Key of the cost type field, used by the listeners, setCurrencyAndPeriod and the
     * propertyChanged switch.
     */
    private static final String PROP_COSTTYPE = "costtype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //成本类型
        BasedataEdit costtype = (BasedataEdit)this.getControl(PROP_COSTTYPE);
        // Limits the cost type picker to the app-based filter, excluding
        // CommonConstant.ACA_COST_TYPE_ID and adding getCtrlBaseDataFilter's condition when it is
        // not null.
        costtype.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(getView());
            filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });

        // "mullot" is registered for clicks so that click can open the text editor for it.
        this.addClickListeners(new String[]{"mullot"});
        // 物料
        BasedataEdit material = (BasedataEdit)this.getControl("material");
        // With no cost type chosen, the material picker shows a tip and is cancelled, since its
        // filter is built from the cost type id.
        material.addBeforeF7SelectListener(evt -> {
            DynamicObject costType = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
            if (costType == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6210\u672c\u7c7b\u578b\u201d\u3002", "MatStdCostUpRptPlugin_0", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();

            Long costTypeId = costType.getLong("id");
            //构造对物料的过滤
            List<QFilter> qFilters = filterParameter.getQFilters();
            // Appended to the picker's existing QFilters, keeping any conditions already present.
            QFilter materialFilterByCost = CostBomHelper.getMaterialFilterByCostType(costTypeId);
            qFilters.add(materialFilterByCost);
        });
        // 查询期间
        BasedataEdit queryPeriod = (BasedataEdit)this.getControl("queryperiod");
        // The period picker is cancelled without a message when the cost type is empty; otherwise
        // it shows only that cost type's report periods.
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject dyCostType = (DynamicObject)getModel().getValue(PROP_COSTTYPE);
            if (dyCostType == null) {
                evt.setCancel(true);
                return;
            }
            filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
        });
    }

    //所有必填项控制
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Unlike the query filter, the model's data entity is the source here. A missing cost type
        // or empty material collection throws KDBizException and aborts the query.
        DynamicObject costtype = getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype == null) {
            throw new KDBizException(
                ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6210\u672c\u7c7b\u578b\u201d\u3002", "MatStdCostUpRptPlugin_1", "macc-cad-report"));
        }
        DynamicObjectCollection materials = getModel().getDataEntity().getDynamicObjectCollection("material");
        if (materials == null || materials.size() <= 0) {
            throw new KDBizException(
                ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7269\u6599", "MatStdCostUpRptPlugin_2", "macc-cad-report"));
        }
        // Calculating cost types also need the field chosen by isUpdateByPeriod: TRUE needs
        // queryperiod, FALSE needs searchdate, and null needs neither. A gap shows a tip and
        // returns false.
        if(CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))){
            Long costTypeId = costtype.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            if(Boolean.TRUE.equals(isUpdateByPeriod)){
                if(getModel().getValue("queryperiod") == null){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u67e5\u8be2\u671f\u95f4\u201d\u3002", "MatStdCostUpRptPlugin_3", "macc-cad-report"));
                    return false;
                }
            }else if(Boolean.FALSE.equals(isUpdateByPeriod)){
                if(getModel().getValue("searchdate") == null){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u67e5\u8be2\u65e5\u671f\u201d\u3002", "MatStdCostUpRptPlugin_4", "macc-cad-report"));
                    return false;
                }
            }
        }


        // Own checks passed; the base class decides the rest.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Every clicked TextEdit opens the editor, and its key serves as the callback action id.
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit)source;
            String key = textEdit.getKey();// 批号
            showStoragebillnos(key);
        }
    }

    /**
     * 批号文本框弹出界面
     *
     * @param actionId
     */
    private void showStoragebillnos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        // Opens "sca_billnos" modal in edit mode with the field's value as "params", under this
        // view's parent form id. The field key as action id lets closedCallBack write back to the
        // same field.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        String parentPageId = view.getFormShowParameter().getParentFormId();
        parameter.setParentFormId(parentPageId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("\u6279\u53f7", "MatStdCostUpRptPlugin_7", "macc-cad-report"));
        // 设置回调函数
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();// 获得调用标识
        Object returnDataObj = closedCallBackEvent.getReturnData();// 获得返回值，返回值存在即赋值
        // Only a Map result whose operateType is "btnok" updates the field; cancelling or closing
        // otherwise keeps the old value.
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>)returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                // Newline-separated input becomes comma-separated. For example, "B1\nB2\nB3" is
                // stored as "B1,B2,B3".
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //币别
        setCurrencyAndPeriod();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyname = e.getProperty().getName();
        switch (propertyname) {
            //根据成本类型，给币别、查询期间赋值
            case PROP_COSTTYPE:
                // Any cost type change, including clearing it, refreshes currency and the
                // period/date fields.
                setCurrencyAndPeriod();
                break;
            default:
                break;
        }
    }

    private void setCurrencyAndPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costType = dataEntity.getDynamicObject(PROP_COSTTYPE);
        // The currency id is taken through "currency.id" only when a cost type exists; otherwise
        // the currency is cleared. The view is then refreshed for that field.
        getModel().setValue("currency",costType== null? null:costType.getLong("currency.id"));
        getView().updateView("currency");
        // No cost type, or a simulated one, hides both the period and the date, drops their
        // must-input flag and clears them.
        if(costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))){
            setQueryVisible(Boolean.FALSE,Boolean.FALSE,null);
        }else{
            Long costTypeId = costType.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            // Unboxing in the negation requires isUpdateByPeriod to be non-null here. For example,
            // FALSE shows and requires the date and hides the period.
            setQueryVisible(!isUpdateByPeriod,isUpdateByPeriod,costTypeId);
        }
    }

    /**
     * Expects opposite flags or two FALSE flags. costTypeId matters only when the period is shown.
     */
    private void setQueryVisible(Boolean isDateShow,Boolean isPeriodShow,Long costTypeId){
        getView().setVisible(isPeriodShow, "queryperiod");
        BasedataEdit queryPeriod = (BasedataEdit)this.getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        //设置默认期间
        if(Boolean.TRUE.equals(isPeriodShow)){
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            // Defaults the period to the first id returned for the cost type. With no periods it
            // stays null, so the user must pick one before verifyQuery passes.
            getModel().setValue("queryperiod",periodIds.isEmpty() ? null:periodIds.get(0));
        }else{
            getModel().setValue("queryperiod",null);
        }

        getView().setVisible(isDateShow, "searchdate");
        DateTimeEdit queryDate = (DateTimeEdit)this.getControl("searchdate");
        queryDate.setMustInput(isDateShow);
        // A visible date defaults to TimeServiceHelper.now(); a hidden date is set to null.
        getModel().setValue("searchdate",Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now():null);
    }

    /**
     * 记录日志
     *
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Each query writes one log entry under "cad_matstdcostup" with the current app number;
        // mulauxpty is then cleared to an empty string.
        String opType = ResManager.loadKDString("\u67e5\u8be2", "MatStdCostUpRptPlugin_5", "macc-cad-report");
        String checkType = ResManager.loadKDString("\u7269\u6599\u4e0a\u67e5\u6807\u51c6\u6210\u672c", "MatStdCostUpRptPlugin_6", "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matstdcostup",
            AppIdHelper.getCurAppNum(getView()));
        //清除辅助属性查询条件值
        getModel().setValue("mulauxpty", "");
    }

}
