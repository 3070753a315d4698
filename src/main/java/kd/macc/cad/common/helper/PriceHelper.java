package kd.macc.cad.common.helper;

/**
 * Price sources of a cost type.
 */
public class PriceHelper {

	/** The process routes (id, number, name) that the calculation of every cost type prices its operations by. */
	static final String ROUTE_ENTITY = "pdm_route";

	private PriceHelper() {
	}

	/** The entity number of the process-route base data used by the cost type: the production routes for every cost type. */
	public static String getPriceRouteEntity(Long costTypeId) {
		// costTypeId is not read; every cost type gets the same entity.
		return ROUTE_ENTITY;
	}
}
