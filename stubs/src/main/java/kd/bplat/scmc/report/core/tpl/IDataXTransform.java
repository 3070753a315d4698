/* Stand-in for the template-report framework's IDataXTransform (kd.bplat.scmc.report.core.tpl): not the real API, only the members this project calls. */
package kd.bplat.scmc.report.core.tpl;

import java.io.Serializable;

import kd.bos.algox.DataSetX;

/** A step on the report's rows inside the job. */
public interface IDataXTransform extends Serializable {
	DataSetX doTransform(DataSetX src);
}
