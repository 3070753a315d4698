package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Cost-accounting system parameters (cad_sysparam).
 */
public class SysParamHelper {

	private SysParamHelper() {
	}

	/** Whether allocation bills are merged (the target expense item is then left empty); arguments may be null. */
	public static Boolean isMergeBill(Long orgId, Long costAccountId, String appNum) {
		throw new UnsupportedOperationException("SysParamHelper.isMergeBill: not yet implemented (issue 9)");
	}

	/** The import date scopes of the org; each map holds "start" and "end". */
	public static List<Map<String, Date>> getImportScopeDate(long orgId, String appNum) {
		throw new UnsupportedOperationException("SysParamHelper.getImportScopeDate: not yet implemented (issue 8)");
	}
}
