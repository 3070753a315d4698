/* Stand-in for the host platform's ILogService (kd.bos.log.api): not the real API, only the members this project calls. */
package kd.bos.log.api;

/** Writes the business log. */
public interface ILogService {
	void addLog(AppLogInfo info);
}
