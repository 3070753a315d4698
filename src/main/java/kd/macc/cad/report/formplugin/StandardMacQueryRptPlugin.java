/*
 * Drives the filter panel of a standard-cost query report. It narrows each F7 lookup by the chosen
 * cost type, classification standards and materials, and keeps dependent filter fields consistent
 * as values change. A query passes through verifyQuery for the required-field checks, then
 * beforeQuery, which pushes the auxiliary property and the drill-down material ids into the query
 * filter. It then passes through afterCreateColumn, which drops columns by detail, composition and
 * date mode, and processRowData, which fills base units and blanks repeated values. Most lookups,
 * and the query itself, require the cost type to be chosen first; the cost type also decides
 * whether the period selector or the date selector is shown. When the report is opened with matIds
 * and related custom parameters, afterBindData preloads those selections and the classification
 * checks are skipped.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.StandardMacRptParam;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.BomRouterHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.ElementRelationHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MacRptHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.ReportUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import org.apache.commons.lang3.StringUtils;

public class StandardMacQueryRptPlugin extends AbstractReportFormPlugin {

	/**
	 * Log service handed to WriteLogUtils in afterQuery to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Column keys whose repeated values ReportUtils.clearFileNameValue blanks in processRowData
	 * when "merge same" is on and summary mode is off; the array is passed both as the source and
	 * the target field list.
	 */
	private static final String[] clearFileName = new String[] { "productgroup", "material", "matvers", "auxproperty",
			"bom", "configuredcode", "tracknumber", "project", "lot" };

	/**
	 * Wires every interactive control on the filter panel: click routing for two text fields, the
	 * row hyperlink on the report grid, and one before-F7 listener per lookup field that adds list
	 * filters based on the current model values.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Clicks on these two text fields arrive in click(), which opens the lot-number dialog or
		// the calculation-record picker.
		super.addClickListeners("mullot", "calcrecord");

		ReportList reportList = (ReportList) this.getControl("reportlistap");
		// A row hyperlink opens the cost calculation result list, narrowed by the report's common
		// filters and the clicked row's material.
		reportList.addHyperClickListener(new HyperLinkClickListener() {

			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				ReportList rptList = (ReportList) e.getSource();
				// The row supplies the material, while the query parameter of the report supplies
				// the common conditions through MacRptHelper, so the opened list covers the same
				// scope as the report.
				DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex());
				ReportQueryParam reportQueryParam = rptList.getReportModel().getReportQueryParam();
				StandardMacRptParam param = MacRptHelper.getRptParam(reportQueryParam);
				ListShowParameter lsp = null;
				// Simulated cost types keep their results in a different entity than other cost
				// types, so the list form id is chosen from the cost type of the current query.
				if (BomRouterHelper.isAnalogCostType(Long.valueOf(param.getCostTypeId()))) {
					lsp = ShowFormHelper.createShowListForm("cad_calcsimulationresult", false, 1,
							false);
				} else {
					// 成本计算结果报表接口
					lsp = ShowFormHelper.createShowListForm("cad_calceffectiveresult", false, 1,
							false);
				}
				ListFilterParameter filterParam = new ListFilterParameter();

				// The material condition is appended to the common filters only when the clicked
				// row actually carries a material.
				List<QFilter> filters = MacRptHelper.getCommonFiltersBy(param);
				// 物料
				DynamicObject rowMaterial = row.getDynamicObject("material");
				if (rowMaterial != null) {
					filters.add(new QFilter("material", "=", rowMaterial.getPkValue()));
				}
				// When neither common filters nor a material apply, the method returns without
				// opening any list.
				if (CadEmptyUtils.isEmpty(filters)) {
					return;
				}
				// 添加过滤条件
				filterParam.getQFilters().addAll(filters);
				lsp.setListFilterParameter(filterParam);
				// The result list opens in a new main tab rather than as a modal over the report.
				lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				rptList.getView().showForm(lsp);
			}
		});

		BasedataEdit costType = (BasedataEdit) this.getControl("costtype");
		// Cost type lookup: limited to cost types of the current app, excluding the cost type
		// whose id is CommonConstant.ACA_COST_TYPE_ID, and further limited by the base-data
		// control filter when the helper returns one.
		costType.addBeforeF7SelectListener(evt -> {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
			// and() extends the filter returned by the helper, so the id exclusion and the control
			// filter are combined into the single filter set on the list.
			filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
			// 控制系统基础数据范围
			QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
			if (null != baseDataFilter)
				filter.and(baseDataFilter);
			filterParameter.setFilter(filter);
		});

		BasedataEdit mat = (BasedataEdit) this.getControl("mulmaterial");
		// Product lookup: requires a cost type; the cost type and the material version supply the
		// base filters, and chosen product groups narrow the list further.
		mat.addBeforeF7SelectListener(evt -> {
			DynamicObject ct = this.getModel().getDataEntity().getDynamicObject("costtype");
			// The material filters are built from the cost type, so the lookup is cancelled with a
			// tip asking for the cost type until it is filled.
			if (ct == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				evt.setCancel(true);
				return;
			}

			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setCustomParam("isShowAllNoOrg", "true");

			ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();

			DynamicObject matVersion = this.getModel().getDataEntity().getDynamicObject("version");
			// 获取行数据的F7的过滤条件 的通用方法
			List<QFilter> filters = ElementRelationHelper.getMatFiltersBy(ct, matVersion);

			// 获取单据体中的“产品组”下所拥有的物料ID
			DynamicObjectCollection mulProductGroups = (DynamicObjectCollection) this.getModel().getValue("mulproductgroup");
			// When product groups are chosen, only material ids classified under those groups in
			// the product classification standard are allowed; InFilterHelper builds the "in"
			// filter with a batch size of 20000 ids.
			if (!CollectionUtils.isEmpty(mulProductGroups)) {
				DynamicObject productGrpStdObj = (DynamicObject) this.getModel().getValue("productgrpstd");
				// 获取产品组下所有存在的物料id作为过滤条件
				QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id",
						new ArrayList<>(MaterialGroupHelper.getClassifiedMaterialId(mulProductGroups, false,
								productGrpStdObj)), "in", 20000);
				filters.add(classifiedMaterialIdFilter);
			}
			filterParameter.getQFilters().addAll(filters);

		});

		BasedataEdit matVer = (BasedataEdit) this.getControl("version");
		// Version lookup: restricts material versions to the materials chosen in mulmaterial,
		// matched by master id; setQFilters replaces any existing list filters, and with no
		// materials chosen the list is left unfiltered.
		matVer.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();

			// 计算成本对象
			DynamicObjectCollection materials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			List<Long> matIds = new ArrayList<>(10);
			for (DynamicObject material : materials) {
				// Each multi-select entry wraps the selected material in its fbasedataid property.
				DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
				materials.forEach(p -> matIds.add(matObj.getLong("masterid")));
			}

			if (!CadEmptyUtils.isEmpty(matIds))
				filters.add(new QFilter("material", "in", matIds));
			filterParameter.setQFilters(filters);
		});

		BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
		// Period lookup: cancelled silently without a cost type; otherwise adjustment periods are
		// excluded and the cost type's report-period filter from CostUpdateHelper is applied.
		queryPeriod.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = param.getListFilterParameter();
			DynamicObject dyCostType = (DynamicObject) this.getModel().getValue("costtype");
			if (dyCostType == null) {
				evt.setCancel(true);
				return;
			}
			filterParameter.getQFilters().add(new QFilter("isadjustperiod", "=", false));
			filterParameter.getQFilters()
					.add(CostUpdateHelper.getRptPeriodQFilter(dyCostType.getLong("id")));
		});

		// 产品 物料组
		BasedataEdit productGrpStd = (BasedataEdit) this.getControl("productgrpstd");
		// Product classification standard lookup: requires a cost type, then offers only the
		// standard ids that the bd master-data service returns for the cost type's creating org.
		productGrpStd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 获取使用组织id
			List<Long> createOrgIds = new ArrayList<>(1);
			// The creating org of the cost type is used as the only use org for every
			// classification lookup in this form.
			createOrgIds.add(costtype.getLong("createorg.id"));
			// 服务端调用bd服务接口
			Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupStandardByOrgs",
					new Object[] { "bd_material", createOrgIds, Boolean.TRUE });
			QFilter idFilter = new QFilter("id", "in", ids);
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(idFilter);
		});

		// 产品组
		MulBasedataEdit mulProductGroup = (MulBasedataEdit) this.getControl("mulproductgroup");
		// Product group lookup: needs both a classification standard and a cost type; the bd
		// service getGroupByOrgs returns a ready-made QFilter of groups in that standard for the
		// creating org.
		mulProductGroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 物料分类标准
			DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("productgrpstd");
			if (materialgrpstdObj == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择物料分类标准。", "StandardMacQueryRptPlugin_7", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 获取使用组织id
			List<Long> createOrgIds = new ArrayList<>(1);
			createOrgIds.add(costtype.getLong("createorg.id"));
			QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs",
					new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false });

			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(serviceResponse);

			// The use orgs and the chosen standard are passed to the group list as custom
			// parameters in addition to the service filter.
			Map<String, Object> params = new HashMap<>(2);
			params.put("useOrgs", createOrgIds);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
		});

		// 组成物料
		// 物料分类-组件
		BasedataEdit materialgrpstd = (BasedataEdit) this.getControl("materialgrpstd");
		// Component classification standard lookup: the same cost-type check and bd service call
		// as the product classification standard lookup.
		materialgrpstd.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 获取使用组织id
			List<Long> createOrgIds = new ArrayList<>(1);
			createOrgIds.add(costtype.getLong("createorg.id"));
			// 服务端调用bd服务接口
			Set<Long> ids = (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupStandardByOrgs",
					new Object[] { "bd_material", createOrgIds, Boolean.TRUE });
			QFilter idFilter = new QFilter("id", "in", ids);
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			qFilters.add(idFilter);
		});

		// 物料组
		MulBasedataEdit mulmaterialgroup = (MulBasedataEdit) this.getControl("mulmaterialgroup");
		// Component material group lookup: the counterpart of the product group lookup, reading
		// the component standard materialgrpstd instead of productgrpstd.
		mulmaterialgroup.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			// 物料分类标准-组件
			DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
			if (materialgrpstdObj == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择物料分类标准。", "StandardMacQueryRptPlugin_7", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}

			// 获取使用组织id
			List<Long> createOrgIds = new ArrayList<>(1);
			createOrgIds.add(costtype.getLong("createorg.id"));
			QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd",
					"IMasterDataStandardService", "getGroupByOrgs",
					new Object[] { "bd_material", createOrgIds, materialgrpstdObj.getPkValue(), false });

			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
			qFilters.add(serviceResponse);

			Map<String, Object> params = new HashMap<>(2);
			params.put("useOrgs", createOrgIds);
			listShowParameter.setCustomParams(params);
			listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
			listShowParameter.setF7ClickByFilter(false);
		});

		// 组成物料 物料
		BasedataEdit products = (BasedataEdit) this.getControl("mulgroupmaterial");
		// Component material lookup: requires a cost type, limits materials to the base filter for
		// its creating org, and narrows by classification when groups or a specific standard
		// apply.
		products.addBeforeF7SelectListener(beforeF7SelectEvent -> {
			DynamicObject costtype = this.getModel().getDataEntity().getDynamicObject("costtype");
			if (costtype == null) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
				beforeF7SelectEvent.setCancel(true);
				return;
			}
			ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();
			// 获取使用组织id
			Set<Long> orgSet = new HashSet<>(16);
			orgSet.add(costtype.getLong("createorg.id"));
			// MatBaseDataFilterHelper builds the material base-data filter from the org list, here
			// just the creating org of the cost type.
			qFilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList<>(orgSet)));

			// 获取根据物料分类标准获取物料集合
			DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel()
					.getValue("mulmaterialgroup");
			DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
			// The classified-id filter is added when groups are chosen, or when a standard other
			// than the hard-coded id is chosen (the same id afterBindData loads as the default);
			// in the second case the empty group collection and the standard are passed to the
			// helper.
			if (!CollectionUtils.isEmpty(mulmaterialGroup)
					|| (materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)) {
				QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id",
						new ArrayList<>(MaterialGroupHelper.getClassifiedMaterialId(mulmaterialGroup, false,
								materialGroupStandard)), "in", 20000);
				qFilters.add(classifiedMaterialIdFilter);
			}
		});

		// 配置代码，需要控制物料来限制
		BasedataEdit configuredCodeEdit = (BasedataEdit) this.getControl("mulconfiguredcode");
		// Configured code lookup: narrowed to the codes that ConfigTrackHelper links to the chosen
		// materials, matched by master id.
		configuredCodeEdit.addBeforeF7SelectListener(evt -> {

			DynamicObjectCollection materials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			Set<Long> matIds = new HashSet<>(16);
			for (DynamicObject material : materials) {
				DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
				matIds.add(matObj.getLong("masterid"));
			}

			// 如果物料为空,则配置代码全集
			if (CadEmptyUtils.isEmpty(matIds)) {
				return;
			}

			// 根据物料的相关信息获取配置代码的范围
			List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
			List<QFilter> qFilters = listFilterParameter.getQFilters();

			// If the helper finds no linked codes, no filter is added, so the full list still
			// shows.
			if (!CadEmptyUtils.isEmpty(configCodeIds)) {
				// 过滤掉配置代码不在配置代码关联物料集合里
				qFilters.add(new QFilter("id", "in", configCodeIds));
			}
		});

	}

	/**
	 * Routes clicks from the two text fields registered in registerListener; clicks from other
	 * sources only reach the base class.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof TextEdit) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			if ("mullot".equalsIgnoreCase(key)) {
				showStoragebillnos(key);
			} else if ("calcrecord".equalsIgnoreCase(key)) {
				showSelectPage(key);
			}
		}
	}

	/**
	 * Opens the calculation-record picker as a modal with the cost type id and chosen material
	 * ids; the picked value comes back through closedCallBack under the same action id,
	 * "calcrecord".
	 */
	private void showSelectPage(String actionId) {

		DynamicObject costtype = getModel().getDataEntity().getDynamicObject("costtype");
		if (costtype == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请填写“成本类型”。", "StandardMacQueryRptPlugin_6", "macc-cad-report"));
			return;
		}
		List<Long> mulmaterial = Lists.newArrayList();
		DynamicObjectCollection mulMaterial = this.getModel().getDataEntity()
				.getDynamicObjectCollection("mulmaterial");
		if (mulMaterial != null && mulMaterial.size() > 0) {
			// The ids passed here are the material ids themselves (fbasedataid.id), unlike the
			// lookup filters above, which use master ids.
			List<Long> materialIds = mulMaterial.stream()
					.map(obj -> obj.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
			if (!CadEmptyUtils.isEmpty(materialIds)) {
				mulmaterial.addAll(materialIds);
			}
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_stdcalcrecord_text");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("costTypeId", costtype.get("id"));
		fsp.setCustomParam("materialIds", mulmaterial);

		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		getView().showForm(fsp);

	}

	/**
	 * Opens the lot-number entry form as a modal, seeded with the field's current text through the
	 * "params" custom parameter; closedCallBack writes the edited text back to the field named by
	 * actionId.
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
		parameter.setCaption(ResManager.loadKDString("批号", "StandardMacQueryRptPlugin_9", "macc-cad-report"));
		parameter.setCloseCallBack(new CloseCallBack(this, actionId));
		this.getView().showForm(parameter);
	}

	/**
	 * Writes the dialog result into the field named by the action id. A Map result is applied only
	 * when operateType is "btnok", with newlines turned into commas, so "L1\nL2" is stored as
	 * "L1,L2". A String result is stored unchanged, and any other result type is ignored.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if (returnDataObj instanceof Map) {
			Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				// replaceAll receives the regex \n, which matches each line feed in the returned
				// content.
				value = value.replaceAll("\\n", ",");
				getModel().setValue(actionId, value);
			}
		} else if (returnDataObj instanceof String) {
			String value = (String) returnDataObj;
			getModel().setValue(actionId, value);
		}
	}

	/**
	 * 校验传入参数是否支持查询
	 * 
	 * @param queryParam
	 *            报表查询参数
	 * @return true=满足查询条件，false=不满足查询条件
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// 校验成本类型是否为空
		DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
		if (costType == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入成本类型。", "StandardMacQueryRptPlugin_0", "macc-cad-report"));
			return false;
		}

		// 直接明细打开报表
		FormShowParameter fsp = getView().getFormShowParameter();
		// matIds is set only when the report is opened from a detail drill-down with a fixed
		// material set; in that case the classification and product checks below are skipped.
		String matIds = (String) fsp.getCustomParam("matIds");
		if (matIds == null) {
			DynamicObject materialgrpstd = getModel().getDataEntity().getDynamicObject("materialgrpstd");
			DynamicObject productgrpstd = getModel().getDataEntity().getDynamicObject("productgrpstd");
			// The combined message for both standards being empty is checked first, so it takes
			// precedence over the two single-field messages that follow.
			if (materialgrpstd == null && productgrpstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“物料分类标准-组件”、“物料分类标准-产品”不能为空。",
						"StandardMacQueryRptPlugin_12", "macc-cad-report"));
				return false;
			}

			// 校验物料分类标准--组件/物料分类标准-产品是否为空
			if (materialgrpstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“物料分类标准-组件”不能为空。",
						"StandardMacQueryRptPlugin_10", "macc-cad-report"));
				return false;
			}

			if (productgrpstd == null) {
				this.getView().showTipNotification(ResManager.loadKDString("“物料分类标准-产品”不能为空。",
						"StandardMacQueryRptPlugin_13", "macc-cad-report"));
				return false;
			}

			// 校验物料分类-产品与产品是否同时为空
			DynamicObjectCollection mulMaterial = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			DynamicObjectCollection mulProductGroup = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulproductgroup");
			// At least one product or product group must be chosen; otherwise the query would have
			// no product scope.
			if (CadEmptyUtils.isEmpty(mulMaterial) && CadEmptyUtils.isEmpty(mulProductGroup)) {
				this.getView().showTipNotification(ResManager.loadKDString("“物料分类-产品”和“产品”不能同时为空。",
						"StandardMacQueryRptPlugin_14", "macc-cad-report"));
				return false;
			}
		}

		// After the field checks pass, the base class still has the final say on whether the query
		// runs.
		return super.verifyQuery(queryParam);
	}

	/**
	 * Completes the query filter from the model before the report runs: the auxiliary property's
	 * primary key, the cost type's currency, the cleared date for simulated cost types, and the
	 * drill-down material ids.
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		// 传递辅助属性名称
		// 放入过滤条件
		FilterItemInfo auxPropFilterItem = queryParam.getFilter().getFilterItem("auxprop");
		DynamicObject auxProp = this.getModel().getDataEntity().getDynamicObject("auxprop");
		// The auxprop filter item receives only the primary key; when no auxiliary property is
		// chosen, the item is left unchanged.
		if (auxProp != null) {
			DynamicObject dyAuxProp = this.getModel().getDataEntity().getDynamicObject("auxprop");
			auxPropFilterItem.setValue(dyAuxProp.getPkValue());
		}
		updateCurrency();

		// 清理非法的查询条件
		this.cleanQueryDate(queryParam);

		// 明细打开报表
		FormShowParameter fsp = getView().getFormShowParameter();
		// The drill-down matIds custom parameter, possibly null, is added as a filter item so that
		// the query side sees the same fixed material set.
		queryParam.getFilter().addFilterItem("matIds", fsp.getCustomParam("matIds"));
	}

	/**
	 * 如果是模拟成本类型，则清空查询日期的条件
	 */
	private void cleanQueryDate(ReportQueryParam queryParam) {
		// Reads the cost type from the query filter rather than the model; for a simulated cost
		// type only the model's querydate is set to null, and the queryParam filter is not changed
		// here.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject costType = filter.getDynamicObject("costtype");
		if (costType == null) {
			return;
		}
		boolean isAnalog = BomRouterHelper.isAnalogCostType(Long.valueOf(costType.getString("id")));
		if (isAnalog) {
			this.getModel().setValue("querydate", null);
		}
	}

	/**
	 * Keeps dependent filter fields consistent whenever one field changes; each case clears or
	 * resets the fields whose valid values depend on the changed one.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 先获得制定属性的值
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (e.getProperty().getName()) {
		// A new cost type changes the currency and the valid calculation records, and decides
		// again whether a period or a date is queried.
		case "costtype":
			updateCurrency();
			this.getModel().setValue("calcrecord", null);
			dealQueryPeriod();
			break;
		case "version":
			// Choosing a version fills the product field with the version's material only when no
			// product is chosen yet; a null version yields a null material.
			DynamicObject version = (DynamicObject) newValue;
			DynamicObject mat = Optional.ofNullable(version)
					.map(s -> s.getDynamicObject("material")).orElse(null);
			DynamicObjectCollection materials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			if (CadEmptyUtils.isEmpty(materials))
				this.getModel().setValue("mulmaterial", mat);
			break;
		// Products are filtered by product group, so any change to the groups clears the chosen
		// products.
		case "mulproductgroup":
			this.getModel().setValue("mulmaterial", null);
			break;
		case "materialgrpstd":
			this.getModel().setValue("mulmaterialgroup", null);
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		case "mulmaterialgroup":
			this.getModel().setValue("mulgroupmaterial", null);
			break;
		// showgroup, isdetail and showsum are kept mutually consistent: composition grouping needs
		// detail mode and excludes the summary, detail mode excludes the summary, leaving detail
		// mode drops the grouping, and the summary turns both of the others off.
		case "showgroup":
			Boolean showgroup = (Boolean) this.getModel().getValue("showgroup");
			// 《构成明细》设置为TRUE
			if (showgroup) {
				this.getModel().setValue("isdetail", true);
				this.getModel().setValue("showsum", false);
			}
			break;
		case "isdetail":
			Boolean isdetail = (Boolean) this.getModel().getValue("isdetail");
			if (!isdetail) {
				this.getModel().setValue("showgroup", false);
			} else {
				this.getModel().setValue("showsum", false);
			}
			break;
		// Configured codes and track numbers depend on the chosen materials, so both are cleared
		// when the product list becomes empty.
		case "mulmaterial":
			// 计算成本对象
			DynamicObjectCollection mulmaterials = this.getModel().getDataEntity()
					.getDynamicObjectCollection("mulmaterial");
			if (CadEmptyUtils.isEmpty(mulmaterials)) {
				this.getModel().setValue("mulconfiguredcode", null);
				this.getModel().setValue("multracknumber", null);
			}
			break;
		// A new product standard invalidates the product groups and products chosen under it,
		// except in drill-down mode, where the products come from matIds.
		case "productgrpstd":
			// 非明细打开时清空“产品组”和产品
			FormShowParameter fsp = getView().getFormShowParameter();
			String matIds = (String) fsp.getCustomParam("matIds");
			if (matIds == null) {
				this.getModel().setValue("mulproductgroup", null);
				this.getModel().setValue("mulmaterial", null);
			}
			break;
		case "showsum": {
			boolean enable = (Boolean) this.getModel().getValue("showsum");
			if (enable) {
				this.getModel().setValue("isdetail", false);
				this.getModel().setValue("showgroup", false);
			}
			break;
		}
		}
	}

	/**
	 * Copies the cost type's currency into the currency field; with no cost type the currency is
	 * cleared.
	 */
	private void updateCurrency() {
		DynamicObject costType = this.getModel().getDataEntity().getDynamicObject("costtype");
		// 取成本类型的本位币
		DynamicObject currency = Optional.ofNullable(costType)
				.map(s -> s.getDynamicObject("currency")).orElse(null);
		this.getModel().setValue("currency", currency);
	}

	/**
	 * 处理查询日期
	 */
	private void dealQueryPeriod() {
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		boolean isSimulated = costType == null
				|| CostTypePtyEnum.SIMULATED.getValue().equals(costType.getString("type"));
		this.getView().setVisible(isSimulated, "calcrecord");
		if (isSimulated) {
			// 隐藏期间和日期
			setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
		} else {
			Long costTypeId = costType.getLong("id");
			Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(costTypeId);
			setQueryVisible(!isUpdateByPeriod, isUpdateByPeriod, costTypeId);
		}
	}

	/**
	 * 是否能选择期间和日期
	 */
	private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
		this.getView().setVisible(isPeriodShow, "queryperiod");
		if (Boolean.TRUE.equals(isPeriodShow)) {
			// 默认期末成本时取当前期间
			this.getModel().setValue("queryperiod", CostUpdateHelper.getCurPeriodId(costTypeId));
		} else {
			this.getModel().setValue("queryperiod", null);
		}
		this.getView().setVisible(isDateShow, "querydate");

		this.getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);

	}

	// 隐藏不需要填写的字段
	@Override
	public void afterCreateColumn(CreateColumnEvent e) {
		List<AbstractReportColumn> cols = e.getColumns();
		Iterator<AbstractReportColumn> it = cols.iterator();

		// 隐藏不需要填写的字段
		// 隐藏与明细有关的字段
		List<String> hdieDetailFields = Arrays.asList("matandres", "matandrestype", "submaterial", "submatname",
				"submatvers", "subauxproperty", "datatype", "resource", "resourcename", "qty", "price", "matandresname",
				"productgroup", "productgroupname", "materialgroup", "materialgroupname", "subconfiguredcode",
				"subtracknumber", "subproject", "sublot");
		// 是构成明细隐藏其他
		Set<String> hideDetailFieldSet = new HashSet<>(Arrays.asList("matandres", "matandresname", "submatvers",
				"subauxproperty", "qty", "price", "subconfiguredcode", "subtracknumber", "subproject", "sublot"));
		Set<String> hideDateFieldSet = new HashSet<>(Arrays.asList("effectdate", "expdate"));
		Set<String> hideRouteFieldSet = new HashSet<>(
				Arrays.asList("routenumber", "routename", "processseq", "operationno"));
		// 只有核算成本类型按日期查询时才显示效期字段
		DynamicObject costType = (DynamicObject) this.getModel().getValue("costtype");
		// Expiry columns are shown only for a calculating cost type queried by date; for example,
		// with a calculating type, no period and today's date set, effectdate and expdate stay
		// visible.
		Boolean isShowDate = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"))
				&& this.getModel().getValue("queryperiod") == null && this.getModel().getValue("querydate") != null;
		// When the current app number is "aca", configured code and track number columns are
		// removed.
		boolean isAca = "aca".equals(AppIdHelper.getCurAppNum(this.getView()));
		HashSet<String> hideFieldSetInAca = new HashSet<>(Arrays.asList("configuredcode", "tracknumber"));

		// 是否是明细显示
		boolean isDetail = this.getModel().getDataEntity().getBoolean("isdetail");
		// 构成明细
		boolean showgroup = this.getModel().getDataEntity().getBoolean("showgroup");
		// 是否核算成本类型
		boolean isHsCostType = CostTypePtyEnum.CALCULATING.getValue().equals(costType.getString("type"));

		// The rules are tried in order and the first match removes the column; later rules are not
		// evaluated for it.
		while (it.hasNext()) {
			ReportColumn reportColumn = (ReportColumn) it.next();
			String key = reportColumn.getFieldKey();
			boolean isRemove = false;
			// 非明细的数据,隐藏明细的字段
			if (!isDetail && hdieDetailFields.contains(key)) {
				isRemove = true;
			} else if (showgroup && hideDetailFieldSet.contains(key)) {// 构成明细的隐藏其他字段
				isRemove = true;
			} else if (!isShowDate && hideDateFieldSet.contains(key)) {// 不显示效期字段
				isRemove = true;
			} else if (isAca && hideFieldSetInAca.contains(key)) {// aca应用隐藏配置代码和跟踪号
				isRemove = true;
			} else if ((isHsCostType || !isDetail || (isDetail && showgroup)) && hideRouteFieldSet.contains(key)) {
				isRemove = true;
			}
			// 隐藏
			if (isRemove)
				it.remove();
		}
		// The base class runs after the removal, so it sees only the remaining columns.
		super.afterCreateColumn(e);

	}

	// 默认产品组
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		updateCurrency();
		FormShowParameter fsp = getView().getFormShowParameter();

		// 物料
		if (fsp.getCustomParam("matIds") != null) {
			// matIds arrives as a JSON string; it is parsed into a set and written to mulmaterial
			// as an array of primary keys.
			Set<Long> materialIds = SerializationUtils.fromJsonString((String) fsp.getCustomParam("matIds"), Set.class);
			getModel().setValue("mulmaterial", materialIds.toArray());
		}

		// 配置代码
		if (fsp.getCustomParam("configuredCodeIds") != null) {
			Set<Long> configuredCodeIds = SerializationUtils
					.fromJsonString((String) fsp.getCustomParam("configuredCodeIds"), Set.class);
			getModel().setValue("mulconfiguredcode", configuredCodeIds.toArray());
		}

		// 跟踪号
		if (fsp.getCustomParam("trackNumberIds") != null) {
			Set<Long> trackNumberIds = SerializationUtils
					.fromJsonString((String) fsp.getCustomParam("trackNumberIds"), Set.class);
			getModel().setValue("multracknumber", trackNumberIds.toArray());
		}

		// 计算记录
		if (fsp.getCustomParam("calcrecord") != null) {
			String calcRecord = (String) fsp.getCustomParam("calcrecord");
			getModel().setValue("calcrecord", calcRecord);
		}

		// Run after the presets so that the period or date selector matches the cost type already
		// bound to the form.
		dealQueryPeriod();

		Object productgrpstd = this.getModel().getValue("productgrpstd");
		// An empty product standard defaults to the standard with this fixed id, loaded from
		// cache; the component standard below defaults to the same record.
		if (productgrpstd == null) {
			productgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
			this.getModel().setValue("productgrpstd", productgrpstd);
			this.getView().updateView("productgrpstd");
		}
		Object materialgrpstd = this.getModel().getValue("materialgrpstd");
		if (materialgrpstd == null) {
			materialgrpstd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L, "bd_materialgroupstandard");
			this.getModel().setValue("materialgrpstd", materialgrpstd);
			this.getView().updateView("materialgrpstd");
		}

		// In the aca app the configured code and track number fields are hidden and cleared,
		// matching the columns that afterCreateColumn removes there.
		if ("aca".equals(this.getView().getFormShowParameter().getAppId())) {
			// 如果从aca应用进入，则配置代码和跟踪号为隐藏状态,清空
			this.getView().setVisible(false, "mulconfiguredcode", "multracknumber");
			this.getModel().setValue("mulconfiguredcode", null);
			this.getModel().setValue("multracknumber", null);
		}

	}

	/**
	 * 写日志
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// Records a "query / query succeeded" operation log entry under the form's entity name and
		// the current app number.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "StandardMacQueryRptPlugin_4", "macc-cad-report");
		this.getView().getFormShowParameter().getCaption();
		String checkType = ResManager.loadKDString("查询成功", "StandardMacQueryRptPlugin_15", "macc-cad-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
				AppIdHelper.getCurAppNum(this.getView()));
	}

	/**
	 * Returns the name of the model's data entity type, used as the entity id in the query log.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// The three mode flags are read as Boolean and unboxed; when merging is on and summary
		// mode is off, repeated values in the clearFileName columns are blanked before the units
		// are set.
		Boolean mergesame = (Boolean) this.getModel().getValue("mergesame");
		Boolean showsum = (Boolean) this.getModel().getValue("showsum");
		Boolean isShowDetail = (Boolean) this.getModel().getValue("isdetail");
		// 合并相同的数据的状态
		if (mergesame && !showsum)
			ReportUtils.clearFileNameValue(clearFileName, rowData, clearFileName);

		// Fills each row's base unit according to detail mode; rows whose case is not covered keep
		// the unit they arrived with.
		for (DynamicObject rowDatum : rowData) {
			// 赋值基本单位
			if (isShowDetail) {
				// 材料、辅材设置单位
				DynamicObject submaterial = rowDatum.getDynamicObject("submaterial");
				// The sub-material's base unit is preferred; the product material's unit is used
				// only when the row has no sub-material.
				if (submaterial != null)
					rowDatum.set("baseunit", submaterial.get("baseunit.name"));
				else {
					DynamicObject material = rowDatum.getDynamicObject("material");
					if (material != null)
						rowDatum.set("baseunit", material.get("baseunit.name"));
				}

				// 个资源设置单位
				Object resource = rowDatum.get("resource");
				// Rows without a resource have datatype cleared. For resource rows, calcbasis
				// "001" sets the unit to hours, and "002" or "003" sets it to pieces. Any other
				// code keeps the unit set from the material above.
				if (resource == null) {
					rowDatum.set("datatype", null);
				} else {
					String calcbasis = rowDatum.getString("calcbasis");
					if ("001".equals(calcbasis))
						rowDatum.set("baseunit",
								ResManager.loadKDString("小时", "StandardMacQueryRptPlugin_16", "macc-cad-report"));
					else if ("002".equals(calcbasis) || "003".equals(calcbasis))
						rowDatum
								.set("baseunit",
										ResManager.loadKDString("个", "StandardMacQueryRptPlugin_17", "macc-cad-report"));
				}

			} else {
				// In non-detail mode, only subtotal rows, whose element text equals the localized
				// "subtotal" string, receive the product material's base unit.
				Object element = rowDatum.get("element");
				if (element != null && StringUtils.equals(String.valueOf(element),
						ResManager.loadKDString("小计", "StandardMacQueryRptPlugin_18", "macc-cad-report"))) {
					DynamicObject material = rowDatum.getDynamicObject("material");
					if (material != null)
						rowDatum.set("baseunit", material.get("baseunit.name"));
				}
			}
		}
	}

}
