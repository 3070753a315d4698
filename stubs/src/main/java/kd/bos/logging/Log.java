/* Stand-in for the host platform's Log (kd.bos.logging): not the real API, only the members this project calls. */
package kd.bos.logging;

/** A technical log; "{}" in a message is replaced by the next argument. */
public interface Log {
	void info(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(String format, Object... args);
}
