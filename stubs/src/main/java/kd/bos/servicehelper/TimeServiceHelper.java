/* Stand-in for the host platform's TimeServiceHelper (kd.bos.servicehelper): not the real API, only the members this project calls. */
package kd.bos.servicehelper;

import java.util.Date;

import standin.DataStore;

/** Server time. */
public class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	/** The data file's context "now" when it gives one (a fixed clock), else the machine's time. */
	public static Date now() {
		Object now = DataStore.get().settings().get("now");
		return now instanceof Date ? new Date(((Date) now).getTime()) : new Date();
	}
}
