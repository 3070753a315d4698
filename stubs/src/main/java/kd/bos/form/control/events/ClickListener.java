/* Stand-in for the host platform's ClickListener (kd.bos.form.control.events): not the real API, only the members this project calls. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Listens to clicks on a control. */
public interface ClickListener {
	default void click(EventObject evt) {
	}
}
