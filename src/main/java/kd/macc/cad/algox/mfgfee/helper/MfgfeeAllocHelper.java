package kd.macc.cad.algox.mfgfee.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Quantities of the cost drivers used by the manufacturing fee allocation.
 */
public class MfgfeeAllocHelper {

	/**
	 * Resource consumption (资源耗用) of the period per org, manuorg, cost driver and cost centre, in column value: the
	 * actual use (factuse) of the resource-use bills (sca_resourceuse) of the app that pass the org, book date and status
	 * filters, for each cost driver of {@code costDrivers} linked to the bill's resource (cad_costdriver.resource). Plan
	 * data ({@code planData}) has no resource-use bills: its quantities are the plan cost drivers the caller reads, so
	 * there are no rows then. Resource use is kept per org, so the cost account does not narrow it.
	 */
	public DataSet getCOResourceUse(String appNum, QFilter orgFilter, QFilter bookDateFilter, QFilter statusFilter,
			Set<Long> costDrivers, long costAccountId, long periodId, boolean planData, long planSchemeId) {
		RowMeta meta = new RowMeta(new Field[] { new Field("org", DataType.LongType), new Field("manuorg", DataType.LongType),
				new Field("costdriver", DataType.LongType), new Field("costcenter", DataType.LongType),
				new Field("value", DataType.BigDecimalType) });
		DataSetBuilder builder = Algo.create(getClass().getName() + ".getCOResourceUse").createDataSetBuilder(meta);
		// The result is never null: it is an empty DataSet with the same five columns.
		if (planData || costDrivers == null || costDrivers.isEmpty()) {
			return builder.build();
		}
		// resource -> the drivers linked to it
		Map<Long, List<Long>> driversOfResource = new HashMap<>();
		for (DynamicObject row : QueryServiceHelper.query("cad_costdriver", "id,resource.fbasedataid resource",
				new QFilter("id", "in", costDrivers).toArray())) {
			driversOfResource.computeIfAbsent(row.getLong("resource"), k -> new ArrayList<>()).add(row.getLong("id"));
		}
		// Drivers without a resource gather under 0. Dropping that key keeps resource 0 out of the
		// bill query.
		driversOfResource.remove(0L);
		if (driversOfResource.isEmpty()) {
			return builder.build();
		}
		QFilter filter = new QFilter("appnum", "=", appNum);
		filter.and(new QFilter("resource", "in", driversOfResource.keySet()));
		// Null filters are skipped, so a caller may leave out any of them.
		for (QFilter f : new QFilter[] { orgFilter, bookDateFilter, statusFilter }) {
			if (f != null) {
				filter.and(f);
			}
		}
		for (DynamicObject row : QueryServiceHelper.query("sca_resourceuse", "org,manuorg,costcenter,resource,factuse",
				filter.toArray())) {
			BigDecimal value = row.getBigDecimal("factuse");
			// Each bill row counts in full for every driver of its resource, so two drivers on one
			// resource both get the whole factuse. The resource filter above ensures this lookup
			// finds a list.
			for (Long driver : driversOfResource.get(row.getLong("resource"))) {
				// A bill without factuse adds 0 rather than null.
				builder.append(new Object[] { row.getLong("org"), row.getLong("manuorg"), driver, row.getLong("costcenter"),
						value == null ? BigDecimal.ZERO : value });
			}
		}
		return builder.build();
	}
}
