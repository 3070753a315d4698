package kd.macc.cad.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.LogarithmParam;

/**
 * Collection range of a collection data package: the business entities its configuration
 * (cad_collectconfig, see {@link OldCollectConfigHelper}) names.
 */
public class CollectRangeHelper {

	private CollectRangeHelper() {
	}

	/**
	 * True when the collection range of the collection entity for the param's org and app includes
	 * the business entity: an enabled configuration row names it, or the package has no
	 * configuration at all (then its range is every business entity).
	 */
	public static boolean checkContainsEntity(LogarithmParam param, String collectEntity, String bizEntity) {
		QFilter[] all = OldCollectConfigHelper.configFilter(param.getOrgId(), collectEntity, param.getAppnum(), false);
		// This first check covers enabled and disabled rows alike. Only a package with no
		// configuration rows at all gets the unlimited range.
		if (!QueryServiceHelper.exists(OldCollectConfigHelper.CONFIG_ENTITY, all)) {
			return true;
		}
		// Once any configuration exists, only enabled rows count. A package whose rows are all
		// disabled therefore includes no entity.
		QFilter[] enabled = OldCollectConfigHelper.configFilter(param.getOrgId(), collectEntity, param.getAppnum(), true);
		// Narrowing the first filter of the array narrows the whole query, because the filters of
		// the array are combined with AND.
		enabled[0].and(new QFilter("bizentity", "=", bizEntity));
		return QueryServiceHelper.exists(OldCollectConfigHelper.CONFIG_ENTITY, enabled);
	}
}
