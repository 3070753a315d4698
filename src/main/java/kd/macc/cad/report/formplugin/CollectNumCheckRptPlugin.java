/*
 * Drives the collection reconciliation summary report form. It restricts the accounting-org and
 * production-org pickers, fills a default org and date range, and keeps date edits inside a window
 * held in the page cache. Before a query it adds filter items, and a hyperlink click opens the
 * cad_collectconcheck report with the current filters as custom parameters. Its methods share page
 * cache keys: "customSet", "startdate", "enddate" and the biz-org visibility flag. Defaults are
 * applied in beforeBindData, incoming custom parameters in afterBindData, and setBizOrgIsShow must
 * store its flag before afterCreateColumn reads it.
 */
package kd.macc.cad.report.formplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

import net.sf.json.JSONArray;

/**
 * 
 * 归集对数汇总表
 * 
 *
 */
public class CollectNumCheckRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	/**
	 * 归集对数汇总表的logger
	 */
	private static final Log logger = LogFactory.getLog(CollectNumCheckRptPlugin.class);
	
	/**
	 * Used only by afterQuery to write the operation log for each query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);
	
	/**
	 * Page cache key holding "true" or "false" from setBizOrgIsShow; afterCreateColumn reads it to
	 * decide whether the production-org columns are hidden.
	 */
	private static final String KEY_SHOWBIZORG = "isShowBizOrg";
	/**
	 * Business type code that every audited cost object rule must have for
	 * isCostObjectRuleAllRoType to return true.
	 */
	private static final String BIZ_TYPE_RO = "RO";
	/**
	 * 获取当前报表实体标识
	 * 
	 */
	protected String getBillEntityId() {
		// The report entity's name serves as the entity id for org permission lookups and for the
		// operation log.
		return this.getView().getModel().getDataEntityType().getName();
	}
	@Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The forg picker lists only the accounting orgs returned for this entity and the current
        // app; the filter is added to the picker's existing filters rather than replacing them.
        BasedataEdit orgInput = this.getControl("forg");
        orgInput.addBeforeF7SelectListener(evt -> {
        	List<Long> orgIds = OrgHelper.getCurrAccountOrg(getBillEntityId(),
    				AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            QFilter qfId = new QFilter("id", "in", orgIds);
            List<QFilter> qFilters = filterParameter.getQFilters();
            qFilters.add(qfId);
        }); //按当前用户可用的核算组织过滤
        BasedataEdit mulbizorgInput = this.getControl("mulbizorg");
        // The production-org picker depends on forg: with no accounting org chosen it shows a tip
        // and cancels, otherwise it lists only the production orgs the user may use under that
        // org.
        mulbizorgInput.addBeforeF7SelectListener(evt -> {
        	ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
        	DynamicObject org = (DynamicObject)this.getModel().getValue("forg");
        	if(CadEmptyUtils.isEmpty(org)) {
        		this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "CollectNumCheckRptPlugin_0", "macc-cad-report", new Object[0]));
        		evt.setCancel(true);
        		return;
        	}
        	List<Long> productOrgs = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"), getBillEntityId(), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
        	filterParameter.getQFilters().add(new QFilter("id","in",productOrgs));
        });
        ReportList control = (ReportList) this.getControl("reportlistap");
        // Routes clicks on hyperlink cells of the report list to hyperLinkClick.
        control.addHyperClickListener(this);
    }
	/**
     * 核算组织变化时重置生产组织和日期范围，日期变化时校验可选范围
     */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "forg":
            	// Every change of accounting org clears the chosen production orgs and recomputes
            	// whether that field is shown.
            	this.setBizOrgIsShow(true);
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
                if (org != null) {
                	// When the form was filled from custom parameters (customSet is "true"), the
                	// imported date scope is not applied, so the passed-in dates are kept.
                	if(!"true".equals(this.getPageCache().get("customSet"))) {
	                	List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	                	if (!CadEmptyUtils.isEmpty(importScopeDate)) {
	                		Date startDate = importScopeDate.get(0).get("start");
							Date endDate = importScopeDate.get(0).get("end");
							// The allowed-date window is cached only when background parameter
							// colCheckDateEnable is "1", its default. Otherwise the cache keeps
							// its earlier values.
							if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable","1"))) {
								this.getPageCache().put("startdate", DateUtils.formatDate(startDate,"yyyy-MM-dd"));
								this.getPageCache().put("enddate", DateUtils.formatDate(endDate,"yyyy-MM-dd"));
							}
							// These setValue calls fire propertyChanged for the dates, so
							// dateVaildate checks them against the window cached just above.
							this.getModel().setValue("startdate", startDate);
							this.getModel().setValue("enddate", endDate);
	                	} else {
	                		// With no imported scope the window is cleared, which makes
	                		// dateVaildate return early and accept any date.
	                		this.getPageCache().put("startdate", null);
	                		this.getPageCache().put("enddate", null);
	                	}
                	}
                	// Clearing entryids lets verifyQuery rebuild the id list for the new org.
                	this.getModel().setValue("entryids", "");
                }
                break;
            case "startdate":
                this.dateVaildate(e, "startdate");
                break;
            case "enddate":
            	this.dateVaildate(e, "enddate");
                break;
            default:
                break;
        }
    }
	/**
	 * 校验开始和结束日期目前参数设置的日期范围内
	 * @param e
	 * @param property
	 */
	private void dateVaildate(PropertyChangedArgs e, String property) {
		// The window comes from the page cache as yyyy-MM-dd strings; if either bound is missing,
		// no check is done.
		String startdate = this.getPageCache().get("startdate");
		String enddate = this.getPageCache().get("enddate");
		
		if (StringUtils.isEmpty(startdate) || StringUtils.isEmpty(enddate))
			return;
		
		Date startD = DateUtils.parseDate(startdate + " 00:00:00");
		Date endD = DateUtils.parseDate(enddate + " 00:00:00");
		
		boolean isSet = false;
	    // A cleared date (null) counts as out of range and is reset to the bound, just like a date
	    // outside the window.
	    Date newDate = (Date)e.getChangeSet()[0].getNewValue();
	    if (newDate == null) isSet = true;
	    else {
	    	// Truncating to the start of the day makes a date on the window's last day pass, since
	    	// endD is that day at 00:00.
	    	newDate = DateUtils.getDayStartTime(newDate);
	    	// An out-of-range start date is reset to the window start, and an out-of-range end
	    	// date to the window end, whichever side it falls on.
	    	if (newDate.compareTo(startD) < 0 || newDate.compareTo(endD) > 0) {
	    		isSet = true;
	    	}
	    }
	    if (isSet) {
	    	// beginInit/endInit stop the reset from firing propertyChanged again, which would
	    	// re-enter this check.
	    	this.getModel().beginInit();
	    	if ("startdate".equals(property)) {
	    		this.getModel().setValue(property, startD);
	    	} else {
	    		this.getModel().setValue(property, endD);
	    	}
	    	this.getModel().endInit();
			this.getView().showTipNotification(String.format(ResManager.loadKDString("日期可选范围限制在%1$s~%2$s之间。", "CollectNumCheckRptPlugin_7", "macc-cad-report", new Object[0]), startdate,enddate));
	    }
		
	}
	/**
	 * The production-org field is shown only when the app is "sca" and the chosen accounting org
	 * has multi-factory enabled. isClear first clears the current selection.
	 */
	private void setBizOrgIsShow(boolean isClear) {
		boolean show = false;
		if(isClear) {
    		this.getModel().setValue("mulbizorg",null);
    	}
    	if("sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))){
    		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");
    		if(org!=null && OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
    			show = true;
    		}
    	}
    	// The flag is cached because the columns are created later in a separate event that has no
    	// other way to see it.
    	this.getPageCache().put(KEY_SHOWBIZORG, String.valueOf(show));
    	this.getView().setVisible(show, new String[]{"mulbizorg"});
	}
	
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are applied only when no "org" custom parameter is passed. setOrg runs first
        // because setDateRange picks its scope from forg.
        ReportShowParameter showParameter = (ReportShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (customParams.get("org") == null) {
        	setOrg();
        	setDateRange();
        }
    }

    @Override
	public void afterBindData(EventObject e) {
		ReportShowParameter showParameter = (ReportShowParameter) getView().getFormShowParameter();
		Map<String, Object> customParams = showParameter.getCustomParams();
		if(customParams.get("org")==null) {
			// false keeps any production orgs already chosen and only recomputes visibility.
			setBizOrgIsShow(false);
			return;
		}
		// customSet must be set before forg is assigned, so the forg change skips the imported
		// date scope. That change still clears mulbizorg and entryids, which is why those are set
		// after it.
		this.getPageCache().put("customSet", "true");
		this.getModel().setValue("forg", customParams.get("org"));
		if(customParams.get("mulbizorg")!=null) {
			// The mulbizorg parameter is parsed as a JSON array and stored as an array of values.
			JSONArray jsonArray = JSONArray.fromObject(customParams.get("mulbizorg"));
	        Object[] mulbizorgs = (Object[]) JSONArray.toArray(jsonArray);
			this.getModel().setValue("mulbizorg", mulbizorgs);
		}
		this.getModel().setValue("multargetbill", customParams.get("multargetbill"));
		this.getModel().setValue("startdate", customParams.get("startdate"));
		this.getModel().setValue("enddate", customParams.get("enddate"));
		//设置允许修改的日期范围
		if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable","1"))) {
			this.getPageCache().put("startdate", 
					DateUtils.formatDate(this.getModel().getDataEntity().getDate("startdate"),
							"yyyy-MM-dd"));
			this.getPageCache().put("enddate", 
					DateUtils.formatDate(this.getModel().getDataEntity().getDate("enddate"),
							"yyyy-MM-dd"));
		}
		
		// The ids are joined with a trailing comma, for example [11,null,22] gives "11,22,". If
		// JSON parsing fails, the raw parameter value is stored instead.
		if (customParams.containsKey("entryIds")){
            try {
            	JSONArray entryIdArr = JSONArray.fromObject(customParams.get("entryIds"));
				Object[] ids = (Object[]) JSONArray.toArray(entryIdArr);
				StringBuilder sb = new StringBuilder();
				for (Object obj : ids) {
					if(obj!=null)
						sb.append(obj).append(",");
				}
				this.getModel().setValue("entryids", sb.toString());
			}catch (Exception ex) {
				logger.error("json转换报错", ex);
				this.getModel().setValue("entryids", customParams.get("entryIds"));
			}
        }
		// false, so the production orgs set from the parameters above are not cleared.
		setBizOrgIsShow(false);
	}
	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
		//增加应用号
		ReportShowParameter showParameter = (ReportShowParameter)this.getView().getFormShowParameter();
		// With no app id on the show parameter, "sca" is used. The appnum item is added only if
		// the filter does not already carry one.
		String appnum = showParameter.getAppId();
		if (StringUtils.isEmpty(appnum)) {
			appnum = "sca";
		}
		FilterInfo filterInfo = queryParam.getFilter();
		if (CadEmptyUtils.isEmpty(filterInfo.getString("appnum"))) {
			filterInfo.addFilterItem("appnum", appnum, "=");
		}
		// Without an "org" parameter, and with all audited cost object rules of type RO, search
		// type "1" is forced. Otherwise any entryIdSearchType passed in custom parameters is
		// copied into the filter.
		if(this.getView().getFormShowParameter().getShowParameter().getCustomParam("org")==null &&
				this.isCostObjectRuleAllRoType(filterInfo.getDynamicObject("forg").getLong("id"))) {
			filterInfo.addFilterItem("entryIdSearchType", "1", "=");
		}else {
			Map<String, Object> customParams = showParameter.getCustomParams();
			if(customParams.containsKey("entryIdSearchType")) {
				filterInfo.addFilterItem("entryIdSearchType", customParams.get("entryIdSearchType"), "=");
			}
		}
		queryParam.setFilter(filterInfo);
		
	}
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		//写操作日志
		String opType = ResManager.loadKDString("查询", "CollectNumCheckRptPlugin_1", "macc-cad-report", new Object[0]);
		String checkType = ResManager.loadKDString("归集对数汇总表", "CollectNumCheckRptPlugin_2", "macc-cad-report", new Object[0]);
		// Writes one log entry per completed query, with the report entity and app id.
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
	}
	@Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
		// Each missing required filter (accounting org, target bill, either date) throws a
		// KDBizException whose message is shown to the user.
		FilterInfo filter = queryParam.getFilter();
		DynamicObject org = filter.getDynamicObject("forg");
		if (org == null)
			throw new KDBizException(ResManager.loadKDString("请选择核算组织。", "CollectNumCheckRptPlugin_3", "macc-cad-report", new Object[0]));
		String multargetbill = filter.getString("multargetbill");
		if (CadEmptyUtils.isEmpty(multargetbill)) {
			throw new KDBizException(ResManager.loadKDString("请选择成本目标单据。", "CollectNumCheckRptPlugin_5", "macc-cad-report", new Object[0]));
		}
		
		Date startdate = filter.getDate("startdate");//过滤字段，开始日期
		Date enddate = filter.getDate("enddate");//过滤字段，结束日期
		if (startdate == null || enddate == null)
			throw new KDBizException(ResManager.loadKDString("请选择日期范围。", "CollectNumCheckRptPlugin_6", "macc-cad-report", new Object[0]));
		String entryIds = this.getModel().getDataEntity().getString("entryids");
		// The production bill ids are filled automatically only when entryids is empty, the form
		// was not opened with an "org" parameter, and every audited rule of the org is of type RO.
		if(StringUtils.isEmpty(entryIds) && this.getView().getFormShowParameter().getShowParameter().getCustomParam("org")==null &&
				this.isCostObjectRuleAllRoType(org.getLong("id"))) {
			// colnumCheckMonth defaults to 3 and is capped at 10. A value of 0 or less skips the
			// automatic fill.
			int month = CadBgParamUtils.getCadParamForInt("colnumCheckMonth", 3);
			if(month>0) {
				if(month>10)
					month = 10;
				Date sDate = this.getStartDateOnEnd(enddate,month);
				entryIds = this.getEntryIds(org.getLong("id"), sDate, enddate);
				// The query filter was built before this point, so setting the model alone would
				// not affect it. The matching entryids filter item is patched too, and if there is
				// none only the model changes.
				this.getModel().setValue("entryids", entryIds);
				List<FilterItemInfo> items = filter.getFilterItems();
				for (FilterItemInfo info : items) {
					if("entryids".equals(info.getPropName())) {
						info.setValue(entryIds);
						break;
					}
				}
			}
		}
		return super.verifyQuery(queryParam);
	}
	/**
	 * 查询核算组织在日期范围内的成本对象的生产单据id，以逗号分隔
	 * @param orgId 核算组织id
	 * @param startDate 开始日期
	 * @param endDate 结束日期
	 * @return
	 */
	private String getEntryIds(long orgId,Date startDate,Date endDate) {
		// Cost objects of the org with bookdate inside [startDate, endDate] are read. Their
		// probill ids are joined with commas without a trailing comma, giving an empty string when
		// none match.
		QFilter filter = new QFilter("org","=",orgId);
		filter.and("bookdate",">=",startDate);
		filter.and("bookdate","<=",endDate);
		DataSet costObjects = QueryServiceHelper.queryDataSet("cadcostobject","cad_costobject", 
		"probill", filter.toArray(), null);
		StringBuilder sb = new StringBuilder();
		try {
			for (Row costObject : costObjects) {
				Long proBill = costObject.getLong("probill");
				// Rows whose probill is null or empty are skipped, so they add no empty entries to
				// the list.
				if(!CadEmptyUtils.isEmpty(proBill)) {
					if (sb.length() > 0) {
						sb.append(",");
					}
					sb.append(proBill);
				}
			}
		} finally {
			// The DataSet is closed in finally so it is released even if reading a row fails.
			costObjects.close();
		}
		return sb.toString();
	}
	/**
	 * 根据结束日期往前推几个月
	 * @param enddate
	 * @param month
	 * @return
	 */
	private Date getStartDateOnEnd(Date enddate,int month) {
		// The end date is truncated to midnight, moved forward one day, then back by month months.
		// For example, the last day of a 31-day month with month 1 gives the first day of that
		// same month.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(enddate);
       	//设置毫秒
       	calendar.set(Calendar.MILLISECOND, 0);
       	//设置秒
       	calendar.set(Calendar.SECOND, 0);
       	//设置分钟
       	calendar.set(Calendar.MINUTE, 0);
       	//设置小时点
       	calendar.set(Calendar.HOUR_OF_DAY, 0);
       	//再增加一天
       	calendar.add(Calendar.HOUR, 24);
       	//再往前month个月
       	calendar.add(Calendar.MONTH, -month);
		return calendar.getTime();
	}
	/**
	 * 判断核算组织下状态为C的成本对象规则的业务类型是否都为RO
	 * @param orgId 核算组织id
	 * @return
	 */
	private static boolean isCostObjectRuleAllRoType(long orgId) {
		// Only rules with status "C" are checked. If the org has no such rules, the loop never
		// runs and the result is true.
		QFilter orgQf = new QFilter("accountorg", "=", orgId);
		QFilter billStatusQf = new QFilter("status", "=", "C");
		DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype", 
				new QFilter[] {orgQf,billStatusQf});
		for (DynamicObject rule : costObjRule) {
			String bizType = rule.getString("biztype");
			if(!BIZ_TYPE_RO.equals(bizType)) {
				return false;
			}
		}
		return true;
	}
    private void setDateRange() {

        // Defaults apply only when both dates are empty, so a date set earlier is never
        // overwritten here.
        if (this.getModel().getValue("startdate") == null && this.getModel().getValue("enddate") == null) {
            DynamicObject org = this.getModel().getDataEntity().getDynamicObject("forg");

            if (org == null) {
                // Without an org, the range is the current month. The calendars keep the current
                // time of day; only the day of month is changed.
                Calendar calendar1 = Calendar.getInstance();
                //获取当前月第一天
                calendar1.add(Calendar.MONTH, 0);
                calendar1.set(Calendar.DAY_OF_MONTH, 1);
                //获取当前月第最后一天
                Calendar calendar2 = Calendar.getInstance();
                calendar1.add(Calendar.MONTH, 0);
                calendar2.set(Calendar.DAY_OF_MONTH, calendar2.getActualMaximum(Calendar.DAY_OF_MONTH));
                this.getModel().setValue("startdate", calendar1.getTime());
                this.getModel().setValue("enddate", calendar2.getTime());
                this.getView().updateView("daterange");
            }else {
            	// With an org, the first entry of the imported date scope is used. If there is
            	// none, both dates stay empty.
            	List<Map<String, Date>> importScopeDate = SysParamHelper.getImportScopeDate(org.getLong("id"), AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
                if (!CadEmptyUtils.isEmpty(importScopeDate)) {
                	Date startDate = importScopeDate.get(0).get("start");
					Date endDate = importScopeDate.get(0).get("end");
					this.getModel().setValue("startdate", startDate);
					this.getModel().setValue("enddate", endDate);
					//设置允许修改的日期范围
					if("1".equals(CadBgParamUtils.getCadBgParamForString("colCheckDateEnable","1"))) {
						this.getPageCache().put("startdate", DateUtils.formatDate(startDate,"yyyy-MM-dd"));
						this.getPageCache().put("enddate", DateUtils.formatDate(endDate,"yyyy-MM-dd"));
					}
                }
            }
        }
    }
    private void setOrg() {
        //如果获取不到核算组织，获取当前登录用户组织，判断其是否为核算组织
        if (this.getModel().getValue("forg") == null) {
            // Only when forg is empty is the login user's org considered. It is used only if it
            // passes the checkOrgFunction check with "10"; otherwise forg stays empty.
            Long orgId = RequestContext.get().getOrgId();
            boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(orgId, "10");

            if (isAccounting)
                this.getModel().setValue("forg", orgId);
            else return;
        } else return;

        this.getView().updateView("forg");
    }

        
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {

		ReportList rptList = (ReportList) e.getSource();   
		// 下钻点击对应的行实体
		DynamicObject row = rptList.getReportModel().getRowData(e.getRowIndex()); 
		// The drill-down org comes from the clicked row, falling back to the report's forg when
		// the row has none.
		DynamicObject orgDyn = row.getDynamicObject("org");
		Long org = 0L;
		if(orgDyn != null){
			org = row.getDynamicObject("org").getLong("id");
		}else{
			org = (Long) this.getModel().getDataEntity().getDynamicObject("forg").getLong("id"); 
		}
		Long entrybizorg = null;
		if(row.getDynamicObject("manuorg")!=null) {
			entrybizorg = row.getDynamicObject("manuorg").getLong("id"); 
		}
		Date startdate = (Date) this.getModel().getValue("startdate");//过滤字段，开始日期
		Date enddate = (Date) this.getModel().getValue("enddate");//过滤字段，结束日期
		DynamicObject billtype = row.getDynamicObject("billtype");
		String targetbill = this.getModel().getDataEntity().getString("multargetbill");
		ReportShowParameter showParameter = new ReportShowParameter();

		ReportQueryParam queryParam = new ReportQueryParam();
		Map<String, Object> map = new HashMap<>(16);
		map.put("org", org);
		// A production org is passed only when the row has one, the app is "sca", and the org has
		// multi-factory enabled.
		if(!CadEmptyUtils.isEmpty(entrybizorg) && "sca".equals(AppIdHelper.getCurAppNumAndDefaultSca(this.getView()))
				&& OrgHelper.isOrgEnableMultiFactory(org)) {
			map.put("mulbizorg", entrybizorg);
		}
		map.put("multargetbill", targetbill);
		if(billtype != null){
			// The two pairs of log bill types are mapped to om_mftorder and pom_mftorder; any
			// other bill type id is passed through unchanged.
			String billtypeNum = billtype.getString("id");
			//业务订单，业务子订，要特殊处理一下
			if("om_xmftorderlog".equals(billtypeNum)||"om_mftorder_splitog".equals(billtypeNum)) {
				map.put("sourcebill", "om_mftorder");
			}else if("pom_mftorder_splitlog".equals(billtypeNum)||"pom_xmftorderlog".equals(billtypeNum)) {
				map.put("sourcebill", "pom_mftorder");
			}else {
				map.put("sourcebill", billtype.getString("id"));
			}
		}
		map.put("startdate", startdate);
		map.put("enddate", enddate);
		// The opened report gets showdiffonly and ishyperlink set to true in its custom
		// parameters.
		map.put("showdiffonly", true);
		String entryids = this.getModel().getDataEntity().getString("entryids");
        // entryIds and entryIdSearchType are passed only when entryids is non-empty. The search
        // type follows the same rule as in beforeQuery.
        if (!StringUtils.isEmpty(entryids)) {
        	map.put("entryIds", entryids);
			if(this.getView().getFormShowParameter().getShowParameter().getCustomParam("org")==null &&
					this.isCostObjectRuleAllRoType(org)) {
				map.put("entryIdSearchType", "1");
			}else {
				Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
				if(customParams.containsKey("entryIdSearchType")) {
					map.put("entryIdSearchType", customParams.get("entryIdSearchType"));
				}
			}
        }
		map.put("ishyperlink", Boolean.TRUE);

		// Opens cad_collectconcheck in a new main tab with the custom parameters built above.
		showParameter.setFormId("cad_collectconcheck");
		showParameter.setCustomParams(map);
		showParameter.setQueryParam(queryParam);
		showParameter.setHasRight(true);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		rptList.getView().showForm(showParameter);
	}

	@Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        List<AbstractReportColumn> columns = event.getColumns();
        // A missing cache key counts as false, so both production-org columns are hidden unless
        // setBizOrgIsShow stored "true".
        boolean showBizOrg = "true".equals(this.getPageCache().get(KEY_SHOWBIZORG));
        for (AbstractReportColumn col : columns) {
        	if(col instanceof ReportColumn) {
        		ReportColumn reportColumn = (ReportColumn)col;
        		String key = reportColumn.getFieldKey();
        		if(!showBizOrg) {
        			if("manuorg".equals(key)) {
        				reportColumn.setHide(true);
        			}
        			if("manuorgname".equals(key)) {
        				reportColumn.setHide(true);
        			}
        		}
        	}
        }
        
    }
}
