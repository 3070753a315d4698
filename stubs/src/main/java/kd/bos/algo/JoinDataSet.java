/* Stand-in for the host platform's JoinDataSet (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

/** A join being set up: key pairs, output columns (in any order), then {@link #finish()}. */
public interface JoinDataSet {

	/** Adds a key pair; call again for multi-key joins. */
	JoinDataSet on(String leftField, String rightField);

	/** Output columns from the left and the right side; right may be null (no right columns). */
	JoinDataSet select(String[] leftFields, String[] rightFields);

	/** Output columns, each name resolved on whichever side has it. */
	JoinDataSet select(String... fields);

	DataSet finish();
}
