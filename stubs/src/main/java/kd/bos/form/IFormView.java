/* Stand-in for the host platform's IFormView (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/** A form's view; the forms runtime implements it and hands it to the plugins. */
public interface IFormView {
	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	/** The form's entity id. */
	String getEntityId();

	/** The control with this key, or null when the form has none. */
	<T extends Control> T getControl(String key);

	/** The form's string cache (read by the plugins through AbstractFormPlugin.getPageCache()). */
	IPageCache getPageCache();

	void showForm(FormShowParameter parameter);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	void updateView(String key);

	void updateView();

	void returnDataToParent(Object data);

	void close();
}
