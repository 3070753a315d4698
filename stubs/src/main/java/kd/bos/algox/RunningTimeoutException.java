/* Stand-in for the host platform's RunningTimeoutException (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

/** Thrown when a job runs longer than it may. */
public class RunningTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RunningTimeoutException(String message) {
		super(message);
	}
}
