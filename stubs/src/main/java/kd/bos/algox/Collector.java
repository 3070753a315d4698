/* Stand-in for the host platform's Collector (kd.bos.algox): not the real API, only the members this project calls. */
package kd.bos.algox;

/** Receives the rows a function emits; a collected row may be the same instance mutated and collected again. */
public interface Collector {

	void collect(RowX row);
}
