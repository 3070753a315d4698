/*
 * Post-processes each group of rows merged from several cost result sources, in two passes. The
 * first pass buffers every row and collects materials whose group still has to be looked up. It
 * also records groups already present on diff-result rows with datasrc "5", and notes which
 * material keys have a non-zero cursumamt. Between the passes, missing groups may be fetched from
 * bd_materialgroupdetail. The second pass drops rows whose key never had a non-zero cursumamt,
 * marks product-level rows datatype "1" and fills their labels, group and sub-material columns,
 * marks other rows of the three sources "2", and writes the report's manufacturing org onto every
 * emitted row.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.MaterialGroupHelper;

/**
 * 处理union all所得的数据
 * <p>
 * 1、物料主键值
 * 2、数据类型
 * 3、数据来源处理
 * 4、结构项
 * 5、物料分类
 * 6、各自管理组织
 * <p/>
 */
public class DealUnionFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 8889163174115273908L;
    /**
     * Input schema. Column positions come from it, and it is returned unchanged as the result
     * schema, so reduce only overwrites existing columns.
     */
    private RowMeta srcMeta;
    /**
     * Supplies the standard-group value checked before the group lookup, and the manufacturing org
     * id and number written on every output row.
     */
    private CostComAnalyzeRptParam costComAnalyzeRptParam;

    public DealUnionFunction(RowMeta rowMeta, CostComAnalyzeRptParam costComAnalyzeRptParam) {
        this.srcMeta = rowMeta;
        this.costComAnalyzeRptParam = costComAnalyzeRptParam;
    }

    /**
     * 结果元数据
     */
    @Override
    public RowMeta getResultRowMeta() {
        return this.srcMeta;
    }

    /**
     * 对各自的数据进行处理
     *
     * @param iterable  数据行
     * @param collector 结果收集器
     */
    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // Pass 2 needs sets built from the whole group before any row can be finished, so every
        // row is buffered here first.
        List<RowX> targetRows = new ArrayList<>(10);

        //模拟最新、核算、最终
        int sourcebillIndex = this.srcMeta.getFieldIndex("sourcebill");
        int datasrcIndex = this.srcMeta.getFieldIndex("datasrc");
        int datatypeIndex = this.srcMeta.getFieldIndex("datatype");
        int manuorgIndex = this.srcMeta.getFieldIndex("manuorg");
        int manuorgnumIndex = this.srcMeta.getFieldIndex("manuorgnum");
        int elementnameIndex = this.srcMeta.getFieldIndex("elementname");
        int subelementnameIndex = this.srcMeta.getFieldIndex("subelementname");
        //物料分组
        int groupIndex = this.srcMeta.getFieldIndex("group");
        int groupnumIndex = this.srcMeta.getFieldIndex("groupnum");
        //物料
        int materialIndex = this.srcMeta.getFieldIndex("material");
        int materialnumIndex = this.srcMeta.getFieldIndex("materialnum");

        int configuredcodeIndex = this.srcMeta.getFieldIndex("configuredcode");
        int tracknumberIndex = this.srcMeta.getFieldIndex("tracknumber");
        int auxptyIndex = this.srcMeta.getFieldIndex("auxpty");

        //平行关系最后一级的物料：母件物料 用物料+分组来做key
        Map<String, String> mainMatGroupMap = new HashMap<>(16);
        //存在的
        Set<Long> mainMats = new HashSet<>(200);
        ///实际成本 金额 
        Set<String> existActualCostMats = new HashSet<>(200);

        //pass1 单纯不重复的取到父级物料
        for (RowX rowX : iterable) {
            //此时的来源单据并无编码
            String datasrc = rowX.getString(datasrcIndex);
            String sourcebill = rowX.getString(sourcebillIndex);
            Long material = rowX.getLong(materialIndex);

            Long configuredcode = rowX.getLong(configuredcodeIndex);
            Long tracknumber = rowX.getLong(tracknumberIndex);
            Long auxpty = rowX.getLong(auxptyIndex);
            // Null parts concatenate as "null", so material 100 with no configured code, track
            // number or aux property gives "100@null@null@null". Pass 2 and setMainMaterialInfo
            // build the same string, so lookups match.
            String key = material + "@" + configuredcode + "@" + tracknumber + "@" + auxpty;

            if (("cad_calcsimulationresult".equals(sourcebill) || "cad_calceffectiveresult".equals(sourcebill)) && "1".equals(datasrc)) {
                mainMats.add(material);
            }

            //最终表
            if ("sca_diffcalcresult".equals(sourcebill)) {

                if ("5".equals(datasrc)) {
                    // Only the first diff-result row for a key sets its group. Later rows with the
                    // same key do not overwrite it.
                    if (!mainMatGroupMap.containsKey(key)) {
                        mainMatGroupMap.put(key, rowX.getLong(groupIndex) + "@" + rowX.getString(groupnumIndex));
                    }
                    //去除最终成本的物料
                    mainMats.remove(material);
                }
            } else if ("aca_calcresult".equals(sourcebill) && "finalResult".equals(datasrc)) {
                mainMats.add(material);
            }

            BigDecimal sumAmt = rowX.getBigDecimal(this.srcMeta.getFieldIndex("cursumamt"));
            // compareTo is used instead of equals, so a zero with any scale, such as 0.00, also
            // counts as zero.
            if(sumAmt != null && sumAmt.compareTo(BigDecimal.ZERO) != 0) {
                existActualCostMats.add(key);
            }

            // Every row is buffered, including those that pass 2 will drop.
            targetRows.add(rowX);
        }

        //剩下的mainMats是平行关系的最后一级物料了,并且只有标准分组的情况才需要重新查一遍
        if(!CadEmptyUtils.isEmpty(mainMats) && costComAnalyzeRptParam.getMaterialGrpStd() == 730148448254487552L ) {
            // Bare material-id keys contain no "@", so they cannot overwrite the composite keys
            // recorded in pass 1.
            mainMatGroupMap.putAll(getMatGroupInfo(costComAnalyzeRptParam.getMaterialGrpStd() , mainMats));
        }

        //pass2  进行赋值
        for (RowX rowX : targetRows) {
            String datasrc = rowX.getString(datasrcIndex);
            String sourcebill = rowX.getString(sourcebillIndex);
            Long material = rowX.getLong(materialIndex);

            Long configuredcode = rowX.getLong(configuredcodeIndex);
            Long tracknumber = rowX.getLong(tracknumberIndex);
            Long auxpty = rowX.getLong(auxptyIndex);
            String key = material + "@" + configuredcode + "@" + tracknumber + "@" + auxpty;

            // For example, if every row for key "100@null@null@null" has a null or zero cursumamt,
            // none of them is emitted, whatever its source.
            if(!existActualCostMats.contains(key)) {
                continue;
            }
            //模拟表，去除重叠部分，不能二层以下展开，1 标识物料 2 标识 子层物料
            if ("cad_calcsimulationresult".equals(sourcebill) || "cad_calceffectiveresult".equals(sourcebill)) {
                //结构项：物料，父级物料编码，产品级
                //只要物料
                if ("1".equals(datasrc)) {
                    rowX.set(datatypeIndex, "1");
                    rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report", new Object[0]));
                    rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report", new Object[0]));
                    setMainMaterialInfo(rowX, mainMatGroupMap);
                } else {
                    rowX.set(datatypeIndex, "2");
                }
            }

            //最终表，去除重叠部分，不能二层以下展开, 5标识物料 6 标识子层物料
            if ("sca_diffcalcresult".equals(sourcebill)) {
                if ("5".equals(datasrc)) {
                    rowX.set(datatypeIndex, "1");
                    rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report", new Object[0]));
                    rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report", new Object[0]));
                    setMainMaterialInfo(rowX, mainMatGroupMap);
                } else {
                    rowX.set(datatypeIndex, "2");
                }
            }

            //核算表，不拆解，不能展开
            if ("aca_calcresult".equals(sourcebill)) {
                if ("finalResult".equals(datasrc)) {
                    rowX.set(datatypeIndex, "1");
                    rowX.set(elementnameIndex, ResManager.loadKDString("物料", "DealUnionFunction_0", "macc-cad-report", new Object[0]));
                    rowX.set(subelementnameIndex, ResManager.loadKDString("产品级", "DealUnionFunction_1", "macc-cad-report", new Object[0]));
                    setMainMaterialInfo(rowX, mainMatGroupMap);
                } else {
                    rowX.set(datatypeIndex, "2");
                }
            }

            // Applied to every emitted row whatever its source, replacing the org the row arrived
            // with.
            rowX.set(manuorgIndex, costComAnalyzeRptParam.getManuOrg());
            rowX.set(manuorgnumIndex, costComAnalyzeRptParam.getManuOrgNum());
            collector.collect(rowX);
        }
    }


    /**
     * Queries bd_materialgroupdetail for entries under the given standard whose material is in
     * matIds, ordered by group descending. It maps each material id, read as a string, to
     * "groupId@groupNumber". An empty set returns an empty map without querying.
     */
    private Map<String, String> getMatGroupInfo(Long group, Set<Long> matIds) {
        Map<String, String> mainMatGroupMap = new HashMap<>(16);
        //物料/物料分组 赋值
        //物料分组自动判断分组
        if (CadEmptyUtils.isEmpty(matIds)) {
            return mainMatGroupMap;
        }

        //materialgroup: 标准物料分组字段在from中不存在，必须配取数方案,
        // 因此查询出所有物料分组明细中:标准分组对应的分组
        //可以确定是父级被拆解的物料数据，这一层可能有多个物料,可多个物料对应一个分组，不能反向
        QFilter filter = new QFilter("standard", "=", group);
        filter.and(new QFilter("material", "in", matIds));
        DataSet dataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
                "material,group as materialgroup,group.number as materialgroupnumber",
                filter.toArray(), "group desc");
        Row row;

        // The dataset is read through and closed when done.
        try {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                if (row == null) {
                    continue;
                }
                String material = row.getString("material");
                Long materialGroup = row.getLong("materialgroup");
                String materialGroupNumber = row.getString("materialgroupnumber");
                //如果key不存在,那么就新增
                if (!mainMatGroupMap.containsKey(material)) {
                    mainMatGroupMap.put(material, materialGroup + "@" + materialGroupNumber);
                }
            }
        } finally {
            // Closed in finally, so the dataset is released even if reading a row throws.
            dataSet.close();
        }
        return mainMatGroupMap;
    }

    /**
     * Fills the group columns of a product-level row from the map. It also copies the row's
     * material, configured code, track number and aux property into the sub-material columns, so
     * the material shows in both places.
     */
    private void setMainMaterialInfo(RowX rowX, Map<String, String> mainMatGroupMap) {

        int materialIndex = this.srcMeta.getFieldIndex("material");
        int materialnumIndex = this.srcMeta.getFieldIndex("materialnum");
        int configuredcodeIndex = this.srcMeta.getFieldIndex("configuredcode");
        int tracknumberIndex = this.srcMeta.getFieldIndex("tracknumber");
        int auxptyIndex = this.srcMeta.getFieldIndex("auxpty");
        int submaterialIndex = this.srcMeta.getFieldIndex("submaterial");
        int submaterialnumIndex = this.srcMeta.getFieldIndex("submaterialnum");
        int subconfiguredcodeIndex = this.srcMeta.getFieldIndex("subconfiguredcode");
        int subtracknumberIndex = this.srcMeta.getFieldIndex("subtracknumber");
        int subauxptyIndex = this.srcMeta.getFieldIndex("subauxpty");
        int groupIndex = this.srcMeta.getFieldIndex("group");
        int groupnumIndex = this.srcMeta.getFieldIndex("groupnum");
        Long material = rowX.getLong(materialIndex);
        String materialNum = rowX.getString(materialnumIndex);
        Long configuredcode = rowX.getLong(configuredcodeIndex);
        Long tracknumber = rowX.getLong(tracknumberIndex);
        Long auxpty = rowX.getLong(auxptyIndex);

        String key = material + "@" + configuredcode + "@" + tracknumber + "@" + auxpty;
        // Tries the composite key first, which matches diff-result entries, then falls back to the
        // bare material id, which matches entries from getMatGroupInfo.
        String strs = mainMatGroupMap.get(key);
        if (CadEmptyUtils.isEmpty(strs)) {
            key = String.valueOf(material);
            strs = mainMatGroupMap.get(key);
        }

        if (!CadEmptyUtils.isEmpty(strs)) {
            // The -1 limit keeps an empty trailing group number as an empty second part. A part
            // built from null reads "null" and is skipped, so "null@G01" sets groupnum to G01 but
            // leaves group untouched.
            String[] split = strs.split("@", -1);
            if (!"null".equals(split[0])) {
                rowX.set(groupIndex, Long.parseLong(split[0]));
            }
            if (!"null".equals(split[1])) {
                rowX.set(groupnumIndex, split[1]);
            }
        }

        rowX.set(submaterialIndex, material);
        rowX.set(submaterialnumIndex, materialNum);
        rowX.set(subconfiguredcodeIndex, configuredcode);
        rowX.set(subtracknumberIndex, tracknumber);
        rowX.set(subauxptyIndex, auxpty);
    }
}
