/* Stand-in for the host platform's BaseDataServiceHelper (kd.bos.servicehelper.basedata): not the real API, only the members this project calls. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.DataStore;

/** Base data helpers, answered from the data store. */
public class BaseDataServiceHelper {

	/** The key of the rate in {@link #getExchangeRateMap}'s result. */
	public static final String EXCHANGE_RATE = "exchangeRate";

	private BaseDataServiceHelper() {
	}

	/**
	 * The filter for the base data rows that an org may use: {@code id in (...)} of the rows that the org created
	 * ("createorg"), that list it in the multi-basedata "useorg", or that have neither (shared). Null when the entity
	 * declares neither field (no org control).
	 */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		MainEntityType type = DataStore.get().entityType(entityName);
		if (type == null || type.getProperty("createorg") == null && type.getProperty("useorg") == null) {
			return null;
		}
		QFilter usable = new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId))
				.or(new QFilter("createorg", "is null", null).and(new QFilter("useorg", "is null", null)));
		return new QFilter("id", "in", QueryServiceHelper.queryPrimaryKeys(entityName, usable.toArray(), null, -1));
	}

	/**
	 * The rate from one currency to another in a rate table on a date, from the "bd_exrate" rows (orgcur = from,
	 * cur = to, exctable, effectdate &lt;= date &lt;= expirydate or no expirydate; the latest effectdate wins): a map
	 * holding it under {@link #EXCHANGE_RATE}; 1 for the same currency; empty when there is no rate.
	 */
	public static Map<String, BigDecimal> getExchangeRateMap(Long fromCurrencyId, Long toCurrencyId, Long rateTableId, Date date) {
		Map<String, BigDecimal> out = new HashMap<>();
		if (fromCurrencyId != null && fromCurrencyId.equals(toCurrencyId)) {
			out.put(EXCHANGE_RATE, BigDecimal.ONE);
			return out;
		}
		QFilter f = new QFilter("orgcur", "=", fromCurrencyId).and("cur", "=", toCurrencyId).and("exctable", "=", rateTableId)
				.and("effectdate", "<=", date).and(new QFilter("expirydate", "is null", null).or(new QFilter("expirydate", ">=", date)));
		DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate", "excval", f.toArray(), "effectdate desc");
		if (!rows.isEmpty()) {
			DynamicObject first = rows.get(0);
			out.put(EXCHANGE_RATE, first.getBigDecimal("excval"));
		}
		return out;
	}
}
