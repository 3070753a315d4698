/* Stand-in for the host platform's LogFactory (kd.bos.logging): not the real API, only the members this project calls. */
package kd.bos.logging;

/** Gives logs that write to stderr. */
public class LogFactory {
	private LogFactory() {
	}

	/**
	 * Each call returns a new log that prints straight to stderr, with no levels to switch off and
	 * no platform log configuration.
	 */
	public static Log getLog(Class<?> cls) {
		String name = cls.getSimpleName();
		return new Log() {
			@Override
			public void info(String msg) {
				write("INFO", msg);
			}

			@Override
			public void info(String format, Object... args) {
				write("INFO", format(format, args));
			}

			@Override
			public void error(String msg) {
				write("ERROR", msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				write("ERROR", msg + ": " + t);
			}

			@Override
			public void error(String format, Object... args) {
				write("ERROR", format(format, args));
			}

			private void write(String level, String msg) {
				System.err.println(level + " " + name + " - " + msg);
			}
		};
	}

	private static String format(String format, Object... args) {
		if (format == null || args == null) {
			return format;
		}
		StringBuilder sb = new StringBuilder();
		int from = 0;
		for (Object arg : args) {
			int at = format.indexOf("{}", from);
			if (at < 0) {
				break;
			}
			sb.append(format, from, at).append(arg);
			from = at + 2;
		}
		return sb.append(format.substring(from)).toString();
	}
}
