/* Stand-in for the host platform's DataSetOutput (kd.bos.algo.output): not the real API, only the members this project calls. */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

/** Where a job's data set is written; read back after commit by its id (JobSession#readDataSet). */
public class DataSetOutput {

	private final String id = UUID.randomUUID().toString();
	private final RowMeta rowMeta;

	public DataSetOutput(RowMeta rowMeta) {
		this.rowMeta = rowMeta;
	}

	/** This output's unique id. */
	public String getId() {
		return id;
	}

	/** The columns written. */
	public RowMeta getRowMeta() {
		return rowMeta;
	}
}
