package kd.macc.cad.common.helper;

/**
 * Price sources of a cost type.
 */
public class PriceHelper {

	private PriceHelper() {
	}

	/** The entity number of the process-route base data used by the cost type. */
	public static String getPriceRouteEntity(Long costTypeId) {
		throw new UnsupportedOperationException("PriceHelper.getPriceRouteEntity: not yet implemented (issue 10)");
	}
}
