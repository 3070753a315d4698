/* Stand-in for the host platform's BillOperationStatus (kd.bos.bill): not the real API, only the members this project calls. */
package kd.bos.bill;

/** The status a bill opens in, with its string value. */
public enum BillOperationStatus {
	VIEW("VIEW");

	private final String value;

	BillOperationStatus(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
