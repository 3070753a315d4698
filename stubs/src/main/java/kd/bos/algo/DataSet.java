/* Stand-in for the host platform's DataSet (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

import java.util.Map;

/**
 * A set of rows with a {@link RowMeta}, read once as an iterator; {@link #copy()} gives a fresh reader.
 * Every operation reads all the rows and returns a new data set. Expressions and field lists are in the data-set expression
 * language; order-by items may end in " asc" or " desc".
 */
public interface DataSet extends Iterable<Row>, java.util.Iterator<Row>, AutoCloseable {

	RowMeta getRowMeta();

	boolean isEmpty();

	/** An independent copy of all the rows, with a fresh cursor. */
	DataSet copy();

	/** Expressions, each optionally followed by an alias; an item may itself be a comma-separated list. */
	DataSet select(String... exprs);

	DataSet filter(String expr);

	/** Filter whose expression refers to the named parameters. */
	DataSet filter(String expr, Map<String, Object> params);

	DataSet addField(String expr, String alias);

	DataSet addFields(String[] exprs, String[] aliases);

	/** Adds columns holding null. */
	DataSet addNullField(String... fields);

	DataSet removeFields(String... fields);

	DataSet orderBy(String[] fields);

	/** Groups by the given fields; no fields makes one group of all rows. */
	GroupbyDataSet groupBy(String... fields);

	/** Inner join. */
	JoinDataSet join(DataSet right);

	JoinDataSet join(DataSet right, JoinType type);

	JoinDataSet leftJoin(DataSet right);

	/** Rows of this set followed by the rows of the others, by column position. */
	DataSet union(DataSet... others);

	DataSet distinct();

	/** Runs a "select ... [group by ...]" statement over this set's rows. */
	DataSet executeSql(String sql);

	/** Releases the rows (try-with-resources); nothing to release in memory. */
	@Override
	default void close() {
	}
}
