/*
 * Drives the query form of a material cost BOM report, checking the filter fields before a query
 * runs and keeping them consistent as the user edits them. Selection dialogs for cost type,
 * materials, version and query period are narrowed by listeners that read the cost type and
 * material already on the form. Changing the cost type or material switches the version, auxiliary
 * property, period and date fields on or off and clears stale values. The lot-number text field
 * round-trips through a modal form whose returned text is written back. After each query the
 * operation is logged.
 */
package kd.macc.cad.report.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostBomHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.WriteLogUtils;

public class MatCostBomRpt extends AbstractReportFormPlugin {
    /**
     * Log service handed to WriteLogUtils in afterQuery, so every completed query is recorded.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    private static final String PROP_COSTTYPE = "costtype";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cost type picker lists only types the current app may see, never the one whose id is
        // CommonConstant.ACA_COST_TYPE_ID, and is further limited by the base-data control filter
        // when the helper returns one.
        BasedataEdit costtype = (BasedataEdit) this.getControl("costtype");
        costtype.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if (baseDataFilter != null) {
                filter.and(baseDataFilter);
            }
            filterParameter.setFilter(filter);
        });

        // A click on mullot reaches click(), which opens the lot-number dialog for that field.
        this.addClickListeners("mullot");

        BasedataEdit materials = (BasedataEdit) this.getControl("materials");
        // Materials can only be chosen after a cost type; without one the picker is cancelled with
        // a tip, otherwise its list is limited to materials valid for that cost type.
        materials.addBeforeF7SelectListener(evt -> {
            DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
            if (costType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "MatCostBomRpt_0", "macc-cad-report", new Object[0]));
                evt.setCancel(true);
            } else {
                ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                Long costTypeId = costType.getLong("id");
                List<QFilter> qFilters = filterParameter.getQFilters();
                qFilters.add(CostBomHelper.getMaterialFilterByCostType(costTypeId));
            }
        });
        BasedataEdit matVer = (BasedataEdit) this.getControl("version");
        // The version list's filters are replaced rather than added to, so with no single material
        // selected the list carries no filter at all.
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = ((ListShowParameter) evt.getFormShowParameter());
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
            if (material != null) {
                filters.add(new QFilter("material", "=", material.getPkValue()));
            }
            filterParameter.setQFilters(filters);
        });
        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        // Periods depend on the cost type, so the picker is cancelled without a message when none
        // is set.
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = ((ListShowParameter) evt.getFormShowParameter());
            ListFilterParameter filterParameter = param.getListFilterParameter();
            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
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
        // Only TextEdit controls are handled; the key of the clicked field becomes the action id
        // of the dialog it opens.
        if (!(source instanceof TextEdit)) {
            return;
        }
        TextEdit textEdit = (TextEdit) source;
        String key = textEdit.getKey();
        showStoragebillnos(key);
    }

    /**
     * Opens the modal lot-number form with the field's current text as the "params" custom
     * parameter, and uses the field key as the callback action id so closedCallBack knows which
     * field to fill.
     */
    private void showStoragebillnos(String actionId) {
        IFormView view = this.getView();
        Object value = this.getModel().getValue(actionId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(actionId);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("params", value);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("sca_billnos");
        parameter.setCaption(ResManager.loadKDString("批号", "MatCostBomRpt_8", "macc-cad-report", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // Only a map returned with operateType "btnok" updates the field; other closes leave it
        // unchanged. The dialog returns one lot per line, so "L1\nL2" is stored as "L1,L2".
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // 设置过滤项`辅助属性`的值
        FilterItemInfo auxPropFilterItem = queryParam.getFilter().getFilterItem("auxprop");
        // The auxprop filter item gets the primary key of the selected auxiliary property; with
        // none selected the item keeps whatever value it already had.
        if (this.getModel().getDataEntity().getDynamicObject("auxprop") != null) {
            DynamicObject auxProp = this.getModel().getDataEntity().getDynamicObject("auxprop");
            auxPropFilterItem.setValue(auxProp.getPkValue());
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "MatCostBomRpt_1", "macc-cad-report", new Object[0]);
        String checkType = ResManager.loadKDString("物料全查标准成本", "MatCostBomRpt_2", "macc-cad-report", new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, "cad_matcostbom", AppIdHelper.getCurAppNum(this.getView()));
    }

    /**
     * Checks run in a fixed order and stop at the first failure with a tip: cost type, at least
     * one material, then the rules for a single material, then period or date for calculating cost
     * types. Only when all pass is the base check consulted.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
        DynamicObject material = this.getModel().getDataEntity().getDynamicObject("material");
        if (costtype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "MatCostBomRpt_0", "macc-cad-report", new Object[0]));
            return false;
        }
        DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("materials");
        if (materials == null || materials.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择物料。", "MatCostBomRpt_3", "macc-cad-report", new Object[0]));
            return false;
        }
        // The auxiliary property and version rules apply only when one material is set in the
        // material field, which removeUseVerOrAuxptyMat does when exactly one material remains.
        if (material != null) {
            // 辅助属性
            boolean isUseAuxpty = material.getBoolean("isuseauxpty");
            DynamicObject auxprop = this.getModel().getDataEntity().getDynamicObject("auxprop");
            if (isUseAuxpty && auxprop == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择辅助属性。", "MatCostBomRpt_4", "macc-cad-report", new Object[0]));
                return false;
            }
            // 物料版本
            boolean costIsUseVersion = !costtype.getBoolean("isuseversion");
            boolean matIsUseVersion = material.getBoolean("isenablematerialversion");
            DynamicObject version = this.getModel().getDataEntity().getDynamicObject("version");
            if (costIsUseVersion && matIsUseVersion && version == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料版本。", "MatCostBomRpt_5", "macc-cad-report", new Object[0]));
                return false;
            }
        }

        // For calculating cost types the helper decides the mode: updated by period requires
        // queryperiod, otherwise date is required. A null result from the helper skips both
        // checks.
        if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
            Long costTypeId = costtype.getLong("id");
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
            if (Boolean.TRUE.equals(isUpdateByPeriod) && this.getModel().getValue("queryperiod") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询期间”。", "MatCostBomRpt_6", "macc-cad-report", new Object[0]));
                return false;
            }
            if (Boolean.FALSE.equals(isUpdateByPeriod) && this.getModel().getValue("date") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询日期”。", "MatCostBomRpt_7", "macc-cad-report", new Object[0]));
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        switch (e.getProperty().getName()) {
            // A new cost type enables the version field and makes it mandatory when isuseversion
            // is false; otherwise, or with no cost type, the field is not mandatory. The version
            // is always cleared because it may not fit the new cost type, and the period and date
            // fields are reset.
            case PROP_COSTTYPE:
                DynamicObject costType = dataEntity.getDynamicObject("costtype");
                BasedataEdit versionInput = (BasedataEdit) this.getView().getControl("version");
                if (costType != null) {
                    boolean isUseVersion = !costType.getBoolean("isuseversion");
                    getView().setEnable(isUseVersion, "version");
                    versionInput.setMustInput(isUseVersion);
                }
                if (costType == null || !costType.getBoolean("isuseversion")) {
                    versionInput.setMustInput(Boolean.FALSE);
                }
                getModel().setValue("version", null);
                // （查询条件）根据成本类型控制日期期间的显示
                dealQueryPeriod();
                break;
            case "materials":
                // Multi-select changes are passed on so that materials using versions or auxiliary
                // properties are dropped when several are chosen.
                DynamicObjectCollection materials = dataEntity.getDynamicObjectCollection("materials");
                removeUseVerOrAuxptyMat(materials);
                break;
            case "material":
                // Auxiliary property is editable only for materials with isuseauxpty, and is
                // cleared otherwise so no stale value reaches beforeQuery.
                DynamicObject material = dataEntity.getDynamicObject("material");
                if (material != null) {
                    getView().setEnable(material.getBoolean("isuseauxpty"), "auxprop");
                }
                if (material == null || !material.getBoolean("isuseauxpty")) {
                    getModel().setValue("auxprop", null);
                }
                DynamicObject costType1 = dataEntity.getDynamicObject("costtype");
                boolean isUseVersion = false;
                if (costType1 != null) {
                    isUseVersion = !costType1.getBoolean("isuseversion");
                }
                // Version is editable only when the cost type's isuseversion is false and the
                // material enables versions; in every other case, including no material, any
                // chosen version is cleared.
                if (material != null) {
                    getView().setEnable(isUseVersion && material.getBoolean("isenablematerialversion"), "version");
                }
                if (material == null || !isUseVersion || !material.getBoolean("isenablematerialversion")) {
                    getModel().setValue("version", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns the multi-select into at most one "single material". Example: choosing A, B, C where B
     * enables versions leaves A, C in the selection and no single material; if C also used
     * auxiliary properties, only A would remain and A would become the single material. With
     * exactly one row selected it is kept as the single material without being checked.
     */
    private void removeUseVerOrAuxptyMat(DynamicObjectCollection materials) {
        // Rows hold the selected material in fbasedataid; its masterid is collected, and the set
        // removes duplicates.
        Set<Long> materialIds = materials.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("masterid")).collect(Collectors.toSet());
        if (materials.size() == 1) {
            getModel().setValue("material", materialIds.iterator().next());
            return;
        }
        // With several rows the single material is cleared first, so version and auxiliary
        // property only apply when a single material is left.
        getModel().setValue("material", null);
        Set<Long> useVerOrAuxptyMatIds = getUseVerOrAuxptyMatIds(materialIds);
        Set<Long> useVerOrAuxptyMatIdSet = new HashSet<>();

        for (DynamicObject material : materials) {
            Long matId = material.getDynamicObject("fbasedataid").getLong("masterid");
            if (useVerOrAuxptyMatIds.contains(matId)) {
                useVerOrAuxptyMatIdSet.add(matId);
            }
        }
        materialIds.removeAll(useVerOrAuxptyMatIdSet);
        // The selection is rewritten from the remaining ids, replacing the rows read above.
        getModel().setValue("materials", materialIds.toArray());
        if (materialIds.size() == 1) {
            getModel().setValue("material", materialIds.iterator().next());
        }
    }

    /**
     * Reads the two flags for all given ids in one query and returns the ids where versions or
     * auxiliary properties, or both, are enabled.
     */
    private Set<Long> getUseVerOrAuxptyMatIds(Set<Long> materialIds) {
        DynamicObjectCollection mats = QueryServiceHelper.query("bd_material", "id, isenablematerialversion, isuseauxpty", (new QFilter("id", "in", materialIds)).toArray());
        Set<Long> useVerOrAuxptyMatIds = new HashSet<>(16);

        for (DynamicObject mat : mats) {
            boolean isUseMatVer = mat.getBoolean("isenablematerialversion");
            boolean isUseAuxpty = mat.getBoolean("isuseauxpty");
            if (!isUseMatVer && !isUseAuxpty) {
                continue;
            }
            useVerOrAuxptyMatIds.add(mat.getLong("id"));
        }
        return useVerOrAuxptyMatIds;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both fields start disabled until a material that supports them is selected in
        // propertyChanged.
        getView().setEnable(Boolean.FALSE, "version");
        getView().setEnable(Boolean.FALSE, "auxprop");
        dealQueryPeriod();
    }

    /**
     * 期间控制
     */
    private void dealQueryPeriod() {
        DynamicObject costType = (DynamicObject) getModel().getValue(PROP_COSTTYPE);
        // A simulated cost type, or none, needs neither period nor date, matching verifyQuery,
        // which asks for them only for calculating types.
        if (costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"))) {
            // 无成本类型或模拟类型成本时，日期和期间均不显示
            setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
            return;
        }

        Long costTypeId = costType.getLong("id");
        Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
        // 按期间更新时期间必录，否则日期必录
        setQueryVisible(!isUpdateByPeriod, isUpdateByPeriod, costTypeId);
    }

    // 设置控件显示值
    private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
        getView().setVisible(isPeriodShow, "queryperiod");
        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        // 决定是否默认当前期间
        if (Boolean.TRUE.equals(isPeriodShow)) {
            // The first id from the helper becomes the default period, or null when the list is
            // empty; a hidden period is always cleared.
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            getModel().setValue("queryperiod", null);
        }
        // 决定是否默认为当前日期
        getView().setVisible(isDateShow, "date");
        DateTimeEdit queryDate = (DateTimeEdit) this.getControl("date");
        queryDate.setMustInput(isDateShow);
        // A shown date defaults to the current server time; a hidden date is cleared so it cannot
        // affect the query.
        getModel().setValue("date", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
    }
}
