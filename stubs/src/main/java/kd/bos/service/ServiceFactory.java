/* Stand-in for the host platform's ServiceFactory (kd.bos.service): not the real API, only the members this project calls. */
package kd.bos.service;

import kd.bos.log.api.ILogService;

/** Gives the platform services. */
public class ServiceFactory {
	/** The business log: prints each entry to stderr. */
	private static final ILogService LOG_SERVICE = info -> System.err.println("[applog] " + info);

	private ServiceFactory() {
	}

	public static <T> T getService(Class<T> type) {
		// Only ILogService is served here, and any other type throws; the platform's factory also
		// hands out its other services.
		if (type == ILogService.class) {
			return type.cast(LOG_SERVICE);
		}
		throw new UnsupportedOperationException("service " + type.getName() + ": not in the stand-in");
	}
}
