/* Stand-in for the host platform's MapFunction (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/**
 * A function called once per row, returning the result row. The engine sets {@link #sourceRowMeta}
 * (the input's columns) before it calls getResultRowMeta() or map().
 */
public abstract class MapFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The input's columns. */
	protected RowMeta sourceRowMeta;

	public abstract RowX map(RowX row);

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
