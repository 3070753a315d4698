/*
 * Drives the filter panel of the cost info report. registerListener narrows each F7 picker from
 * other fields: update bills by status Y, the chosen target cost types and an optional source cost
 * type; elements and sub-elements by each other; configured codes by the chosen materials.
 * propertyChanged keeps the currency, the effect dates and the element field in step with those
 * choices. verifyQuery demands at least one target cost type, then builds a CostInfoRptParam from
 * the panel and stores it in the query's custom params under the class name. afterBindData can
 * prefill the panel from a JSON param passed when the form opens and run a search at once.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ConfigTrackHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class CostInfoRptPlugin extends AbstractReportFormPlugin {
	
	/**
	 * Used only by afterQuery to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit mulTargetCostType =  this.getControl("multargetcosttype");
		// Adds CostTypeHelper's control filter to the target cost type list when that helper
		// returns one; otherwise the list is unfiltered.
		mulTargetCostType.addBeforeF7SelectListener(evt -> {
			ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
    		ListFilterParameter filterParameter = fsp.getListFilterParameter();
    		QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
    		if(baseDataFilter != null) {
    			filterParameter.getQFilters().add(baseDataFilter);
    		}
    	});
		
		MulBasedataEdit updateBillNo =  this.getControl("mulupdatebillno");
		updateBillNo.addBeforeF7SelectListener(evt -> {
			ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
    		ListFilterParameter filterParameter = fsp.getListFilterParameter();
    		QFilter filter = new QFilter("updatestatus", "=", "Y");
    		DynamicObjectCollection mulTarCostType = (DynamicObjectCollection)this.getModel().getValue("multargetcosttype");
    		// Opening the bill picker is cancelled with a tip when the field holds no collection.
    		if(mulTarCostType == null) {
    			this.getView().showTipNotification(ResManager.loadKDString("请选择目标成本类型。", "CostInfoRptPlugin_0", "macc-cad-report", new Object[0]));
    			evt.setCancel(true);
    			return;
    		}
    		Set<Long> targetIds = new HashSet<>(mulTarCostType.size());
    		mulTarCostType.forEach(s->{
    			// Bills are matched on each chosen cost type's masterid, not its id.
    			targetIds.add(s.getDynamicObject("fbasedataid").getLong("masterid"));
    		});
    		filter.and("targetcosttype", "in", targetIds);
    		
    		DynamicObject srcCostType = (DynamicObject) this.getModel().getValue("srccosttype");
    		if(!CadEmptyUtils.isEmpty(srcCostType)) {
    			filter.and("srccosttype", "in", srcCostType.getLong("id"));
			}
    		
    		filterParameter.getQFilters().add(filter);
    		// Shows the newest updates first.
    		filterParameter.setOrderBy("updatetime desc");
		});
		
		MulBasedataEdit element = this.getControl("mulelement");
		element.addBeforeF7SelectListener(evt->{
			ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
    		ListFilterParameter filterParameter = fsp.getListFilterParameter();
    		// Offers only elements that contain a chosen sub-element. With no sub-element chosen,
    		// getElementQFilter returns null and the list is not narrowed.
    		QFilter filter = getElementQFilter();
    		if(filter != null) {
    			filterParameter.getQFilters().add(filter);
    		}
		});
		
		MulBasedataEdit subelement = this.getControl("mulsubelement");
		subelement.addBeforeF7SelectListener(evt->{
			ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
    		ListFilterParameter filterParameter = fsp.getListFilterParameter();
    		// Offers only sub-elements whose type matches a chosen element's type.
    		QFilter filter = getSubElementQFilter();
    		if(filter != null) {
    			filterParameter.getQFilters().add(filter);
    		}
		});
		
		MulBasedataEdit mulconfiguredcode = this.getControl("mulconfiguredcode");
		mulconfiguredcode.addBeforeF7SelectListener(evt -> {
			ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
    		ListFilterParameter filterParameter = fsp.getListFilterParameter();
    		
    		// Narrows configured codes to those that ConfigTrackHelper links to the chosen
    		// materials' master ids. With no material chosen, or no linked codes, the picker stays
    		// unfiltered.
    		DynamicObjectCollection materials = this.getModel().getDataEntity().getDynamicObjectCollection("mulmaterial");
    		Set<Long> matIds = new HashSet<>(16);
    		for(DynamicObject material : materials) {
				DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
				materials.forEach(p->{
					matIds.add(matObj.getLong("masterid"));
				});
    		}
    		if(!CadEmptyUtils.isEmpty(matIds)) {
    			List<Object> configCodeIds = ConfigTrackHelper.getConfigCodeIdsByMaterial(matIds);
    			if(!CadEmptyUtils.isEmpty(configCodeIds)) {
    				filterParameter.getQFilters().add(new QFilter("id","in",configCodeIds));
    			}
    		}
    	});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		// The currency and the default effect dates both come from the first chosen target cost
		// type.
		case "multargetcosttype":
			setCurrency();
			setEffectTime();
			break;
		case "mulupdatebillno":
			// Choosing update bills clears and locks the effect dates. Emptying the choice unlocks
			// them and fills them again.
			setEffectTime();
			break;
		case "mulsubelement":
			// Picking sub-elements appends their parent elements to the element field.
			setElement();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObjectCollection mulTarCostType = (DynamicObjectCollection)this.getModel().getValue("multargetcosttype");
		// Returning false stops the query before any parameter is built.
		if(CadEmptyUtils.isEmpty(mulTarCostType)) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入目标成本类型。", "CostInfoRptPlugin_1", "macc-cad-report", new Object[0]));
			return false;
		}
		
		DynamicObject curDataObj = this.getModel().getDataEntity();
		CostInfoRptParam param = buildParam(curDataObj);
		// The parameter travels in the query's custom params under CostInfoRptParam's class name.
		this.getQueryParam().getCustomParam().put(CostInfoRptParam.class.getName(), param);
		return super.verifyQuery(queryParam);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A non-null result means the form was opened with a preset parameter, so a search runs
		// immediately with the prefilled filters.
		if (fillHyperLinkData() != null) {
			// 触发一次查询
			ReportFilter filter = this.getControl("reportfilterap");
			filter.search();
		}
		return;
	}
	
	@Override
	public void afterQuery(ReportQueryParam qParam) {
		super.afterQuery(qParam);
		// Logs a successful query under the form's entity name and the current app number.
		String opType=ResManager.loadKDString("查询", "CostInfoRptPlugin_2", "macc-cad-report");
		String checkType=ResManager.loadKDString("查询成功", "CostInfoRptPlugin_4", "macc-cad-report");
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, 
				this.getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNum(getView()));
	}
	
	
	private CostInfoRptParam fillHyperLinkData() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The opener passes the parameter as a JSON string under the same class-name key that
		// verifyQuery uses.
		String openParamStr = (String) fsp.getCustomParam(CostInfoRptParam.class.getName());
		
		if(!CadEmptyUtils.isEmpty(openParamStr)) {
			CostInfoRptParam param = SerializationUtils.fromJsonString(openParamStr, CostInfoRptParam.class);
			if(!CadEmptyUtils.isEmpty(param.getTargetCostTypeIds())) {
				this.getModel().setValue("multargetcosttype", param.getTargetCostTypeIds().toArray());
				this.getView().updateView("multargetcosttype");
			}
			// Update bill ids are always written to the field, even when no target cost type ids
			// came with the parameter.
			Object[] basedataIds = param.getUpdateBillIds().toArray();
			this.getModel().setValue("mulupdatebillno", basedataIds);
			this.getView().updateView("mulupdatebillno");
			return param;
		}
		return null;
	}
	
	/**
	 * 构建参数对象
	 */
	private CostInfoRptParam buildParam(DynamicObject dataEntity) {
		CostInfoRptParam param = new CostInfoRptParam();
		
		//多目标成本类型
		DynamicObjectCollection mulTarCostType = (DynamicObjectCollection)this.getModel().getValue("multargetcosttype");
		// These are the id values, unlike the masterid values the bill picker uses.
		// CostUpdateHelper maps them to the update ids that CostInfoResultRow uses for show-last.
		Set<Long> targetIds = new HashSet<>(16);
		if(!CadEmptyUtils.isEmpty(mulTarCostType)) {
			mulTarCostType.forEach(s->{
				targetIds.add(s.getDynamicObject("fbasedataid").getLong("id"));
			});
		}
		setMulBaseDataValue(dataEntity, param, "multargetcosttype");
		param.setUpdateIds(CostUpdateHelper.getUpdateIds(targetIds));
		
		//币别
		DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
		if(currency != null) {
		    // Price precision and currency are set only when a currency is chosen. Otherwise the
		    // param keeps its defaults.
		    param.setCurrencyPricePrecision(currency.getInt("priceprecision")); //单价精度
		    param.setCurrencyId(currency.getLong("id"));
		}
		//来源成本类型
		DynamicObject srcCostType = dataEntity.getDynamicObject("srccosttype");
		if(srcCostType != null) {
			param.setSrcCostTypeId(srcCostType.getLong("id"));
		}
		//成本更新单号
		setMulBaseDataValue(dataEntity, param, "mulupdatebillno");
		
		setMulBaseDataValue(dataEntity, param, "mulmaterial");
		
		setMulBaseDataValue(dataEntity, param, "mulconfiguredcode");
		
		setMulBaseDataValue(dataEntity, param, "multracknumber");
		
		setMulBaseDataValue(dataEntity, param, "mulelement");
		
		setMulBaseDataValue(dataEntity, param, "mulsubelement");
		
		//生效日期
		Date startTime = dataEntity.getDate("starttime");
		if(startTime != null) {
			param.setStartTime(startTime);
		}
		Date endTime = dataEntity.getDate("endtime");
		if(endTime != null) {
			param.setEndTime(DateUtils.getDayEndTime(endTime));
		}
		
		// The three display switches are copied as they stand. CostInfoResultRow applies them in
		// the order show-last, show-detail, show-difference.
		boolean isShowDetail = dataEntity.getBoolean("isshowdetail");
		param.setShowDetail(isShowDetail);
		boolean isShowDiff = dataEntity.getBoolean("isshowdiff");
		param.setIsShowDiff(isShowDiff);
		boolean isShowLast = dataEntity.getBoolean("isshowlast");
		param.setShowLast(isShowLast);
		
		return param;
	}
	
	private void setMulBaseDataValue(DynamicObject dataEntity,CostInfoRptParam param,String propertyName) {
		// Turns a multi-select field into a list of the chosen records' ids and routes it to the
		// matching setter by property name. An empty field, or an unknown name, leaves the param
		// untouched.
		DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(propertyName);
		if(!CadEmptyUtils.isEmpty(dys)) {
			List<Long> ids = new ArrayList<>(dys.size());
			dys.forEach(p->{
				ids.add(p.getDynamicObject("fbasedataid").getLong("id"));
			});
			switch (propertyName) {
			case "multargetcosttype":
				param.setTargetCostTypeIds(ids);
				break;
			case "mulupdatebillno":
				param.setUpdateBillIds(ids);
				break;
			case "mulmaterial":
				param.setMatIds(ids);
				break;
			case "mulconfiguredcode":
				param.setConfiguredCodes(ids);
				break;
			case "multracknumber":
				param.setTrackNumbers(ids);
				break;
			case "mulelement":
				param.setElementIds(ids);
				break;
			case "mulsubelement":
				param.setSubElementIds(ids);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * 从多目标成本类型里取第一个值设置的到币别
	 */
	private void setCurrency() {
		DynamicObjectCollection mulTarCostType = (DynamicObjectCollection)this.getModel().getValue("multargetcosttype");
		if(CadEmptyUtils.isEmpty(mulTarCostType)) {
			return;
		}
		// Only the first target cost type's currency is used, even when several are chosen.
		DynamicObject tarCostType = mulTarCostType.get(0).getDynamicObject("fbasedataid");
		this.getModel().setValue("currency", tarCostType.getLong("currency.id"));
	}
	
	private void setElement() {
		QFilter filter = getElementQFilter();
		if(filter == null) {
			return;
		}
		// Each element matching the filter is appended as a new row. Rows already in the field are
		// kept.
		Map<Object, DynamicObject> elementDatas = BusinessDataServiceHelper.loadFromCache("cad_element", new QFilter[] {filter});
		DynamicObjectCollection elements = (DynamicObjectCollection)this.getModel().getValue("mulelement");
		for (Map.Entry<Object, DynamicObject> elementData : elementDatas.entrySet()) {
			DynamicObject element = elements.addNew();
			element.set("fbasedataid", elementData.getValue());
		}
	}
	
	/**
	 * 设置生效日期
	 */
	private void setEffectTime() {
		DynamicObjectCollection mulTarCostType = (DynamicObjectCollection)this.getModel().getValue("multargetcosttype");
		if(CadEmptyUtils.isEmpty(mulTarCostType)) {
			return;
		}
		
		DynamicObjectCollection billnos = (DynamicObjectCollection) this.getModel().getValue("mulupdatebillno");
		// When bills are chosen, both dates are cleared and the effectdate control is disabled
		// before returning. The dates then play no part in the query.
		if(!CadEmptyUtils.isEmpty(billnos)) {
			this.getModel().setValue("starttime", null);
			this.getModel().setValue("endtime", null);
			this.getView().setEnable(false, "effectdate");
			return;
		}else {
			this.getView().setEnable(true, "effectdate");
		}
		DynamicObject tarCostType = mulTarCostType.get(0).getDynamicObject("fbasedataid");
		// By-period cost types take the second id from getPeriodIds. For example, [p1, p2, p3]
		// fills the dates with p2's start and end. The dates stay unchanged if fewer than two ids
		// come back or the date array is not exactly two long.
		Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(tarCostType.getLong("id"));
		if(Boolean.TRUE.equals(isUpdateByPeriod)) {
			List<Long> periodIds = CostUpdateHelper.getPeriodIds(tarCostType.getLong("id"));
			if(CadEmptyUtils.isEmpty(periodIds) || periodIds.size() < 2) {
				return;
			}
			
			Long nextPeriodId = periodIds.get(1);
			Date[] dates = PeriodHelper.getPeriodStartAndEndTime(nextPeriodId);
			if(dates == null || dates.length != 2) {
				return;
			}
			this.getModel().setValue("starttime", dates[0]);
			this.getModel().setValue("endtime", dates[1]);
		}else {
			// Cost types not updated by period get today's current time as both the start and the
			// end.
			Date date = TimeServiceHelper.now();
			this.getModel().setValue("starttime", date);
			this.getModel().setValue("endtime",  date);
		}
	}
	
	/**
	 * Follows chosen sub-elements, by masterid, through cad_elementdetail to their parent element
	 * ids, and returns a filter on those ids. It returns null when no sub-element is chosen or no
	 * detail row matches.
	 */
	private QFilter getElementQFilter() {
		DynamicObjectCollection subElements = (DynamicObjectCollection)this.getModel().getValue("mulsubelement");
		if(CadEmptyUtils.isEmpty(subElements)) {
			return null;
		}
		Set<Long> subElementIds = new HashSet<>(subElements.size());
		subElements.forEach(p->{
			subElementIds.add(p.getDynamicObject("fbasedataid").getLong("masterid"));
		});
		QFilter[] filters = new QFilter[] { new QFilter("subelement", "in", subElementIds) };
		DynamicObjectCollection elements = QueryServiceHelper.query("cad_elementdetail", "element", filters);
		if(CadEmptyUtils.isEmpty(elements)) {
			return null;
		}
		Set<Long> elementIds = new HashSet<>(elements.size());
		elements.forEach(p->{
			elementIds.add(p.getLong("element"));
		});
		return new QFilter("id", "in", elementIds);
	}

	/**
	 * Collects the type of each chosen element and returns a type filter. It returns null when no
	 * element is chosen or no type is found.
	 */
	private QFilter getSubElementQFilter() {
		DynamicObjectCollection elements = (DynamicObjectCollection)this.getModel().getValue("mulelement");
		if(CadEmptyUtils.isEmpty(elements)) {
			return null;
		}
		Set<String> types = new HashSet<>(elements.size());
		elements.forEach(p->{
			types.add(p.getDynamicObject("fbasedataid").getString("type"));
		});
		if(CadEmptyUtils.isEmpty(types)) {
			return null;
		}
		return new QFilter("type", "in", types);
	}
}
