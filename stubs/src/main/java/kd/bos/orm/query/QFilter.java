/* Stand-in for the host platform's QFilter (kd.bos.orm.query): not the real API, only the members this project calls. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A query condition: property (may be dotted, or the constant "1"), compare operator, value; plus nested conditions
 * joined by and/or. {@link #and} and {@link #or} change this filter in place and return it. It reads as
 * {@code ((cond op1 nest1) op2 nest2) ...}, left to right. A filter made by {@link #of} holds a raw expression:
 * its property is the expression text, its operator null and its value the parameters.
 */
public class QFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String AND = "AND";
	public static final String OR = "OR";

	private String property;
	private final String cp;
	private Object value;
	private final List<QFilterNest> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	/** A raw expression condition, e.g. {@code of("1=0")}. */
	public static QFilter of(String expr, Object... params) {
		return new QFilter(expr, null, params);
	}

	public QFilter and(QFilter other) {
		nests.add(new QFilterNest(AND, other));
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		nests.add(new QFilterNest(OR, other));
		return this;
	}

	/** This filter as a one-element array. */
	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public String getProperty() {
		return property;
	}

	/** The compare operator as given (e.g. "=", "in", "is null"); null for a raw expression. */
	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** True when this filter holds a raw expression made by {@link #of}. */
	public boolean isExpression() {
		return cp == null;
	}

	/** The nested conditions in the order they were joined. */
	public List<QFilterNest> getNests() {
		return Collections.unmodifiableList(nests);
	}

	/** Rewrites the property of a built filter. */
	public void __setProperty(String property) {
		this.property = property;
	}

	/** Rewrites the value of a built filter. */
	public void __setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
		StringBuilder sb = new StringBuilder(isExpression() ? "(" + property + ")" : "(" + property + " " + cp + " " + v + ")");
		for (QFilterNest n : nests) {
			sb.insert(0, '(').append(' ').append(n.getOp()).append(' ').append(n.getFilter()).append(')');
		}
		return sb.toString();
	}

	/** A nested condition: how it joins ({@link #AND}/{@link #OR}) and the filter. */
	public static class QFilterNest implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String op;
		private final QFilter filter;

		QFilterNest(String op, QFilter filter) {
			this.op = op;
			this.filter = filter;
		}

		public String getOp() {
			return op;
		}

		public QFilter getFilter() {
			return filter;
		}
	}
}
