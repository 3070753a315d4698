package kd.macc.cad.business.feealloc;

import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Allocation standards (分配标准) of the manufacturing fee allocation valid in a period.
 * <p>
 * A standard (cad_mfgallocstd) belongs to an accounting org and app and to one allocation kind ({@code alloctype}: "A"
 * non-production, "B" auxiliary production, "C" basic fee, "D" cost-centre internal); its entries (entryentity) give the
 * cost driver of a production org, cost centre and expense item. It is valid in a period when the period's end date is on
 * or after its {@code effectdate} and before its {@code expdate}, and it is enabled.
 */
public class MfgFeeAllocBase {

	protected static final String STANDARD = "cad_mfgallocstd";

	/**
	 * Standards of type "A" (non-production) or "B" (auxiliary production): org, manuorg, costcenter, expenseitem,
	 * costdriver.
	 */
	public DataSet getMfgAllocStd(long orgId, String type, String appNum, long periodId) {
		return queryStd(orgId, type, appNum, periodId);
	}

	/**
	 * Cost-centre internal standards: org, manuorg, costcenter (0 = for every cost centre), expenseitem, costdriver.
	 */
	public DataSet getMfgAllocInnerStd(long orgId, String appNum, long periodId) {
		return queryStd(orgId, "D", appNum, periodId);
	}

	/** The entries of the standards of the kind valid in the period, one row per org, manuorg, cost centre and expense item. */
	protected DataSet queryStd(long orgId, String type, String appNum, long periodId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("alloctype", "=", type));
		filter.and(new QFilter("appnum", "=", appNum));
		filter.and(new QFilter("enable", "=", Boolean.TRUE));
		// Validity depends on the period's end date alone.
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "enddate", new QFilter("id", "=", periodId).toArray());
		Date end = period == null ? null : period.getDate("enddate");
		if (end == null) {
			// no such period: no standard is valid
			filter.and(new QFilter("id", "=", 0L));
		} else {
			// Effect date inclusive, expiry date exclusive: a standard expiring on the period's
			// end date is not valid.
			filter.and(new QFilter("effectdate", "<=", end));
			filter.and(new QFilter("expdate", ">", end));
		}
		// distinct folds equal entry rows, also from different standards, into one.
		return QueryServiceHelper.queryDataSet(getClass().getName() + ".queryStd", STANDARD,
				"org,entryentity.manuorg manuorg,entryentity.costcenter costcenter,entryentity.expenseitem expenseitem,"
						+ "entryentity.costdriver costdriver",
				filter.toArray(), null).distinct();
	}
}
