/* Stand-in for the host platform's BeforeF7SelectListener (kd.bos.form.field.events): not the real API, only the members this project calls. */
package kd.bos.form.field.events;

/** Listens before a basedata picker (F7) opens. */
@FunctionalInterface
public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
