/* Stand-in for the host platform's ReportList (kd.bos.report): not the real API, only the members this project calls. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of a report. */
public class ReportList extends Control {
	private final IFormView view;
	private final IReportListModel reportModel;
	/** Listeners in registration order; the forms runtime fires them. */
	protected final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();

	public ReportList(String key, IFormView view, IReportListModel reportModel) {
		super(key);
		this.view = view;
		this.reportModel = reportModel;
	}

	public void addHyperClickListener(HyperLinkClickListener listener) {
		hyperClickListeners.add(listener);
	}

	/** Host only: a user clicks a hyperlink cell. */
	public void fireHyperLinkClick(HyperLinkClickEvent evt) {
		for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
			l.hyperLinkClick(evt);
		}
	}

	public IReportListModel getReportModel() {
		return reportModel;
	}

	/** The report form's view. */
	public IFormView getView() {
		return view;
	}
}
