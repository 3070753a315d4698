/* Stand-in for the host platform's distributed data-set engine (kd.bos.algox.JobSession and DataSetX): not the real engine; it runs every step at once in memory. */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A job session whose DataSetX steps run at once over {@link MemDataSet}s. {@code output} notes a set under
 * the output's id; {@code commit} makes the noted sets readable with {@code readDataSet}.
 */
public class MemJobSession implements JobSession {

	private final Map<String, MemDataSet> pending = new HashMap<>();
	private final Map<String, MemDataSet> committed = new HashMap<>();

	/** A DataSet as a DataSetX of this session. */
	private DataSetX fromDataSet(DataSet ds) {
		return new MemDataSetX(this, MemDataSet.of(ds));
	}

	@Override
	public DataSetX fromInput(Input input) {
		if (input instanceof DataSetInput) {
			return fromDataSet(((DataSetInput) input).getDataSet());
		}
		if (input instanceof OrmInput) {
			OrmInput o = (OrmInput) input;
			return fromDataSet(QueryServiceHelper.queryDataSet(o.getAlgoKey(), o.getEntityName(), o.getSelectFields(), o.getFilters(), null));
		}
		throw new IllegalArgumentException("unknown input " + input);
	}

	@Override
	public void commit(long timeout, TimeUnit unit) throws CommitTimeoutException, RunningTimeoutException {
		// Unlike the platform's session, which runs the job at commit and can stop on these
		// timeouts, this stub ignores the timeout and unit and never throws either exception here,
		// because each step already ran when it was built; commit only moves the noted outputs
		// into the readable map.
		committed.putAll(pending);
		pending.clear();
	}

	@Override
	public DataSet readDataSet(String outputId) {
		MemDataSet ds = committed.get(outputId);
		if (ds == null) {
			throw new IllegalArgumentException("no committed output " + outputId + (pending.containsKey(outputId) ? " (commit first)" : ""));
		}
		return ds.copy();
	}

	/** A DataSetX over a MemDataSet. */
	static class MemDataSetX implements DataSetX {
		final MemJobSession session;
		private final MemDataSet data;

		MemDataSetX(MemJobSession session, MemDataSet data) {
			this.session = session;
			this.data = data;
		}

		MemDataSet data() {
			return data;
		}

		private DataSetX of(DataSet ds) {
			return new MemDataSetX(session, (MemDataSet) ds);
		}

		@Override
		public RowMeta getRowMeta() {
			return data().getRowMeta();
		}

		@Override
		public DataSetX filter(String expr) {
			return of(data().filter(expr));
		}

		@Override
		public DataSetX select(String[] exprs) {
			return of(data().select(exprs));
		}

		@Override
		public DataSetX removeFields(String[] fields) {
			return of(data().removeFields(fields));
		}

		@Override
		public DataSetX orderBy(String[] fields) {
			return of(data().orderBy(fields));
		}

		@Override
		public DataSetX addFields(Field[] fields, Object[] values) {
			MemDataSet d = data();
			Field[] in = d.getRowMeta().getFields();
			Field[] out = Arrays.copyOf(in, in.length + fields.length);
			System.arraycopy(fields, 0, out, in.length, fields.length);
			List<Object[]> rows = new ArrayList<>();
			for (Object[] r : d.rows()) {
				Object[] o = Arrays.copyOf(r, out.length);
				System.arraycopy(values, 0, o, in.length, fields.length);
				rows.add(o);
			}
			return new MemDataSetX(session, new MemDataSet(new RowMeta(out), rows));
		}

		@Override
		public GroupbyDataSetX groupBy(String[] fields) {
			return new GroupingX(session, data(), fields);
		}

		@Override
		public JoinDataSetX join(DataSetX right) {
			return new JoinX(session, new MemDataSet.Join(data(), ((MemDataSetX) right).data(), JoinType.INNER));
		}

		@Override
		public JoinDataSetX leftJoin(DataSetX right) {
			return new JoinX(session, new MemDataSet.Join(data(), ((MemDataSetX) right).data(), JoinType.LEFT));
		}

		@Override
		public JoinDataSetX rightJoin(DataSetX right) {
			return new JoinX(session, new MemDataSet.Join(data(), ((MemDataSetX) right).data(), JoinType.RIGHT));
		}

