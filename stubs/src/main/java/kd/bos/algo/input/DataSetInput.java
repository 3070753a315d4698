/* Stand-in for the host platform's DataSetInput (kd.bos.algo.input): not the real API, only the members this project calls. */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** An in-memory data set as a job session's input. */
public class DataSetInput implements Input {

	private final DataSet dataSet;

	public DataSetInput(DataSet dataSet) {
		this.dataSet = dataSet;
	}

	/** The data set read by the job session. */
	public DataSet getDataSet() {
		return dataSet;
	}
}
