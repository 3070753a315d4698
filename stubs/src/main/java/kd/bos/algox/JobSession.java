/* Stand-in for the host platform's JobSession (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** A job of the distributed data-set engine: inputs, transformations, outputs kept by id on commit. */
public interface JobSession {

	/** A data set read from a DataSetInput or an OrmInput. */
	DataSetX fromInput(Input input);

	/** Runs the job; its outputs can then be read with {@link #readDataSet(String)}. */
	void commit(long timeout, TimeUnit unit) throws CommitTimeoutException, RunningTimeoutException;

	/** What was written to the DataSetOutput with this id. */
	DataSet readDataSet(String outputId);
}
