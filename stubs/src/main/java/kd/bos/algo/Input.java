/* Stand-in for the host platform's Input (kd.bos.algo): not the real API, only the members this project calls. */
package kd.bos.algo;

/** A source that a job session reads a data set from (see kd.bos.algox.JobSession#fromInput). */
public interface Input {
}
