/* Stand-in for the host platform's NumberFormatProvider (kd.bos.entity): not the real API, only the members this project calls. */
package kd.bos.entity;

/** Number formats for export; the plugins only pass it on. */
public class NumberFormatProvider {
}
