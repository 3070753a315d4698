package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Materials classified under material groups of a group standard (bd_materialgroupdetail).
 */
public class MaterialGroupHelper {

	private MaterialGroupHelper() {
	}

	/** The materials classified under the groups of the standard. */
	public static Collection<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard) {
		throw new UnsupportedOperationException("MaterialGroupHelper.getClassifiedMaterialId: not yet implemented (issue 3)");
	}

	/** The materials classified under the groups of the standard (all groups when {@code groups} is null). */
	public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard, boolean flag2) {
		throw new UnsupportedOperationException("MaterialGroupHelper.getClassifiedMaterialId: not yet implemented (issue 10)");
	}

	/** Rows (material, materialgroup) of the materials classified under the groups of the standard. */
	public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard) {
		throw new UnsupportedOperationException("MaterialGroupHelper.getClassifiedMaterialDataSet: not yet implemented (issue 10)");
	}

	/** As {@link #getClassifiedMaterialDataSet(DynamicObjectCollection, boolean, DynamicObject)}, for these materials only. */
	public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard, Set<Long> materialIds) {
		throw new UnsupportedOperationException("MaterialGroupHelper.getClassifiedMaterialDataSet: not yet implemented (issue 10)");
	}

	/** Filter on {@code field} (a group long number) matching the groups' long numbers, with their children when asked. */
	public static QFilter getGroupFilter(DynamicObjectCollection groupRows, boolean includeChildren, String field) {
		throw new UnsupportedOperationException("MaterialGroupHelper.getGroupFilter: not yet implemented (issue 13)");
	}
}
