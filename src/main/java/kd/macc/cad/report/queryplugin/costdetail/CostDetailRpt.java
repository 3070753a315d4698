/*
 * Drives the filter form of a cost detail report: it keeps the organization, cost account,
 * currency and period fields in step, narrows each lookup list, and packs the chosen filter into a
 * CostDetailRptParam. Before binding, init picks a default organization and cost account. Later
 * changes cascade through propertyChanged: organization sets the account, and the account sets the
 * organization, currency and periods. On query, verifyQuery rejects missing fields and stores the
 * built parameter in the query's custom params, and afterQuery logs the run. getPeriodFilter is
 * shared by the period lookups and buildParam, so all three apply the same period rules.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 * 成本明细报表插件
 */
public class CostDetailRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {


	/**
	 * Service handed to WriteLogUtils in afterQuery to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Routes the lookup (F7) events of the six filter fields to beforeF7Select, which must have a
	 * case for each key registered here.
	 */
	@Override
	public void registerListener(EventObject e) {
		// 成本账簿
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(this);

		// 核算组织
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);

		BasedataEdit startPeriod = this.getControl("startperiod");
		startPeriod.addBeforeF7SelectListener(this);

		BasedataEdit endPeriod = this.getControl("endperiod");
		endPeriod.addBeforeF7SelectListener(this);

		MulBasedataEdit mulMaterial = this.getControl("mulmaterial");
		mulMaterial.addBeforeF7SelectListener(this);

