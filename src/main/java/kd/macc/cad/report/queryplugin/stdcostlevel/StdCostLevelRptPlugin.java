/*
 * Runs the filter form of the product standard cost level report. Listeners registered up front
 * narrow each base data picker using what the model holds when the picker opens, mostly the cost
 * type and its creating org. propertyChanged clears dependent fields and keeps the show flags
 * consistent. On query, verifyQuery checks the required fields and packs the filter into a
 * StdCostLevelRptParam, stored in the query's custom params under that class name; beforeQuery
 * then refreshes the currency and clears the date for analog cost types. Opening with a JSON
 * "param" fills the filter and searches at once, and afterQuery writes an operation log.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class StdCostLevelRptPlugin extends AbstractReportFormPlugin {
	/**
	 * Looked up once per plugin instance and used only by afterQuery to write the operation log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/**
	 * Used by fillHyperLinkData to log how many ids a hyperlink carried.
	 */
	private final static Log logger = LogFactory.getLog(StdCostLevelRptPlugin.class);

	// 过滤条件显示的最大长度
	private final static Integer SINGLE_MAX_FILTER_STR = 2000;
	/**
	 * Registers clicks on the two text fields mullot and qcalcrecord, which click turns into
	 * popups. It also attaches before-F7 listeners to the pickers. Each listener reads the model
	 * at the moment its picker opens, so its filter always follows the latest cost type, standard
	 * or products rather than values captured at registration.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("mullot", "qcalcrecord");
		// 成本类型
		BasedataEdit costtypeEdit = getControl("costtype");
		costtypeEdit.addBeforeF7SelectListener(evt -> {
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = formShowParameter.getListFilterParameter();
			// Starts from the cost types of the current app and excludes the ACA cost type id. The
			// control filter is appended only when the helper returns one.
			QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
			filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);// ACA成本类型不参与查询
			QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
			if (baseDataFilter != null) {
				filter.and(baseDataFilter);
			}
			filterParameter.getQFilters().add(filter);
		});

		// 物料
		BasedataEdit mat = getControl("mulmaterial");
		mat.addBeforeF7SelectListener(evt -> {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Lets the material list show materials that have no organization.
			listShowParameter.setCustomParam("isShowAllNoOrg", "true");// 是否显示全部无组织
			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
			DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
			// Material filters are derived from the chosen cost type, with null passed as the
			// helper's second argument.
			List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, null);
			filterParameter.getQFilters().addAll(filters);
		});

		// 查询报告期间
		BasedataEdit queryPeriod = getControl("queryperiod");
		queryPeriod.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
			// Without a cost type the period picker is cancelled silently, with no tip, unlike the
			// other pickers.
			if (dyCostType == null) {
				evt.setCancel(true);
				return;
			}
			// Existing filters are cleared first, so only these two conditions apply:
			// non-adjustment periods, and the report periods of the chosen cost type.
			filterParameter.getQFilters().clear();
			filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
			filterParameter.getQFilters().add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
		});

        // 物料分类标准
		BasedataEdit materialgrpstd = getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if(costtype == null){
				this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// Lookups are scoped to a one-element list holding the cost type's creating org.
			List<Long> createOrgIds = new ArrayList<>(1);
			createOrgIds.add(costtype.getLong("createorg.id"));
			// The remote bd service returns the ids of the material group standards usable by that
			// org, and the picker is limited to those ids.
			Set<Long> ids = (Set) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupStandardByOrgs", new Object[]{ "bd_material", createOrgIds, Boolean.TRUE });
			QFilter idFilter = new QFilter("id", "in", ids);
			ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(idFilter);
		});

        // 物料类别
		MulBasedataEdit mulmaterialgroup = getControl("mulmaterialgroup");
		mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// The standard is checked before the cost type, so with both empty the user sees the
			// standard tip first.
			DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
			if (materialgrpstdObj == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
						"StdCostLevelRptPlugin_1", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			// 如果成本类型为空，则提示选择，并且取消
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if(costtype == null){
				this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			List<Long> createOrgIds = new ArrayList<>(1);
			createOrgIds.add(costtype.getLong("createorg.id"));
			// The service returns a ready QFilter for the groups of the chosen standard available
			// to the creating org; it is added unchanged.
			QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs",
					new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false });
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(serviceResponse);
			// 支持跨组织使用标准
			Map<String, Object> params = new HashMap<>(2);
			params.put("useOrgs", createOrgIds);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());

			listShowParameter.setF7ClickByFilter(false);
		});

        // 物料
		BasedataEdit products = getControl("mulgroupmaterial");
		products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 如果成本类型为空，则提示选择，并且取消
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if(costtype == null){
				this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			ListFilterParameter listFilterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			Set<Long> orgSet = new HashSet<>(16);
			orgSet.add(costtype.getLong("createorg.id"));
			// Every material picked here is first limited to the base filter of the cost type's
			// creating org.
			qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

			DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
			DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
			// Products are further limited to the classified materials when groups are chosen, or
			// when a standard is chosen whose id differs from this fixed id. Otherwise only the
			// org filter applies.
			if (!CollectionUtils.isEmpty(mulmaterialGroup)
					|| (materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)
			) {
				// The classified material ids go into an "in" filter built with a batch size of
				// 20000.
				QFilter classifiedMaterialIdFilter = InFilterHelper
						.getQFilterByBachSize(
								"id",
								new ArrayList<>(
										MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)),
								"in",
								20000);
				qFilters.add(classifiedMaterialIdFilter);
			}
		});

		//配置代码
		BasedataEdit configuredCodeEdit = getControl("mulconfiguredcode");
		configuredCodeEdit.addBeforeF7SelectListener(evt ->{
			// Narrows configured codes to those tracked for the chosen products. With no products
			// chosen, no filter is added and the picker is not narrowed.
			DynamicObjectCollection materials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			//将选择的物料，过滤出他们带有的所有配置
			Set<Long> matIds = new HashSet<>(16);
			for (DynamicObject material : materials) {
				DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
				// The material's masterid is collected, not its own id.
				matIds.add(matObj.getLong("masterid"));
			}
			if (!CadEmptyUtils.isEmpty(matIds)) {
				List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);

				ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
				List<QFilter> qFilters = listFilterParameter.getQFilters();
				qFilters.add(new QFilter("id", "in", configCodeIds));
			}
		});
	}

	/**
	 * Only TextEdit sources are handled, and keys are compared ignoring case. Both popups use the
	 * field key as the close callback action id, so closedCallBack writes the result back into
	 * that same field.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit)source;
			String key = textEdit.getKey();
			if("mullot".equalsIgnoreCase(key)){
				showStoragebillnos(key);
			}else if ("qcalcrecord".equalsIgnoreCase(key)){
				this.showSelectPage(key);
			}

		}
	}

	/**
	 * Opens the calculation record picker as a modal. It passes the cost type id and the ids of
	 * the selected products, and returns with a tip when no cost type is chosen.
	 */
	private void showSelectPage(String actionId) {
		// 如果成本类型为空，则提示选择，并且取消
		DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
		if(costtype == null){
			this.getView().showTipNotification(ResManager.loadKDString("请输入成本类型。", "StdCostLevelRptPlugin_0", "macc-cad-report", new Object[0]));
			return;
		}
		// 传入已选产品的id
		List<Long> mulmaterial = Lists.newArrayList();
		DynamicObjectCollection mulMaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
		if (mulMaterial != null && mulMaterial.size() > 0) {
			List<Long> materialIds = mulMaterial.stream().map(l -> {
				return l.getDynamicObject("fbasedataid").getLong("id");
			}).collect(Collectors.toList());
			if(!CadEmptyUtils.isEmpty(materialIds)){
				mulmaterial.addAll(materialIds);
			}
		}
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_stdcalcrecord_text");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("costTypeId", costtype.get("id"));
		fsp.setCustomParam("materialIds", mulmaterial);
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(fsp);
	}
	/**
	 * Opens the lot number editor as a modal in edit mode, prefilled with the field's current text
	 * and carrying this view's parent form id.
	 */
	private void showStoragebillnos(String actionId) {
		IFormView view = getView();
		Object value = getModel().getValue(actionId);
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setTargetKey(actionId);
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("params", value);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("sca_billnos");
		parameter.setCaption(ResManager.loadKDString("批号", "StdCostLevelRptPlugin_10", "macc-cad-report", new Object[0]));
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);
	}
	/**
	 * A Map result is written only when operateType is "btnok", with newlines in content turned
	 * into commas, so "L1\nL2" becomes "L1,L2". A String result is written as is, and any other
	 * result is ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if(returnDataObj instanceof Map){
			Map<String,Object> returnData = (Map<String,Object>)returnDataObj;
			String value = String.valueOf(returnData.get("content")) ;
			String operateType = String.valueOf(returnData.get("operateType"));
			if("btnok".equals(operateType)){
				value = value.replaceAll("\n", ",");
				this.getModel().setValue(actionId,value);
			}
		}else if (returnDataObj instanceof String){
			String value = (String)returnDataObj;
			this.getModel().setValue(actionId,value);
		}
	}

	/**
	 * Checks the cost type, products and material group standard in that order; the first one
	 * missing shows a tip and stops the query. The query type is the simulated value for every
	 * cost type that is not calculating. A calculating type becomes "period" or "date" according
	 * to its cost update setting; for example, a calculating type updated by period yields
	 * "period".
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		//成本类型不能为空
		DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
		if (costType == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
					"StdCostLevelRptPlugin_2", "macc-cad-report", new Object[0]));
			return false;
		}
		//物料不能为空
		DynamicObjectCollection mulmaterial = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
		if (CadEmptyUtils.isEmpty(mulmaterial)) {
			this.getView().showTipNotification(ResManager.loadKDString("“产品”不能为空。",
					"StdCostLevelRptPlugin_3", "macc-cad-report", new Object[0]));
			return false;
		}
		//物料分类标准 不能为空
		DynamicObject materialgrpstd = this.getModel().getDataEntity().getDynamicObject("materialgrpstd");
		if (materialgrpstd == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准。",
					"StdCostLevelRptPlugin_4", "macc-cad-report", new Object[0]));
			return false;
		}

		String queryType = CostTypePtyEnum.SIMULATED.getValue();
		if (CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))) {
			// 更新重算成本类型，取成本更新单设置
			Long costTypeId = costType.getLong("id");
			Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
			queryType = isUpdateByPeriod ? "period" : "date";
		}
		// 构建查询条件
		StdCostLevelRptParam rptParam = buildStdCostLevelRptParam(this.getModel().getDataEntity(), queryType);
		// The built parameter rides in the query's custom params keyed by the StdCostLevelRptParam
		// class name.
		this.getQueryParam().getCustomParam().put(StdCostLevelRptParam.class.getName(), rptParam);
		return super.verifyQuery(queryParam);
	}

	/**
	 * The currency is refreshed from the cost type before each query, then the query date is
	 * cleared for analog cost types.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// 查询时候，更新币别
		this.updateCurrency();
		// 模拟成本类型清空查询日期
		cleanQueryDate(queryParam);
	}

	/**
	 * Reads the cost type from the query's filter info rather than from the model, and returns
	 * when it is absent.
	 */
	private void cleanQueryDate(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		DynamicObject costType = filter.getDynamicObject("costtype");
		if (costType == null) {
			return;
		}
		// The id is read as a string and parsed to Long for the analog check.
		boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costType.getString("id")));
		// 模拟成本类型，查询条件不需要查询时间
		if (isAnalog) {
			this.getModel().setValue("querydate", null);
		}
	}

	/**
	 * Only the first entry of the change set is read. Dependent fields are cleared when their
	 * parent changes. The show flags are kept consistent: showgroup excludes supplier, work center
	 * and process info; process info implies work center; turning work center off turns process
	 * info off; supplier excludes group.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (e.getProperty().getName()) {
		case "costtype":
			this.updateCurrency();// 币别
			// The calculation record picker is opened with the cost type id, so the chosen record
			// is cleared whenever the cost type changes.
			this.getModel().setValue("qcalcrecord", null);
			this.dealQueryPeriod();// 查询时间
			break;
		case "materialgrpstd":
			// Groups and group materials depend on the standard, and group materials also depend
			// on the groups, so each change clears what sits below it.
			this.getModel().setValue("mulmaterialgroup", null);
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		case "mulmaterialgroup":
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		case "showworkcenter":
			if (Boolean.TRUE == newValue) {
				this.getModel().setValue("showgroup", Boolean.FALSE);
			}
			if (Boolean.FALSE == newValue) {
				this.getModel().setValue("showprocessinfo", Boolean.FALSE);
			}
			break;
		case "showprocessinfo":
			if (Boolean.TRUE == newValue) {
				this.getModel().setValue("showworkcenter", Boolean.TRUE);
				this.getModel().setValue("showgroup", Boolean.FALSE);
			}
			break;
		case "mulmaterial":
			DynamicObjectCollection mulmaterials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			// Configured codes and track numbers are cleared only when the product list becomes
			// empty, because the configured code picker is narrowed by the selected products.
			if (CadEmptyUtils.isEmpty(mulmaterials)) {
				this.getModel().setValue("mulconfiguredcode",null);
				this.getModel().setValue("multracknumber",null);
			}
			break;
		// 不能同时勾中以下三个入参
		case "showgroup":
			if (Boolean.TRUE == newValue) {
				this.getModel().setValue("showsuppier", Boolean.FALSE);
				this.getModel().setValue("showworkcenter", Boolean.FALSE);
				this.getModel().setValue("showprocessinfo", Boolean.FALSE);
			}
			break;

		case "showsuppier":
			if (Boolean.TRUE == newValue) {
				this.getModel().setValue("showgroup", Boolean.FALSE);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 设置币别 :币别取成本类型币别
	 */
	private void updateCurrency() {
		DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
		// With no cost type the currency is set to null.
		DynamicObject currency = Optional.ofNullable(costType).map(s->s.getDynamicObject("currency")).orElse(null);
		this.getModel().setValue("currency", currency);
	}

	/**
	 * 处理 查询期间/查询时间 可见性的问题
	 */
	private void dealQueryPeriod() {
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		boolean isSimulated = costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
		this.getView().setVisible(isSimulated, "qcalcrecord");
		this.getView().setVisible(isSimulated, "showsuppier", "showworkcenter", "showprocessinfo");
		if (isSimulated) {
			// 模拟成本类型不显示期间和日期
			setQueryVisible(false, false, null);
		} else {
			Long costTypeId = costType.getLong("id");
			// 获取成本更新单的设置
			Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
			setQueryVisible(!isUpdateByPeriod, isUpdateByPeriod, costTypeId);
		}
	}

	/**
	 * Each field that is shown gets a default value and each hidden field is set to null.
	 * Boolean.TRUE.equals treats a null flag as false.
	 */
	private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
		this.getView().setVisible(isPeriodShow, "queryperiod");
		if (Boolean.TRUE.equals(isPeriodShow)) {
			//当期的期间
			this.getModel().setValue("queryperiod", CostUpdateHelper.getCurPeriodId(costTypeId));
		} else {
			this.getModel().setValue("queryperiod", null);
		}
		this.getView().setVisible(isDateShow, "querydate");
		this.getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
	}

	/**
	 * Removes effectdate and expdate unless the cost type is calculating and neither period nor
	 * date is set. In the aca app it also removes configuredcode and tracknumber. For example, a
	 * calculating type with a period chosen hides both date columns. Removal goes through the
	 * iterator so the column list can shrink while it is walked.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();
		// 隐藏日期相关字段字段
		Set<String> hideDateFieldSet = new HashSet<>(Arrays.asList("effectdate", "expdate"));
		// 重算成本类型且未选期间和日期时显示日期字段
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		Boolean isShowDate = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))
				&& this.getModel().getValue("queryperiod") == null && this.getModel().getValue("querydate") == null;
		// The app number is taken from AppIdHelper here, while afterBindData and fillHyperLinkData
		// compare the form's app id with "aca".
		boolean isAca = "aca".equals(AppIdHelper.getCurAppNum(this.getView()));
		HashSet<String> hideFieldSetInAca = new HashSet<>(Arrays.asList("configuredcode","tracknumber"));
		while (it.hasNext()) {
			ReportColumn reportColumn = (ReportColumn) it.next();
			String key = reportColumn.getFieldKey();

			boolean isRemove = false;
			if (!isShowDate && hideDateFieldSet.contains(key)) {
				isRemove = true;
			}else if (isAca && hideFieldSetInAca.contains(key)){
				isRemove = true;
			}
			if (isRemove){
				it.remove();
			}
		}
		super.afterCreateColumn(e);
	}

	/**
	 * When the form was opened with a hyperlink param, the filter is filled and the search runs
	 * right away. Otherwise the currency and the period/date visibility are initialised from the
	 * cost type.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 如果是超链接数据 则自动查询
		if (fillHyperLinkData()) {
			ReportFilter filter = getControl("reportfilterap");
			filter.search();
		} else {
			this.updateCurrency();
			this.dealQueryPeriod();
		}
		// aca应用下隐藏并清空配置代码和跟踪号
        if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
            this.getView().setVisible(false, "mulconfiguredcode","multracknumber");
            this.getModel().setValue("mulconfiguredcode", null);
            this.getModel().setValue("multracknumber", null);
        }
	}
	/**
	 * 超链接带入数据
	 * @return 是否由超链接带入了数据
	 */
	private Boolean fillHyperLinkData() {
		FormShowParameter fsp = getView().getFormShowParameter();
		String paramStr = (String) fsp.getCustomParam("param");
		if (CadEmptyUtils.isEmpty(paramStr)) {
			return false;
		}
		Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramStr, Map.class);
		// 成本类型、时间、物料分类标准、产品、配置代码、跟踪号
		getModel().setValue("costtype", paramMap.get("costtype"));
		getModel().setValue("querydate", paramMap.get("querydate"));
		getModel().setValue("materialgrpstd", paramMap.get("materialgrpstd"));
		List<Long> mulMaterials = new ArrayList<>(10);
		List<Long> mulConfiguredcodes = new ArrayList<>(10);
		List<Long> mulTracknumbers = new ArrayList<>(10);
		// A list absent from the map stays an empty list, so its field is set to an empty array.
		if (paramMap.get("mulmaterial") != null) {
			mulMaterials =  (List<Long>) paramMap.get("mulmaterial");
		}
		if (paramMap.get("mulconfiguredcode") != null) {
			mulConfiguredcodes = (List<Long>) paramMap.get("mulconfiguredcode");
		}
		if (paramMap.get("multracknumber") != null) {
			mulTracknumbers = (List<Long>) paramMap.get("multracknumber");
		}
		logger.info("产品标准成本分级表查询。mulmaterial size:{},mulconfiguredcode size:{},multracknumber size:{}",
				mulMaterials.size(),mulConfiguredcodes.size(),mulTracknumbers.size());

		// The id lists are set as arrays on the multi-select base data fields.
		getModel().setValue("mulmaterial", mulMaterials.toArray(new Object[0]));
		getModel().setValue("mulconfiguredcode",mulConfiguredcodes.toArray(new Object[0]));
		getModel().setValue("multracknumber",mulTracknumbers.toArray(new Object[0]));
		// In the aca app the two fields are cleared right after being set, matching afterBindData.
		if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
			getModel().setValue("mulconfiguredcode", null);
			getModel().setValue("multracknumber", null);
		}

		// Pushes the new model values to the controls, since they were set by code.
		getView().updateView("costtype");
		getView().updateView("querydate");
		getView().updateView("materialgrpstd");
		getView().updateView("mulmaterial");
		getView().updateView("mulconfiguredcode");
		getView().updateView("multracknumber");
		// The calculation record name is optional and arrives as a separate string custom param.
		if (fsp.getCustomParam("calcrecord") != null) {
			String calcRecord = (String) fsp.getCustomParam("calcrecord");
			getModel().setValue("qcalcrecord", calcRecord);
		}
		getView().updateView("qcalcrecord");
		return true;
	}

	/**
	 * Logs each finished query with the localized operation "query" and result "query succeeded",
	 * the data entity name and the current app number.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "StdCostLevelRptPlugin_7", "macc-cad-report", new Object[0]);// 操作类型
        this.getView().getFormShowParameter().getCaption();
		String checkType = ResManager.loadKDString("查询成功", "StdCostLevelRptPlugin_11", "macc-cad-report", new Object[0]); 	// 操作结果状态

		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),AppIdHelper.getCurAppNum(this.getView()));
	}

	/**
	 * The data entity type name serves as the entity id in the operation log.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * 构建产品标准成本分级表查询参数
	 *
	 * @param dataEntity
	 *            数据源
	 * @param queryType
	 *            查询方式
	 * @return StdCostLevelRptParam 查询参数
	 */
	private StdCostLevelRptParam buildStdCostLevelRptParam(DynamicObject dataEntity, String queryType) {
		StdCostLevelRptParam stdCostLevelRptParam = new StdCostLevelRptParam();
		// 成本类型
		DynamicObject costType = dataEntity.getDynamicObject("costtype");
		if (!CadEmptyUtils.isEmpty(costType)) {
			stdCostLevelRptParam.setCostTypeId(costType.getLong("id"));
			stdCostLevelRptParam.setCurrencyId(costType.getLong("currency.id"));
			stdCostLevelRptParam.setCurrencyAmtPrecision(costType.getInt("currency.amtprecision"));
			stdCostLevelRptParam.setCurrencyPricePrecision(costType.getInt("currency.priceprecision"));
		}
		// isSimulated depends on the cost type's own type, while queryType is decided in
		// verifyQuery.
		boolean isSimulated = costType == null || CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
		stdCostLevelRptParam.setIsSimulated(isSimulated);
		// 产品选择
		DynamicObjectCollection mulmaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
		if (!CadEmptyUtils.isEmpty(mulmaterial)) {
			// Collected into a set, so a product picked twice counts once.
			Set<Long> collect = mulmaterial.stream().map(costObject -> costObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
			stdCostLevelRptParam.setMulMaterialIds(collect);
		}
		//物料分类标准 读取属性，前端字段
		DynamicObject materialgrpstd = (DynamicObject) getModel().getValue("materialgrpstd");
		stdCostLevelRptParam.setMaterialGrpStd(materialgrpstd);

		// 物料类别
		DynamicObjectCollection mulmaterialgroup = (DynamicObjectCollection) getModel().getValue("mulmaterialgroup");
		if (!CadEmptyUtils.isEmpty(mulmaterialgroup)) {
			stdCostLevelRptParam.setMulMaterialGroups(mulmaterialgroup);
		}

		// 物料类别下选择的物料，未选时为空
		DynamicObjectCollection mulSubMaterial = (DynamicObjectCollection) getModel().getValue("mulgroupmaterial");
		// Stays null, not empty, when no group materials are chosen.
		Set<Long> mulmaterialIdList = null;
		if (!CadEmptyUtils.isEmpty(mulSubMaterial)) {
			mulmaterialIdList = mulSubMaterial.stream().map(
					costObject -> costObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
		}
		stdCostLevelRptParam.setMulSubMaterialIds(mulmaterialIdList);

		// 查询期间
		if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
			DynamicObject queryperiod = dataEntity.getDynamicObject("queryperiod");
			if (queryperiod != null) {
				long perodId = queryperiod.getLong("id");
				stdCostLevelRptParam.setQueryPeriodId(perodId);
				Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(perodId);
				if (periodtime == null || periodtime.length != 2) {
					throw new KDBizException(ResManager.loadKDString("该期间未维护相应的开始和结束日期，请检查。",
							"StdCostLevelRptPlugin_9", "macc-cad-report", new Object[0]));
				}
				// 期间对应的日期（开始日期，结束日期）
				stdCostLevelRptParam.setQueryPeriodBeginDate(periodtime[0]);
				stdCostLevelRptParam.setQueryPeriodendDate(periodtime[1]);
			}

			// 查询时间
			Date querydate = dataEntity.getDate("querydate");
			stdCostLevelRptParam.setQueryDate(querydate);
			//设置对应的模拟成本类型id
			List<Long> mnCostType = CostTypeHelper.getMnCostByHs(costType.getLong("id"));
			if(!CadEmptyUtils.isEmpty(mnCostType)){
				stdCostLevelRptParam.setSimCosttypeId(mnCostType.get(0));
			}

		}

		// 查询方式
		stdCostLevelRptParam.setQueryType(queryType);

		// 显示合计
		boolean showsum = dataEntity.getBoolean("showsum");
		stdCostLevelRptParam.setShowsum(showsum);

		// 展开分组
		boolean showgroup = dataEntity.getBoolean("showgroup");
		stdCostLevelRptParam.setShowgroup(showgroup);

		// 成本记录名称
		String calcRecord = (String) getModel().getValue("qcalcrecord");
		if (!CadEmptyUtils.isEmpty(calcRecord)) {
			stdCostLevelRptParam.setCalcRecordName(calcRecord);
		}

		// 配置代码
		DynamicObjectCollection mulConfiguredCode = (DynamicObjectCollection) getModel().getValue("mulconfiguredcode");
		if (!CadEmptyUtils.isEmpty(mulConfiguredCode)) {
			List<Long> configuredCodeIds = mulConfiguredCode.stream()
					.map(obj -> ((DynamicObject)obj.get("fbasedataid")).getLong("id"))
					.collect(Collectors.toList());
			stdCostLevelRptParam.setConfiguredCodeIds(configuredCodeIds);
		}else if(!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialIds())){
			// For example, with products chosen and no configured code, the ids become [0].
			stdCostLevelRptParam.setConfiguredCodeIds(Collections.singletonList(0L));
		}

		// 跟踪号
		DynamicObjectCollection mulTracknumber = (DynamicObjectCollection) getModel().getValue("multracknumber");
		// Same fallback as configured codes: with products chosen and no track number, the ids
		// become [0].
		if (!CadEmptyUtils.isEmpty(mulTracknumber)) {
			List<Long> trackNumberIds =mulTracknumber.stream()
					.map(obj -> ((DynamicObject)obj.get("fbasedataid")).getLong("id"))
					.collect(Collectors.toList());
			stdCostLevelRptParam.setTrackNumberIds(trackNumberIds);
		}else if(!CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialIds())){
			stdCostLevelRptParam.setTrackNumberIds(Collections.singletonList(0L));
		}

		// 项目号
		DynamicObjectCollection mulProjectNumber = (DynamicObjectCollection) getModel().getValue("mulprojectnumber");
		// Only null is skipped, so an empty collection yields an empty id list.
		if (mulProjectNumber != null) {
			List<Long> projectNumberIds = mulProjectNumber.stream()
					.map(obj -> ((DynamicObject)obj.get("fbasedataid")).getLong("id"))
					.collect(Collectors.toList());
			stdCostLevelRptParam.setProjectNumberIds(projectNumberIds);
		}

		// 批号
		String lots = (String) getModel().getValue("mullot");
		if (!CadEmptyUtils.isEmpty(lots)) {
			stdCostLevelRptParam.setLots(lots);
		}

		// 应用编码
		stdCostLevelRptParam.setAppNum(this.getView().getFormShowParameter().getAppId());
		// 显示供应商
		boolean showSuppier = dataEntity.getBoolean("showsuppier");
		stdCostLevelRptParam.setShowSuppier(showSuppier);
		//显示工作中心
		boolean showWorkCenter = dataEntity.getBoolean("showworkcenter");
		stdCostLevelRptParam.setShowWorkCenter(showWorkCenter);
		//显示工序
		boolean showProcessInfo = dataEntity.getBoolean("showprocessinfo");
		stdCostLevelRptParam.setShowProcessInfo(showProcessInfo);
		return stdCostLevelRptParam;
	}

	/**
	 * Truncates only when the text contains the localized products label and is longer than 2000
	 * characters. It keeps the first 1994 characters and appends a two-character ellipsis, 1996 in
	 * all.
	 */
	@Override
	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
		super.formatDisplayFilterField(evt);
		String formatedFilterString = evt.getFormatedFilterString();
		int costObjIndex = formatedFilterString.indexOf(ResManager.loadKDString("产品：", "StdCostLevelRptPlugin_12", "macc-cad-report", new Object[0]));
		// 如果查询条件里有产品
		if (costObjIndex != -1 && formatedFilterString.length() > SINGLE_MAX_FILTER_STR) {
			// 过滤条件过长时截取显示
			formatedFilterString = formatedFilterString.substring(0, SINGLE_MAX_FILTER_STR - 6);
			formatedFilterString += "……";
			evt.setFormatedFilterString(formatedFilterString);
		}
	}
}
