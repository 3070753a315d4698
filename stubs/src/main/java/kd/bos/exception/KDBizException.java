/* Stand-in for the host platform's KDBizException (kd.bos.exception): not the real API, only the members this project calls. */
package kd.bos.exception;

/** A business error; its message is what the user sees. */
public class KDBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
