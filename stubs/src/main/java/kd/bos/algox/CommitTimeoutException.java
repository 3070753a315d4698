/* Stand-in for the host platform's CommitTimeoutException (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

/** Thrown when a job's commit does not finish in the given time. */
public class CommitTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CommitTimeoutException(String message) {
		super(message);
	}
}
