/* Stand-in for the template-report framework's IDataTransform (kd.bplat.scmc.report.core.tpl): not the real API, only the members this project calls. */
package kd.bplat.scmc.report.core.tpl;

import kd.bos.algo.DataSet;

/** A step on the report's final rows. */
public interface IDataTransform {
	DataSet doTransform(DataSet src);
}
