package kd.macc.cad.common.helper;

/**
 * Cost-type checks of the BOM/route calculation.
 */
public class BomRouterHelper {

	private BomRouterHelper() {
	}

	/** True for a simulation (analog) cost type. */
	public static boolean isAnalogCostType(Long costTypeId) {
		throw new UnsupportedOperationException("BomRouterHelper.isAnalogCostType: not yet implemented (issue 3)");
	}
}
