/* Stand-in for the host platform's FormShowParameter (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** The parameters a form is opened with. */
public class FormShowParameter {
	private String formId;
	private String appId;
	private String caption;
	private String parentFormId;
	private OperationStatus status;
	private boolean hasRight;
	private CloseCallBack closeCallBack;
	private final OpenStyle openStyle = new OpenStyle();
	private final Map<String, Object> customParams = new LinkedHashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	/** The app the form is opened in. */
	public String getAppId() {
		return appId;
	}

	/** Set by the host when it opens the form. */
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getParentFormId() {
		return parentFormId;
	}

	public void setParentFormId(String parentFormId) {
		this.parentFormId = parentFormId;
	}

	public OperationStatus getStatus() {
		return status;
	}

	public void setStatus(OperationStatus status) {
		this.status = status;
	}

	public boolean isHasRight() {
		return hasRight;
	}

	public void setHasRight(boolean hasRight) {
		this.hasRight = hasRight;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	/** The live map of custom parameters. */
	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	/** Replaces the custom parameters with the given ones. */
	public void setCustomParams(Map<String, Object> params) {
		if (params != customParams) {
			customParams.clear();
			customParams.putAll(params);
		}
	}

	/** This parameter itself. */
	public FormShowParameter getShowParameter() {
		return this;
	}
}
