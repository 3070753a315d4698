package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Base-data visibility of materials.
 */
public class MatBaseDataFilterHelper {

	private MatBaseDataFilterHelper() {
	}

	/** Materials (bd_material) visible in any of the orgs: the orgs' base-data filters OR-ed; none for no org. */
	public static QFilter getBaseFilter(List<Long> orgIds) {
		QFilter result = null;
		if (orgIds != null) {
			for (Long orgId : orgIds) {
				QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", orgId);
				// One unrestricted org makes the whole result unrestricted, whatever the other
				// orgs allow.
				if (orgFilter == null) {
					// no restriction in this org
					return new QFilter("1", "=", 1);
				}
				if (result == null) {
					result = orgFilter;
				} else {
					result.or(orgFilter);
				}
			}
		}
		// A null or empty list yields a filter that matches nothing.
		return result == null ? new QFilter("1", "=", 2) : result;
	}
}
