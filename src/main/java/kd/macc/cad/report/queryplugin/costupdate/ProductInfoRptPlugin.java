/*
 * Drives the filter panel of a product cost report. Each F7 lookup is narrowed by what is already
 * chosen, and changing the org flows on to the manufacturing-org field, a default cost account,
 * its currency and its current period. Before a query, verifyQuery checks the required fields,
 * packs the panel into a ProductInfoRptParam and stores it in the query's custom params under that
 * class's name. When the form is opened with a serialized ProductInfoRptParam in its show
 * parameter, afterBindData copies it into the fields and runs the search at once. After each query
 * an operation log entry is written.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.constants.ProductInfoRptParam;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CalcRptHelper;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

public class ProductInfoRptPlugin extends AbstractReportFormPlugin {

	/**
	 * Used only by afterQuery to write the operation log.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit costAccount = this.getControl("costaccount");
		costAccount.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			// The cast assumes the F7 opens as a list, which is where the filter parameter lives.
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			QFilter filter = getCostAccountQFilter(org.getLong("id"));
			filterParameter.getQFilters().add(filter);
		});

		MulBasedataEdit mulmanuorg = this.getControl("mulmanuorg");
		mulmanuorg.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// These are the manufacturing orgs under the accounting org that the current user
			// holds permission for on this form's entity.
			List<Long> manuOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
					getBillEntityId());
			QFilter filter = new QFilter("id", "in", manuOrg);
			filterParameter.getQFilters().add(filter);
		});

		MulBasedataEdit mulcostcenter = this.getControl("mulcostcenter");
		mulcostcenter.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请选择“核算组织”。", "ProductInfoRptPlugin_0", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			List<Long> permProOrgsByAccOrg = ImportServiceHelper.getUserHasPermProOrgsByAccOrg(org.getLong("id"),
					getBillEntityId());
			// With multi-factory enabled, cost centers are narrowed by manufacturing org: the ones
			// picked in mulmanuorg if any, otherwise every permitted one.
			if (OrgHelper.isOrgEnableMultiFactory(org.getLong("id"))) {
				DynamicObjectCollection manuDyCol = getModel().getDataEntity()
						.getDynamicObjectCollection("mulmanuorg");
				if (CadEmptyUtils.isEmpty(manuDyCol)) {
					if (CadEmptyUtils.isEmpty(permProOrgsByAccOrg)) {
						// 生产组织为空。则不查询任何成本中心。
						QFilter qf = new QFilter("accountorg", "=", -1L);
						filterParameter.getQFilters().add(qf);
					} else {
						QFilter costCenterQf = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"),
								permProOrgsByAccOrg, getView().getFormShowParameter().getAppId());
						filterParameter.getQFilters().add(costCenterQf);
					}
				} else {
					// Each row of a multi-select base data collection holds the chosen record
					// under fbasedataid, so its id is read from there.
					List<Long> manuOrgIds = manuDyCol.stream()
							.map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id"))
							.collect(Collectors.toList());
					QFilter costCenterQf = CostCenterHelper.getCostCenterByMultFactory(org.getLong("id"), manuOrgIds,
							getView().getFormShowParameter().getAppId());
					filterParameter.getQFilters().add(costCenterQf);
				}
			} else {
				// Without multi-factory, cost centers are limited to those whose accountorg is the
				// chosen org and whose orgduty is 4.
				QFilter orgQf = new QFilter("accountorg", "=", org.getLong("id"));
				orgQf.and("orgduty", "=", 4L);
				filterParameter.getQFilters().add(orgQf);
			}
		});

		BasedataEdit startperiod = this.getControl("startperiod");
		startperiod.addBeforeF7SelectListener(evt -> {
			DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
			if (costaccount == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_1", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			// Periods are limited to the period type of the cost account's calc policy; a null
			// filter means that policy could not be resolved.
			QFilter filter = getPeriodQFilter(costaccount);
			if (filter == null) {
				getView().showTipNotification(ResManager.loadKDString("请检查“成本账簿”的“核算政策”是否正确。",
						"ProductInfoRptPlugin_2", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			DynamicObject ePeriod = (DynamicObject) getModel().getValue("endperiod");
			// The start period is capped at the chosen end period by comparing ids, so the range
			// relies on period ids ordering like the periods themselves.
			if (ePeriod != null) {
				filter.and("id", "<=", ePeriod.getLong("id"));
			}
			filterParameter.getQFilters().add(filter);
		});

		BasedataEdit endperiod = this.getControl("endperiod");
		endperiod.addBeforeF7SelectListener(evt -> {
			DynamicObject costaccount = (DynamicObject) getModel().getValue("costaccount");
			if (costaccount == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_1", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			QFilter filter = getPeriodQFilter(costaccount);
			if (filter == null) {
				getView().showTipNotification(ResManager.loadKDString("请检查“成本账簿”的“核算政策”是否正确。",
						"ProductInfoRptPlugin_2", "macc-cad-report", new Object[0]));
				evt.setCancel(Boolean.TRUE);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			DynamicObject sPeriod = (DynamicObject) getModel().getValue("startperiod");
			if (sPeriod != null) {
				// Mirrors the start-period lookup: the end period may not fall before the chosen
				// start period.
				filter.and("id", ">=", sPeriod.getLong("id"));
			}
			filterParameter.getQFilters().add(filter);
		});

		MulBasedataEdit mulcostobject = this.getControl("mulcostobject");
		mulcostobject.addBeforeF7SelectListener(evt -> {
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			if (org == null) {
				getView().showTipNotification(
						ResManager.loadKDString("请确认核算组织后再选择。", "ProductInfoRptPlugin_3", "macc-cad-report", new Object[0]));
				evt.setCancel(true);
				return;
			}
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// Cost objects are first limited to the chosen org.
			QFilter filter = new QFilter("org", "=", org.getPkValue());
			filterParameter.getQFilters().add(filter);

			DynamicObjectCollection costcenters = getModel().getDataEntity()
					.getDynamicObjectCollection("mulcostcenter");
			// They are then limited to the picked cost centers only when at least one is picked,
			// so an empty cost center field adds no restriction.
			if (!CollectionUtils.isEmpty(costcenters)) {
				List<Long> ids = costcenters.stream()
						.map(p -> p.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				QFilter costcenterFilter = new QFilter("costcenter", "in", ids);
				filterParameter.getQFilters().add(costcenterFilter);
			}
		});

		MulBasedataEdit element = this.getControl("mulelement");
		element.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// A null filter means no subelement is chosen or none maps to an element, and the list
			// then stays unrestricted.
			QFilter filter = getElementQFilter();
			if (filter != null) {
				filterParameter.getQFilters().add(filter);
			}
		});

		MulBasedataEdit subelement = this.getControl("mulsubelement");
		subelement.addBeforeF7SelectListener(evt -> {
			ListFilterParameter filterParameter = ((ListShowParameter) evt.getFormShowParameter())
					.getListFilterParameter();
			// Subelements are limited to the types of the chosen elements, or left unrestricted
			// when no element is chosen.
			QFilter filter = getSubElementQFilter();
			if (filter != null) {
				filterParameter.getQFilters().add(filter);
			}
		});

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// setOrg returns at once if org already holds a value, so an org set before this point is
		// kept.
		this.setOrg();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// A non-null result means the fields were just filled from a hyperlink parameter, so the
		// report is searched without waiting for the user.
		if (this.fillHyperLinkData() != null) {
			ReportFilter filter = this.getControl("reportfilterap");
			filter.search();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		switch (e.getProperty().getName()) {
		case "org":
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// The manufacturing orgs belong to the previous org, so they are cleared before the
			// field's visibility is set again and the cost account is re-derived.
			this.getModel().setValue("mulmanuorg", null);
			this.configManuOrg();
			this.setCostAccount(org);
			break;
		case "costaccount":
			DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
			// Picking another cost account resets the currency and both periods to that account's
			// values.
			this.changeCostAccount(costAccount);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“核算组织”。", "ProductInfoRptPlugin_4",
					"macc-cad-report", new Object[0]));
			return false;
		}
		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		if (costAccount == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请填写“成本账簿”。", "ProductInfoRptPlugin_5",
					"macc-cad-report", new Object[0]));
			return false;
		}
		DynamicObject currency = (DynamicObject) getModel().getValue("currency");
		if (currency == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请输入币种。", "ProductInfoRptPlugin_6",
					"macc-cad-report", new Object[0]));
			return false;
		}
		DynamicObject sPeriod = (DynamicObject) getModel().getValue("startperiod");
		if (sPeriod == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入开始期间。", "ProductInfoRptPlugin_7", "macc-cad-report", new Object[0]));
			return false;
		}
		DynamicObject ePeriod = (DynamicObject) getModel().getValue("endperiod");
		if (ePeriod == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请输入结束期间", "ProductInfoRptPlugin_8", "macc-cad-report", new Object[0]));
			return false;
		}
		ProductInfoRptParam param = buildParam(this.getModel().getDataEntity());
		// The param is stored under the class's fully qualified name in the custom params.
		getQueryParam().getCustomParam().put(ProductInfoRptParam.class.getName(), param);

		return super.verifyQuery(queryParam);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		// The log entry uses a localized "query" operation label and a check type built from the
		// form caption, recorded against this form's entity and current app.
		super.afterQuery(queryParam);
		String opType = ResManager.loadKDString("查询", "ProductInfoRptPlugin_9", "macc-cad-report", new Object[0]);
		String caption = getView().getFormShowParameter().getCaption();
		String checkType = String.format(ResManager.loadKDString("%s查询", "ProductInfoRptPlugin_10", "macc-cad-report",
				new Object[0]), caption);
		WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType, getView().getModel().getDataEntityType().getName(), AppIdHelper.getCurAppNum(getView()));
	}

	/**
	 * The fields are filled in a fixed order. Org comes before cost account, then
	 * changeCostAccount resets the currency and sets both periods to the current period. Only
	 * after that are the periods from the parameter written, because writing them earlier would
	 * let changeCostAccount overwrite them. It returns null when the show parameter carries no
	 * serialized param.
	 */
	private ProductInfoRptParam fillHyperLinkData() {
		FormShowParameter fsp = this.getView().getFormShowParameter();
		String openParamStr = (String) fsp.getCustomParam(ProductInfoRptParam.class.getName());
		if (CadEmptyUtils.isEmpty(openParamStr)) {
			return null;
		}
		ProductInfoRptParam param = SerializationUtils.fromJsonString(openParamStr, ProductInfoRptParam.class);

		this.getModel().setValue("org", param.getOrgId());
		this.getView().updateView("org");

		this.getModel().setValue("costaccount", param.getCostAccountId());
		this.getView().updateView("costaccount");

		this.changeCostAccount((DynamicObject) this.getModel().getValue("costaccount"));

		this.getModel().setValue("startperiod", param.getStartPeriodId());
		this.getView().updateView("startperiod");
		this.getModel().setValue("endperiod", param.getEndPeriodId());
		this.getView().updateView("endperiod");

		// The update bill ids become the multi-select value as an array of primary keys.
		Object[] basedataIds = param.getUpdateBillIds().toArray();
		this.getModel().setValue("mulupdatebillno", basedataIds);
		this.getView().updateView("mulupdatebillno");

		return param;
	}

	/**
	 * Needs non-null org, cost account, currency and both periods, which verifyQuery guarantees
	 * before calling it. Multi-select fields go through setMulBaseDataValue.
	 */
	private ProductInfoRptParam buildParam(DynamicObject dataEntity) {
		ProductInfoRptParam param = new ProductInfoRptParam();

		DynamicObject org = dataEntity.getDynamicObject("org");
		param.setOrgId(org.getLong("id"));

		DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
		param.setCostAccountId(costAccount.getLong("id"));

		this.setMulBaseDataValue(dataEntity, param, "mulmanuorg");

		this.setMulBaseDataValue(dataEntity, param, "mulcostcenter");

		DynamicObject currency = dataEntity.getDynamicObject("currency");
		param.setCurrencyId(currency.getLong("id"));
		// The currency's amount precision travels with the param alongside the currency id.
		param.setAmtPrecision(currency.getInt("amtprecision"));

		DynamicObject sPeriod = dataEntity.getDynamicObject("startperiod");
		param.setStartPeriodId(sPeriod.getLong("id"));
		DynamicObject ePeriod = dataEntity.getDynamicObject("endperiod");
		param.setEndPeriodId(ePeriod.getLong("id"));

		param.setBookDate(dataEntity.getDate("bookdate"));

		this.setMulBaseDataValue(dataEntity, param, "mulupdatebillno");

		param.setBizStatus(dataEntity.getString("bizstatus"));

		this.setMulBaseDataValue(dataEntity, param, "mulcostobject");
		this.setMulBaseDataValue(dataEntity, param, "mulconfiguredcode");
		this.setMulBaseDataValue(dataEntity, param, "multracknumber");
		this.setMulBaseDataValue(dataEntity, param, "mulelement");
		this.setMulBaseDataValue(dataEntity, param, "mulsubelement");
		param.setIsShowDiff(dataEntity.getBoolean("isshowdiff"));
		return param;
	}

	/**
	 * Collects the fbasedataid ids of a multi-select field and hands them to the matching setter.
	 * For example, two picked cost centers with ids 11 and 12 give setCostCenterIds([11, 12]). An
	 * empty selection calls no setter, so that param field keeps whatever it had. A property name
	 * not in the switch is ignored.
	 */
	private void setMulBaseDataValue(DynamicObject dataEntity, ProductInfoRptParam param, String propertyName) {
		DynamicObjectCollection dys = dataEntity.getDynamicObjectCollection(propertyName);
		if (!CadEmptyUtils.isEmpty(dys)) {
			List<Long> ids = new ArrayList<>(dys.size());
			dys.forEach(p -> ids.add(p.getDynamicObject("fbasedataid").getLong("id")));
			switch (propertyName) {
			case "mulmanuorg":
				param.setManuOrgIds(ids);
				break;
			case "mulcostcenter":
				param.setCostCenterIds(ids);
				break;
			case "mulupdatebillno":
				param.setUpdateBillIds(ids);
				break;
			case "mulcostobject":
				param.setCostObjectIds(ids);
				break;
			case "mulconfiguredcode":
				// Configured codes and track numbers are passed as base data ids as well, not as
				// text.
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
	 * Returns null if the cost account has no calc policy id or the policy cannot be loaded from
	 * cache. Both callers treat null as a reason to cancel the lookup.
	 */
	private QFilter getPeriodQFilter(DynamicObject costAccount) {
		Long calPolicyId = costAccount.getLong("calpolicy.id");
		if (CadEmptyUtils.isEmpty(calPolicyId)) {
			return null;
		}
		DynamicObject calPolicy = BusinessDataServiceHelper.loadSingleFromCache(calPolicyId, "cal_bd_calpolicy");
		if (calPolicy == null) {
			return null;
		}
		return new QFilter("periodtype", "=", calPolicy.getLong("periodtype.id"));
	}

	/**
	 * The form's entity name is passed as the permission context when looking up the user's
	 * manufacturing orgs.
	 */
	private String getBillEntityId() {
		return this.getView().getModel().getDataEntityType().getName();
	}

	/**
	 * Defaults org to the request's current org, but only when that org passes the function check
	 * "10". The manufacturing-org and cost-account setup runs even if org stays null:
	 * configManuOrg then hides mulmanuorg and setCostAccount returns early.
	 */
	private void setOrg() {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org != null) {
			return;
		}
		RequestContext requestContext = RequestContext.getOrCreate();
		long currentOrgId = requestContext.getOrgId();
		boolean isaccount = OrgUnitServiceHelper.checkOrgFunction(currentOrgId, "10");
		if (isaccount) {
			this.getModel().setValue("org", currentOrgId);
			this.getView().updateView("org");
		}
		org = (DynamicObject) getModel().getValue("org");
		this.configManuOrg();
		this.setCostAccount(org);
	}

	/**
	 * The manufacturing-org field shows only when the org has multi-factory enabled. When it is
	 * shown, it is also emptied so no selection from an earlier org remains.
	 */
	private void configManuOrg() {
		DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
		if (org == null) {
			this.getView().setVisible(false, new String[] { "mulmanuorg" });
		} else {
			boolean enableMul = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
			if (!enableMul) {
				this.getView().setVisible(false, new String[] { "mulmanuorg" });
			} else {
				this.getView().setVisible(true, new String[] { "mulmanuorg" });
				this.getModel().setValue("mulmanuorg", null);
			}
		}
	}

	/**
	 * Fills the org's default cost account for this app, or clears the cost account and both
	 * periods when there is none. changeCostAccount then runs in both cases, and with a null
	 * account it also clears the currency.
	 */
	private void setCostAccount(DynamicObject org) {
		if (org == null) {
			return;
		}

		Long mainBookId = OrgHelper.getCostAccountByOrg(org.getLong("id"),
				this.getView().getFormShowParameter().getAppId());
		if (!CadEmptyUtils.isEmpty(mainBookId)) {
			this.getModel().setValue("costaccount", mainBookId);
		} else {
			this.getModel().setValue("costaccount", null);
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
			this.getView().updateView("startperiod");
			this.getView().updateView("endperiod");
		}
		this.getView().updateView("costaccount");

		DynamicObject costAccount = (DynamicObject) getModel().getValue("costaccount");
		this.changeCostAccount(costAccount);
	}

	/**
	 * Both periods get the account's current period, so the default range covers one period. If no
	 * current period is found, the period fields keep their previous values.
	 */
	private void changeCostAccount(DynamicObject costAccount) {
		if (costAccount != null) {
			this.getModel().setValue("currency", CalcRptHelper.getCurrency(costAccount));
			DynamicObject period = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
			if (period != null) {
				this.getModel().setValue("startperiod", period.getLong("id"));
				this.getModel().setValue("endperiod", period.getLong("id"));
			}
		} else {
			this.getModel().setValue("currency", null);
			this.getModel().setValue("startperiod", null);
			this.getModel().setValue("endperiod", null);
		}
		this.getView().updateView("currency");
		this.getView().updateView("startperiod");
		this.getView().updateView("endperiod");
	}

	/**
	 * 成本账簿F7过滤条件
	 */
	private QFilter getCostAccountQFilter(Long orgId) {
		// Cost accounts are limited to those whose calorg is the given org, combined with the
		// enable and status checks in the query below.
		QFilter filter = new QFilter("calorg", "=", orgId);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter statusFilter = new QFilter("status", "=", "C");

		// The extra filter keeps only cost accounts that are enabled for this app under the org.
		if (!CadEmptyUtils.isEmpty(orgId)) {
			filter.and(StartCostHelper.getEnabledCostAccountIdsFilter(orgId,
					this.getView().getFormShowParameter().getAppId()));
		}
		DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_bd_costaccount", "id",
				new QFilter[] { filter, statusFilter, enableFilter }, null);

		Set<Long> costAccountIds = new HashSet<>(costAccounts.size());
		costAccounts.forEach(p -> costAccountIds.add(p.getLong("id")));

		// When no account qualifies, the result is a filter on id 0 instead of an "in" over an
		// empty set.
		if (CadEmptyUtils.isEmpty(costAccountIds)) {
			return new QFilter("id", "=", 0L);
		}
		return new QFilter("id", "in", costAccountIds);
	}

	/**
	 * Maps the chosen subelements to elements through cad_elementdetail rows and returns a filter
	 * on those element ids. It returns null when no subelement is chosen or none maps.
	 */
	private QFilter getElementQFilter() {
		DynamicObjectCollection subElements = (DynamicObjectCollection) this.getModel()
				.getValue("mulsubelement");
		if (CadEmptyUtils.isEmpty(subElements)) {
			return null;
		}

		Set<Long> subElementIds = new HashSet<>(subElements.size());
		// Subelements are matched by masterid, not by id, since the detail rows are queried on the
		// subelement column with these values.
		subElements.forEach(p -> subElementIds.add(p.getDynamicObject("fbasedataid").getLong("masterid")));

		QFilter[] filters = { new QFilter("subelement", "in", subElementIds) };
		DynamicObjectCollection elements = QueryServiceHelper.query("cad_elementdetail", "element", filters);
		if (CadEmptyUtils.isEmpty(elements)) {
			return null;
		}
		Set<Long> elementIds = new HashSet<>(elements.size());
		elements.forEach(p -> {
			elementIds.add(p.getLong("element"));
		});

		return new QFilter("id", "in", elementIds);
	}

	/**
	 * Collects the type of each chosen element. Subelements of those types are then offered, and
	 * null is returned when no element is chosen.
	 */
	private QFilter getSubElementQFilter() {
		DynamicObjectCollection elements = (DynamicObjectCollection) this.getModel().getValue("mulelement");
		if (CadEmptyUtils.isEmpty(elements)) {
			return null;
		}

		Set<String> types = new HashSet<>(elements.size());
		elements.forEach(p -> types.add(p.getDynamicObject("fbasedataid").getString("type")));

		if (CadEmptyUtils.isEmpty(types)) {
			return null;
		}
		return new QFilter("type", "in", types);
	}

}
