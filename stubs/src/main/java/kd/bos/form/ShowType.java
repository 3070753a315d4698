/* Stand-in for the host platform's ShowType (kd.bos.form): not the real API, only the members this project calls. */
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
	Modal, MainNewTabPage
}
