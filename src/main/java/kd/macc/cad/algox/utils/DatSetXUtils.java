package kd.macc.cad.algox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * Unions of DataSetX whose row metas may differ.
 * <p>
 * The result has the columns of the first set in its order, followed by the columns that only the second set has.
 * Each side gets the columns it lacks as the host's tables hold an empty field: 0 for a number, else null, so rows
 * keep every value they have and a side's sums can be added to the other's.
 */
public final class DatSetXUtils {

	private DatSetXUtils() {
	}

	/**
	 * Unions {@code b} into {@code a}; when the row metas differ both sides are first aligned to the combined columns.
	 */
	public static DataSetX unionIfRowDiff(DataSetX a, DataSetX b) {
		RowMeta metaA = a.getRowMeta();
		RowMeta metaB = b.getRowMeta();
		// Equal names in equal order give a plain union; the field types are not compared.
		if (Arrays.equals(metaA.getFieldNames(), metaB.getFieldNames())) {
			return a.union(b);
		}
		List<Field> fields = new ArrayList<>(Arrays.asList(metaA.getFields()));
		for (Field field : metaB.getFields()) {
			// A negative index means the field of B is not in A, so it is appended after A's
			// columns.
			if (metaA.getFieldIndex(field.getName(), false) < 0) {
				fields.add(field);
			}
		}
		RowMeta target = new RowMeta(fields.toArray(new Field[0]));
		// When B brings no new column, A already has the target layout and is not mapped.
		DataSetX left = fields.size() == metaA.getFieldCount() ? a : a.map(new AlignFunction(metaA, target));
		// B is always mapped, which also puts its columns into A's order.
		return left.union(b.map(new AlignFunction(metaB, target)));
	}

	/**
	 * Appends the rows of {@code b} (e.g. subtotal rows) to {@code a}, aligning the columns as {@link #unionIfRowDiff}.
	 */
	public static DataSetX addIfRowDiff(DataSetX a, DataSetX b) {
		return unionIfRowDiff(a, b);
	}

	/** Copies each row into the target layout by field name; absent fields are empty (0 for a number, else null). */
	private static class AlignFunction extends MapFunction {
		private static final long serialVersionUID = 1L;
		private final RowMeta target;
		private final int[] sourceIndex;
		private final Object[] empty;

		AlignFunction(RowMeta source, RowMeta target) {
			this.target = target;
			String[] names = target.getFieldNames();
			this.sourceIndex = new int[names.length];
			this.empty = new Object[names.length];
			for (int i = 0; i < names.length; i++) {
				sourceIndex[i] = source.getFieldIndex(names[i], false);
				// Empty values are worked out once per column, not per row.
				empty[i] = emptyValue(target.getFields()[i].getDataType());
			}
		}

		@Override
		public RowX map(RowX row) {
			RowX result = new RowX(sourceIndex.length);
			for (int i = 0; i < sourceIndex.length; i++) {
				// A column the source lacks gets the empty value: 0 for Long, BigDecimal and
				// Integer, null otherwise.
				result.set(i, sourceIndex[i] < 0 ? empty[i] : row.get(sourceIndex[i]));
			}
			return result;
		}

		private static Object emptyValue(DataType type) {
			if (type == DataType.BigDecimalType) {
				return BigDecimal.ZERO;
			}
			if (type == DataType.LongType) {
				return 0L;
			}
			return type == DataType.IntegerType ? Integer.valueOf(0) : null;
		}

		@Override
		public RowMeta getResultRowMeta() {
			return target;
		}
	}
}
