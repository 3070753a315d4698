/* Stand-in for the template-report framework's SrcBlockConf (kd.bplat.scmc.report.conf): not the real API, only the members this project calls. */
package kd.bplat.scmc.report.conf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/** One source block of a template report: the rows of one entity, with a filter and default column values. */
public class SrcBlockConf {
	private final String srcEntity;
	private QFilter dataFs;
	private final Map<String, Object> defVals = new LinkedHashMap<>();

	public SrcBlockConf(String srcEntity) {
		this.srcEntity = srcEntity;
	}

	public String getSrcEntity() {
		return srcEntity;
	}

	/** The block's own filter (null: none). */
	public QFilter getDataFs() {
		return dataFs;
	}

	public void setDataFs(QFilter dataFs) {
		this.dataFs = dataFs;
	}

	/** Values of the report columns the entity lacks (live map). */
	public Map<String, Object> getDefVals() {
		return defVals;
	}
}
