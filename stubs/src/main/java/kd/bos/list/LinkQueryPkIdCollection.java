/* Stand-in for the host platform's LinkQueryPkIdCollection (kd.bos.list): not the real API, only the members this project calls. */
package kd.bos.list;

import java.util.ArrayList;

/** The ids a linked list shows. */
public class LinkQueryPkIdCollection extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public void addLinkQueryPkId(Object pkId) {
		add(pkId);
	}
}
