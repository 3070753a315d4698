/*
 * Keeps, within one group of report rows, only the rows whose material key has at least one row
 * with a material group under the report's grouping standard. reduce first buffers the rows and
 * gathers their submaterial ids. It then resolves each id to a group id and number through
 * getMatGroupInfo, and writes these into the group columns of rows that have a submaterial. It
 * records every key (material, configured code, track number, auxiliary property) that ends up
 * with a non-empty group. A last pass emits only rows whose key was recorded.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;

public class DealMaterialGroupFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 8889163174115271632L;
	/**
	 * Column layout of the incoming rows; getResultRowMeta returns it unchanged, so output rows
	 * keep the input columns.
	 */
	private RowMeta srcMeta;
	/**
	 * Supplies the material grouping standard that is passed to the group lookup.
	 */
	private CostComAnalyzeRptParam costComAnalyzeRptParam;
	
	public DealMaterialGroupFunction(RowMeta rowMeta,CostComAnalyzeRptParam costComAnalyzeRptParam) {
		srcMeta = rowMeta;
		this.costComAnalyzeRptParam = costComAnalyzeRptParam;
	}
	

    @Override
    public void reduce(Iterable<RowX> it, Collector collector) {
    	List<RowX> targetRows = new ArrayList<>(10);
    	List<RowX> resultRows = new ArrayList<>(10);
    	Set<Long> matIds = new HashSet<>(16);
    	int materialIndex = srcMeta.getFieldIndex("material");
    	int materialNumIndex = srcMeta.getFieldIndex("materialnum");
    	int configuredcodeIndex = srcMeta.getFieldIndex("configuredcode");
    	int tracknumberIndex = srcMeta.getFieldIndex("tracknumber");
    	int auxptyIndex=srcMeta.getFieldIndex("auxpty");
    	int submaterialIndex = srcMeta.getFieldIndex("submaterial");
		
		int groupIndex = srcMeta.getFieldIndex("group");
		int groupnumIndex = srcMeta.getFieldIndex("groupnum");
    	//存在物料归集的物料标识
    	Set<String> existGroupMats = new HashSet<>(200);
    	
    	// Rows are buffered so the group lookup runs once for all submaterial ids before any row
    	// is modified.
    	for(RowX rowX : it) {
    		targetRows.add(rowX);
    		Long subMatId = rowX.getLong(submaterialIndex);
    		if(CadEmptyUtils.isEmpty(subMatId)) {
    			continue;
    		}
    		matIds.add(subMatId);
    	}
    	//获取物料属性分组
    	Map<String,String> matGroupInfo = getMatGroupInfo(costComAnalyzeRptParam.getMaterialGrpStd(),matIds);
    	
    	for(RowX rowX : targetRows) {
    		Long material = rowX.getLong(materialIndex);
    		Long configuredcode = rowX.getLong(configuredcodeIndex);
        	Long tracknumber = rowX.getLong(tracknumberIndex);
        	Long auxpty=rowX.getLong(auxptyIndex);
        	String key = material+"@"+configuredcode+"@"+tracknumber+"@"+auxpty;
        	Long subMaterial = rowX.getLong(submaterialIndex);
        	// Rows without a submaterial keep whatever group values they arrived with.
        	if(!CadEmptyUtils.isEmpty(subMaterial)) {
    			//子项物料不为空时，获取子项的分组
    			String groupInfo = matGroupInfo.get(String.valueOf(subMaterial));
    			if(!CadEmptyUtils.isEmpty(groupInfo)) {
    				// Element 0 is the group id, turned back into a Long; element 1 is the group
    				// number.
    				String[] split = groupInfo.split("@");
					rowX.set(groupIndex, Long.valueOf(split[0]));
					rowX.set(groupnumIndex, split[1]);
    			}else {//物料未获取到分组
    				rowX.set(groupIndex, 0L);
					rowX.set(groupnumIndex, "");
    			}
    		}
        	
        	// Read after the possible overwrite, so a looked-up group counts; one grouped row is
        	// enough to mark its whole key.
        	Long group = rowX.getLong(groupIndex);
        	if(!CadEmptyUtils.isEmpty(group)) {
        		existGroupMats.add(key);
        	}
        	resultRows.add(rowX);
    	}
    	
    	//根据每一行是否存在存在物属性，输出有属性分组的物料存在的算法行
    	for(RowX rowX : resultRows) {
    		Long material = rowX.getLong(materialIndex);
    		Long configuredcode = rowX.getLong(configuredcodeIndex);
        	Long tracknumber = rowX.getLong(tracknumberIndex);
        	Long auxpty=rowX.getLong(auxptyIndex);
        	String key = material+"@"+configuredcode+"@"+tracknumber+"@"+auxpty;
        	//若行中标识的物属性分组不存在则不输出到结果集  存在才输出
        	if(!existGroupMats.contains(key)) {
        		continue;
        	}
        	collector.collect(rowX);
    	}
    }
    
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }


	/**
	 * Queries group details for the given standard and submaterial ids, returning id string to
	 * "groupId@groupNumber"; an empty id set returns an empty map without querying.
	 */
	private Map<String, String> getMatGroupInfo(Long group, Set<Long> matIds) {
		Map<String,String> mainMatGroupMap = new HashMap<>(16);
		if(CadEmptyUtils.isEmpty(matIds)) {
			return mainMatGroupMap;
		}
		QFilter filter = new QFilter("standard","=",group);
		filter.and(new QFilter("material", "in", matIds));
		DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
				"material,group as materialgroup,group.number as materialgroupnumber", filter.toArray(), "group desc");
		try {
			while(dataSet.hasNext()) {
				Row row = dataSet.next();
				if(row == null) {
					continue;
				}
				String material = row.getString("material");
				Long materialGroup = row.getLong("materialgroup");
				String materialGroupNumber = row.getString("materialgroupnumber");
				// Results are sorted by group descending and only the first entry per material is
				// kept, so a material in several groups maps to the highest group id.
				if(!mainMatGroupMap.containsKey(material)) {
					mainMatGroupMap.put(material, materialGroup+"@"+materialGroupNumber);
				}
			}
		} finally {
			// Closed in finally so the dataset is released even if reading a row throws.
			dataSet.close();
		}
		return mainMatGroupMap;
	}
	
}
