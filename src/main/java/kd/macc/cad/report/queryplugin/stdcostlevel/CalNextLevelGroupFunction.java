/*
 * Expands one level of a standard cost breakdown: in each group, the sub-material rows are looked
 * up in the cost result entities, and each matching result entry becomes a new row for the next
 * level. reduce gathers the parent rows by sub-material, key column and auxiliary property. It
 * builds filters through getLevelDataQFilter, queries simulated or effective results depending on
 * the query type, and scales each entry's quantity and standard amount by the parent row's
 * quantity. The new rows carry the given level, a joined path, an extended sort key and the parent
 * material, and go to the collector.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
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
import kd.macc.cad.common.enums.CostTypePtyEnum;

public class CalNextLevelGroupFunction extends GroupReduceFunction {

  private static final long serialVersionUID = 8889163174115273970L;
  /**
   * Layout that every produced row is sized and filled by; several indices are also read from the
   * inherited sourceRowMeta, so the two must agree on field positions.
   */
  private RowMeta srcMeta;
  private StdCostLevelRptParam stdCostLevelRptParam;
  /**
   * Switched to the effective result entity on the first reduce call whose query type is not the
   * simulated value, and it then stays switched for this instance.
   */
  private String entityName = "cad_calcsimulationresult";

  /**
   * Level number written into each produced row and appended to its sort key.
   */
  private int level;

  public CalNextLevelGroupFunction(RowMeta rowMeta, StdCostLevelRptParam stdCostLevelRptParam,
      int level) {
    this.srcMeta = rowMeta;
    this.stdCostLevelRptParam = stdCostLevelRptParam;
    this.level = level;
  }

  @Override
  public RowMeta getResultRowMeta() {
    // Output rows use the same layout as the input rows, so each level can be fed into the next
    // expansion.
    return sourceRowMeta;
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {

    StringBuilder keyBuilder = new StringBuilder();

    Set<Long> subMatIds = new HashSet<Long>(16);
    Map<String, List<RowX>> preRowDataMap = new HashMap<String, List<RowX>>();

    // Indices are resolved once per group, before the loop, instead of once per row.
    int submaterialindex = srcMeta.getFieldIndex("submaterial");
    int materialindex = srcMeta.getFieldIndex("material");
    int subkeycolindex = srcMeta.getFieldIndex("subkeycol");
    int subauxptyindex = srcMeta.getFieldIndex("subauxpty");
    // 当前物料上级物料的数量作为乘数
    int qtyindex = srcMeta.getFieldIndex("qty");
    int orderbyindex = srcMeta.getFieldIndex("orderby");
    int levelindex = sourceRowMeta.getFieldIndex("level");
    int priceindex = sourceRowMeta.getFieldIndex("price");
    int stdpriceindex = sourceRowMeta.getFieldIndex("stdprice");
    int qtyprecisionindex = sourceRowMeta.getFieldIndex("qtyprecision");
    int resourceindex = sourceRowMeta.getFieldIndex("resource");
    int levelmatindex = sourceRowMeta.getFieldIndex("levelmat");
    int levelauxptyindex = sourceRowMeta.getFieldIndex("levelauxpty");
    int patchIndex = srcMeta.getFieldIndex("path");
    int parentMatLindex = sourceRowMeta.getFieldIndex("parentmat");

    Set<String> subKeyCols = new HashSet<>(16);
    for (RowX rowX : iterable) {
      String datatype = rowX.getString(sourceRowMeta.getFieldIndex("datatype"));
      // Only rows of data type 4 are expanded; all other rows of the group produce nothing here.
      if (!"4".equals(datatype)) { // 不是子物料
        continue;
      }
      Long material = rowX.getLong(submaterialindex);
      Long mat = rowX.getLong(materialindex);
      // Skips a sub-material equal to its own material, so a row cannot expand into itself.
      if (Long.compare(mat.longValue(), material.longValue()) == 0) { // 子物料与本级物料相同
        continue;
      }
      String subkeycol = rowX.getString(subkeycolindex);
      Long subauxpty = rowX.getLong(subauxptyindex);
      // The key has the form submaterial@subkeycol@subauxpty, for example 100@A@0, and must be
      // built the same way as the key for query rows further down.
      String key = keyBuilder.append(material).append("@").append(subkeycol).append("@")
          .append(subauxpty).toString();
      keyBuilder.setLength(0);
      if (CadEmptyUtils.isEmpty(material)) {
        continue;
      }
      subKeyCols.add(subkeycol);
      subMatIds.add(material);

      // Several parent rows can share one key, and each of them later gets its own copy of every
      // matching result entry.
      List<RowX> rowXES = preRowDataMap.get(key);
      if (rowXES == null) {
        rowXES = new ArrayList<>();
      }
      rowXES.add(rowX);
      preRowDataMap.put(key, rowXES);
    }
    // With no sub-materials to look up, no query runs and the group yields no rows.
    if (subMatIds.size() < 1) { // 没有物料
      return;
    }
    // The material and key column filters are applied separately, so the query can return
    // combinations that are not in the map; those rows are dropped later by the key check.
    QFilter subMatQf = new QFilter("material", "in", subMatIds);
    subMatQf.and(new QFilter("keycol", "in", subKeyCols));
    List<QFilter> levelDataQFilter = getLevelDataQFilter(subMatQf);
    String select =
        "material as materialId,auxproperty as auxptyId,keycol keycolstr,entryentity.element as element,entryentity.element.number as elementnum,"
            + "entryentity.subelement as subelement,entryentity.subelement.number as subelementnum,treepath path,"
            + "entryentity.submaterial as submaterial,entryentity.submaterial.number as submatnum,entryentity.submaterial.name as submatname,"
            + "entryentity.submaterial.baseunit as submatunit,entryentity.submaterial.baseunit.precision as qtyprecision,entryentity.submaterial.modelnum as submodelnum,processroute,"
            + "entryentity.subkeycol as subkeycol,entryentity.subauxproperty as subauxpty,entryentity.resource as resource,"
            + "entryentity.resource.number as resourcenum,entryentity.resource.name as resourcename,entryentity.qty as qty,"
            + "entryentity.qty as baseqty,entryentity.price as price,entryentity.stdprice as stdprice,entryentity.calcbasis as calcbasis,entryentity.datatype as datatype,"
            + "entryentity.subconfiguredcode subconfiguredcode";

    String queryType = stdCostLevelRptParam.getQueryType();

    String orderbyStr = "material,keycol,auxproperty";

    // A query type other than the simulated value reads effective results and keeps, per key, the
    // rows with the latest expiry date first.
    if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
      entityName = "cad_calceffectiveresult";

      select += ",effectdate,expdate";
      orderbyStr += ",expdate desc";
    } else {
      select +=
          ",entryentity.operation operation,entryentity.operation.number operationnum,entryentity.operationdesc operationdesc,entryentity.workcenter workcenter,"
              + "entryentity.workcenter.number workcenternum,bom,entryentity.priceid priceid";
      String calcRecordIdName = stdCostLevelRptParam.getCalcRecordName();
      // A simulated query limits results to a named calculation record; without a name, it keeps
      // only results with no record or a record id of at most 0.
      if (!CadEmptyUtils.isEmpty(calcRecordIdName)) {
        levelDataQFilter.add(new QFilter("calcrecord.name", "=", calcRecordIdName));
      } else {
        QFilter recordFilter = new QFilter("calcrecord", "is null", null);
        recordFilter = recordFilter.or(new QFilter("calcrecord", "<=", 0L));
        levelDataQFilter.add(recordFilter);
      }
    }
    DataSet dataset = QueryServiceHelper.queryDataSet(HandleRow.class.getName(), entityName, select,
        levelDataQFilter.toArray(new QFilter[0]), orderbyStr);
    // Names of the queried fields; these decide which values of a new row come from the query and
    // which come from the parent row.
    Set<String> dataFileSet = new HashSet<String>();
    for (String fieldname : dataset.getRowMeta().getFieldNames()) {
      dataFileSet.add(fieldname);
    }
    String preKey = "";
    Date maxDate = null;
    while (dataset.hasNext()) {
      Row row = dataset.next();
      Long submaterial = row.getLong("materialId");
      String subkeycol = row.getString("keycolstr");
      Long subauxpty = row.getLong("auxptyId");
      String key = keyBuilder.append(submaterial).append("@").append(subkeycol).append("@")
          .append(subauxpty).toString();
      keyBuilder.setLength(0);
      if (!preRowDataMap.containsKey(key)) {
        continue;
      }
      List<RowX> rowXES = preRowDataMap.get(key);
      if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
        Date effectdate = row.getDate("expdate");
        // Because rows arrive sorted by expiry date descending within each key, the first row of a
        // key sets maxDate, and later rows with the same key are kept only if their expiry date
        // equals it. Rows of that key from older results are skipped.
        if ((preKey.equals(key)) && (maxDate != null) && (maxDate.compareTo(effectdate) != 0)) {
          continue;
        }
        maxDate = effectdate;
        preKey = key;
      }
      for (RowX stdCostLevelRow : rowXES) {
        // 查询结果中有的字段取查询值，否则沿用上级行的值
        RowX rowx = new RowX(srcMeta.getFieldCount());
        for (int i = 0; i < srcMeta.getFieldCount(); i++) {
          String fieldName = srcMeta.getFieldName(i);
          if (dataFileSet.contains(fieldName)) {
            rowx.set(i, row.get(fieldName));
            continue;
          }
          rowx.set(i, stdCostLevelRow.get(i));
        }
        // The parent row's sub-material becomes the parent material of the new row.
        rowx.set(parentMatLindex, stdCostLevelRow.get(submaterialindex));
        Integer qtyprecision = rowx.getInteger(qtyprecisionindex);
        // A missing or zero unit precision falls back to 10 decimal places, and so does a zero
        // currency price precision below.
        if (qtyprecision == null || qtyprecision == 0) {
          qtyprecision = 10;  // 默认精度为 10
        }
        int currencyPricePrecision = stdCostLevelRptParam.getCurrencyPricePrecision();
        if(currencyPricePrecision == 0){
          currencyPricePrecision = 10;
        }

        rowx.set(levelindex, level);
        // The parent row's quantity already includes the quantities of the levels above it, so
        // multiplying by it gives the total usage from the top.
        BigDecimal levelQty = stdCostLevelRow.getBigDecimal(qtyindex);
        if (kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(levelQty)) {
          levelQty = BigDecimal.ZERO;
        }
        BigDecimal subqty = getBigDcimalNotnull(rowx, qtyindex);
        BigDecimal stdprice = getBigDcimalNotnull(rowx, stdpriceindex);

        // For example, parent quantity 2, entry quantity 1.5 and standard amount 3 at precision 2
        // give quantity 3.00, amount 6.00 and, below, price 2.00.
        BigDecimal qty =
            levelQty.multiply(subqty).setScale(qtyprecision, RoundingMode.HALF_UP); // 基本数量*上级数量

        rowx.set(qtyindex, qty);
        stdprice = levelQty.multiply(stdprice).setScale(currencyPricePrecision, RoundingMode.HALF_UP); // 基本金额*上级数量
        rowx.set(stdpriceindex, stdprice);

        // When the quantity is zero, the price keeps the value copied from the query.
        if (BigDecimal.ZERO.compareTo(qty) != 0) { // 数量 不等于 0
          rowx.set(priceindex, stdprice.divide(qty, currencyPricePrecision, RoundingMode.HALF_UP));
        }

        // A row without a sub-material is treated as a resource, and its sort key uses the
        // resource id.
        Boolean isresource = kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(rowx.getLong(submaterialindex));
        String order = stdCostLevelRow.getString(orderbyindex);
        // A parent sort key of "1" is replaced by the parent's sub-material followed by the
        // previous level: sub-material 100 at level 3 gives "1002".
        if ("1".equals(order)) {
          order = stdCostLevelRow.getString(submaterialindex) + (level - 1);
        }
        Long keyId = 0L;
        if (isresource) { // 资源 只取资源ID
          keyId = rowx.getLong(resourceindex);
        } else {
          keyId = rowx.getLong(submaterialindex); //物料 取物料ID
        }
        rowx.set(patchIndex, stdCostLevelRow.getString(patchIndex) + "@" + row.getString("path"));
        // The key id and the level are joined as text: order "1002", id 55 and level 3 give
        // "1002-553".
        rowx.set(orderbyindex, order + "-" + keyId + level);
        // Resource rows keep the level material and auxiliary property of their parent row.
        if (!isresource) {
          rowx.set(levelmatindex, rowx.get(submaterialindex));
          rowx.set(levelauxptyindex, rowx.get(subauxptyindex));
        }
        collector.collect(rowx);

      }
    }

  }

  /**
   * Builds the shared filters: cost type, main data only, entry data types 2 and 4, the given
   * material filter if not null, and a validity window that depends on the query type.
   */
  private List<QFilter> getLevelDataQFilter(QFilter subMaterialFilter) {
    List<QFilter> filters = new ArrayList<QFilter>(16);
    filters.add(new QFilter("costtype", "=", stdCostLevelRptParam.getCostTypeId()));
    filters.add(new QFilter("ismaindata", "=", 1L));

    if (subMaterialFilter != null) {
      filters.add(subMaterialFilter);
    }
    filters.add(new QFilter("entryentity.datatype", "in", new String[] {"2", "4"}));
    // 时间段/期间处理
    // 参数中的查询类型 取值： period-期间 date-时间
    String queryType = stdCostLevelRptParam.getQueryType();
    if ("period".equals(queryType) && stdCostLevelRptParam.getQueryPeriodId() != null) {
      // A period matches a result whose validity overlaps it: the result takes effect by the
      // period end and expires on or after the period begin.
      filters.add(new QFilter("effectdate", "<=", stdCostLevelRptParam.getQueryPeriodendDate()));
      filters.add(new QFilter("expdate", ">=", stdCostLevelRptParam.getQueryPeriodBeginDate()));
    } else if ("date".equals(queryType) && stdCostLevelRptParam.getQueryDate() != null) {
      // A date matches when the result has taken effect by that date and expires strictly after
      // it.
      Date queryDate = stdCostLevelRptParam.getQueryDate();
      filters.add(new QFilter("effectdate", "<=", queryDate));
      filters.add(new QFilter("expdate", ">", queryDate));
    }
    return filters;
  }

  /**
   * Returns zero in place of null, so the multiplications in reduce never meet a null value.
   */
  private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
    BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
    if (bigDecimal == null) {
      return BigDecimal.ZERO;
    }
    return bigDecimal;
  }

}
