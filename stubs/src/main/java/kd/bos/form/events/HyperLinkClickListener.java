/* Stand-in for the host platform's HyperLinkClickListener (kd.bos.form.events): not the real API, only the members this project calls. */
package kd.bos.form.events;

/** Listens to hyperlink clicks. */
public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent e);
}
