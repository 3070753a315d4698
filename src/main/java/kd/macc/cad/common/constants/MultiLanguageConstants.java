package kd.macc.cad.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Display names of the source bill types, as the collected bills carry them in their
 * {@code sourcebilltype} column (the entity ids are in {@code srcbilltype}).
 */
public class MultiLanguageConstants {

	/**
	 * The resource project that the keys below are looked up in; it must match the project of the
	 * resource files.
	 */
	private static final String PROJECT = "macc-cad-common";

	private MultiLanguageConstants() {
	}

	/** pom_mftorder. */
	public static String getCadMftOrder() {
		// Looked up on every call, so the text is in the language current at that time, and a
		// cached copy keeps the older language. Keys _0 to _8 must stay unique within the project.
		return ResManager.loadKDString("生产工单", "MultiLanguageConstants_0", PROJECT);
	}

	/** pom_xmftorderlog. */
	public static String getCadMftOrderLog() {
		return ResManager.loadKDString("生产工单变更日志", "MultiLanguageConstants_1", PROJECT);
	}

	/** pom_mftorder_splitlog. */
	public static String getCadMftOrderSplitLog() {
		return ResManager.loadKDString("生产工单拆分日志", "MultiLanguageConstants_2", PROJECT);
	}

	/** om_mftorder. */
	public static String getCadOmMftOrder() {
		return ResManager.loadKDString("委外工单", "MultiLanguageConstants_3", PROJECT);
	}

	/** om_xmftorderlog. */
	public static String getCadOmMftOrderLog() {
		return ResManager.loadKDString("委外工单变更日志", "MultiLanguageConstants_4", PROJECT);
	}

	/** sfc_processreportbill. */
	public static String getCadProcessReportBill() {
		return ResManager.loadKDString("工序汇报", "MultiLanguageConstants_5", PROJECT);
	}

	/** sfc_reportresource_adjust. */
	public static String getCadReportResourceAdjust() {
		return ResManager.loadKDString("汇报资源调整", "MultiLanguageConstants_6", PROJECT);
	}

	/** pom_mftorderreport. */
	public static String getCadMftOrderReport() {
		return ResManager.loadKDString("生产汇报", "MultiLanguageConstants_7", PROJECT);
	}

	/** om_processreport. */
	public static String getCadProcessReport() {
		return ResManager.loadKDString("委外工序汇报", "MultiLanguageConstants_8", PROJECT);
	}
}