		/** Rows of both; the other's columns are taken by this one's names when it has them all in another order. */
		@Override
		public DataSetX union(DataSetX other) {
			MemDataSet o = ((MemDataSetX) other).data();
			RowMeta om = o.getRowMeta();
			String[] names = getRowMeta().getFieldNames();
			if (!Arrays.equals(names, om.getFieldNames()) && Arrays.stream(names).allMatch(n -> om.getFieldIndex(n, false) >= 0)) {
				o = (MemDataSet) o.select(names);
			}
			return of(data().union(o));
		}

		@Override
		public DataSetX map(MapFunction function) {
			MemDataSet d = data();
			function.setSourceRowMeta(d.getRowMeta());
			RowMeta result = function.getResultRowMeta();
			List<Object[]> rows = new ArrayList<>();
			for (Object[] r : d.rows()) {
				RowX out = function.map(new RowX(r.clone()));
				if (out != null) {
					rows.add(values(out, result));
				}
			}
			return new MemDataSetX(session, new MemDataSet(result, rows));
		}

		@Override
		public DataSetX reduceGroup(GroupReduceFunction function) {
			MemDataSet d = data();
			List<List<Object[]>> groups = new ArrayList<>();
			if (!d.isEmpty()) {
				groups.add(d.rows());
			}
			return reduce(d.getRowMeta(), groups, function);
		}

		/** Calls the function once per group with fresh RowX copies; collected rows are copied at once. */
		DataSetX reduce(RowMeta source, List<List<Object[]>> groups, GroupReduceFunction function) {
			function.setSourceRowMeta(source);
			RowMeta result = function.getResultRowMeta();
			List<Object[]> rows = new ArrayList<>();
			for (List<Object[]> g : groups) {
				List<RowX> in = new ArrayList<>();
				for (Object[] r : g) {
					in.add(new RowX(r.clone()));
				}
				function.reduce(in, row -> rows.add(values(row, result)));
			}
			return new MemDataSetX(session, new MemDataSet(result, rows));
		}

		private static Object[] values(RowX row, RowMeta meta) {
			Object[] v = new Object[meta.getFieldCount()];
			for (int i = 0; i < v.length; i++) {
				v[i] = row.get(i);
			}
			return v;
		}

		@Override
		public void output(DataSetOutput output) {
			session.pending.put(output.getId(), data());
		}

		@Override
		public String toString() {
			return data().toString();
		}
	}

	/** groupBy on a DataSetX: aggregators, or reduceGroup per key group; used as a DataSetX it is the finished grouping. */
	static final class GroupingX extends MemDataSetX implements GroupbyDataSetX {
		private final MemDataSet src;
		private final String[] keys;
		private final MemDataSet.Grouping grouping;

		GroupingX(MemJobSession session, MemDataSet src, String[] keys) {
			super(session, src);
			this.src = src;
			this.keys = keys;
			this.grouping = new MemDataSet.Grouping(src, keys);
		}

		@Override
		MemDataSet data() {
			return (MemDataSet) grouping.finish();
		}

		@Override
		public GroupbyDataSetX sum(String field) {
			grouping.sum(field);
			return this;
		}

		@Override
		public GroupbyDataSetX sum(String field, String alias) {
			grouping.sum(field, alias);
			return this;
		}

		@Override
		public GroupbyDataSetX max(String field, String alias) {
			grouping.max(field, alias);
			return this;
		}

		/** Per key group of the source rows; after an aggregator, over the finished grouping as one group (as a DataSetX). */
		@Override
		public DataSetX reduceGroup(GroupReduceFunction function) {
			if (grouping.aggregates()) {
				return super.reduceGroup(function);
			}
			return reduce(src.getRowMeta(), new ArrayList<>(MemDataSet.group(src.rows(), src.getRowMeta(), keys).values()), function);
		}
	}

	/** A join of two DataSetX. */
	static final class JoinX implements JoinDataSetX {
		private final MemJobSession session;
		private final MemDataSet.Join join;

		JoinX(MemJobSession session, MemDataSet.Join join) {
			this.session = session;
			this.join = join;
		}

		@Override
		public JoinDataSetX on(String leftField, String rightField) {
			join.on(leftField, rightField);
			return this;
		}

		@Override
		public DataSetX select(String[] leftFields, String[] rightFields) {
			return new MemDataSetX(session, (MemDataSet) join.select(leftFields, rightFields).finish());
		}
	}
}
