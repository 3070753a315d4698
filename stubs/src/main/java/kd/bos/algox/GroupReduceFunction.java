/* Stand-in for the host platform's GroupReduceFunction (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * A function called once per group with the group's rows; it collects the result rows. The engine sets
 * {@link #sourceRowMeta} (the input's columns) before it calls getResultRowMeta() or reduce().
 */
public abstract class GroupReduceFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The input's columns. */
	protected RowMeta sourceRowMeta;

	public abstract void reduce(Iterable<RowX> rows, Collector collector);

	/** The result's columns; by default the input's. */
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	public RowMeta getSourceRowMeta() {
		return sourceRowMeta;
	}

	/** Called by the engine before the function runs. */
	public void setSourceRowMeta(RowMeta sourceRowMeta) {
		this.sourceRowMeta = sourceRowMeta;
	}
}
