/*
 * Builds the manufacturing fee collection difference report. query turns the report filter into a
 * MfgFeeBillLogarithmParam through init and hands it to MfgFeeBillLogarithmQueryAlgoxService,
 * which produces the dataset. init copies the org, cost account, period, currency, optional
 * cost-center and expense-item id sets, source system and only-diff flag. When srcsys contains "A"
 * it adds general-ledger settings: account book, exchange rates, account versions, flex filters
 * and flex field names. When srcsys contains "B" it adds the payables base currency and an
 * exchange flag. tranAccountViewIds maps the selected account versions to the versions valid at
 * the period end date.
 */
package kd.macc.cad.report.queryplugin;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.algox.constants.MfgFeeBillLogarithmParam;
import kd.macc.cad.algox.report.MfgFeeBillLogarithmQueryAlgoxService;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.LogarithmHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MfgFeeBillLogarithmQueryPlugin extends AbstractReportListDataPlugin {
	private static final Log logger = LogFactory.getLog(MfgFeeBillLogarithmQueryPlugin.class);

	protected String getAlgoKey(String methodName) {
		return this.getClass().getName()+"."+methodName;
	}

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		logger.info("制造费用归集差异表查询开始！");
		MfgFeeBillLogarithmParam mfgParam = init(reportQueryParam);
		// A new service instance is created for each query.
		DataSet dataSet = getService().getQueryDataSet(mfgParam);
		logger.info("制造费用归集差异表查询结束！");
		return dataSet;
	}

	private MfgFeeBillLogarithmQueryAlgoxService getService(){
		return new MfgFeeBillLogarithmQueryAlgoxService();
	}
	/**
	 * 查询参数初始化
	 * @param param
	 * @return
	 */
	private MfgFeeBillLogarithmParam init(ReportQueryParam param){
		MfgFeeBillLogarithmParam mfgParam = new MfgFeeBillLogarithmParam();
		FilterInfo filter = param.getFilter();
		//核算组织
		DynamicObject org = filter.getDynamicObject("org");
		mfgParam.setOrg(org);
		//成本核算类别
		DynamicObject costaccount = filter.getDynamicObject("costaccount");
		mfgParam.setCostAccount(costaccount);
		//期间
		DynamicObject period = filter.getDynamicObject("mulperiod");
		mfgParam.setMulPeriod(period);
		//本位币
		DynamicObject currency = filter.getDynamicObject("currency");
		mfgParam.setCurrency(currency);
		//成本中心
		DynamicObjectCollection mulCostCenter = filter.getDynamicObjectCollection("mulcostcenter");
		Set<Long> costCenterIds = new HashSet<>(16);
		// Cost-center ids are set on the parameter only when at least one is selected; otherwise
		// the setter is not called.
		if (!CadEmptyUtils.isEmpty(mulCostCenter)) {
			mulCostCenter.forEach(s -> costCenterIds.add(s.getLong("id")));
			mfgParam.setMulCostCenterIds(costCenterIds);
		}
		//费用项目
		DynamicObjectCollection mulExpenseItem = filter.getDynamicObjectCollection("mulexpenseitem");
		Set<Long> expenseItemIds = new HashSet<>(16);
		// Same rule as for cost centers: expense-item ids are set only when at least one is
		// selected.
		if (!CadEmptyUtils.isEmpty(mulExpenseItem)) {
			mulExpenseItem.forEach(s -> expenseItemIds.add(s.getLong("id")));
			mfgParam.setMulExpenseItemIds(expenseItemIds);
		}
		//来源系统
		String srcsys = filter.getString("srcsys");
		// The currency filter is required. Its id is compared with the ledger and payables base
		// currencies below.
		Long currencyId = currency.getLong("id");
		mfgParam.setSrcsys(srcsys);
		//仅显示有差异的数据
		mfgParam.setOnlyShowDiff(filter.getBoolean("isonlyshowdiff"));
		//总账处理
		if(srcsys.contains("A")){
			DynamicObject accountBook = CostAccountHelper.getGlAccountBook(org.getLong("id"), costaccount.getLong("id"));
			if(accountBook != null){
				//账簿本位币
				Long basecurrency = accountBook.getLong("basecurrency");
				mfgParam.setBasecurrency(basecurrency);
				//账簿
				mfgParam.setAccountBookId(accountBook.getLong("id"));
				//账簿类型
				mfgParam.setBooksTypeId(accountBook.getLong("bookstype"));
				//汇率表
				Long exratetable = accountBook.getLong("exratetable");
				// Rates are only fetched when the report currency differs from the book's base
				// currency. The rate date is the earlier of today and the period end date, so a
				// closed period uses its end date and a period that is still open uses today.
				if(currencyId.compareTo(basecurrency) != 0){
					Date enddate = period.getDate("enddate");
					Date currDate = new Date();
					Date bizDate = currDate.compareTo(enddate) > 0 ? enddate : currDate;
					mfgParam.setIsExchangeRate(Boolean.TRUE);
					mfgParam.setExchangeRateMap(BaseDataServiceHelper.getExchangeRateMap(basecurrency, currencyId, exratetable, bizDate));
				}
			}
			//会计科目
			Set<Long> accountIds =  filter.getDynamicObjectCollection("account").stream()
					.map(e -> e.getLong("id")).collect(Collectors.toSet());
			Set<Long> transAccountViewIds = tranAccountViewIds(accountIds, period.getLong("id"));
			mfgParam.setAccountViewIds(transAccountViewIds);
			//科目辅助核算属性，存放Map
			List<FilterItemInfo> items = filter.getFlexFilterItems();
			// Each flex filter item is keyed by its property name, and its value is cast to
			// HashSet.
			Map<String, HashSet> map = new HashMap<>(8);
			for (FilterItemInfo item : items) {
				String propName = item.getPropName();
				map.put(propName, (HashSet) item.getValue());
			}
			mfgParam.setFlexMap(map);

			//获取该成本中心，费用项目，维度标识
			List<String> accountFlexs = LogarithmHelper.getAccountFlex(filter.getDynamicObjectCollection("account"));
			mfgParam.setAccountFlex(accountFlexs);
			// If a flex property for cost centers is found among the account flexes, its flexfield
			// name is stored; otherwise the cost-center string stays unset. The expense-item
			// lookup below follows the same rule.
			DynamicObject costcenterObj = LogarithmHelper.getFlexPropertyId("bos_costcenter", accountFlexs);
			if(costcenterObj != null){
				mfgParam.setCostcentStr(costcenterObj.getString("flexfield"));
			}
			DynamicObject expenseitemObj = LogarithmHelper.getFlexPropertyId("er_expenseitemedit", accountFlexs);
			if(expenseitemObj != null){
				mfgParam.setBizexpenseitemStr(expenseitemObj.getString("flexfield"));
			}
		}
		//应付处理
		if(srcsys.contains("B")){
			// The payables setup is looked up by org only, not by cost account.
			DynamicObject apInit = CostAccountHelper.getApInit(org.getLong("id"));
			if(apInit != null){
				Long basecurrency = apInit.getLong("currency");
				mfgParam.setApBasecurrency(basecurrency);
				// Only a flag is set here; unlike the ledger branch, no rate map is loaded.
				if(currencyId.compareTo(basecurrency) != 0){
					mfgParam.setIsApExchangeRate(Boolean.TRUE);
				}
			}
		}
		//应用
		mfgParam.setAppnum(filter.getString("appnum"));
		return mfgParam;
	}
	/**
	 *
	 * @param origAccountViewIds 原始科目版本
	 * @param currPeriod  期间
	 * @return 转换科目版本
	 */
	private static Set<Long> tranAccountViewIds(Set<Long> origAccountViewIds, Long currPeriod){
		// Loads the master id of each selected account version, then queries every bd_accountview
		// row with the same master whose validity covers the period end date. If no masters, no
		// period dates or no matching rows are found, the original ids are returned unchanged.
		Set<Long> accountViewIds = new HashSet<>(16);
		QFilter qFilter = new QFilter("id", "in", origAccountViewIds);
		DynamicObject[] accountViews = BusinessDataServiceHelper.load("bd_accountview", "id,masterid", qFilter.toArray());
		Set<Long> accountViewMasterIds = new HashSet<>(16);
		for(DynamicObject accountView : accountViews){
			accountViewMasterIds.add(accountView.getLong("masterid"));
		}
		if(!CadEmptyUtils.isEmpty(accountViewMasterIds)){
			Map<String, Date> dateByPeriod = PeriodHelper.getDateByPeriod(Sets.newHashSet(currPeriod));
			if(dateByPeriod != null){
				// A version is valid when startdate is on or before the period end date and
				// enddate is after it, so a version ending exactly on that date is excluded.
				QFilter dateQFilter = new QFilter("startdate", "<=", dateByPeriod.get("enddate"));
				dateQFilter.and(new QFilter("enddate", ">", dateByPeriod.get("enddate")));
				QFilter midQFilter = new QFilter("masterid", "in", accountViewMasterIds);
				DataSet rows = QueryServiceHelper.queryDataSet("getAccountViewId", "bd_accountview","id" , new QFilter[]{dateQFilter,midQFilter}, null);
				rows.forEach(s -> accountViewIds.add(s.getLong("id")));
				logger.info("科目版本化转换结果，原始科目==>{},转换科目==>{}",origAccountViewIds,accountViewIds);
			}
		}
		if(CadEmptyUtils.isEmpty(accountViewIds)){
			return origAccountViewIds;
		}
		return accountViewIds;
	}
}
