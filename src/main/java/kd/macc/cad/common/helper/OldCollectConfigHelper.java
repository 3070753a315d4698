package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.Set;

/**
 * Collection range configuration of a collection data package.
 */
public class OldCollectConfigHelper {

	private OldCollectConfigHelper() {
	}

	/** The enabled internal source codes of the collection entity for the org and app; never null. */
	public static Set<String> getInnerSys(Long orgId, String collectEntity, String appNum) {
		throw new UnsupportedOperationException("OldCollectConfigHelper.getInnerSys: not yet implemented (issue 6)");
	}

	/** Per business bill type, the ids of the bills in the data package's range. */
	public static Map<String, Map<String, Set<Long>>> getCollectBillBizIdsMap(Long orgId, String collectEntity, String appNum) {
		throw new UnsupportedOperationException("OldCollectConfigHelper.getCollectBillBizIdsMap: not yet implemented (issue 6)");
	}
}
