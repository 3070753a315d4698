/* Stand-in for the host platform's JoinDataSetX (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

/** A join of two DataSetX being set up: key pairs, then the output columns. */
public interface JoinDataSetX {

	/** Adds a key pair; call again for multi-key joins. */
	JoinDataSetX on(String leftField, String rightField);

	/** The joined set with these columns from the left and the right side. */
	DataSetX select(String[] leftFields, String[] rightFields);
}
