/* Stand-in for the host platform's ListShowParameter (kd.bos.list): not the real API, only the members this project calls. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** The parameters a list (or basedata picker) is opened with. */
public class ListShowParameter extends FormShowParameter {
	private ListFilterParameter listFilterParameter = new ListFilterParameter();
	private LinkQueryPkIdCollection linkQueryPkIdCollection;
	private String billFormId;
	private boolean f7ClickByFilter;
	private boolean showFilter;
	private boolean showQuickFilter;

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public void setListFilterParameter(ListFilterParameter listFilterParameter) {
		this.listFilterParameter = listFilterParameter;
	}

	public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
		return linkQueryPkIdCollection;
	}

	public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
		this.linkQueryPkIdCollection = linkQueryPkIdCollection;
	}

	/** Adds an id to the linked ids. */
	public void addLinkQueryPkId(Object pkId) {
		if (linkQueryPkIdCollection == null) {
			linkQueryPkIdCollection = new LinkQueryPkIdCollection();
		}
		linkQueryPkIdCollection.addLinkQueryPkId(pkId);
	}

	/** The entity the list shows. */
	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	public boolean isF7ClickByFilter() {
		return f7ClickByFilter;
	}

	public void setF7ClickByFilter(boolean f7ClickByFilter) {
		this.f7ClickByFilter = f7ClickByFilter;
	}

	public boolean isShowFilter() {
		return showFilter;
	}

	public void setShowFilter(boolean showFilter) {
		this.showFilter = showFilter;
	}

	public boolean isShowQuickFilter() {
		return showQuickFilter;
	}

	public void setShowQuickFilter(boolean showQuickFilter) {
		this.showQuickFilter = showQuickFilter;
	}
}
