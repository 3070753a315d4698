/*
 * Drives the filter panel, query checks, column layout and drill-down links of a report that
 * matches collected source bills against cost-target bills. Opening from a menu fills defaults
 * (org, date range, cost account) in beforeBindData. Opening with custom parameters copies them
 * onto the model in afterBindData and sets the "customSet" page-cache flag, so the org change
 * handler leaves the incoming dates alone. The page cache also carries the allowed date range
 * checked by dateVaildate and the "isShowBizOrg" flag read when columns are built. verifyQuery may
 * fill "entryids" itself before the query runs, and hyperLinkClick resolves a clicked bill number
 * to a form and opens it.
 */
package kd.macc.cad.report.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;

public class CollectConCheckRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	/**
	 * Static logger; used only to record a failed JSON conversion of the "entryIds" parameter.
	 */
	private static final Log logger = LogFactory.getLog(CollectConCheckRptPlugin.class);
	/**
	 * Operation-log service passed to WriteLogUtils after every query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	/**
	 * Holds the same text as the page-cache key that setBizOrgIsShow writes and afterCreateColumn
	 * reads as string literals.
	 */
	private static final String KEY_SHOWBIZORG = "isShowBizOrg";

	/**
	 * Name of the report form's own data entity. Permission helpers and the operation log use it
	 * as the entity id.
	 */
	protected String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Attaches before-F7 filters to the org, production org, cost account and project pickers,
	 * plus the report grid's hyperlink handler. The three pickers below the org cancel their
	 * lookup and show a tip when no accounting org is chosen, because each filter is built from
	 * that org's id.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgInput = (BasedataEdit) this.getControl("forg");
		// Narrows the accounting-org lookup to the org ids OrgHelper returns for this entity and
		// the current app (sca when none is set).
		orgInput.addBeforeF7SelectListener((evt) -> {
			//设置核算组织过滤
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			QFilter qfId = new QFilter("id", "in", orgIds);
			List<QFilter> qFilters = filterParameter.getQFilters();
			qFilters.add(qfId);
		});
		
		BasedataEdit mulbizorgInput = (BasedataEdit) this.getControl("mulbizorg");
		mulbizorgInput.addBeforeF7SelectListener((evt) -> {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("forg");
			if (CadEmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
						"CollectConCheckRptPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
				return;
			}
			// 过滤生产组织
			List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(
					Long.valueOf(org.getLong("id")), this.getBillEntityId(),
					AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			// Offers only the production orgs the user has permission on under the chosen
			// accounting org.
			filterParameter.getQFilters().add(new QFilter("id", "in", productOrgs));
		});
		// Clicks on hyperlink cells of the report list go to hyperLinkClick below.
		ReportList control = (ReportList) this.getControl("reportlistap");
		control.addHyperClickListener(this);//给单据列表添加超链接

		BasedataEdit costaccountInput = (BasedataEdit) this.getControl("fcostaccount");
		costaccountInput.addBeforeF7SelectListener((evt) -> {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("forg");
			if (CadEmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
						"CollectConCheckRptPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
				return;
			}
			// Only cost accounts enabled for the selected accounting org in the current app can be
			// picked.
			QFilter enabledCostAccountIdsFilter = StartCostHelper
					.getEnabledCostAccountIdsFilter(org.getLong("id"),
							AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			filterParameter.getQFilters().add(enabledCostAccountIdsFilter);
		});
		
		BasedataEdit project = (BasedataEdit) this.getControl("fproject");
		project.addBeforeF7SelectListener((evt) -> {
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			ListFilterParameter filterParameter = showParameter.getListFilterParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("forg");
			if (CadEmptyUtils.isEmpty(org)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
						"CollectConCheckRptPlugin_0", "macc-cad-report"));
				evt.setCancel(true);
				return;
			}
			// Applies the standard base-data sharing filter of bd_project for the chosen org.
			QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", org.getLong("id"));
			filterParameter.getQFilters().add(baseDataFilter);
		});
	}

	/**
	 * Reacts to the three filter fields. Changing the org resets production orgs and the date
	 * range, and clears entry ids. Changing either date re-checks it against the cached range.
	 * Only an enddate change also clears entry ids.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case "forg":
			this.setBizOrgIsShow(true);
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
			if (org != null) {
				// The "customSet" flag means the form was opened with parameters. In that case the
				// dates passed in are kept, and the org's import scope does not overwrite them.
				if(!"true".equals(this.getPageCache().get("customSet"))) {
					List<Map<String, java.util.Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"),AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
					if (!CadEmptyUtils.isEmpty(importScopeDate)) {
						Date startDate = importScopeDate.get(0).get("start");
						Date endDate = importScopeDate.get(0).get("end");
						// The cached range exists only while the "colCheckDateEnable" background
						// parameter is "1" (its default). Without it dateVaildate returns at once
						// and any date is accepted.
						if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))){
							this.getPageCache().put("startdate", DateUtils.formatDate(startDate, "yyyy-MM-dd"));
							this.getPageCache().put("enddate", DateUtils.formatDate(endDate, "yyyy-MM-dd"));
						}
						this.getModel().setValue("startdate", startDate);
						this.getModel().setValue("enddate", endDate);
					}else {
						this.getPageCache().put("startdate", null);
						this.getPageCache().put("enddate", null);
					}
				}
				// A different org makes any earlier entry-id list meaningless. Emptying it lets
				// verifyQuery rebuild it for the eca/"F" case.
				this.getModel().setValue("entryids", "");
			}
			break;
		case "startdate":
			this.dateVaildate(e, "startdate");
			break;
		case "enddate":
			this.dateVaildate(e, "enddate");
			this.getModel().setValue("entryids", "");
			break;
		}
	}

	/**
	 * Forces a newly set date back inside the cached yyyy-MM-dd range. For example, with a range
	 * from the 1st to the 31st of a month, picking the 5th of the next month as enddate resets it
	 * to the 31st and shows the range tip. A startdate outside the range is reset to the range
	 * start, and an enddate to the range end.
	 */
	private void dateVaildate(PropertyChangedArgs e, String property) {
		// 验证可选范围
		String startdate = this.getPageCache().get("startdate");
		String enddate = this.getPageCache().get("enddate");
		if (StringUtils.isEmpty(startdate) || StringUtils.isEmpty(enddate)) {
			return;
		}

		// Both bounds are parsed at midnight and the new value is cut to its day start. A date on
		// the last allowed day therefore compares equal to the end bound at any time of day and is
		// accepted.
		Date startD = DateUtils.parseDate(startdate + " 00:00:00");
		Date endD = DateUtils.parseDate(enddate + " 00:00:00");
		boolean isSet = false;
		Date newDate = (Date) e.getChangeSet()[0].getNewValue();
		// Clearing the date counts as out of range, so the field is refilled with the bound
		// instead of staying empty.
		if (newDate == null) {
			isSet = true;
		} else {
			newDate = DateUtils.getDayStartTime(newDate);
			if (newDate.compareTo(startD) < 0 || newDate.compareTo(endD) > 0) {
				isSet = true;
			}
		}

		if (isSet) {
			// Setting the value in init mode writes the correction without running this
			// property-change handling again for the same field.
			this.getModel().beginInit();
			if ("startdate".equals(property)) {
				this.getModel().setValue(property, startD);
			} else {
				this.getModel().setValue(property, endD);
			}

			this.getModel().endInit();
			this.getView().showTipNotification(String.format(
					ResManager.loadKDString("日期可选范围限制在%1$s~%2$s之间。", "CollectConCheckRptPlugin_7",
							"macc-cad-report"),
					startdate, enddate));
		}
	}
	
	/**
	 * 处理是否可见 仅多工厂需要核算组织反算生产组织
	 */
	private void setBizOrgIsShow(boolean isClear) {
		// Production orgs are shown only in the sca app and only for an org with multi-factory
		// enabled; in every other case the field is hidden. The result is cached as "true"/"false"
		// so afterCreateColumn can hide the manufacturing-org columns. isClear is true when the
		// org changes, and also empties the production-org selection.
		boolean show = false;
		if (isClear)
			this.getModel().setValue("mulbizorg", null);
		if ("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
			if (org != null && OrgHelper.isOrgEnableMultiFactory(org.getLong("id")))
				show = true;
		}
		this.getPageCache().put("isShowBizOrg", String.valueOf(show));
		this.getView().setVisible(Boolean.valueOf(show), new String[] { "mulbizorg" });
	}
	
	/**
	 * Fills defaults only when the form was opened without an "org" custom parameter, i.e. from a
	 * menu; parameterised opens are handled in afterBindData.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		if (customParams.get("org") == null) { //菜单打开报表
			// 查询工具栏默认设置
			this.setOrg();
			this.setDateRange();
			this.getView().setVisible(false, new String[] { "fsrcbilltype" });
			this.setCostaccount();
			String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
			if ("eca".equals(appNum)) {
				// 默认只显示工序
				this.getModel().setValue("multargetbill", "F");
				this.getView().setVisible(false, new String[] { "multargetbill" });
			} else {
				// 非EAC需隐藏项目和差异表标识
				this.getView().setVisible(false, new String[] { "fproject", "showdiffonly" });
			}
		}
	}

	/**
	 * In eca the cost account is shown, made mandatory and defaulted to the org's cost account, or
	 * cleared when the org has none. Every other app hides it. Nothing is defaulted when no org is
	 * set.
	 */
	private void setCostaccount() {
		boolean isShow = false;
		String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		if ("eca".equals(appNum)) {
			BasedataEdit fcostaccount = (BasedataEdit) this.getView().getControl("fcostaccount");
			fcostaccount.setMustInput(true);
			// 成本账簿
			isShow = true;
			DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
			if (org != null) {
				Long costaccountId = StartCostHelper
						.getCostAccountByAccoutOrg(org.getLong("id"), appNum);
				if (!CadEmptyUtils.isEmpty(costaccountId)) {
					this.getModel().setValue("fcostaccount", costaccountId);
				} else
					this.getModel().setValue("fcostaccount", null);
			}
		}
		this.getView().setVisible(Boolean.valueOf(isShow), new String[] { "fcostaccount" });
	}

	/**
	 * Menu opens only refresh production-org visibility. Parameterised opens copy org, production
	 * orgs, target bill type, dates, source bill type, diff-only flag and entry ids from the
	 * custom parameters onto the model.
	 */
	@Override
	public void afterBindData(EventObject e) {
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		if (customParams.get("org") == null) { // 菜单打开报表
			this.setBizOrgIsShow(false);
			return;
		}
		// Must be set before forg, so the forg branch of propertyChanged skips loading
		// import-scope dates over the ones passed in.
		this.getPageCache().put("customSet", "true");
		// Setting forg runs the org branch of propertyChanged, which empties mulbizorg and
		// entryids. Both are therefore assigned only after this line.
		this.getModel().setValue("forg", customParams.get("org")); // 赋值核算组织
		if(customParams.get("mulbizorg") != null) {
			JSONArray jsonArray = JSONArray.fromObject(customParams.get("mulbizorg"));
			Object[] mulbizorgs = (Object[])JSONArray.toArray(jsonArray);
			this.getModel().setValue("mulbizorg", mulbizorgs); // 生产组织
		}
		this.getModel().setValue("multargetbill", customParams.get("multargetbill")); // 赋值目标单据
		this.getModel().setValue("startdate", customParams.get("startdate")); // 开始日期
		this.getModel().setValue("enddate", customParams.get("enddate")); // 截止日期
		// The cached range is written after the dates are set, so the incoming dates themselves
		// are never clamped. Later edits are held to them.
		if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable", "1"))){
			this.getPageCache().put("startdate", DateUtils.formatDate(this.getModel().getDataEntity().getDate("startdate"), "yyyy-MM-dd"));
			this.getPageCache().put("enddate", DateUtils.formatDate(this.getModel().getDataEntity().getDate("enddate"), "yyyy-MM-dd"));
		}
		
		if (customParams.get("sourcebill") != null) {
			this.getModel().setValue("fsrcbilltype", customParams.get("sourcebill"));
			this.getView().setVisible(true, new String[] { "fsrcbilltype" });
			// With a fixed source bill type the target bill choice is locked, so the drill-in
			// keeps the caller's pairing.
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "multargetbill" });
		}

		if (customParams.containsKey("showdiffonly")) { // EAC显示有差异数据表识
			this.getModel().setValue("showdiffonly", customParams.get("showdiffonly"));
		}
		// 处理分录数据
		if (customParams.containsKey("entryIds")) {
			// The parameter is expected to be a JSON array; ids are joined with a trailing comma,
			// e.g. [11, null, 12] gives "11,12,".
			try {
				JSONArray entryIdArr = JSONArray.fromObject(customParams.get("entryIds"));
				Object[] ids = (Object[])JSONArray.toArray(entryIdArr);
				StringBuilder sb = new StringBuilder();
				for (Object obj : ids) {
					if (obj != null) {
						sb.append(obj).append(",");
					}
				}
				this.getModel().setValue("entryids", sb.toString());
			} catch (Exception ex) {
				// When the value is not a JSON array, it is stored unchanged as the entry-id
				// string.
				logger.error("json转换报错", ex);
				this.getModel().setValue("entryids", customParams.get("entryIds"));
			}
		}
		// Visibility is recomputed without clearing, so the production orgs copied above survive.
		setBizOrgIsShow(false);
	}

	/**
	 * Adds the app number to the query filter, defaulting to "sca" when the show parameter has no
	 * app id, unless an "appnum" item already carries a value. It also turns on entry-id search
	 * mode when the caller asked for it, or for eca with target bill type "F".
	 */
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		FilterInfo filter = queryParam.getFilter();
		String mulTargetBill = filter.getString("multargetbill");
		ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
		String appnum = showParameter.getAppId();
        if (StringUtils.isEmpty(appnum)) {
            appnum = "sca";
        }
		FilterInfo filterInfo = queryParam.getFilter();
		if (CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))) {
			filterInfo.addFilterItem("appnum", appnum, "=");
		}
	    Map<String, Object> customParams = showParameter.getCustomParams();
	    if("1".equals(customParams.get("entryIdSearchType"))) {
	    	 filterInfo.addFilterItem("entryIdSearchType","1", "=");
	    }
	    // EAC分录ID反查
        if( AppIdHelper.getCurAppNum(this.getView()).equals("eca") && mulTargetBill.equals("F") ){
        	 filterInfo.addFilterItem("entryIdSearchType","1", "=");
        }
        queryParam.setFilter(filterInfo);
	}
	/**
	 * Records one operation-log entry per query, with the localized "query" operation and the
	 * report's name under the current entity and app id.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		String opType = ResManager.loadKDString("查询", "CollectConCheckRptPlugin_1", "macc-cad-report");
		String checkType = ResManager.loadKDString("归集对数明细表", "CollectConCheckRptPlugin_2", "macc-cad-report");
		WriteLogUtils.writeLog(this.logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());
	}

	/**
	 * Rejects the query with a business exception when org, eca cost account, target bill type or
	 * either date is missing. For eca with type "F" and no entry ids, it builds the entry-id list
	 * from a month window ending at enddate. That list is pushed into the model and into the
	 * already built filter, then the base check runs.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("forg");
		String mulTargetBill = filter.getString("multargetbill");
		if (org == null) 
			throw new KDBizException(
					ResManager.loadKDString("请选择核算组织。", "CollectConCheckRptPlugin_3", "macc-cad-report"));
		if ("eca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
			DynamicObject fcostaccount = filter.getDynamicObject("fcostaccount");
			if (fcostaccount == null) {
				throw new KDBizException(
						ResManager.loadKDString("请填写“成本账簿”。", "CollectConCheckRptPlugin_4", "macc-cad-report"));
			}
		}
		String multargetbill = filter.getString("multargetbill");
		if (CadEmptyUtils.isEmpty(multargetbill)) {
			throw new KDBizException(
					ResManager.loadKDString("请选择成本目标单据。", "CollectConCheckRptPlugin_5", "macc-cad-report"));
		}
		java.util.Date startdate = filter.getDate("startdate");
		java.util.Date enddate = filter.getDate("enddate");
		if (startdate == null || enddate == null) {
			throw new KDBizException(
					ResManager.loadKDString("请选择日期范围。", "CollectConCheckRptPlugin_6", "macc-cad-report"));
		}
		
		// Reads the model rather than the filter, so an entry-id list from parameters or an
		// earlier query is reused instead of rebuilt.
		String entryIds = this.getModel().getDataEntity().getString("entryids");
        if(StringUtils.isEmpty(entryIds)) {
        	// 工序限制为最近10月
        	 if( AppIdHelper.getCurAppNum(this.getView()).equals("eca") && mulTargetBill.equals("F") ){
        		  // 半开半闭原则
        		 int month = CadBgParamUtils.getCadParamForInt("colnumCheckMonth", 10);
        		 // The month count comes from "colnumCheckMonth" (default 10) and is capped at 10.
        		 // Zero or a negative value skips the automatic list entirely, so the query runs
        		 // without entry ids.
        		 if(month > 0)  {
	        		 if(month > 10)
	        			 month = 10;
	        		 // With an end date on the 15th and month 10, the window starts at midnight of
	        		 // the 16th, ten months earlier. getEntryIds then keeps bookdates from there
	        		 // up to enddate.
	        		 Date sDate = getStartDateOnEnd(enddate, month);
	        		 String entryids = getEntryIds(org.getLong("id"), sDate, enddate);
	        		 this.getModel().setValue("entryids", entryids);
	        		 // 重新赋值的界面参数
	        		 List<FilterItemInfo> items = filter.getFilterItems();
	        		 for(FilterItemInfo info : items) {
	        			 if("entryids".equals(info.getPropName())) {
	        				 info.setValue(entryids);
	        				 break;
	        			 }
	        		 }
        		 }
        	 }
        }
		return super.verifyQuery(queryParam);
	}
	
	/**
	 * 根据组织和日期获取成本对象分录ID集合
	 * @param orgId 组织
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @return  分录ID字符串
	 */
	private String getEntryIds(long orgId, Date startDate, Date endDate ) {
		// Queries cost objects of the org whose bookdate lies in [startDate, endDate]. Both bounds
		// are inclusive, and the comparison uses endDate with its own time. For eca with target
		// type "F", only sotype "SOTYPE_SW" is kept. Returns their probill ids joined by commas
		// with no trailing comma, or "" when none match.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("bookdate", ">=", startDate);
		filter.and("bookdate", "<=", endDate);
		Object mulTargetBill = this.getModel().getValue("multargetbill");
		// 工序
		if( "eca".equals(AppIdHelper.getCurAppNum(this.getView())) && mulTargetBill != null && "F".equals(mulTargetBill.toString()) ){
			filter.and("sotype", "=", "SOTYPE_SW");
		}
		// The first argument is the DataSet's algorithm key; only the probill column is read.
		DataSet costObjects = QueryServiceHelper
                .queryDataSet("cadcostobject", "cad_costobject", "probill", filter.toArray(), null);
		StringBuilder sb = new StringBuilder();
		try {
			for (Row costObject : costObjects) {
				Long proBill = costObject.getLong("probill");
				// Null or empty probill values are skipped, so they leave no empty slots between
				// commas.
				if(!CadEmptyUtils.isEmpty(proBill)) {
					if(sb.length() > 0) {
						sb.append(",");
					}
					sb.append(proBill);
				}
			}
		} finally {
			// Closing in finally releases the DataSet even when reading a row throws.
			costObjects.close();
		}
		return sb.toString();
	}
	
	/**
	 * 依据日期(enddate)次日零点往前推month个月
	 * @param enddate 基准日期
	 * @param month 月数
	 * @return 起始日期
	 */
	private Date getStartDateOnEnd(Date enddate, int month) {
		// Truncates enddate to midnight using the Calendar constants MILLISECOND (14), SECOND
		// (13), MINUTE (12) and HOUR_OF_DAY (11). Then adds 24 to HOUR (10) to reach the next
		// day's midnight, and finally subtracts month months via MONTH (2).
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(enddate);
		calendar.set(14, 0);
		calendar.set(13, 0);
		calendar.set(12, 0);
		calendar.set(11, 0);
		calendar.add(10, 24);
		// Calendar clamps a day that does not exist in the target month. For example, midnight of
		// the 31st minus one month lands on the last day of a 30-day month.
		calendar.add(2, -month);
		return calendar.getTime();
	}
	

	// 设置日期范围查询
	private void setDateRange() {
		// Leaves dates alone if either is already set, e.g. by the org change that setOrg
		// triggered. Otherwise uses the org's import scope, or the current month when there is no
		// org.
		if (this.getModel().getValue("startdate") != null || this.getModel().getValue("enddate") != null)
			return;
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
		if (org == null) {//查询起始日期当月1日
			Calendar calendar1 = Calendar.getInstance();
			calendar1.add(2, 0);
			calendar1.set(5, 1);
			Calendar calendar2 = Calendar.getInstance();
			calendar1.add(2, 0);
			// The end date is the current month's last day via getActualMaximum(DAY_OF_MONTH).
			// Both dates keep the current time of day.
			calendar2.set(5, calendar2.getActualMaximum(5));
			this.getModel().setValue("startdate", calendar1.getTime());
			this.getModel().setValue("enddate", calendar2.getTime());
			this.getView().updateView("daterange");
		} else {//日期联动核算组织
			// If the org has no import scope, both dates stay empty and verifyQuery will demand a
			// range.
			List<Map<String, java.util.Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"),AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			if (!CadEmptyUtils.isEmpty(importScopeDate)) {
				Date startDate = importScopeDate.get(0).get("start");
				Date endDate = importScopeDate.get(0).get("end");
				this.getModel().setValue("startdate", startDate);
				this.getModel().setValue("enddate", endDate);
			}
		}
	}

	
	/**
	 * Adjusts column visibility and captions per app before the grid is built. Manufacturing-org
	 * columns are hidden unless the cached "isShowBizOrg" flag is "true". eca hides the org id,
	 * renames orgname and shows bookdate and project. Inside column groups, non-eca hides the
	 * business-object and amount columns, and eca hides the audit dates.
	 */
	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		List<AbstractReportColumn> columns = event.getColumns();
		String appNum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		// A missing flag, as before setBizOrgIsShow first runs, reads as false, so the columns
		// stay hidden.
		boolean showBizOrg = "true".equals(this.getPageCache().get("isShowBizOrg"));
		for (AbstractReportColumn col : columns) {
			if (col instanceof ReportColumn) {
				ReportColumn reportColumn = (ReportColumn) col;
				String key = reportColumn.getFieldKey();
				
				if(!showBizOrg) {
					if ("manuorg".equals(key)) {
						reportColumn.setHide(true);
					}
					if ("manuorgname".equals(key)) {
						reportColumn.setHide(true);
					}
				}
				// 分录的列格式设置、差异表标识
				if ("org".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)) {
					reportColumn.setHide(true);
				}

				if ("orgname".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)) {
					reportColumn
							.setCaption(new LocaleString(
									ResManager.loadKDString("核算组织", "CollectConCheckRptPlugin_8",
											"macc-cad-report")));
				}
				
				if ("bookdate".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)) {
					reportColumn.setHide(false);
				}
				
				if ("project".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)) {
					reportColumn.setHide(false);
				}
				
			}else if (col instanceof ReportColumnGroup) {
				// Only direct children of a group are examined; nested groups below them are left
				// as built.
				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) col;
				List<AbstractReportColumn> reportColumns = reportColumnGroup.getChildren();
				for(int index = 0; index<reportColumns.size(); index++) {
					Object column = reportColumns.get(index);
					if (column instanceof ReportColumn) {
						ReportColumn reportColumn = (ReportColumn) column;
						// 分录的列格式设置、差异表标识
						if ("bizobject".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)) {
							reportColumn.setHide(true);
						}
						
						if ("srcamt".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)) {
							reportColumn.setHide(true);
						}
						
						if ("taramt".equals(reportColumn.getFieldKey()) && !"eca".equals(appNum)) {
							reportColumn.setHide(true);
						}
						
						if ("tarauditdate".equals(reportColumn.getFieldKey()) && "eca".equals(appNum)) {
							reportColumn.setHide(true);
						}
						
						if ("srcauditdate".equals(reportColumn.getFieldKey())
								&& "eca".equals(appNum)) {
							reportColumn.setHide(true);
						}
					}
				}
			} 
		}
		super.afterCreateColumn(event);
	}

	private void setOrg() {
		// Runs only while no org is chosen. It fills in the current login org, but only when
		// checkOrgFunction confirms function "10" for that org; otherwise forg stays empty.
		if(this.getModel().getValue("forg")==null) {
			Long orgId = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");
			if (!isAccounting)
				return;
			//默认填充当前组织
			this.getModel().setValue("forg", orgId);
			this.getView().updateView("forg");
		} 
	}
	

	/**
	 * Opens the bill behind a clicked source or target bill number. srcbillno uses the row's
	 * bill-type id as the form. tarbillno maps targetbilltype A to F to fixed forms, and for E and
	 * F the choice also depends on the app. Any other field or type does nothing.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		ReportList rptList = (ReportList)e.getSource(); 
		DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex()); 
		DynamicObject org = row.getDynamicObject("org");
		String fieldName = e.getFieldName();
		String formId = "";
		String billno = row.getString(fieldName);
		String targetBillType = row.getString("targetbilltype");
		String appnum = AppIdHelper.getCurAppNumAndDefaultSca(this.getView());
		if ("srcbillno".equals(fieldName)	&& row.getDynamicObject("billtype") != null) {
			formId = row.getDynamicObject("billtype").getString("id");
		} else if ("tarbillno".equals(fieldName) && "A".equals(targetBillType)) {//成本对象
			formId = "cad_costobject";
		} else if ("tarbillno".equals(fieldName) && "B".equals(targetBillType)) {//生产入库单
			formId = "cad_plannedoutputbill";
		} else if ("tarbillno".equals(fieldName) && "C".equals(targetBillType)) {//完工产品入库单
			formId = "cad_factnedoutputbill";
		} else if ("tarbillno".equals(fieldName) && "D".equals(targetBillType)) {//生产资源耗用单
			formId = "sca_resourceuse";
		} else if ("tarbillno".equals(fieldName) && "E".equals(targetBillType)) {//领料汇总单
			if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))) {
				formId = "sca_matusecollect";
			}else {
				formId = "aca_matusecollect";
			}
		} else if ("tarbillno".equals(fieldName) && "F".equals(targetBillType)){//直接材料分配
			if(!"sca".equals(appnum)) {
				formId = "aca_matalloc";
			} else {
				formId = "sca_matalloc";
			}
		}else {
			return;
		}
		 
		QFilter allocbillnoQF = new QFilter("billno", "=", billno); 
		// For these two log forms the number is looked up in the "xbillno" field instead of
		// "billno".
		if ("pom_xmftorderlog".equals(formId) || "om_xmftorderlog".equals(formId)) {//生产插单日志
			allocbillnoQF = new QFilter("xbillno", "=", billno); 
		}
		// For the split-log forms the clicked value is parsed directly as the primary key, so it
		// must be numeric. The form opens modally in view status without a query.
		if ("pom_mftorder_splitlog".equals(formId) || "om_mftorder_splitog".equals(formId)) {//生产工单拆分日志
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId(formId);
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			bsp.setPkId(Long.parseLong(billno));
			bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
			rptList.getView().showForm(bsp);
			return;
		}
		
		 // Target bills are also matched on the row's org, and type B uses the "accountorg" field
		 // for it. Source bills are matched on the number alone.
		 if ("tarbillno".equals(fieldName) && org != null) {
			if ("B".equals(targetBillType)) {
				allocbillnoQF.and("accountorg", "=", org.getLong("id"));// 核算组织
			} else {
				allocbillnoQF.and("org", "=", org.getLong("id"));//核算组织
			}
			
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
			// The app-number condition is added only when the target entity actually has an
			// "appnum" property, so forms without it are still found.
			if(mainEntityType != null && mainEntityType.findProperty("appnum") != null) {
				allocbillnoQF.and("appnum", "=", appnum);//应用场景
			}
		} 
		DynamicObjectCollection allocbill = QueryServiceHelper.query(formId, "id", new QFilter[] { allocbillnoQF });
		// No match means no form opens and the click is silently ignored.
		if(allocbill.isEmpty())
			return;
		// When several bills share the number, the first returned row is opened, in a new main tab
		// in view status.
		Long billId = allocbill.get(0).getLong("id");
		BaseShowParameter bsp = new BaseShowParameter();
		bsp.setFormId(formId);
		bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bsp.setPkId(billId);
		bsp.setStatus(OperationStatus.VIEW);
		bsp.setBillStatusValue(BillOperationStatus.VIEW.getValue());
		rptList.getView().showForm(bsp);
	}

}
