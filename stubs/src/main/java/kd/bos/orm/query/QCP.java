/* Stand-in for the host platform's QCP (kd.bos.orm.query): not the real API, only the members this project calls. */
package kd.bos.orm.query;

/** Compare operators of {@link QFilter}. */
public final class QCP {
	public static final String equals = "=";
	public static final String in = "in";
	public static final String is_null = "is null";
	public static final String large_equals = ">=";
	public static final String large_than = ">";
	public static final String less_equals = "<=";
	public static final String less_than = "<";

	private QCP() {
	}
}
