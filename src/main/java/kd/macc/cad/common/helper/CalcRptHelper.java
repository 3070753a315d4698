package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads report filter values for the calculation reports.
 */
public class CalcRptHelper {

	private CalcRptHelper() {
	}

	/**
	 * The value of the filter item {@code key}: a basedata value as its id (Long), a multi-basedata
	 * value as the list of its ids, any other value as it is; null when the item is absent.
	 */
	public static Object getFilterItemValue(FilterInfo filter, String key) {
		FilterItemInfo item = filter == null ? null : filter.getFilterItem(key);
		Object value = item == null ? null : item.getValue();
		if (value instanceof DynamicObject) {
			// Returns the id, so callers get a Long rather than the basedata object.
			return DynamicObjectHelper.basedataId((DynamicObject) value);
		}
		if (value instanceof DynamicObjectCollection) {
			// Ids keep the collection's order. Nothing is removed, including duplicates.
			List<Long> ids = new ArrayList<>();
			for (DynamicObject obj : (DynamicObjectCollection) value) {
				ids.add(DynamicObjectHelper.basedataId(obj));
			}
			return ids;
		}
		return value;
	}

	/** The currency id (Long) of the cost account's calculation policy (cal_bd_calpolicy.currency); null when none. */
	public static Object getCurrency(DynamicObject costAccount) {
		// A null account reads as policy 0 and skips the query.
		long calPolicyId = costAccount == null ? 0L : costAccount.getLong("calpolicy");
		DynamicObject calPolicy = calPolicyId == 0L ? null
				: QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency", new QFilter("id", "=", calPolicyId).toArray());
		// A policy without a currency gives null, never 0.
		return calPolicy == null || calPolicy.getLong("currency") == 0L ? null : Long.valueOf(calPolicy.getLong("currency"));
	}

	/** True when every listed filter item holds a value (blank text, an empty list, ... count as none). */
	public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
		FilterInfo filter = queryParam == null ? null : queryParam.getFilter();
		// With no properties listed, nothing is required and the result is true. When the filter
		// itself is missing, any listed property fails.
		if (props == null) {
			return true;
		}
		for (String prop : props) {
			FilterItemInfo item = filter == null ? null : filter.getFilterItem(prop);
			if (item == null || isEmptyValue(item.getValue())) {
				return false;
			}
		}
		return true;
	}

	private static boolean isEmptyValue(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof String) {
			// a multi-select combo holds its keys comma-separated (",A,B,")
			return ((String) value).replace(",", "").trim().isEmpty();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		if (value instanceof Object[]) {
			return ((Object[]) value).length == 0;
		}
		// Any other value counts as held, including the number 0 and false.
		return false;
	}
}
