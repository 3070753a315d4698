/* Stand-in for the host platform's DataSetX (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

/** A data set inside a {@link JobSession}; every operation returns a new one. */
public interface DataSetX {

	/** The current columns. */
	RowMeta getRowMeta();

	DataSetX filter(String expr);

	DataSetX select(String[] exprs);

	DataSetX removeFields(String[] fields);

	/** Items may end in " asc" or " desc". */
	DataSetX orderBy(String[] fields);

	/** Adds columns holding the given constants. */
	DataSetX addFields(Field[] fields, Object[] values);

	GroupbyDataSetX groupBy(String[] fields);

	JoinDataSetX join(DataSetX right);

	JoinDataSetX leftJoin(DataSetX right);

	JoinDataSetX rightJoin(DataSetX right);

	DataSetX union(DataSetX other);

	/** One result row per row; the function's source row meta is this set's. */
	DataSetX map(MapFunction function);

	/** The whole set as one group (on a grouping: one call per key group). */
	DataSetX reduceGroup(GroupReduceFunction function);

	/** Writes this set to the output when the job commits. */
	void output(DataSetOutput output);
}
