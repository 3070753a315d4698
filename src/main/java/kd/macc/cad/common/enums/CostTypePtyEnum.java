package kd.macc.cad.common.enums;

/**
 * Kind of a cost type: the value of the cost type's {@code type} field.
 */
public enum CostTypePtyEnum {

	/** Calculating cost type: its results are the effective (valid) costs. */
	CALCULATING("0"),

	/** Simulated cost type: its results are simulations only. */
	SIMULATED("1");

	/**
	 * Stored and compared as a string code. Queries must use getValue(), not the constant's name
	 * or ordinal.
	 */
	private final String value;

	CostTypePtyEnum(String value) {
		this.value = value;
	}

	/** The code stored in the cost type's {@code type} field. */
	public String getValue() {
		return value;
	}
}
