/* Stand-in for the host platform's BaseDataServiceHelper (kd.bos.servicehelper.basedata): not the real API, only the members this project calls. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** Base data helpers. */
public class BaseDataServiceHelper {

	private BaseDataServiceHelper() {
	}

	/** The filter for the base data rows that an org may use. */
	public static QFilter getBaseDataFilter(String entityName, Long orgId) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getBaseDataFilter: not yet implemented (issue 3)");
	}

	/** Exchange rates from one currency to another in a rate table on a date. */
	public static Map<String, BigDecimal> getExchangeRateMap(Long fromCurrencyId, Long toCurrencyId, Long rateTableId, Date date) {
		throw new UnsupportedOperationException("BaseDataServiceHelper.getExchangeRateMap: not yet implemented (issue 3)");
	}
}
