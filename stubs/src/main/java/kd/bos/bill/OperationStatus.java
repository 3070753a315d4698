/* Stand-in for the host platform's OperationStatus (kd.bos.bill): not the real API, only the members this project calls. */
package kd.bos.bill;

/** The status a form opens in. */
public enum OperationStatus {
	VIEW, EDIT
}
