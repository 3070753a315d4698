package kd.macc.cad.report.queryplugin;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本更新查询 (cad_costupdatequeryrpt, form plugin CostUpdateRptPlugin): the materials of the chosen cost
 * update bill (cad_costupdatenew, filter key billno) with their cost before and after the update, in the
 * target cost type's currency; only the query material's line when one is chosen.
 */
public class CostUpdateQueryRpt extends AbstractReportListDataPlugin {

	/**
	 * diffprice is computed in the query as new price minus old, e.g. 10 to 12.5 gives 2.5;
	 * currency comes from the target cost type.
	 */
	private static final String FIELDS = "billno,srccosttype,targetcosttype,updatetime,targetcosttype.currency currency,"
			+ "entryentity.material material,entryentity.oldprice oldprice,entryentity.newprice newprice,"
			+ "entryentity.newprice - entryentity.oldprice diffprice";

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		FilterInfo filter = queryParam.getFilter();
		// the form plugin's verifyQuery lets no query through without an update bill
		QFilter billFilter = new QFilter("id", "=", filter.getDynamicObject("billno").getPkValue());
		DynamicObject material = filter.getDynamicObject("querymaterial");
		if (material != null) {
			// The filter is on the entry's material, so only that material's entry rows come back
			// from the chosen bill.
			billFilter.and(new QFilter("entryentity.material", "=", material.getPkValue()));
		}
		// Sorted by entry seq so the rows follow the bill's entry order.
		return QueryServiceHelper.queryDataSet(getClass().getName(), "cad_costupdatenew", FIELDS, billFilter.toArray(),
				"entryentity.seq");
	}
}
