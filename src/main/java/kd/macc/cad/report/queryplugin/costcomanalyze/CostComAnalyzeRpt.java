/*
 * Drives the filter panel of a cost comparison analysis report and turns its values into the query
 * parameter. On open, beforeBindData either keeps a preset production organisation or calls init
 * to default the accounting organisation, cost book, currency and period. afterBindData then shows
 * or hides fields depending on whether the current app number is "sca". Choosing a cost book in
 * propertyChanged re-derives the dependent fields, and beforeF7Select narrows each lookup list by
 * the current selections. verifyQuery checks the filters, builds a CostComAnalyzeRptParam and
 * stores it in the query's custom parameters, and afterQuery writes an operation log.
 * displayProdOrg and beforeBindData write the page-cache key "manuorg_mustInput", and verifyQuery
 * reads it.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * @Description 成本对比分析表插件
 */

public class CostComAnalyzeRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    /**
     * Log service passed to WriteLogUtils in afterQuery; it is obtained once for each plugin
     * instance.
     */
    private ILogService logService = ServiceFactory.getService(ILogService.class);

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("calcrecord");
        // This plugin becomes the F7 listener for ten lookup fields, and beforeF7Select tells them
        // apart by property name.
        BasedataEdit costAccount = (BasedataEdit) this.getControl("costaccount");
        costAccount.addBeforeF7SelectListener(this);

        BasedataEdit org = (BasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);

        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        queryPeriod.addBeforeF7SelectListener(this);

        BasedataEdit materialGrpstd = (BasedataEdit) this.getControl("materialgrpstd");
        materialGrpstd.addBeforeF7SelectListener(this);

        MulBasedataEdit mulMaterial = (MulBasedataEdit) this.getControl("mulmaterial");
        mulMaterial.addBeforeF7SelectListener(this);

        MulBasedataEdit mulConfiguredCode = (MulBasedataEdit) this.getControl("mulconfiguredcode");
        mulConfiguredCode.addBeforeF7SelectListener(this);

        // multracknumber has no case in beforeF7Select, so its lookup list opens with no extra
        // filter.
        MulBasedataEdit mulTrackNumber = (MulBasedataEdit) this.getControl("multracknumber");
        mulTrackNumber.addBeforeF7SelectListener(this);

        BasedataEdit costType = (BasedataEdit) this.getControl("costtype");
        costType.addBeforeF7SelectListener(this);

        BasedataEdit manuOrg = (BasedataEdit) this.getControl("manuorg");
        manuOrg.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // AppIdHelper maps the view to an app number, with "sca" as the default. Outside "sca" the
        // query date and query period are hidden and the cost type is shown; inside "sca" the cost
        // type and the calcrecord text are hidden instead.
        if (!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"querydate", "queryperiod"});
            //将日期字段值清空
            this.getModel().setValue("querydate", null);

            this.getView().setVisible(Boolean.TRUE, new String[]{"costtype"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"costtype", "calcrecord"});
        }
        // Passing false keeps any production organisation already bound and only updates its
        // visibility and must-input state from the current organisation and book.
        displayProdOrg(false);
    }

    /**
     * Runs before afterBindData. Either path leaves the "manuorg_mustInput" cache entry that
     * verifyQuery later reads.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 核算组织字段不可编辑
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"org"});

        //判断生产组织存在
        if (this.getModel().getValue("manuorg") != null) {
            // When a production organisation arrives preset, it is shown and made mandatory, and
            // init is skipped so the preset organisation and book are not replaced.
            this.getView().setVisible(Boolean.TRUE, new String[]{"manuorg"});
            this.getPageCache().put("manuorg_mustInput", "Y");
            BasedataEdit manuorg = (BasedataEdit) this.getControl("manuorg");
            manuorg.setMustInput(true);
            return;
        } else {
            // Fills defaults only when no production organisation is preset.
            init();
        }
    }

    /**
     * 获取实体ID
     *
     * @return
     */
    protected String getBillEntityId() {
        // The data entity type name serves as the entity id for permission lookups and for the
        // operation log.
        return this.getView().getModel().getDataEntityType().getName();
    }

    /**
     * Adds filters to the list that is about to open. For a field whose prerequisite is empty, it
     * shows a tip and cancels the event, so no list opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {


        // The property name selects the branch below, and it matches the control keys registered
        // in registerListener.
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        // The org is read once here and shared by several cases. Cases that need it cancel when it
        // is null.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // Holds the selected org id, or stays empty, and is passed to the material group standard
        // service.
        List<Long> createOrgIds = new ArrayList(10);
        if (org != null) {
            createOrgIds.add(org.getLong("id"));
        }

        // The later cases that need the cost book check it for emptiness before opening the list.
        DynamicObject costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");

        switch (name) {
            case "org":
                // Restricts the list to accounting organisations that the user may use for this
                // entity and app.
                List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
                QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
                qFilters.add(idFilter);
                break;
            case "costaccount":

                // The filter is built from the cost books set up for the user's permitted
                // organisations in the current app; see getCostAccountF7QFilter.
                qFilters.add(this.getCostAccountF7QFilter(AppIdHelper.getCurAppNumAndDefaultSca(getView())));

                break;
            case "period":

                // The period list needs a cost book. Without an org, the list opens after this
                // check with no period filter.
                if (CadEmptyUtils.isEmpty(costAccount)) {

                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostComAnalyzeRpt_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Filters to periods that are usable for this org and book pair; both primary keys
                // are parsed from their string form to Long.
                if (org != null) {
                    qFilters.add(StartCostHelper.getUsePeriodFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }

                break;
            case "queryperiod":
                // The cost book is read again here but has the same source as above.
                costAccount = this.getModel().getDataEntity().getDynamicObject("costaccount");
                if (CadEmptyUtils.isEmpty(costAccount)) {

                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostComAnalyzeRpt_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                if (org != null) {
                    qFilters.add(CostUpdateHelper.getRptPeriodQFilter(Long.valueOf(String.valueOf(org.getPkValue())), Long.valueOf(String.valueOf(costAccount.getPkValue()))));
                }

                break;
            case "materialgrpstd":

                // Calls the "bd" service for material group standards of the selected org. With no
                // org, createOrgIds is empty. The returned id set becomes an id "in" filter.
                Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{"bd_material", createOrgIds, Boolean.TRUE});
                qFilters.add(new QFilter("id", "in", ids));
                break;
            case "mulmaterial":

                // The material list depends on the org, which setOrg derives from the cost book,
                // so the tip names the cost book.
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostComAnalyzeRpt_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }

                // Limits materials to base data available to the selected org.
                QFilter matOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", org.getLong("id"));
                qFilters.add(matOrgFilter);
                // Turns off the list's click-by-filter behaviour for the material F7.
                listShowParameter.setF7ClickByFilter(false);
                break;
            case "costtype":
                if (CadEmptyUtils.isEmpty(costAccount)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostComAnalyzeRpt_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
                if (currencyObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("成本账簿未维护币种。", "CostComAnalyzeRpt_7", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Cost types must have type "1" and the same currency as the one derived from the
                // cost book.
                QFilter filter = new QFilter("type", "=", "1");
                // setCurrency can leave the currency null, in which case the list is not opened
                // above.
                filter.and(new QFilter("currency", "=", currencyObj.get("id")));
                qFilters.add(filter);
                break;
            case "manuorg":
                if (org == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostComAnalyzeRpt_1", "macc-cad-report"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                //根据成本账簿核算组织过滤该账簿的受益生产组织，并且属于该账簿核算组织下的生产组织
                List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
                // The production organisations come from ImportServiceHelper for the accounting
                // org, the entity and the app number, and become an id "in" filter.
                qFilters.add(new QFilter("id", "in", productOrgs));
                break;
            case "mulconfiguredcode":

                // Collects material master ids rather than material ids, because the configured
                // codes are looked up by master id.
                DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
                Set<Long> matIds = new HashSet(16);
                for (DynamicObject material : materials) {
                    DynamicObject matObj = material.getDynamicObject("fbasedataid");
                    materials.forEach(item -> {
                        matIds.add(matObj.getLong("masterid"));
                    });
                }
                // With no material selected, no filter is added and every configured code is
                // listed.
                if (!CadEmptyUtils.isEmpty(matIds)) {
                    List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
                    qFilters.add(new QFilter("id", "in", configCodeIds));
                }
                break;
            default:
                break;
        }


    }

    /**
     * Throws KDBizException with a localised message at the first failed check, in the order book,
     * period, products, sca query period or date, currency, production org, group standard, cost
     * type. Only when all pass does it build and store the parameter.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The first checks read the report's filter, while the later ones read the form model
        // directly.
        FilterInfo filter = queryParam.getFilter();
        DynamicObject org = filter.getDynamicObject("org");
        DynamicObject costaccount = filter.getDynamicObject("costaccount");
        if (costaccount == null) {
            //请先选择成本账簿。
            throw new KDBizException(ResManager.loadKDString("请先选择成本账簿。", "CostComAnalyzeRpt_2", "macc-cad-report"));
        }
        DynamicObject period = filter.getDynamicObject("period");
        if (period == null) {
            //请先选择期间
            throw new KDBizException(ResManager.loadKDString("请先选择期间", "CostComAnalyzeRpt_3", "macc-cad-report"));
        }
        DynamicObjectCollection mulmaterial = filter.getDynamicObjectCollection("mulmaterial");
        if (CollectionUtils.isEmpty(mulmaterial)) {
            //请先选择产品
            throw new KDBizException(ResManager.loadKDString("请先选择产品", "CostComAnalyzeRpt_4", "macc-cad-report"));
        }

        // In "sca", the book's update mode chooses the required query field. A period-based update
        // needs a query period, and a non-period update needs a query date. A null mode skips both
        // checks.
        if ("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(org.getLong("id"), costaccount.getLong("id"));
            if (Boolean.TRUE.equals(isUpdateByPeriod) && filter.getDynamicObject("queryperiod") == null) {
                throw new KDBizException(ResManager.loadKDString("请选择查询期间。", "CostComAnalyzeRpt_5", "macc-cad-report"));
            } else if (Boolean.FALSE.equals(isUpdateByPeriod) && filter.getDate("querydate") == null) {
                throw new KDBizException(ResManager.loadKDString("请选择查询时间。", "CostComAnalyzeRpt_6", "macc-cad-report"));
            }
        }

        // The currency is the one setCurrency derived from the cost book's calculation policy.
        DynamicObject currency = filter.getDynamicObject("currency");
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "CostComAnalyzeRpt_7", "macc-cad-report"));
        }

        //组织启用多工厂时生产组织必录
        DynamicObject mulmanuorg = (DynamicObject) this.getModel().getValue("manuorg");

        // "Y" is written when the org uses several factories or when a production org was preset
        // at bind time; "N" or no entry means the field is optional.
        String needPrdorgCache = this.getPageCache().get("manuorg_mustInput");
        if ("Y".equals(needPrdorgCache)) {
            //生产组织为空
            if (CadEmptyUtils.isEmpty(mulmanuorg)) {
                throw new KDBizException(ResManager.loadKDString("请填写“生产组织”。", "CostComAnalyzeRpt_8", "macc-cad-report"));
            }
        }

        // The material grouping standard is required even though its lookup filter has no
        // prerequisite.
        DynamicObject materialgrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        if (materialgrpstd == null) {
            //请选择物料分类标准。
            throw new KDBizException(ResManager.loadKDString("请选择物料分类标准。", "CostComAnalyzeRpt_9", "macc-cad-report"));
        }
        // Only outside "sca" is the cost type chosen by the user; in "sca", buildParam resolves it
        // from the org and book.
        if (!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            DynamicObject costtype = (DynamicObject) this.getModel().getValue("costtype");
            if (costtype == null) {
                //请填写“成本类型”。
                throw new KDBizException(ResManager.loadKDString("请填写“成本类型”。", "CostComAnalyzeRpt_10", "macc-cad-report"));
            }
        }
        // The parameter is built from the model's data entity, not from queryParam, and is stored
        // under the class name as its key.
        CostComAnalyzeRptParam param = buildParam(this.getModel().getDataEntity());
        // It is stored on getQueryParam(), the plugin's own query parameter object.
        getQueryParam().getCustomParam().put(CostComAnalyzeRptParam.class.getName(), param);
        return super.verifyQuery(queryParam);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the calcrecord text field was registered as a click listener, so other sources are
        // ignored.
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            if ("calcrecord".equals(key)) {
                this.showSelectPage(key);
            }
        }
    }

    /**
     * 展示选择文本页面
     *
     * @param actionId
     */
    private void showSelectPage(String actionId) {
        // Stops with a tip when no cost type is set, because the selection page is keyed by the
        // cost type id.
        DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
        if (costtype == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。", "CostComAnalyzeRpt_0", "macc-cad-report"));
            return;
        }
        // Holds material ids, not master ids; it stays empty when no material is chosen and is
        // still passed on.
        List<Long> mulmaterial = Lists.newArrayList();
        DynamicObjectCollection mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
        if (mulMaterial != null && mulMaterial.size() > 0) {
            // Each row of the multi-select collection holds the chosen material under
            // "fbasedataid".
            List<Long> materialIds = (List) mulMaterial.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());

            if (!CadEmptyUtils.isEmpty(materialIds)) {
                mulmaterial.addAll(materialIds);
            }
        }

        // Opens the modal calculation-record page with the cost type and materials. The close
        // callback carries actionId ("calcrecord") so closedCallBack knows which field to fill.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cad_stdcalcrecord_text");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("costTypeId", costtype.get("id"));
        fsp.setCustomParam("materialIds", mulmaterial);
        fsp.setCloseCallBack(new CloseCallBack(this, actionId));
        this.getView().showForm(fsp);
    }

    /**
     * Writes the page's result into the field named by the action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        // A map result is applied only when operateType is "btnok". String.valueOf turns a missing
        // "content" into the text "null".
        if (returnDataObj instanceof Map) {
            Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
            String value = String.valueOf(returnData.get("content"));
            String operateType = String.valueOf(returnData.get("operateType"));
            if ("btnok".equals(operateType)) {
                // Line breaks become commas, so "A\nB" is stored as "A,B".
                value = value.replaceAll("\n", ",");
                this.getModel().setValue(actionId, value);
            }
        } else if (returnDataObj instanceof String) {
            String value = (String) returnDataObj;
            this.getModel().setValue(actionId, value);
        }
    }

    /**
     * Copies the form's values into the report parameter. Empty optional fields leave the matching
     * setters uncalled, apart from the "sca" defaults for configured codes and track numbers.
     */
    private CostComAnalyzeRptParam buildParam(DynamicObject dataEntity) {
        CostComAnalyzeRptParam param = new CostComAnalyzeRptParam();
        // appId here is the raw form app id, and it chooses the cost type path and the defaults
        // below. The earlier validation used AppIdHelper's value instead.
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject org = dataEntity.getDynamicObject("org");
        if (org != null) {
            param.setOrg(org.getLong("id"));
        }

        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount != null) {
            param.setCostAccountId(costAccount.getLong("id"));
        }

        DynamicObject manuOrg = dataEntity.getDynamicObject("manuorg");
        if (manuOrg != null) {
            param.setManuOrg(manuOrg.getLong("id"));
            param.setManuOrgNum(manuOrg.getString("number"));
        }
        param.setCalcRecordName(dataEntity.getString("calcrecord"));

        // Outside "sca", the cost type, currency and precisions come from the cost type chosen on
        // the form and its currency.
        if (!"sca".equals(appId)) {
            DynamicObject costType = dataEntity.getDynamicObject("costtype");
            if (!CadEmptyUtils.isEmpty(costType)) {
                param.setCostTypeId(costType.getLong("id"));
                param.setCurrencyId(costType.getLong("currency.id"));

                param.setAmtPrecision(costType.getInt("currency.amtprecision"));
                param.setPricePrecision(costType.getInt("currency.priceprecision"));
            }
        } else {
            // Missing values become 0L before the cost type lookup.
            Long orgId = org == null ? 0L : org.getLong("id");
            Long manuOrgId = manuOrg == null ? 0L : manuOrg.getLong("id");
            Long costAccountId = costAccount == null ? 0L : costAccount.getLong("id");

            boolean isMulFactory = false;
            // A selected production org replaces the accounting org in the lookup and marks it as
            // multi-factory. For example, org 100 with production org 200 looks up with 200 and
            // true.
            if (!CadEmptyUtils.isEmpty(manuOrgId)) {
                orgId = manuOrgId;
                isMulFactory = true;
            }

            // CostTypeHelper resolves the cost type id; then only the currency and precision
            // fields are loaded for it.
            Long costTypeId = CostTypeHelper.getCostTypeByOrgAndCostAccount(orgId, costAccountId, isMulFactory);

            DynamicObject costType = CostTypeHelper.getCostType(costTypeId, "currency,currency.amtprecision,currency.priceprecision");

            if (costType != null) {
                param.setCostTypeId(costTypeId);
                param.setCurrencyId(costType.getLong("currency.id"));
                param.setAmtPrecision(costType.getInt("currency.amtprecision"));
                param.setPricePrecision(costType.getInt("currency.priceprecision"));
            }
        }

        // Material ids are collected into a set, so a material picked twice counts once.
        DynamicObjectCollection mulmaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
        if (!CadEmptyUtils.isEmpty(mulmaterial)) {
            Set<Long> collect = (Set) mulmaterial.stream().map((costObject) -> {
                return costObject.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toSet());
            param.setMaterialIds(collect);
        }

        // Configured codes are read from the model rather than from dataEntity.
        DynamicObjectCollection mulConfiguredCode = (DynamicObjectCollection) this.getModel().getValue("mulconfiguredcode");
        if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
            List<Long> configuredCodeIds = (List) mulConfiguredCode.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            param.setConfiguredCodeIds(configuredCodeIds);
        } else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())) {
            // 未选择时给默认值
            if ("sca".equals(appId)) {
                // In "sca", when materials are chosen but no configured code is, the list [0] is
                // passed as the default.
                param.setConfiguredCodeIds(Collections.singletonList(0L));
            }
        }

        DynamicObjectCollection mulTracknumber = (DynamicObjectCollection) this.getModel().getValue("multracknumber");
        if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
            List<Long> trackNumberIds = (List) mulTracknumber.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            param.setTrackNumberIds(trackNumberIds);
        } else if (!CadEmptyUtils.isEmpty(param.getMaterialIds())) {
            // 未选择时给默认值
            if ("sca".equals(appId)) {
                // The same default of [0] applies to track numbers.
                param.setTrackNumberIds(Collections.singletonList(0L));
            }
        }

        // This is set whenever the collection exists, even when it is empty, unlike the fields
        // above.
        DynamicObjectCollection mulProjectNumber = (DynamicObjectCollection) this.getModel().getValue("mulprojectnumber");
        if (mulProjectNumber != null) {
            List<Long> projectNumberIds = (List) mulProjectNumber.stream().map((obj) -> {
                return obj.getDynamicObject("fbasedataid").getLong("id");
            }).collect(Collectors.toList());
            param.setProjectNumberIds(projectNumberIds);
        }

        // Lots are passed as the raw text of the mullot field.
        String lots = (String) this.getModel().getValue("mullot");
        if (!CadEmptyUtils.isEmpty(lots)) {
            param.setLots(lots);
        }

        DynamicObject materialGrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
        if (materialGrpstd != null) {
            param.setMaterialGrpStd(materialGrpstd.getLong("id"));
        }

        // The period also supplies its year and number.
        DynamicObject period = dataEntity.getDynamicObject("period");

        if (period != null) {
            param.setPeriodId(period.getLong("id"));
            param.setPeriodYear(period.getInt("periodyear"));
            param.setPeriodNumber(period.getInt("periodnumber"));
        }

        // The query period is resolved into a start and end date; PeriodHelper's array must hold
        // exactly those two.
        DynamicObject queryperiod = dataEntity.getDynamicObject("queryperiod");
        if (queryperiod != null) {
            long perodId = queryperiod.getLong("id");
            param.setQueryPeriodId(perodId);

            Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(perodId);
            // A period with no maintained dates stops the query with a localised error.
            if (periodtime == null || periodtime.length != 2) {
                throw new KDBizException(ResManager.loadKDString("该期间未维护相应的开始和结束日期，请检查。", "CostComAnalyzeRpt_11", "macc-cad-report"));
            }
            param.setQueryPeriodBeginDate(periodtime[0]);
            param.setQueryPeriodEndDate(periodtime[1]);
        }

        // queryByDate is only ever set to true here; without a date it is left unset.
        Date queryDate = dataEntity.getDate("querydate");
        if (queryDate != null) {
            param.setQueryDate(queryDate);
            // A query date is shown, and so present, only when updating is not by period.
            param.setQueryByDate(Boolean.TRUE);
        }

        // The two display switches are copied as they are.
        boolean onlyShowSum = dataEntity.getBoolean("onlyShowSum");
        param.setOnlyShowSum(onlyShowSum);

        boolean onlyShowGroup = dataEntity.getBoolean("onlyShowGroup");
        param.setOnlyShowGroup(onlyShowGroup);

        // The app number is the raw form app id, the same value as appId above.
        param.setAppNum(getView().getFormShowParameter().getAppId());
        return param;
    }

    /**
     * Only a change of cost book triggers work; the other properties, org included, fall through
     * to break.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyname = e.getProperty().getName();
        e.getChangeSet()[0].getNewValue();
        switch (propertyname) {

            // The order matters. setPeriod reads the org that setOrg just wrote, and
            // displayProdOrg and dealQueryPeriod both need the new org and book.
            case "costaccount":

                //设置核算组织字段值
                this.setOrg();
                //币种
                this.setCurrency();
                //开始成本期间
                this.setPeriod();
                // true clears any earlier production org, because it may not belong to the new
                // book's org.
                displayProdOrg(true);
                dealQueryPeriod();
                break;

            case "org":
            default:
                break;
        }


    }


    /**
     * Runs after each query and writes a localised operation and result text to the operation log
     * for this entity and app.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        String opType = ResManager.loadKDString("查询", "CostComAnalyzeRpt_12", "macc-cad-report");
        String checkType = ResManager.loadKDString("查询成功", "CostComAnalyzeRpt_13", "macc-cad-report");
        WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(getView()));
    }

    /**
     * 打开报表查询界面时默认当前有权核算组织及其成本账簿
     */
    private void init() {
        // Does nothing when an org is already bound, so defaults never overwrite a value that is
        // already there.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (!CadEmptyUtils.isEmpty(org)) {
            return;
        }

        // The session's current org is used as the default, but only when it passes the function
        // check with code "10" and is among the permitted accounting orgs.
        long currentOrgId = RequestContext.getOrCreate().getOrgId();
        boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");

        //判断当前组织是否属于有权核算组织
        List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
        if (isaccount && permAccountOrgIds.contains(currentOrgId)) {
            this.getModel().setValue("org", currentOrgId);
            this.getView().updateView("org");
        }
        // The org is read again because the step above may or may not have set it.
        org = this.getModel().getDataEntity().getDynamicObject("org");
        setCostAccount(org);
        displayProdOrg(true);
        dealQueryPeriod();
    }

    /**
     * 更新生产组织
     *
     * @param isClearProdOrg
     */
    private void displayProdOrg(boolean isClearProdOrg) {
        // isClearProdOrg is true after a book change or at init, and false after binding, where a
        // preset value must survive.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (isClearProdOrg) {
            this.getModel().setValue("manuorg", null);
        }
        // Without an org, visibility and the page-cache flag are left as they were.
        if (org == null) {
            return;
        }
        BasedataEdit mulmanuorg = (BasedataEdit) this.getControl("manuorg");
        DynamicObject costaccount = (DynamicObject) this.getModel().getValue("costaccount");
        // Without a cost book, the production org is cleared, hidden and made optional.
        if (costaccount == null) {
            this.getModel().setValue("manuorg", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"manuorg"});
            mulmanuorg.setMustInput(false);
            return;
        }
        //组织启用多工厂时显示生产组织并设为必录
        boolean isOrgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        // A multi-factory org shows the field and makes it required in both the control and the
        // page cache that verifyQuery reads. Otherwise the field is cleared and hidden and the
        // flag is set to "N".
        if (isOrgEnableMultiFactory) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"manuorg"});
            this.getPageCache().put("manuorg_mustInput", "Y");
            mulmanuorg.setMustInput(true);
        } else {
            this.getModel().setValue("manuorg", null);
            this.getView().setVisible(Boolean.FALSE, new String[]{"manuorg"});
            this.getPageCache().put("manuorg_mustInput", "N");
            mulmanuorg.setMustInput(false);
        }
        // The view is refreshed so the model changes made above are shown.
        this.getView().updateView("manuorg");
    }

    /**
     * 获取该核算组织对应成本账簿
     *
     * @param org
     */
    private void setCostAccount(Object org) {
        // A null org clears the book, period and currency together.
        if (org == null) {

            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
            this.getModel().setValue("currency", null);
            return;
        }
        // getCostAccountByAccoutOrg returns 0 when no single or main book is found.
        Long mainBookId = this.getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));
        // When a book is found, currency and period are set after the book, because both are read
        // from it.
        if (mainBookId.longValue() != 0L) {
            this.getModel().setValue("costaccount", mainBookId);
            this.getView().updateView("costaccount");

            this.setCurrency();
            this.setPeriod();

        } else {
            // When no book is found, the org, book and period are cleared, so the user starts
            // again from the book lookup. The currency is not touched on this path.
            this.getModel().setValue("org", null);
            this.getModel().setValue("costaccount", null);
            this.getModel().setValue("period", null);
        }
    }

    /**
     * 获取成本账簿
     *
     * @param accountOrgId
     * @return
     */
    private Long getCostAccountByAccoutOrg(Long accountOrgId) {

        // Reads the start-cost setup for the org in the current app, keeping only entries that are
        // enabled and initialised and whose books are enabled.
        String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name," +
                "entryentity.costaccount.ismainaccount ismainaccount";

        QFilter orgFilter = new QFilter("org", "=", accountOrgId);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", true);
        QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.TRUE);
        QFilter appNumQF = new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(getView()));
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};

        // Query results are entry rows, so one org can give several books.
        DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);
        if (result != null && result.size() != 0) {
            // A single book is returned whatever its main flag; with several, the first row
            // flagged as main wins.
            if (result.size() == 1) {
                DynamicObject costaccount = result.get(0);
                return costaccount.getLong("id");
            } else {
                for (DynamicObject res : result) {
                    if (res.getBoolean("ismainaccount")) {
                        return res.getLong("id");
                    }
                }

                // Several books with none marked as main give 0, the same as no book at all.
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    /**
     * 获取F7成本账簿基础资料过滤条件
     */
    private QFilter getCostAccountF7QFilter(String appNum) {

        // Unlike getCostAccountByAccoutOrg, this covers every permitted accounting org and does
        // not check whether the book itself is enabled.
        List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());

        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.TRUE);
        QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.TRUE);
        QFilter appnumFilter = new QFilter("appnum", "=", appNum);
        QFilter[] filters = new QFilter[]{orgFilter, isEnabledFilter, isInitFilter, appnumFilter};
        DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);

        // The ids are collected into a set, so a book set up for several orgs appears once.
        if (costAccountIds.size() > 0) {
            Set<Long> costAccountIdList = (Set) costAccountIds.stream().map(costAccount -> {
                return costAccount.getLong("costaccountid");
            }).collect(Collectors.toSet());
            return new QFilter("id", "in", costAccountIdList);
        } else {
            // With no matching setup, the filter asks for id 0.
            return new QFilter("id", "=", 0);
        }

    }

    /**
     * 设置核算组织
     */
    public void setOrg() {
        // The org always follows the book's calculation org, and is cleared when the book is
        // cleared.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("org", null);
            return;
        }
        // The id is read through the book's calorg reference.
        this.getModel().setValue("org", costaccount.getLong("calorg.id"));
    }

    /**
     * 设置币种
     */
    public void setCurrency() {
        // The currency is taken from the calculation policy that the book references, read from
        // cal_bd_calpolicy. Each missing step sets the currency to null.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
        if (costaccount == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
        if (calpolicy == null) {
            this.getModel().setValue("currency", null);
            return;
        }
        // Only the policy's currency column is queried, by the policy id.
        DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
        if (result == null) {
            this.getModel().setValue("currency", null);
            return;
        }

        // The currency is set by its id value.
        Long currency = result.getLong("currency");
        this.getModel().setValue("currency", currency);
        this.getView().updateView("currency");
    }

    /**
     * 开始成本期间
     */
    private void setPeriod() {
        // Defaults the period to the current period recorded in cal_sysctrlentity for the org and
        // book.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject("org");
        // A missing org leaves the period unchanged, while a missing book clears it.
        if (org == null) {
            return;
        }
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        if (costAccount == null) {
            this.getModel().setValue("period", null);
            return;
        }
        Long orgId = org.getLong("id");
        Long costAccountId = costAccount.getLong("id");
        QFilter qfOrg = new QFilter("org", "=", orgId);
        QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
        // queryOne returns a single row; when none matches, the period keeps its previous value.
        DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});

        if (res != null) {
            Long currentperiod = res.getLong("currentperiod");
            this.getModel().setValue("period", currentperiod);
            this.getView().updateView("period");
        }

    }

    /**
     * 处理查询日期、查询期间的显示、可见
     */
    private void dealQueryPeriod() {

        // Only "sca" uses the query period or query date; in other apps afterBindData keeps both
        // hidden.
        if (!"sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(getView()))) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject costAccount = (DynamicObject) this.getModel().getValue("costaccount");

        // Without both an org and a book, the query period is hidden and the query date is shown
        // instead.
        if (org != null && costAccount != null) {
            Long orgId = org.getLong("id");
            Long costAccountId = costAccount.getLong("id");
            // The book's update mode decides which field is shown: period-based shows the query
            // period, otherwise the query date is shown.
            Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(orgId, costAccountId);
            this.setQueryVisible(isUpdateByPeriod, orgId, costAccountId);

        } else {
            // Passing FALSE with null ids shows the date field, and no period lookup is made.
            setQueryVisible(Boolean.FALSE, null, null);
        }
    }

    /**
     * 设置查询日期、查询期间的显示、可见
     */
    private void setQueryVisible(Boolean isShow, Long orgId, Long costAccountId) {
        // isShow is unboxed further down, so it must not be null.
        this.getView().setVisible(isShow, new String[]{"queryperiod"});
        BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
        queryPeriod.setMustInput(isShow);

        // The query period defaults to the first id from CostUpdateHelper, or to null when the
        // list is empty.
        if (Boolean.TRUE.equals(isShow)) {
            // 默认取第一个期间
            List<Long> periodIds = CostUpdateHelper.getPeriodIds(orgId, costAccountId);

            // The query period and query date are mutually exclusive, so only one of them ever
            // keeps a value.
            this.getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
        } else {
            this.getModel().setValue("queryperiod", null);
        }

        // The query date takes the opposite visibility and must-input state to the query period.
        this.getView().setVisible(!isShow, new String[]{"querydate"});
        DateTimeEdit queryDate = (DateTimeEdit) this.getControl("querydate");
        queryDate.setMustInput(!isShow);

        // This sets the date to TimeServiceHelper.now() when isShow is false and to null when it
        // is true; for example, a period-based book gives a null date.
        this.getModel().setValue("querydate", !Boolean.FALSE.equals(!isShow) ? TimeServiceHelper.now() : null);
    }

}