		BasedataEdit mulCostCenter = this.getControl("mulcostcenter");
		mulCostCenter.addBeforeF7SelectListener(this);
	}

	/**
	 * Re-runs the column completion on the stored column selection, so a saved selection that
	 * lacks a required name column is corrected once the form is shown.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		//资源隐藏和显示
		String selectKeyVal = this.getModel().getDataEntity().getString("showkeycols");
		this.showColSet(selectKeyVal);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Runs before binding so the defaulted organization, account, currency and periods are
		// already in the model when the form is drawn.
		init();
	}


	/**
	 * Form entity name, used as the key for organization permission lookups and as the object name
	 * in the operation log.
	 */
	protected String getBillEntityId() {
		String billEntityId = this.getView().getModel().getDataEntityType().getName();
		return billEntityId;
	}

	/**
	 * Each case adds filters to the lookup list before it opens. Fields that depend on an earlier
	 * choice show a tip and cancel the lookup while that choice is empty: the account needs an
	 * organization, the start period needs an account, the end period needs a start period, and
	 * cost centers and materials need an organization.
	 */
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String name = beforeF7SelectEvent.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
		List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		List<Long> createOrgIds = new ArrayList(10);
		List<Object> orgIds = new ArrayList(10);
		if (org != null) {
			createOrgIds.add(org.getLong("id"));
			orgIds.add(org.getLong("id"));
		}

		DynamicObject costAccount = getModel().getDataEntity().getDynamicObject("costaccount");
		switch (name) {
			case "org":
				// Offers only the accounting organizations the user holds permission for on this
				// form and app.
				List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
				QFilter idFilter = new QFilter("id", "in", permAccountOrgIds);
				qFilters.add(idFilter);
				break;
			case "costaccount":
				if (CadEmptyUtils.isEmpty(orgIds)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				// Falls back to the app number "sca" when the form was opened without an app id.
				QFilter filter = StartCostHelper.getEnabledFilter(orgIds, (this.getView().getFormShowParameter().getAppId() == null) ? "sca": this.getView().getFormShowParameter().getAppId());
				QFilter isEnabledFilter = new QFilter("enable", "=", Boolean.valueOf(true));
				qFilters.add(filter);
				qFilters.add(isEnabledFilter);
				break;
			case "startperiod":
				if (CadEmptyUtils.isEmpty(costAccount)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "CostDetailRpt_0", "macc-cad-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// With an account but no organization the start period list gets no period filter
				// at all.
				if (org != null) {
					QFilter qFilter = getPeriodFilter(costAccount);
					qFilters.add(qFilter);
				}
				break;
			case "endperiod":
				DynamicObject startPer = (DynamicObject) getModel().getValue("startperiod");
				if (CadEmptyUtils.isEmpty(startPer)) {
					this.getView().showTipNotification(ResManager.loadKDString("请填写“开始期间”。", "CostDetailRpt_1", "macc-cad-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				QFilter periodFilter = getPeriodFilter(costAccount);
				if (periodFilter != null) {
					// The end period list starts at the chosen start period's id, so it can't go
					// below the start period; for example, with start id 101, id 100 is dropped.
					periodFilter.and(new QFilter("id", ">=", startPer.get("id")));
					qFilters.add(periodFilter);
				}
				break;
			case "mulcostcenter":
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}

				QFilter[] costCenterFilter = getCostCenterFilter();
				qFilters.addAll(Arrays.asList(costCenterFilter));
				break;
			case "mulmaterial":
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "CostDetailRpt_2", "macc-cad-report"));
					beforeF7SelectEvent.setCancel(true);
					return;
				}
				// Materials follow the base data control rules of the chosen organization.
				QFilter matOrgFilter =BaseDataServiceHelper.getBaseDataFilter("bd_material",org.getLong("id"));
				qFilters.add(matOrgFilter);
				listShowParameter.setF7ClickByFilter(false);
				break;
		}
	}

	/**
	 * Checks run in order: account, start period, end period, currency. The first one missing
	 * throws KDBizException, which stops the query with that message. Currency is filled from the
	 * account's calculation policy, which is why its message blames the account.
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filter = queryParam.getFilter();

		filter.getDynamicObject("org");
		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		if (costaccount == null) {
			throw new KDBizException(ResManager.loadKDString("请填写“成本账簿”。", "CostDetailRpt_3", "macc-cad-report", new Object[0]));
		}
		DynamicObject startPeriod = filter.getDynamicObject("startperiod");
		if (startPeriod == null) {
			throw new KDBizException(ResManager.loadKDString("请选择起始期间。", "CostDetailRpt_4", "macc-cad-report", new Object[0]));
		}
		DynamicObject endPeriod = filter.getDynamicObject("endperiod");
		if (endPeriod == null) {
			throw new KDBizException(ResManager.loadKDString("请选择截止期间。", "CostDetailRpt_5", "macc-cad-report", new Object[0]));
		}

		DynamicObject currency = filter.getDynamicObject("currency");
		if (currency == null) {
			throw new KDBizException(ResManager.loadKDString("成本账簿未维护币种。", "CostDetailRpt_6", "macc-cad-report", new Object[0]));
		}

		//组装页面查询条件参数
		CostDetailRptParam param = buildParam(this.getModel().getDataEntity());
		this.getQueryParam().getCustomParam().put(CostDetailRptParam.class.getName(), param);

		return super.verifyQuery(queryParam);
	}

	/**
	 * 根据查询条件构造查询参数
	 * @param dataEntity 查询条件
	 * @return CostDetailRptParam 查询参数
	 */
	private CostDetailRptParam buildParam(DynamicObject dataEntity) {
		// Copies the ids of the chosen filter values into the parameter. Unset organization or
		// account leave their fields unset, and empty multi-selects give empty sets.
		CostDetailRptParam param = new CostDetailRptParam();
		String appId = this.getView().getFormShowParameter().getAppId();
		param.setAppNum(appId);
		DynamicObject org = dataEntity.getDynamicObject("org");
		if(org != null){
			param.setOrg(org.getLong("id"));
		}

		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if(costAccount != null){
			param.setCostAccountId(costAccount.getLong("id"));
			DynamicObject calpolicy = costAccount.getDynamicObject("calpolicy");
			if(!CadEmptyUtils.isEmpty(calpolicy)){
				// Currency is read again from the account's calculation policy rather than from
				// the form's currency field.
				DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter[]{new QFilter("id", "=", calpolicy.getLong("id"))});
				if(result != null){
					param.setCurrencyId(result.getLong("currency"));
				}
			}
		}
		// Stores each selected cost center (and below, each material) by its masterid, so two
		// selections with the same master collapse into one set entry.
		DynamicObjectCollection mulcostcenters = dataEntity.getDynamicObjectCollection("mulcostcenter");
		Set<Long> costCenterSet = new HashSet<>(16);
		for (DynamicObject material : mulcostcenters) {
			DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
			costCenterSet.add(matObj.getLong("masterid"));
		}
		param.setCostCenterIds(costCenterSet);

		DynamicObjectCollection mulmaterials = dataEntity.getDynamicObjectCollection("mulmaterial");
		Set<Long> materialSet = new HashSet<>(16);
		for (DynamicObject material : mulmaterials) {
			DynamicObject matObj = (DynamicObject) material.get("fbasedataid");
			materialSet.add(matObj.getLong("masterid"));
		}
		param.setMaterialIds(materialSet);

		// 开始期间
		DynamicObject startPeriod = dataEntity.getDynamicObject("startperiod");
		// 截止期间
		DynamicObject endPeriod = dataEntity.getDynamicObject("endperiod");

		// Expands the range into concrete period ids: periods passing getPeriodFilter with ids
		// from start to end inclusive. For example, with start id 101 and end id 103, ids 101, 102
		// and 103 are kept if each has the account's period type, is not an adjustment period and
		// is not before the account's start period. Both periods must be non-null here;
		// verifyQuery rejects empty ones before calling this.
		QFilter periodFilter = getPeriodFilter(costAccount);
		if (periodFilter != null) {
			periodFilter.and(new QFilter("id", ">=", startPeriod.get("id")));
			periodFilter.and(new QFilter("id", "<=", endPeriod.get("id")));
			List<Object> periodIds = QueryServiceHelper.queryPrimaryKeys("bd_period", periodFilter.toArray(), "id asc", -1);
			// Primary keys come back as Object, so each is parsed through its string form into a
			// Long.
			Set<Long> periodIdSet = periodIds.stream().map(e -> Long.parseLong(e.toString())).collect(Collectors.toSet());
			param.setPeriodIdSet(new HashSet<>(periodIdSet));
		}

		return param;
	}

	/**
	 * Only the first entry of the change set is read. An organization change re-selects the
	 * account. An account change sets the organization from the account, then currency, then
	 * periods; setPeriod needs the organization, so setOrg must run first.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyname = e.getProperty().getName();
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (propertyname) {
			case "org":
				setCostAccount(newValue);
				break;
			case "costaccount":
				setOrg();
				setCurrency();
				setPeriod();
				break;
			case "showkeycols":
				showColSet(newValue);
				break;
		}

	}
	/**
	 * 显示列配置
	 */
	private void showColSet(Object newValue){
		// An aux property column is only shown together with its material name column. For
		// example, a selection of "auxpty,qty" gains "materialname" and is written back. The
		// sub-item pair is handled the same way, so the field can be written twice in one call.
		String selectKey = (String) newValue;
		Set<String> selectSet = this.getSelectKeyHashSet(selectKey);
		// 物料
		boolean isneedSelMaterial = false;
		if(!selectSet.contains("materialname") && selectSet.contains("auxpty")){
			isneedSelMaterial = true;
		}
		if(isneedSelMaterial){
			selectSet.add("materialname");
			this.setShowCol(selectSet);
		}
		//子项物料
		boolean isNeedSelSubMaterial = false;
		if(!selectSet.contains("submaterialname") && selectSet.contains("subauxpty")){
			isNeedSelSubMaterial = true;
		}
		if(isNeedSelSubMaterial){
			selectSet.add("submaterialname");
			this.setShowCol(selectSet);
		}
	}

	/**
	 * Joins the names with a trailing comma, for example {a, b} gives "a,b,". HashSet order is not
	 * fixed, so the stored order can differ from the user's order.
	 */
	private void setShowCol(Set<String> selectSet){
		StringBuilder sb = new StringBuilder();
		for(String field : selectSet){
			sb.append(field).append(",");
		}
		this.getModel().setValue("showkeycols", sb.toString());
		this.getView().updateView("showkeycols");
	}

	/**
	 * Null or empty input gives an empty set. Empty pieces from doubled or leading commas are
	 * removed: ",a,,b" yields {a, b}.
	 */
	private  Set<String> getSelectKeyHashSet(String selectKey){
		Set<String> selectSet = null;
		if( !StringUtils.isEmpty(selectKey) ){
			//去掉分隔后产生的空串
			selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		}else{
			selectSet = new HashSet<>(10);
		}
		return selectSet;
	}

	/**
	 * Logs a "query succeeded" operation under the current app number, which defaults to sca, only
	 * after the base query handling returns.
	 */
	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		String opType = ResManager.loadKDString("查询", "CostDetailRpt_7", "macc-cad-report", new Object[0]);
		String checkType = ResManager.loadKDString("查询成功", "CostDetailRpt_8", "macc-cad-report", new Object[0]);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, this.getBillEntityId(),
				AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		// Leaves a preset organization untouched. Otherwise the current organization becomes the
		// default, but only if it has org function "10" and is in the permitted list.
		// setCostAccount then runs with whatever organization results, so a null one clears the
		// dependent fields.
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (!CadEmptyUtils.isEmpty(org)) {
			return;
		}

		long currentOrgId = RequestContext.getOrCreate().getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		List<Long> permAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		if ((isaccount) && (permAccountOrgIds.contains(Long.valueOf(currentOrgId)))) {
			this.getModel().setValue("org", Long.valueOf(currentOrgId));
			this.getView().updateView("org");
		}

		org = this.getModel().getDataEntity().getDynamicObject("org");
		setCostAccount(org);
	}


	/**
	 * 当核算组织发生变化时，设置核算组织对应的主账簿
	 */
	private void setCostAccount(Object org) {
		// No organization clears the account, both periods and the currency.
		if (org == null) {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			this.getModel().setValue("currency", null);
			return;
		}

		// The caller passes a DynamicObject: the new property value or the model's organization.
		Long mainBookId = getCostAccountByAccoutOrg(((DynamicObject) org).getLong("id"));

		// An id of 0 means no usable account was found. That branch clears the account and periods
		// but leaves currency as it was.
		if (mainBookId.longValue() != 0L) {
			this.getModel().setValue("costaccount", mainBookId);
			this.getView().updateView("costaccount");
			setCurrency();
			setPeriod();
		} else {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
		}
	}

	/**
	 * 获取核算组织对应启用状态的账簿
	 * 有多个启用的账簿则使用主账簿，否则使用唯一的账簿
	 * @return 核算组织对应的账簿
	 */
	private Long getCostAccountByAccoutOrg(Long accountOrgId) {
		// Searches start records for this organization and the current app (default sca) whose
		// entry is enabled and initialized and whose account is enabled. A single row wins
		// outright. With several rows the first marked main account wins, so A (not main) and B
		// (main) give B. No rows, or none marked main, give 0.
		String fields = "entryentity.costaccount.id id,entryentity.costaccount.name name,entryentity.costaccount.ismainaccount ismainaccount";

		QFilter orgFilter = new QFilter("org", "=", accountOrgId);

		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.valueOf(true));

		QFilter isInitFilter = new QFilter("entryentity.isinit", "=", Boolean.valueOf(true));

		QFilter enable = new QFilter("entryentity.costaccount.enable", "=", Boolean.valueOf(true));

		QFilter appNumQF = new QFilter("appnum", "=", AppIdHelper.getCurAppNumAndDefaultSca(this.getView()));

		QFilter[] filters = {orgFilter, isEnabledFilter, isInitFilter, enable, appNumQF};
		DynamicObjectCollection result = QueryServiceHelper.query("sca_startstdcost", fields, filters, null);

		if ((result != null) && (result.size() != 0)) {
			if (result.size() == 1) {
				DynamicObject costaccount = result.get(0);
				return Long.valueOf(costaccount.getLong("id"));
			}
			for (DynamicObject res : result) {
				boolean isMainAccount = res.getBoolean("ismainaccount");
				if (isMainAccount) {
					return Long.valueOf(res.getLong("id"));
				}
			}
			return Long.valueOf(0L);
		}

		return Long.valueOf(0L);
	}



	/**
	 * Collects the account ids from enabled start records of all permitted organizations for the
	 * given app, and limits the lookup to them. If no record is found it returns an id = 0 filter
	 * instead.
	 */
	private QFilter getCostAccountF7QFilter(String appNum) {
		List<Long> orgIds = OrgHelper.getHasPermAccountOrgIds(getBillEntityId(), this.getView().getFormShowParameter().getAppId());
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter isEnabledFilter = new QFilter("entryentity.isenabled", "=", Boolean.valueOf(true));
		QFilter appnumFilter = new QFilter("appnum", "=", appNum);
		QFilter[] filters = {orgFilter, isEnabledFilter, appnumFilter};
		DynamicObjectCollection costAccountIds = QueryServiceHelper.query("sca_startstdcost", "entryentity.costaccount as costaccountid", filters);

		if (costAccountIds.size() > 0) {
			Set<Long> costAccountIdList = (Set) costAccountIds.stream().map(costAccount -> costAccount.getLong("costaccountid")).collect(Collectors.toSet());
			return new QFilter("id", "in", costAccountIdList);
		}
		return new QFilter("id", "=", Integer.valueOf(0));
	}

	/**
	 * 根据成本账簿所属核算组织，设置核算组织
	 */
	public void setOrg() {
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			getModel().setValue("org", null);
			return;
		}
		// Takes the organization from the account's calorg.id. A null account clears the
		// organization.
		getModel().setValue("org", costaccount.getLong("calorg.id"));
	}
	/**
	 * 根据成本账簿所属核算策略，设置币种
	 */
	public void setCurrency() {
		// Each missing step clears the currency: no account, no calculation policy on it, or no
		// policy row found.
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject costaccount = dataEntity.getDynamicObject("costaccount");
		if (costaccount == null) {
			getModel().setValue("currency", null);
			return;
		}
		DynamicObject calpolicy = costaccount.getDynamicObject("calpolicy");
		if (calpolicy == null) {
			getModel().setValue("currency", null);
			return;
		}
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy.getLong("id")) });
		if (result == null) {
			getModel().setValue("currency", null);
			return;
		}

		Long currency = result.getLong("currency");
		getModel().setValue("currency", currency);
		getView().updateView("currency");
	}
	/**
	 * 设置起始期间、截止期间
	 */
	private void setPeriod() {
		// Without an organization the periods are left untouched. If the control record for this
		// organization and account has no current period, the existing periods are also kept.
		DynamicObject dataEntity = getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		if (org == null) {
			return;
		}
		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		if (costAccount == null) {
			getModel().setValue("startperiod", null);
			getModel().setValue("endperiod", null);
			return;
		}
		Long orgId = org.getLong("id");
		Long costAccountId = costAccount.getLong("id");
		QFilter qfOrg = new QFilter("org", "=", orgId);
		QFilter qfCostAccount = new QFilter("entry.costaccount", "=", costAccountId);
		// 工作表体：核算组织--org　成本账簿--costaccount
		DynamicObject res = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
				new QFilter[] { qfOrg, qfCostAccount });

		if (res != null) {
			Long currentperiod = res.getLong("currentperiod");
			// Start and end are both set to the account's current period, so the default range
			// covers one period.
			getModel().setValue("startperiod", currentperiod);
			getView().updateView("startperiod");
			getModel().setValue("endperiod", currentperiod);
			getView().updateView("endperiod");
		}
	}
	/**
	 * 根据成本账簿的启用信息，设置期间过滤条件
	 */
	protected QFilter getPeriodFilter(DynamicObject costAccount) {
		// An empty account, or one with no start record in this app, gets only "periodtype > 0".
		// Otherwise the first start record supplies the period type and the earliest period id,
		// and adjustment periods are excluded. The app id is used as-is here, with no sca
		// fallback.
		if (CadEmptyUtils.isEmpty(costAccount)) {
			return new QFilter("periodtype", ">", 0L);
		}
		Long costAccountId = costAccount.getLong("id");
		QFilter qfAppNum = new QFilter("appnum", "=", this.getView().getFormShowParameter().getAppId());
		QFilter qfCostAccount = new QFilter("entryentity.costaccount", "=", costAccountId);
		DynamicObjectCollection stdCost = QueryServiceHelper.query("sca_startstdcost", "entryentity.calpolicy.periodtype periodtype, entryentity.startperiod startperiod",
				new QFilter[] { qfAppNum, qfCostAccount });

		if (CadEmptyUtils.isEmpty(stdCost)) {
			return new QFilter("periodtype", ">", 0L);
		}
		Long startperiod = stdCost.get(0).getLong("startperiod");
		return new QFilter("periodtype", "=",
				stdCost.get(0).getLong("periodtype")).and(new QFilter("id", ">=", startperiod)).and(new QFilter("isadjustperiod", "=", Boolean.valueOf(false)));
	}

	private QFilter[] getCostCenterFilter() {
		// Cost centers must have orgduty 4, belong to the chosen accounting organization and be
		// enabled. With no organization chosen, the current account organizations are used if that
		// list is not empty.
		QFilter orgdutyFilter = new QFilter("orgduty", "=", Long.valueOf(4L));
		DynamicObject org = getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			List<Long> orgIds = OrgHelper.getCurrAccountOrg(this.getBillEntityId(), this.getView().getFormShowParameter().getAppId());
			if (!CollectionUtils.isEmpty(orgIds)) {
				orgdutyFilter.and(new QFilter("accountorg", "in", orgIds));
			}
		} else {
			orgdutyFilter.and(new QFilter("accountorg", "=", org.getPkValue()));
		}
		orgdutyFilter.and("enable", "=", "1");

		return new QFilter[]{orgdutyFilter};
	}
}
