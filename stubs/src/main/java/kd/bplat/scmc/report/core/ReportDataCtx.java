/* Stand-in for the template-report framework's ReportDataCtx (kd.bplat.scmc.report.core): not the real API, only the members this project calls. */
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/** The state of one run of a template report, shared by its data handle and transforms. */
public class ReportDataCtx {
	private static final Log LOG = LogFactory.getLog(ReportDataCtx.class);

	private final Map<String, Object> params;
	private final JobSession currentJob;
	private Set<String> showKeyCols = new LinkedHashSet<>();
	private List<QFilter> fixedFs = new ArrayList<>();
	private boolean showBlockEntity = true;

	/**
	 * @param params the report query's custom parameters (the form plugin puts them there)
	 * @param currentJob the job the source blocks run in
	 */
	public ReportDataCtx(Map<String, Object> params, JobSession currentJob) {
		this.params = params;
		this.currentJob = currentJob;
	}

	/** A custom parameter of the report query, by key. */
	public Object getParam(String key) {
		return params.get(key);
	}

	public JobSession getCurrentJob() {
		return currentJob;
	}

	/** The key columns shown (the handlers group and sort by them; live set). */
	public Set<String> getShowKeyCols() {
		return showKeyCols;
	}

	public void setShowKeyCols(Set<String> showKeyCols) {
		this.showKeyCols = showKeyCols;
	}

	/** Filters applied to every source block. */
	public List<QFilter> getFixedFs() {
		return fixedFs;
	}

	public void setFixedFs(List<QFilter> fixedFs) {
		this.fixedFs = fixedFs;
	}

	/** Whether the rows show which source block they come from. */
	public boolean isShowBlockEntity() {
		return showBlockEntity;
	}

	public void setShowBlockEntity(boolean showBlockEntity) {
		this.showBlockEntity = showBlockEntity;
	}

	/** Writes a progress message to the log (stderr). */
	public void logInfo(String msg) {
		LOG.info(msg);
	}
}
