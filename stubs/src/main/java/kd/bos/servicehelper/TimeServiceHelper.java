/* Stand-in for the host platform's TimeServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.Date;

/** Server time. */
public class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	public static Date now() {
		return new Date();
	}
}
