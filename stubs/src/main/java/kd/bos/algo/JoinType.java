/* Stand-in for the host platform's JoinType (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

/** The kind of a {@link DataSet#join(DataSet, JoinType)}. */
public enum JoinType {
	INNER, LEFT, RIGHT
}
