package kd.macc.cad.common.constants;

/**
 * Constants shared by the cost-accounting apps.
 */
public class CommonConstant {

	/**
	 * Id of the built-in cost type of actual costing (app "aca"); the standard-cost reports leave it
	 * out of their cost type lists.
	 */
	public static final long ACA_COST_TYPE_ID = 9999L;

	/**
	 * Holds only constants, so instances are never made.
	 */
	private CommonConstant() {
	}
}
