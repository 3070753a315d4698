/*
 * Drives the filter panel of a report form. It narrows the cost type, material and period pickers,
 * opens a modal text editor for the "mullot" field, checks the query before it runs and logs it
 * afterwards. The selected cost type is the state everything depends on. The material and period
 * pickers will not open without it. Changing it clears the materials and refills the currency. Its
 * type and period-update setting decide, through dealQueryPeriod, whether the query period or the
 * query date is shown and required. afterBindData and propertyChanged both call dealQueryPeriod,
 * so the panel matches the cost type on load and after each change.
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
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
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

public class MatStdCostDownRptPlugin extends AbstractReportFormPlugin {
    /**
     * Fetched once for each plugin instance; afterQuery hands it to WriteLogUtils for every query
     * that completes.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    /**
     * Field key shared by the picker listeners, dealQueryPeriod and the propertyChanged switch.
     */
    private static final String PROP_COSTTYPE = "costtype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers "mullot" for clicks; click relies on this to open the text editor for that
        // field.
        this.addClickListeners(new String[]{"mullot"});
        BasedataEdit costtype = (BasedataEdit)this.getControl(PROP_COSTTYPE);
        // Before the cost type picker opens, its list is limited to the app-based cost type
        // filter, minus CommonConstant.ACA_COST_TYPE_ID, and also to getCtrlBaseDataFilter's
        // condition when that condition is not null.
        costtype.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(getView());
            filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            // Replaces the picker's list filter with the combined condition built above.
            filterParameter.setFilter(filter);
        });

        // 物料
        MulBasedataEdit materials = (MulBasedataEdit)this.getControl("materials");
        // Without a cost type the material picker shows a tip and is cancelled, because its filter
        // needs a cost type id.
        materials.addBeforeF7SelectListener(evt -> {
            DynamicObject costType = this.getModel().getDataEntity().getDynamicObject(PROP_COSTTYPE);
            if (costType == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6210\u672c\u7c7b\u578b\u201d\u3002", "MatStdCostDownRptPlugin_0", "macc-cad-report"));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();

            Long costTypeId = costType.getLong("id");
            //构造对物料的过滤
            List<QFilter> qFilters = filterParameter.getQFilters();
            // The filter is added to the list returned by getQFilters, not set in place of it, so
            // conditions already on the picker stay in force.
            QFilter materialFilterByCost = CostBomHelper.getMaterialFilterByCostType(costTypeId);
            qFilters.add(materialFilterByCost);
        });
        // 查询期间
        BasedataEdit queryPeriod = (BasedataEdit)this.getControl("queryperiod");
        // The period picker is cancelled silently when no cost type is chosen; otherwise it is
        // limited to the report periods of that cost type.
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

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Any clicked TextEdit opens the editor; its field key becomes the action id that routes
        // the result back.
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
        // The "sca_billnos" form opens modal and in edit mode, seeded with the field's current
        // value as custom param "params". The field key is both the target key and the callback
        // action id.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        // The parent form id is taken from this view's own show parameter, so the editor is hung
        // under the same parent.
        String parentPageId = view.getFormShowParameter().getParentFormId();
        parameter.setParentFormId(parentPageId);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("\u6279\u53f7", "MatStdCostDownRptPlugin_7", "macc-cad-report"));
        // 设置回调函数
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();// 获得调用标识
        Object returnDataObj = closedCallBackEvent.getReturnData();// 获得返回值，返回值存在即赋值
        // The field is written only when the editor returns a Map whose operateType is "btnok";
        // any other close leaves it unchanged.
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>)returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                // Line breaks become commas. For example, content "L01\nL02" is stored in the
                // field as "L01,L02".
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        }
    }

    //所有必填项控制
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Cost type and materials are read from the query filter. When either is missing the query
        // is aborted with a KDBizException, not a false return.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject costtype = filter.getDynamicObject("costtype");
        if (costtype == null) {
            throw new KDBizException(
                ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u6210\u672c\u7c7b\u578b\u201d\u3002", "MatStdCostDownRptPlugin_1", "macc-cad-report"));
        }
        DynamicObjectCollection materials = filter.getDynamicObjectCollection("materials");
        if (materials == null || materials.size() <= 0) {
            throw new KDBizException(
                ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7269\u6599", "MatStdCostDownRptPlugin_2", "macc-cad-report"));
        }
        // Only calculating cost types need the extra field. isUpdateByPeriod picks which one: TRUE
        // requires queryperiod, FALSE requires searchdate, and null requires neither. These gaps
        // show a tip and return false instead of throwing.
        if(CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))){
            Long costTypeId = costtype.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            if(Boolean.TRUE.equals(isUpdateByPeriod)){
                if(getModel().getValue("queryperiod") == null){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u67e5\u8be2\u671f\u95f4\u201d\u3002", "MatStdCostDownRptPlugin_3", "macc-cad-report"));
                    return false;
                }
            }else if(Boolean.FALSE.equals(isUpdateByPeriod)){
                if(getModel().getValue("searchdate") == null){
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u67e5\u8be2\u65e5\u671f\u201d\u3002", "MatStdCostDownRptPlugin_4", "macc-cad-report"));
                    return false;
                }
            }
        }


        // All checks here passed; the base class still has the final say.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Once data is bound, the period and date fields are set up for whatever cost type the
        // form opened with.
        dealQueryPeriod();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        // Reads only the first entry of the change set, so this expects at least one change.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propertyname) {
            case PROP_COSTTYPE:
                // Materials are cleared because their picker filter depends on the cost type.
                // Currency is cleared first, so removing the cost type leaves it empty.
                this.getModel().setValue("materials", null);
                getModel().setValue("currency", null);
                if(newValue != null){
                    // The new cost type's currency primary key is read as a Long, so this branch
                    // needs the cost type to carry a currency.
                    Long currency = (Long)((DynamicObject)newValue).getDynamicObject("currency").getPkValue();
                    this.getModel().setValue("currency", currency);
                }
                // Runs after the model already holds the new cost type, which dealQueryPeriod
                // reads back.
                dealQueryPeriod();
                break;
            default:
                break;
        }
    }

    /**
     * 记录日志
     *
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        // Writes one operation log per query under entity key "cad_matstdcostdown" and the current
        // app number.
        String opType = ResManager.loadKDString("\u67e5\u8be2", "MatStdCostDownRptPlugin_5", "macc-cad-report");
        String checkType = ResManager.loadKDString("\u7269\u6599\u4e0b\u67e5\u6807\u51c6\u6210\u672c", "MatStdCostDownRptPlugin_6", "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matstdcostdown",
            AppIdHelper.getCurAppNum(this.getView()));
        //清除辅助属性查询条件值
        getModel().setValue("mulauxpty", "");
    }

    /**
     * 查询期间与查询日期的显示控制
     */
    private void dealQueryPeriod(){
        DynamicObject costType = (DynamicObject)getModel().getValue(PROP_COSTTYPE);
        // With no cost type, or a simulated one, both the period and the date are hidden, made
        // optional and cleared.
        if(costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))){
            setQueryVisible(Boolean.FALSE,Boolean.FALSE,null);
        }else{
            Long costTypeId = costType.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            // The negation unboxes isUpdateByPeriod, so this branch expects a non-null result. For
            // example, TRUE shows and requires the period and hides the date, while FALSE does the
            // reverse.
            setQueryVisible(!isUpdateByPeriod,isUpdateByPeriod,costTypeId);
        }
    }

    /**
     * The two flags are opposites or both FALSE. costTypeId is only used when the period is shown.
     */
    private void setQueryVisible(Boolean isDateShow,Boolean isPeriodShow,Long costTypeId){
        getView().setVisible(isPeriodShow, "queryperiod");
        BasedataEdit queryPeriod = (BasedataEdit)this.getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        //设置默认期间
        if(Boolean.TRUE.equals(isPeriodShow)){
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            // The first id from getPeriodIds becomes the default period. An empty list leaves the
            // required period blank until the user picks one.
            getModel().setValue("queryperiod",periodIds.isEmpty() ? null:periodIds.get(0));
        }else{
            getModel().setValue("queryperiod",null);
        }

        getView().setVisible(isDateShow, "searchdate");
        DateTimeEdit queryDate = (DateTimeEdit)this.getControl("searchdate");
        queryDate.setMustInput(isDateShow);
        // A shown date defaults to TimeServiceHelper.now(); a hidden one is cleared, just like the
        // period.
        getModel().setValue("searchdate",Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now():null);
    }
}
