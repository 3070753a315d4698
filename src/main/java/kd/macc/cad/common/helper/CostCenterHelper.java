package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Cost centres of an accounting org.
 */
public class CostCenterHelper {

	private CostCenterHelper() {
	}

	/** The enabled cost centres of the accounting org whose org duty is one of {@code orgDuties}. */
	public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
		throw new UnsupportedOperationException("CostCenterHelper.getCostCenterByOrg: not yet implemented (issue 3)");
	}

	/** Cost-centre F7 filter: the cost centres of the accounting org mapped to the production orgs. */
	public static QFilter getCostCenterByMultFactory(Long accOrgId, List<Long> manuOrgIds, String appId) {
		throw new UnsupportedOperationException("CostCenterHelper.getCostCenterByMultFactory: not yet implemented (issue 12)");
	}

	/** As {@link #getCostCenterByMultFactory}, for the report {@code entityId}. */
	public static QFilter getCostCenterByMultFactoryForList(Long accOrgId, List<Long> manuOrgIds, String appId, String entityId) {
		throw new UnsupportedOperationException("CostCenterHelper.getCostCenterByMultFactoryForList: not yet implemented (issue 3)");
	}
}
