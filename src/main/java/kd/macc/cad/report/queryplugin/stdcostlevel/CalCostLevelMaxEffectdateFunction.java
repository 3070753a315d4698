/*
 * For each group, emits only the rows carrying the latest effective date, optionally first keeping
 * only rows whose material@keycol@auxpty key is in the supplied set.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 标准成本分级查询-计算生效最大日期
 * 
 *
 */
public class CalCostLevelMaxEffectdateFunction extends GroupReduceFunction {
	private static final long serialVersionUID = -6641840430608334843L;
	private RowMeta srcMeta;
	private Set<String> matKeyStrSet;
	 
	public CalCostLevelMaxEffectdateFunction(RowMeta rowMeta,StdCostLevelRptParam stdCostLevelRptParam,Set<String> matKeyStrSet){
		this.srcMeta = rowMeta;
		this.matKeyStrSet = matKeyStrSet;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		Date maxDate = null;
		// Sorting by effectdate descending makes the first kept row carry the latest date, so
		// later rows can be compared against it.
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, new String[]{"effectdate desc"}, srcMeta);
		StringBuilder keyBuilder = new StringBuilder();
		while(dataset.hasNext()) {
			Row row = dataset.next();
			if(matKeyStrSet!=null) {
				Long material = row.getLong("material");
				String keycol = row.getString("keycol");
				Long auxpty = row.getLong("auxpty");
				// With a non-null set, rows whose key is absent are skipped before they can fix
				// the latest date.
				String key = keyBuilder.append(material).append("@").append(keycol).append("@").append(auxpty).toString();
				keyBuilder.setLength(0);
				if(!matKeyStrSet.contains(key)) {
					continue;
				}
			}
			Date effectdate = row.getDate("effectdate");
			// Once a date is fixed, only rows with an equal date pass. Several rows sharing the
			// latest date are all emitted.
			if(maxDate!=null&&(effectdate==null||maxDate.compareTo(effectdate)!=0)) {
				continue;
			}
			maxDate = effectdate;
			RowX rowx = new RowX(srcMeta.getFieldCount());
			for(int i=0;i<srcMeta.getFieldCount();i++) {
				rowx.set(i, row.get(i));
			}
			collector.collect(rowx);
		}
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}
}
