package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Writes the operation log entry that the reports leave after a query.
 */
public class WriteLogUtils {

	private WriteLogUtils() {
	}

	/**
	 * Adds one operation log entry: the current user, org and client of {@code ctx}, the report form
	 * {@code entityNumber}, the app {@code appNum} and the operation's name and description.
	 */
	public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc,
			String entityNumber, String appNum) {
		AppLogInfo logInfo = new AppLogInfo();
		String userId = ctx.getUserId();
		// A null or empty user id is logged as no user; any other text must be a number, or
		// Long.valueOf throws NumberFormatException.
		logInfo.setUserID(userId == null || userId.isEmpty() ? null : Long.valueOf(userId));
		logInfo.setOrgID(ctx.getOrgId());
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(ctx.getClient());
		logInfo.setClientIP(ctx.getLoginIP());
		// The client name takes the same value as the client type.
		logInfo.setClientName(ctx.getClient());
		logInfo.setBizAppID(appNum);
		logInfo.setBizObjID(entityNumber);
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDesc);
		logService.addLog(logInfo);
	}

	/** As above, with the app taken from the model's entity. */
	public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDesc,
			String entityNumber, IDataModel model) {
		writeLog(logService, ctx, opName, opDesc, entityNumber, model.getDataEntityType().getAppId());
	}
}
