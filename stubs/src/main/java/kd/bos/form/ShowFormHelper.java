/* Stand-in for the host platform's ShowFormHelper (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Builds show parameters. */
public class ShowFormHelper {
	private ShowFormHelper() {
	}

	/** A list form of the given entity (multi-select, F7 style and approved-only are not modelled). */
	public static ListShowParameter createShowListForm(String formId, boolean multi, int f7Style, boolean showApproved) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		p.setBillFormId(formId);
		return p;
	}
}
