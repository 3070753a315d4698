/* Stand-in for the host platform's BaseShowParameter (kd.bos.base): not the real API, only the members this project calls. */
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** The parameters a basedata (or bill) form is opened with: the object's id and its status. */
public class BaseShowParameter extends FormShowParameter {
	private Object pkId;
	private String billStatusValue;

	public Object getPkId() {
		return pkId;
	}

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public String getBillStatusValue() {
		return billStatusValue;
	}

	public void setBillStatusValue(String billStatusValue) {
		this.billStatusValue = billStatusValue;
	}
}
