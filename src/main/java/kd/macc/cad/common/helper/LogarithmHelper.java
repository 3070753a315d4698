package kd.macc.cad.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Data of the collection "logarithm" (reconciliation) reports. The "source" members give the
 * business bills that should be collected, the others the rows of the collection bills; target
 * bills: A cost object, B planned output, C completed output, D resource use, E material use.
 */
public class LogarithmHelper {

	private static final String NOT_YET = ": not yet implemented (issue 6)";

	private LogarithmHelper() {
	}

	/**
	 * The half-open query range of the filter's {@code startdate} and {@code enddate}:
	 * "startDate" = the start of the start day, "endDate" = the start of the day after the end
	 * day (exclusive). A missing date gives null.
	 */
	public static Map<String, Date> getQueryTime(FilterInfo filter) {
		Map<String, Date> time = new HashMap<>(4);
		time.put("startDate", dayStart(filter.getDate("startdate"), 0));
		time.put("endDate", dayStart(filter.getDate("enddate"), 1));
		return time;
	}

	private static Date dayStart(Date date, int addDays) {
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, addDays);
		return cal.getTime();
	}

	/** Pre-queries the source-bill data of the org that the per-bill queries use. */
	public static void queryObjSourceBill(LogarithmParam param, long orgId) {
		throw new UnsupportedOperationException("LogarithmHelper.queryObjSourceBill" + NOT_YET);
	}

	/** The assist-accounting dimension keys of the accounts (bd_accountview). */
	public static List<String> getAccountFlex(DynamicObjectCollection accounts) {
		throw new UnsupportedOperationException("LogarithmHelper.getAccountFlex: not yet implemented (issue 7)");
	}

	/** The flex property (flexfield) whose values come from {@code entityNumber}; null when none. */
	public static DynamicObject getFlexPropertyId(String entityNumber, List<String> accountFlexs) {
		throw new UnsupportedOperationException("LogarithmHelper.getFlexPropertyId: not yet implemented (issue 7)");
	}

	/** The cost-centre assist type of the accounts: > 0 when they carry it, else <= 0 (never null). */
	public static Long getCostCenterAccountId(DynamicObjectCollection accounts) {
		throw new UnsupportedOperationException("LogarithmHelper.getCostCenterAccountId: not yet implemented (issue 7)");
	}

	/** The expense-item assist type of the accounts: > 0 when they carry it, else <= 0 (never null). */
	public static Long getExpenseitemeditAccountId(DynamicObjectCollection accounts) {
		throw new UnsupportedOperationException("LogarithmHelper.getExpenseitemeditAccountId: not yet implemented (issue 7)");
	}

	/** Source rows of target A (production orders to become cost objects). */
	public static DataSet getCostObjectSource(LogarithmParam param, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getCostObjectSource" + NOT_YET);
	}

	/** Cost objects (cad_costobject) passing the filter. */
	public static DataSet getCostObject(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getCostObject" + NOT_YET);
	}

	/** Source rows of target B (production and outsourcing order entries). */
	public static DataSet getPlannedOutputSource(LogarithmParam param, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getPlannedOutputSource" + NOT_YET);
	}

	/** Planned output bill rows (cad_plannedoutputbill) passing the filter. */
	public static DataSet getPlannedOutput(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getPlannedOutput" + NOT_YET);
	}

	/** Production order change logs (pom_xmftorderlog) passing the filter. */
	public static DataSet getPomXmftOrderLog(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getPomXmftOrderLog" + NOT_YET);
	}

	/** Outsourcing order change logs (om_xmftorderlog) passing the filter. */
	public static DataSet getOmXmftOrderLog(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getOmXmftOrderLog" + NOT_YET);
	}

	/** Production order split logs (pom_mftorder_splitlog) passing the filter. */
	public static DataSet getPomMftOrderSplitLog(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getPomMftOrderSplitLog" + NOT_YET);
	}

	/** Outsourcing order split logs (om_mftorder_splitog) passing the filter. */
	public static DataSet getOmMftOrderSplitLog(QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getOmMftOrderSplitLog" + NOT_YET);
	}

	/** The order source rows with the rows from their change and split logs merged in; the columns of {@code orderSource}. */
	public static DataSet getManuBillDataSet(DataSet orderSource, DataSet changeLogs, DataSet splitLogs, QFilter relatedOrders,
			boolean isOm, String algoKey, Map<String, Map<String, Set<Long>>> collectMap) {
		throw new UnsupportedOperationException("LogarithmHelper.getManuBillDataSet" + NOT_YET);
	}

	/** Source rows of target C (completion and return inbound bills). */
	public static DataSet getFactoutputSource(LogarithmParam param, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getFactoutputSource" + NOT_YET);
	}

	/** Completed output rows of {@code entity} passing the filter. */
	public static DataSet getFactoutput(QFilter filter, String algoKey, String entity) {
		throw new UnsupportedOperationException("LogarithmHelper.getFactoutput" + NOT_YET);
	}

	/** Source rows of target D (process reports and resource adjustments). */
	public static DataSet getResourceUseSource(LogarithmParam param, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getResourceUseSource" + NOT_YET);
	}

	/** Resource-use rows of {@code entity} passing the filter. */
	public static DataSet getResourceUse(QFilter filter, String algoKey, String entity) {
		throw new UnsupportedOperationException("LogarithmHelper.getResourceUse" + NOT_YET);
	}

	/** Source rows of target E (material issue and return bills). */
	public static DataSet getMatUseCollectSource(LogarithmParam param, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getMatUseCollectSource" + NOT_YET);
	}

	/** Material-use collection rows of {@code entity} passing the filter. */
	public static DataSet getMatUseCollect(QFilter filter, String algoKey, String entity) {
		throw new UnsupportedOperationException("LogarithmHelper.getMatUseCollect" + NOT_YET);
	}

	/** Report rows of the cost-object collection difference. */
	public static DataSet getCostObjectLogarithm(LogarithmParam param, QFilter filter, String algoKey) {
		throw new UnsupportedOperationException("LogarithmHelper.getCostObjectLogarithm" + NOT_YET);
	}

	/** Report rows of the planned-output collection difference, limited to the internal sources. */
	public static DataSet getPlannedOutputLogarithm(LogarithmParam param, QFilter filter, String algoKey, Set<String> innerSys) {
		throw new UnsupportedOperationException("LogarithmHelper.getPlannedOutputLogarithm" + NOT_YET);
	}

	/** Report rows of the resource-use collection difference on {@code entity}, limited to the internal sources. */
	public static DataSet getResourceUseLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		throw new UnsupportedOperationException("LogarithmHelper.getResourceUseLogarithm" + NOT_YET);
	}

	/** Report rows of the material-use collection difference on {@code entity}, limited to the internal sources. */
	public static DataSet getMatUseCollectLogarithm(LogarithmParam param, QFilter filter, String algoKey, String entity,
			Set<String> innerSys) {
		throw new UnsupportedOperationException("LogarithmHelper.getMatUseCollectLogarithm" + NOT_YET);
	}
}
