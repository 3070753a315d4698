/*
 * Drives the filter panel of a report that sets cost type A against a comparison cost type B.
 * registerListener narrows each lookup list from values already on the form, mostly from cost type
 * A and the chosen material grouping standard. click opens modal editors whose results come back
 * through closedCallBack into the clicked field. afterBindData and propertyChanged keep dependent
 * fields in step, clearing downstream choices and, through dealQueryPeriod and setQueryVisible,
 * showing either a query period or a query date. verifyQuery gates each query on those fields,
 * afterCreateColumn trims detail columns by two display switches, and afterQuery writes an
 * operation log entry.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 最终成本分析（标准）
 **/
public class FinalStdAnalysisRptPlugin extends AbstractReportFormPlugin {

    /**
     * Obtained once per plugin instance from the service factory; afterQuery is its only user,
     * writing one log entry per query.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);
    /**
     * Registers clicks for the three text fields that open editors, then attaches a
     * before-selection hook to each lookup field. Every hook runs when the user opens that field's
     * list, so it reads the form values current at that moment, not at registration time.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("mullot", "calcrecord_a", "calcrecord_b");
        BasedataEdit costType_A = this.getControl("costtype_a");
        // Cost type A is limited to the cost types the helper returns for the current app, minus
        // the cost type id held in CommonConstant. The control base data filter is added only when
        // the helper returns one.
        costType_A.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id","!=",CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null)
                filter.and(baseDataFilter);
            filterParameter.setFilter(filter);
        });

        BasedataEdit costType_B = this.getControl("costtype_b");
        // Same restriction as for cost type A, so both sides of the comparison come from the same
        // pool of cost types.
        costType_B.addBeforeF7SelectListener(evt -> {
            ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
            filter.and("id","!=",CommonConstant.ACA_COST_TYPE_ID);
            QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
            if(baseDataFilter != null)
                filter.and(baseDataFilter);
            filterParameter.setFilter(filter);
        });

        BasedataEdit mat = this.getControl("querymat");
        // The custom parameter asks the list to also show entries with no org. Material choices
        // then depend on cost type A and the chosen material version, and either of these may
        // still be null when passed to the helper.
        mat.addBeforeF7SelectListener(evt -> {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
            ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
            DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype_a");
            DynamicObject matVer = this.getModel().getDataEntity().getDynamicObject("querymatvers");
            List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, matVer);
            filterParameter.setQFilters(filters);
        });

        BasedataEdit matVer = this.getControl("querymatvers");
        // With a material chosen, versions are limited to that material. With none, an empty
        // filter list is set and no material restriction applies.
        matVer.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            DynamicObject material = this.getModel().getDataEntity().getDynamicObject("querymat");
            if (material != null)
            {
                filters.add(new QFilter("material", "=", material.getPkValue()));
            }

            filterParameter.setQFilters(filters);
        });

        BasedataEdit queryPeriod = this.getControl("queryperiod");
        queryPeriod.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            ListFilterParameter filterParameter = param.getListFilterParameter();

            // 根据成本类型限制“查询期间”的可选范围
            DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype_a");
            // Without cost type A the period list cannot be scoped, so the selection is cancelled
            // with no message, unlike the other lookups that show a tip.
            if (dyCostType == null) {
                evt.setCancel(true);
                return;
            }

            // 不查调整期间
            filterParameter.getQFilters().add(new QFilter("isadjustperiod","=",false));
            // Beyond excluding adjustment periods, the helper scopes periods by the id of cost
            // type A only; cost type B plays no part here.
            filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
        });

        BasedataEdit materialgrpstd = this.getControl("materialgrpstd");
        materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype_a");
            // Cost type A must be filled first because the standards offered depend on its
            // creating org.
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9","macc-cad-report",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only one org is queried: the creating org of cost type A. The remote bd service
            // returns a set of ids, which becomes an id-in filter appended to whatever filters the
            // list already carries.
            List<Long> createOrgIds = new ArrayList<Long>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService",
                    "getGroupStandardByOrgs", new Object[]{"bd_material",
                            createOrgIds, Boolean.TRUE});

            QFilter idFilter = new QFilter("id", "in", ids);
            ListFilterParameter listFilterParameter =
                    ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter())
                            .getListFilterParameter();

            List<QFilter> qFilters = listFilterParameter.getQFilters();
            qFilters.add(idFilter);
        });

        MulBasedataEdit mulmaterialgroup = this.getControl("mulmaterialgroup");
        mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
            // Two preconditions are checked in order, the standard first and then cost type A;
            // each missing value shows its own tip and cancels the selection.
            if (materialgrpstdObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。", "FinalStdAnalysisRptPlugin_10",
                        "macc-cad-report",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if (costtype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                        "macc-cad-report",new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            List<Long> createOrgIds = new ArrayList<>(1);
            createOrgIds.add(costtype.getLong("createorg.id"));
            // The bd service returns a ready-made filter for groups of the chosen standard under
            // cost type A's creating org, and it is appended to the list's filters as is.
            QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
                    "IMasterDataStandardService",
                    "getGroupByOrgs", new Object[]{"bd_material", createOrgIds,
                            materialgrpstdObj.getPkValue(), false});
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(serviceResponse);

            // The org list and the standard id also travel to the list form as custom parameters,
            // and F7 click by filter is turned off for this list.
            Map<String, Object> params = new HashMap<>(2);
            params.put("useOrgs", createOrgIds);
            listShowParameter.setCustomParams(params);
            listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
            listShowParameter.setF7ClickByFilter(false);
        });

        BasedataEdit products = this.getControl("mulgroupmaterial");
        products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype_a");
                if(costtype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9",
                            "macc-cad-report",new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // The set always holds one org here, the creating org of cost type A, so the base
                // material filter is built for that single org.
                Set<Long> orgSet = new HashSet(16);
                orgSet.add(costtype.getLong("createorg.id"));
                qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));
                DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection)this.getModel().getValue("mulmaterialgroup");
                DynamicObject materialGroupStandard = (DynamicObject)this.getModel().getValue("materialgrpstd");
                // When no groups are picked and the standard is either empty or the same fixed id
                // that afterBindData fills in by default, only the org base filter applies and no
                // classification filter is added.
                if(CollectionUtils.isEmpty(mulmaterialGroup) && (materialGroupStandard == null || materialGroupStandard.getLong("id") == 730148448254487552L)) {
                    return;
                }
                // Otherwise the ids of materials classified under the picked groups and standard
                // are collected, and the helper turns them into an id-in filter, with 20000 passed
                // as its batch size, that narrows the list further.
                QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList(MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)), "in", 20000);
                qFilters.add(classifiedMaterialIdFilter);
        });

        BasedataEdit configuredCodeEdit = this.getControl("mulconfiguredcode");
        configuredCodeEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject matObj = (DynamicObject) this.getModel().getValue("querymat");
            // Configured codes are narrowed only when a material is chosen and the helper finds
            // codes for it. With no material, or a material without codes, the list gets no id
            // filter from here.
            if (matObj != null) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // 根据物料获取配置编码
                List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(Collections.singleton(matObj.getLong("id")));
                if (!CadEmptyUtils.isEmpty(configCodeIds)) {
                    qFilters.add(new QFilter("id", "in", configCodeIds));
                }
            }

        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();

        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();

            if ("mullot".equalsIgnoreCase(key)) {
                this.showStoragebillnos(key);
            } else if ("calcrecord_a".equalsIgnoreCase(key) || "calcrecord_b".equalsIgnoreCase(key)) {
                this.showSelectPage(key);
            }

        }

    }

    /**
     * 选择卷算档案
     */
    private void showSelectPage(String actionId) {
        // The cost type id sent to the picker depends on which record field was clicked: A reads
        // costtype_a, B reads costtype_b, and each side shows its own tip and stops when empty.
        List<Long> mulmaterial;
        // Stays 0 only for keys other than the two record fields. With either of those keys it is
        // overwritten, or the method returns before the form opens.
        Long costTypeId = 0L;
        if( "calcrecord_a".equalsIgnoreCase(actionId) ) {
            DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype_a");
            if(costtype ==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "FinalStdAnalysisRptPlugin_9","macc-cad-report",new Object[0]));
                return;
            }
            costTypeId = costtype.getLong("id");
        }
        if( "calcrecord_b".equalsIgnoreCase(actionId) ) {
            DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype_b");
            if(costtype ==null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择比较成本类型。", "FinalStdAnalysisRptPlugin_12","macc-cad-report",new Object[0]));
                return;
            }
            costTypeId = costtype.getLong("id");
        }
        // The material id list handed to the picker is always an empty list when built here.
        mulmaterial = Lists.newArrayList();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costTypeId);
        fsp.setCustomParam("materialIds", mulmaterial);
        // The action id doubles as the callback id, so closedCallBack writes the returned value
        // straight back into the field that was clicked.
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        fsp.setCaption(ResManager.loadKDString("卷算档案", "FinalStdAnalysisRptPlugin_13", "macc-cad-report",new Object[0]));
        this.getView().showForm(fsp);
    }


    /**
     * Opens the lot number editor modally in edit status. The field's current text goes in as the
     * params custom parameter. The action id serves as both target key and callback id, so the
     * returned text lands back in the same field. The parent form id is copied from this view's
     * own parent.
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
        parameter.setCaption(ResManager.loadKDString("批号", "FinalStdAnalysisRptPlugin_14", "macc-cad-report",new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            // Only an OK close writes back, and newlines are turned into commas, so content
            // "L1\nL2" becomes "L1,L2". Any other operate type leaves the field unchanged.
            if ("btnok".equals(operateType)) {
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }

        } else if (returnDataObj instanceof String) {
            String value = (String)returnDataObj;
            this.getModel().setValue(actionId, value);
        }


    }

    /**
     * Checks run in a fixed order and the first failure shows its tip and blocks the query: cost
     * type A, cost type B, the material group standard, matching currencies, and last the period
     * or date when either cost type is of the calculating kind.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        // 获取参数中是否有部分计算的传过来的标识
        String fromType = (String) this.getView().getFormShowParameter().getCustomParam("fromType");

        DynamicObject costType_a = this.getModel().getDataEntity().getDynamicObject("costtype_a");
        if (costType_a == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询失败，“成本类型”不能为空。",
                    "FinalStdAnalysisRptPlugin_0", "macc-cad-report",new Object[0]));
            return false;
        }
        DynamicObject costType_b = this.getModel().getDataEntity().getDynamicObject("costtype_b");
        if (costType_b == null) {

            // Opened from partial calculation with fromType calc, the first failed check for a
            // missing cost type B is silent and stores "0" under isAutoOpen in the page cache.
            // Later checks see that flag and show the tip as usual. Both paths still return false.
            if ("calc".equals(fromType) && !"0".equals(this.getPageCache().get("isAutoOpen"))) {
                // 如果是部分计算传过来的必填校验，只要报表未自动打开过，本次不提示
                this.getPageCache().put("isAutoOpen","0");
            } else {
                // 其他情况应该正常提示
                this.getView().showTipNotification(ResManager.loadKDString("查询失败，“比较成本类型”不能为空。",
                        "FinalStdAnalysisRptPlugin_1", "macc-cad-report",new Object[0]));
            }
            return false;
        }
        // 参数中没有部分计算的情况才要进行物料分类标准的校验
        if (fromType == null) {
            DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
            if (materialgrpstd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准。",
                        "FinalStdAnalysisRptPlugin_11", "macc-cad-report",new Object[0]));
                return false;
            }
        }
        // Both sides must share a currency. Because the standard check above runs first, a missing
        // standard is reported before a currency mismatch.
        if (costType_b.getLong("currency.id") != costType_a.getLong("currency.id")) {
            this.getView().showTipNotification(ResManager.loadKDString("成本类型币种不一致，不能查询。",
                    "FinalStdAnalysisRptPlugin_2", "macc-cad-report",new Object[0]));
            return false;
        }
        // 任一成本类型为计算类型时，校验查询期间/查询日期必填
        if(CostTypePtyEnum.CALCULATING.getValue().equals(costType_a.getString("type"))
                || CostTypePtyEnum.CALCULATING.getValue().equals(costType_b.getString("type"))
        ) {
            Long costTypeAId = costType_a.getLong("id");
            Long costTypeBId = costType_b.getLong("id");
            Boolean isUpdateByPeriodA = CostUpdateHelper.isUpdateByPeriod(costTypeAId);
            Boolean isUpdateByPeriodB = CostUpdateHelper.isUpdateByPeriod(costTypeBId);
            // Period mode needs both cost types to update by period; otherwise the date is
            // required. Example: A updates by period and B does not gives false, so querydate must
            // be filled. This matches how dealQueryPeriod decides which field is shown.
            Boolean isUpdateByPeriod = isUpdateByPeriodA && isUpdateByPeriodB;

            if(Boolean.TRUE.equals(isUpdateByPeriod) && this.getModel().getValue("queryperiod") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询期间”。", "FinalStdAnalysisRptPlugin_3", "macc-cad-report", new Object[0]));

                return false;
            }
            if(Boolean.FALSE.equals(isUpdateByPeriod) && this.getModel().getValue("querydate") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写“查询日期”。", "FinalStdAnalysisRptPlugin_4", "macc-cad-report", new Object[0]));
                return false;
            }
        }

        // With every check passed, the base class has the final say.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets up the period and date fields from the cost types first, then fills defaults from
        // the opener's custom parameters.
        super.afterBindData(e);
        dealQueryPeriod();
        Object materialgrpstd = this.getModel().getValue("materialgrpstd");
        if (materialgrpstd == null) {
            // An empty standard is filled with the grouping standard of that fixed id, loaded
            // through the cache, and the field is refreshed on screen so the value appears.
            materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
            this.getModel().setValue("materialgrpstd", materialgrpstd);
            this.getView().updateView("materialgrpstd");
        }
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // Material, configured code and tracking number parameters are applied only when none of
        // them carries more than one id, since querymat takes a single material. Each parameter is
        // a JSON string of an id set.
        if (isUnique()) {
            if(fsp.getCustomParam("matIds") != null) {
                Set<Long> materialIds = SerializationUtils.fromJsonString((String)fsp.getCustomParam("matIds"), Set.class);
                if(!CadEmptyUtils.isEmpty(materialIds)) {
                    // With isUnique true the set holds one id, so its first element is the
                    // material passed in.
                    this.getModel().setValue("querymat", materialIds.iterator().next());
                }
            }

            if(fsp.getCustomParam("configuredCodeIds") != null) {
                Set<Long> configuredCodeIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("configuredCodeIds"), Set.class);
                if(!CadEmptyUtils.isEmpty(configuredCodeIds)) {
                    this.getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
                }
            }

            if(fsp.getCustomParam("trackNumberIds") != null) {
                Set<Long> trackNumberIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("trackNumberIds"), Set.class);
                if(!CadEmptyUtils.isEmpty(trackNumberIds)) {
                    this.getModel().setValue("multracknumber", trackNumberIds.toArray());
                }
            }
        }

        // A calcrecord parameter, when present, is copied into record field A whether or not
        // isUnique holds.
        if(fsp.getCustomParam("calcrecord") != null) {
            String calcRecord = (String)fsp.getCustomParam("calcrecord");
            this.getModel().setValue("calcrecord_a",calcRecord);
        }

        // aca应用中不显示配置编码、跟踪号
        if("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, "mulconfiguredcode", "multracknumber");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, and it is used just by the version case;
        // the other cases read the field from the model.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (e.getProperty().getName()) {
            case "querymatvers":
                DynamicObject version = (DynamicObject) newValue;
                // Choosing a version sets the material to that version's material; clearing the
                // version yields null through the Optional, which clears the material too.
                DynamicObject mat = Optional.ofNullable(version).map(s -> s.getDynamicObject("material")).orElse(null);
                this.getModel().setValue("querymat", mat);
                break;
            // 成本类型改变的时候，重新计算查询期间/查询日期控件
            case "costtype_a" :
                dealQueryPeriod();
                // 同时将卷算档案对应的字段置空
                this.getModel().setValue("calcrecord_a",null);
                break;
            case "costtype_b" :
                dealQueryPeriod();
                // 同时将卷算档案对应的字段置空
                this.getModel().setValue("calcrecord_b",null);
                break;
            case  "materialgrpstd"://变更物料分类标准，查询条件重置
                // Groups and materials were chosen under the old standard, so both are cleared.
                this.getModel().setValue( "mulmaterialgroup", null);
                this.getModel().setValue("mulgroupmaterial", null);
                break;
            case  "mulmaterialgroup"://变更物料分类，重置物料档案
                this.getModel().setValue("mulgroupmaterial", null);
                break;
            // showgroup and issubmaterial are linked one way each: turning grouping on forces
            // detail on, and turning detail off forces grouping off. These handlers therefore keep
            // grouping from staying on while detail is off.
            case "showgroup":
                Boolean showgroup = (Boolean)this.getModel().getValue("showgroup");
                if(showgroup){
                    this.getModel().setValue("issubmaterial", true);
                }
                break;
            case "issubmaterial":
                Boolean isdetail = (Boolean)this.getModel().getValue("issubmaterial");
                if( !isdetail){
                    this.getModel().setValue("showgroup", false);
                }
                break;
            case "mulgroupmaterial":
                DynamicObjectCollection mulmaterials = this.getModel().getDataEntity().getDynamicObjectCollection("mulgroupmaterial");
                // Configured codes and tracking numbers are cleared only when no grouped material
                // remains; removing some materials keeps them.
                if(CadEmptyUtils.isEmpty(mulmaterials)){
                    // 清空配置编码和跟踪号
                    this.getModel().setValue("mulconfiguredcode", null);
                    this.getModel().setValue("multracknumber", null);
                }
                break;
            case "querymat":
                Object querymat = this.getModel().getDataEntity().get("querymat");
                if(querymat == null){
                    // 清空配置编码和跟踪号
                    this.getModel().setValue("mulconfiguredcode", null);
                    this.getModel().setValue("multracknumber", null);
                }
                break;
            default:
                break;
        }
    }

    /*
     * 删除或隐藏不需要显示的明细列
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent e) {
        List<AbstractReportColumn> cols = e.getColumns();
        Iterator<AbstractReportColumn> it = cols.iterator();
        // Columns dropped when detail is off: sub-material fields, the A and B side detail fields,
        // the quantity difference and the material group columns.
        List<String> hdieDetailFields = Arrays.asList("matresnumber","matresname",
                "submatvers", "subauxprop", "subconfiguredcode", "subtracknumber",
                "subproject", "sublot", "subdatatype", "material_a", "matname_a", "matvers_a",
                "auxprop_a", "datatype_a", "resource_a", "resourcename_a", "qty_a",
                "price_a", "matresnumber_a", "matresname_a", "material_b", "matname_b", "matvers_b", "auxprop_b",
                "datatype_b", "resource_b", "resourcename_b", "qty_b", "price_b", "matresnumber_b", "matresname_b",
                "diffqty", "materialgroup", "materialgroupname");
        // Columns dropped when grouping is on. Unlike the first list it leaves out the material
        // group columns, so grouped output still shows them.
        List<String> grouphdieDetailFields = Arrays.asList("matresnumber","matresname",
                "submatvers", "subauxprop", "subconfiguredcode", "subtracknumber",
                "subproject", "sublot", "subdatatype", "material_a", "matname_a", "matvers_a",
                "auxprop_a", "datatype_a", "resource_a", "resourcename_a", "qty_a",
                "price_a", "matresnumber_a", "matresname_a", "material_b", "matname_b", "matvers_b", "auxprop_b",
                "datatype_b", "resource_b", "resourcename_b", "qty_b", "price_b", "matresnumber_b", "matresname_b",
                "diffqty","qty_a","qty_b","diffqty","price_a","price_b");

        boolean isDetail = this.getModel().getDataEntity().getBoolean("issubmaterial");
        boolean showgroup = this.getModel().getDataEntity().getBoolean("showgroup");
        String key = null;
        // Top-level plain columns are removed through the iterator, which avoids the
        // ConcurrentModificationException that removing through the list itself would raise
        // mid-loop.
        while (it.hasNext()) {
            ReportColumnGroup reportColumnGroup;
            ReportColumn reportColumn = null;
            Object obj = it.next();
            if (obj instanceof ReportColumn) {
                reportColumn = (ReportColumn) obj;
                key = reportColumn.getFieldKey();
                // With detail off, a key in the first list is removed and the grouping check is
                // skipped; with detail on, only the grouping list applies.
                if (!isDetail && hdieDetailFields.contains(key)) {
                    it.remove();
                    continue;
                }
                if (showgroup) {
                    if (grouphdieDetailFields.contains(key)) {
                        it.remove();
                    }
                }
            } else if (obj instanceof ReportColumnGroup) {
                reportColumnGroup = (ReportColumnGroup) obj;
                // 不显示明细时，标题修改一下：差异=》成本差异
                if (!isDetail && ResManager.loadKDString("差异", "FinalStdAnalysisRptPlugin_5", "macc-cad-report", new Object[0])
                        .equals(reportColumnGroup.getCaption().toString())) {
                    reportColumnGroup.setCaption(new LocaleString(ResManager.loadKDString("成本差异", "FinalStdAnalysisRptPlugin_6", "macc-cad-report",
                            new Object[0])));
                }
                List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();

                // Children of a group are hidden, not removed. The detail rule takes precedence,
                // and the grouping rule is checked only when the detail rule does not match.
                for (int index = 0; index < reportColumns.size(); index++) {
                    Object column = reportColumns.get(index);
                    if (column instanceof ReportColumn) {
                        ReportColumn cloun = (ReportColumn) column;
                        if (!isDetail && hdieDetailFields.contains(cloun.getFieldKey())) {
                            cloun.setHide(true);
                        } else if (showgroup) {
                            if (grouphdieDetailFields.contains(cloun.getFieldKey())) {
                                cloun.setHide(true);
                            }
                        }
                    }
                }
            }
        }
        // The base class runs after the column list has been trimmed and captions changed.
        super.afterCreateColumn(e);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // Runs after each query and writes one log entry with the query operation label, the
        // success label, the report form number and the current app number.
        super.afterQuery(queryParam);
        // 记录日志
        String opType = ResManager.loadKDString("查询", "FinalStdAnalysisRptPlugin_7", "macc-cad-report",new Object[0]);
        String checkType = ResManager.loadKDString("查询成功",
                "FinalStdAnalysisRptPlugin_15", "macc-cad-report",new Object[0]);
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
                "cad_finalstdanalysisrpt", AppIdHelper.getCurAppNum(this.getView()));

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData,ReportQueryParam queryParam) {
        // Rows pass through to the base class with no change made here.
        super.processRowData(gridPK,rowData,queryParam);
    }

    /**
     * 处理查询期间的显隐情况
     */
    private void dealQueryPeriod() {
        // 仿真成本类型显示对应的卷算档案字段
        DynamicObject costTypeA = (DynamicObject)this.getModel().getValue("costtype_a");
        // A missing cost type counts as simulated here, so its calc record field stays visible
        // until a non-simulated cost type is chosen.
        DynamicObject costTypeB = (DynamicObject)this.getModel().getValue("costtype_b");
        boolean isSimulatedA = costTypeA == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeA.getString("type"));
        boolean isSimulatedB = costTypeB == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeB.getString("type"));
        this.getView().setVisible(isSimulatedA,"calcrecord_a");
        this.getView().setVisible(isSimulatedB,"calcrecord_b");

        // Without both cost types neither the period nor the date is shown, and both values are
        // cleared.
        if(costTypeA == null || costTypeB == null) {
            setQueryVisible(Boolean.FALSE, Boolean.FALSE ,null);
            return;
        }
        // 如果a、b成本类型都是仿真成本，查询期间和查询日期都隐藏
        if(isSimulatedA && isSimulatedB) {
            setQueryVisible(Boolean.FALSE, Boolean.FALSE,null);
            return;
        }

        Long costTypeAId = costTypeA.getLong("id");
        Long costTypeBId = costTypeB.getLong("id");
        Boolean isUpdateByPeriodA = CostUpdateHelper.isUpdateByPeriod(costTypeAId);
        Boolean isUpdateByPeriodB = CostUpdateHelper.isUpdateByPeriod(costTypeBId);
        // Example: both sides update by period gives true, so the period shows and the date hides;
        // if either does not, the date shows instead. A simulated side paired with a non-simulated
        // one still reaches this point and is checked by its id.
        Boolean isUpdateByPeriod = isUpdateByPeriodA && isUpdateByPeriodB;

        // 是否按期间更新 查询期间可见
        setQueryVisible(!isUpdateByPeriod,isUpdateByPeriod, costTypeAId);
    }

    /**
     * 设置查询日期、期间的控件显示和默认值
     */
    private void setQueryVisible(Boolean isDateShow ,Boolean isPeriodShow, Long costTypeId){
        // 查询期间
        this.getView().setVisible(isPeriodShow,"queryperiod");
        // The period is required exactly when shown. When shown it defaults to the first id the
        // helper returns for the given cost type, which callers pass as cost type A, or to null
        // when the list is empty; when hidden it is cleared.
        BasedataEdit queryPeriod = this.getControl("queryperiod");
        queryPeriod.setMustInput(isPeriodShow);
        if (Boolean.TRUE.equals(isPeriodShow)){
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
            this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            this.getModel().setValue("queryperiod", null);
        }

        // 查询日期
        this.getView().setVisible(isDateShow,"querydate");
        DateTimeEdit queryDate = this.getControl("querydate");
        queryDate.setMustInput(isDateShow);
        // The date is required only when shown and is reset on every call, to the current time
        // from the time service when shown or to null when hidden, so each cost type change
        // replaces any date the user typed.
        this.getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow)
                ? TimeServiceHelper.now() : null);
    }

    /**
     * Returns false as soon as any of the three id-set parameters holds more than one id; absent,
     * empty or single-id parameters leave it true. Example: matIds "[1,2]" gives false, "[1]"
     * gives true.
     */
    private boolean isUnique() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if(fsp.getCustomParam("matIds") != null) {
            Set<Long> materialIds = SerializationUtils.fromJsonString((String)fsp.getCustomParam("matIds"), Set.class);
            if(!CadEmptyUtils.isEmpty(materialIds) && materialIds.size() > 1) {
                return false;
            }
        }

        if(fsp.getCustomParam("configuredCodeIds") != null) {
            Set<Long> configuredCodeIds = SerializationUtils.fromJsonString((String)fsp.getCustomParam("configuredCodeIds"), Set.class);
            if(!CadEmptyUtils.isEmpty(configuredCodeIds) && configuredCodeIds.size() > 1) {
                return false;
            }
        }

        if(fsp.getCustomParam("trackNumberIds") != null) {
            Set<Long> trackNumberIds = SerializationUtils.fromJsonString((String)fsp.getCustomParam("trackNumberIds"), Set.class);
            if(!CadEmptyUtils.isEmpty(trackNumberIds) && trackNumberIds.size() > 1) {
                return false;
            }
        }

        return true;
    }

}
