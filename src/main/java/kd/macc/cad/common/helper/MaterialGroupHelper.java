package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Materials classified under material groups (bd_materialgroup: longnumber, parts joined by ".") of a
 * group standard (bd_materialgroupdetail: standard, group, material). A chosen group stands for itself
 * and the groups under it; no chosen group stands for every group of the standard. The groups may be
 * given as group rows (id) or as multi-basedata rows (fbasedataid).
 */
public class MaterialGroupHelper {

	private static final String DETAIL = "bd_materialgroupdetail";

	private MaterialGroupHelper() {
	}

	/** The materials classified under the groups (and the groups below them) of the standard. */
	public static Collection<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard) {
		return getClassifiedMaterialId(groups, flag, groupStandard, true);
	}

	/** The materials classified under the groups of the standard (every group when {@code groups} is null or empty). */
	public static Set<Long> getClassifiedMaterialId(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard, boolean flag2) {
		Set<Long> ids = new LinkedHashSet<>();
		// The set keeps each material once, in query order, even when it is classified under
		// several of the chosen groups.
		for (DynamicObject row : QueryServiceHelper.query(DETAIL, "material", getDetailFilters(groups, groupStandard, null))) {
			ids.add(row.getLong("material"));
		}
		return ids;
	}

	/** Rows (material, materialgroup) of the materials classified under the groups of the standard. */
	public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard) {
		return getClassifiedMaterialDataSet(groups, flag, groupStandard, null);
	}

	/** As {@link #getClassifiedMaterialDataSet(DynamicObjectCollection, boolean, DynamicObject)}, for these materials only (all when null). */
	public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection groups, boolean flag, DynamicObject groupStandard, Set<Long> materialIds) {
		return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), DETAIL, "material,group as materialgroup",
				getDetailFilters(groups, groupStandard, materialIds), null);
	}

	/**
	 * Filter on {@code field} (a group long number): equal to one of the groups' long numbers, or with
	 * {@code includeChildren} also below one of them ("longnumber.%"); nothing for no group. A new filter.
	 */
	public static QFilter getGroupFilter(DynamicObjectCollection groupRows, boolean includeChildren, String field) {
		QFilter result = null;
		if (groupRows != null) {
			for (DynamicObject row : groupRows) {
				String longNumber = row.getString("longnumber");
				if (longNumber == null || longNumber.isEmpty()) {
					continue;
				}
				QFilter one = new QFilter(field, "=", longNumber);
				if (includeChildren) {
					// Example: group 01.02 matches 01.02 and 01.02.05 but not 01.020, because the
					// separator is part of the pattern.
					one.or(new QFilter(field, "like", longNumber + ".%"));
				}
				result = result == null ? one : result.or(one);
			}
		}
		// Groups without a long number give an empty in-list rather than no filter.
		// getDetailFilters leaves the group filter out when no group is given.
		return result == null ? new QFilter(field, "in", new ArrayList<>(0)) : result;
	}

	private static QFilter[] getDetailFilters(DynamicObjectCollection groups, DynamicObject groupStandard, Set<Long> materialIds) {
		List<QFilter> filters = new ArrayList<>(3);
		// Without a standard, details of every group standard count.
		if (groupStandard != null) {
			filters.add(new QFilter("standard", "=", groupStandard.getLong("id")));
		}
		if (groups != null && !groups.isEmpty()) {
			List<Long> groupIds = new ArrayList<>(groups.size());
			for (DynamicObject group : groups) {
				groupIds.add(DynamicObjectHelper.basedataId(group));
			}
			// Ids are turned into long numbers so that the filter on group.longnumber also takes
			// in the groups below each chosen one.
			DynamicObjectCollection groupRows = QueryServiceHelper.query("bd_materialgroup", "longnumber", new QFilter("id", "in", groupIds).toArray());
			filters.add(getGroupFilter(groupRows, true, "group.longnumber"));
		}
		// An empty set, unlike null, still adds the filter.
		if (materialIds != null) {
			filters.add(new QFilter("material", "in", materialIds));
		}
		return filters.toArray(new QFilter[0]);
	}
}
