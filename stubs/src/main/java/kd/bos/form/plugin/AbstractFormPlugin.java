/* Stand-in for the host platform's AbstractFormPlugin (kd.bos.form.plugin): not the real API, only the members this project calls. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Base of a form plugin. The forms runtime creates the plugin, hands it its view with {@link #setView(IFormView)}
 * and fires the lifecycle methods below, which do nothing here.
 */
public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
	private IFormView view;

	/** Called by the host before any event. */
	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	/** The control with this key, or null. */
	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	/** Makes this plugin's click(EventObject) listen to the controls with these keys. */
	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addClickListener(this);
			}
		}
	}

	/** Makes this plugin's beforeItemClick listen to the controls with these keys. */
	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = getControl(key);
			if (c != null) {
				c.addItemClickListener(this);
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}
}
