/* Stand-in for the host platform's ItemClickListener (kd.bos.form.control.events): not the real API, only the members this project calls. */
package kd.bos.form.control.events;

/** Listens to clicks on the items of a control (toolbar, combo). */
public interface ItemClickListener {
	default void beforeItemClick(BeforeItemClickEvent evt) {
	}
}
