/*
 * Builds a planned-output report: plan bills are read into a DataSet, grouped by account org, cost
 * object and material, and turned into Object[] rows laid out by getRowMetaField. Each group
 * yields one summary row with summed planned, received and in-process quantities. When the
 * show-detail parameter is on, that summary row is followed by one detail row per bill. Detail
 * values come from getObjectRow, which queries cad_factnedoutputbill per bill to total the
 * received quantity and find the latest completion date. Quantities are rounded to the unit
 * precision carried on each row, and zero values become null.
 */
package kd.macc.cad.report.queryplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.InputOutputRptParam;
import kd.macc.cad.common.helper.InputOutputRptHelper;

public class InputOutputRptQueryPlugin extends AbstractReportListDataPlugin {

    private static final Log logger = LogFactory.getLog(InputOutputRptQueryPlugin.class);
    /**
     * Source entity for plan rows, queried once per report run in queryPlanInputData.
     */
    private static final String planInputEntity = "cad_plannedoutputbill";
    /**
     * Completion output entity, queried per plan row by getTotalinqty and getFactneddate and
     * linked through entryentity.plannedoutput.
     */
    private static final String factnedOutputEntity = "cad_factnedoutputbill";

    /**
     * The key combines the runtime class name with the method name, so a subclass gets keys under
     * its own class name.
     */
    protected String getAlgoKey(String methodName) {
        return getClass().getName() + "." + methodName;
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object object) throws Throwable {
        // Used here only to build the plan query filters; later code re-reads the parameters
        // through isShowDetail.
        InputOutputRptParam queryParam = InputOutputRptHelper.getRptParam(reportQueryParam);
        // 查询计划产出单
        DataSet planInputData = this.queryPlanInputData(queryParam);
        DataSet finishDataSet = planInputData.copy();

        // 按账簿、成本对象、物料分组
        List<Object[]> dataList = countDetail(finishDataSet.iterator());
        // countDetail returns null when the plan query found no rows; an empty list still yields a
        // DataSet with the report's columns.
        if (dataList == null) {
            dataList = new ArrayList<>();
        }

        // Every Object[] must follow the field order of getRowMetaField, since this RowMeta
        // describes the whole result.
        return Algo.create("macc.cad.rpt").createDataSet(dataList.iterator(), this.getRowMeta());
    }

    /**
     * 分组计算累计大小
     *
     * @param rows 计划产出明细
     */
    private List<Object[]> countDetail(Iterator<Row> rows) {
        List<Object[]> dataList = new ArrayList<>(10);
        List<String> groupFields = new ArrayList<>(10);
        groupFields.add("accountorgnum");
        groupFields.add("costobjectnum");
        groupFields.add("matnum");

        // The grouping key uses these three fields in this order, and the map keeps groups in the
        // order their first row appeared.
        Map<String, List<Row>> map = getGroupMap(rows, groupFields);
        if (map == null) { return null; }

        // Tracks account orgs already written to a summary row, so an org id appears only on the
        // first group that carries it; later groups of the same org leave accountorgnum empty.
        Set<Long> accountorgMap = new HashSet<>();

        for (Map.Entry<String, List<Row>> entry : map.entrySet()) {
            List<Row> items = entry.getValue();
            // 封装统计数据
            Object[] countRowData = new Object[this.getRowMeta().getFields().length];
            BigDecimal totalPlanQty = BigDecimal.ZERO;

            // Each descriptive id is taken from the first row in the group that has a non-null
            // value for it.
            Long accountorgnum = null;
            Long manuorgnum = null;
            Long costcenternum = null;
            Long costobjectnum = null;
            Long auxpty = null;
            Long matnum = null;
            for (int i = 0; i < items.size(); i++) {
                Row row = items.get(i);
                // 计算计划数量合计
                BigDecimal planqty = row.getBigDecimal("planqty");
                if (planqty != null) {
                    totalPlanQty = totalPlanQty.add(planqty);
                }

                Long rowAccountorgnum = row.getLong("accountorgnum");
                if (accountorgnum == null && rowAccountorgnum != null
                    && accountorgMap.add(rowAccountorgnum)) {
                    accountorgnum = rowAccountorgnum;
                }

                Long rowManuorgNum = row.getLong("manuorgnum");
                if (manuorgnum == null && rowManuorgNum != null) {
                    manuorgnum = rowManuorgNum;
                }

                Long rowCostcenternum = row.getLong("costcenternum");
                if (costcenternum == null && rowCostcenternum != null) {
                    costcenternum = rowCostcenternum;
                }

                Long rowCostobjectnum = row.getLong("costobjectnum");
                if (costobjectnum == null && rowCostobjectnum != null) {
                    costobjectnum = rowCostobjectnum;
                }

                Long rowMatnum = row.getLong("matnum");
                if (matnum == null && rowMatnum != null) {
                    matnum = rowMatnum;
                }

                Long rowAuxpty = row.getLong("auxpty");
                if (auxpty == null && rowAuxpty != null) {
                    auxpty = rowAuxpty;
                }
            }

            countRowData[this.getListFieldIndex("accountorgnum")] = accountorgnum;
            // Placeholders; the real totals are written after the detail loop.
            countRowData[this.getListFieldIndex("totalinqty")] = BigDecimal.ZERO;
            countRowData[this.getListFieldIndex("wipqty")] = BigDecimal.ZERO;
            countRowData[this.getListFieldIndex("manuorgnum")] = manuorgnum;
            countRowData[this.getListFieldIndex("costcenternum")] = costcenternum;
            countRowData[this.getListFieldIndex("costobjectnum")] = costobjectnum;
            countRowData[this.getListFieldIndex("matnum")] = matnum;
            countRowData[this.getListFieldIndex("auxpty")] = auxpty;
            // 封装统计数据对象
            dataList.add(countRowData);

            // 汇总明细行的入库数量和在制数量
            Row row;
            // The summary array is already in dataList ahead of its detail rows, so the totals
            // written into it after this loop still reach the result.
            BigDecimal totaLinqty = BigDecimal.ZERO;
            BigDecimal totalWipqty = BigDecimal.ZERO;
            for (int i = 0; i < items.size(); i++) {
                row = items.get(i);
                // Builds the detail row for every bill even when detail is hidden, because its
                // received and in-process values feed the group totals. sPos 1 leaves
                // accountorgnum null, and also the cost center, cost object, material and bill id
                // when detail is shown.
                Object[] objectRow = this.getObjectRow(row, 1);
                BigDecimal totalinqty = (BigDecimal) objectRow[this.getRowMeta().getFieldIndex("totalinqty")];
                BigDecimal wipqty = (BigDecimal) objectRow[this.getRowMeta().getFieldIndex("wipqty")];
                // 统计合计数据行
                totaLinqty = totaLinqty.add(totalinqty != null ? totalinqty : BigDecimal.ZERO);
                totalWipqty = totalWipqty.add(wipqty != null ? wipqty : BigDecimal.ZERO);
                if (this.isShowDetail()) {
                    dataList.add(objectRow);
                }

            }
            // 循环结束后更新合计数据行
            Row row1 = items.get(0);
            countRowData[this.getListFieldIndex("planqty")] = this.updatePrecision(row1, totalPlanQty);
            countRowData[this.getListFieldIndex("totalinqty")] = this.updatePrecision(row1, totaLinqty);
            countRowData[this.getListFieldIndex("wipqty")] = this.updatePrecision(row1, totalWipqty);
        }

        return dataList;
    }

    /**
     * Returns null for null or zero so those cells show blank; otherwise it sets the scale to the
     * row's unit precision, which also pads, so 3 at precision 2 becomes 3.00.
     */
    private BigDecimal updatePrecision(Row row, BigDecimal value) {
        if (value == null || BigDecimal.ZERO.compareTo(value) == 0) { return null; }
        // 10 is used when row is null or the row has no precision.
        int precision = 10;
        if (row != null) {
            Integer rowPrecision = row.getInteger("precision");
            if (rowPrecision != null) {
                precision = rowPrecision;
            }
        }
        // Extra digits are rounded half up, for example 1.25 at scale 1 gives 1.3.
        return value.setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 构造明细数据行，sPos大于0时排除仅在统计行显示的字段
     *
     * @param row 计划产出行
     * @param sPos 位置
     * @return 数据行
     */
    private Object[] getObjectRow(Row row, int sPos) {
        // accountorgnum is always left out of rows built with sPos above zero; the other four
        // fields are left out only when detail is shown.
        List<String> removeFields = new ArrayList<>(10);
        removeFields.add("accountorgnum");
        if (isShowDetail()) {
            removeFields.add("costcenternum");
            removeFields.add("costobjectnum");
            removeFields.add("matnum");
            removeFields.add("planedbillid");
        }

        Field[] fields = this.getRowMeta().getFields();
        Object[] rowData = new Object[fields.length];

        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            // With sPos 0 or less, every field is filled.
            if (removeFields.contains(name) && sPos > 0) {
                continue;
            }
            try {
                // factneddates is not a query column; it is looked up from completion bills.
                if ("factneddates".equals(name)) {
                    rowData[i] = this.getFactneddate(row);
                } else {
                    Object value = row.get(name);
                    if ("planqty".equals(name)) {
                        value = this.updatePrecision(row, (BigDecimal) value);
                    } else if ("totalinqty".equals(name)) {
                        // The totalinqty read by the plan query is not used; the value is
                        // recomputed from completion bills.
                        value = this.updatePrecision(row, this.getTotalinqty(row));
                    } else if ("wipqty".equals(name)) {
                        // Reads the rounded totalinqty already stored in this array, which works
                        // because totalinqty precedes wipqty in getRowMetaField; a zero stored as
                        // null is treated as zero by getWipqty.
                        BigDecimal totalinqty = (BigDecimal) rowData[this.getRowMeta().getFieldIndex("totalinqty")];
                        value = this.updatePrecision(row, this.getWipqty(row, totalinqty));
                    }
                    rowData[i] = value;
                }
            } catch (Exception e) {
                logger.error("处理结果集失败", e);
            }
        }

        return rowData;
    }

    /**
     * 根据计算行统计数据
     *
     * @param row 计划产出单行
     * @return bigdecimal
     */
    private BigDecimal getWipqty(Row row, BigDecimal totalinqty) {

        // Stays null, so the cell is blank, when the cost object status is neither A nor B and the
        // bill is not closed.
        BigDecimal wipqty = null;
        if (totalinqty == null) {
            totalinqty = BigDecimal.ZERO;
        }

        // 获取账簿
        Long accountorg = row.getLong("accountorgnum");
        // Rows without an account org report zero in-process quantity.
        if (accountorg == null || accountorg == 0) { return BigDecimal.ZERO; }

        String bizstatus = row.getString("bizstatus");
        boolean isClosed = row.getBoolean("closeingstatuses");

        // For an open bill with status A the result is planned minus received; planned 100 and
        // received 30 gives 70, and it goes negative when more was received than planned.
        if (isClosed == false && "A".equals(bizstatus)) {
            BigDecimal planqty = row.getBigDecimal("planqty");
            wipqty = planqty.subtract(totalinqty);
        } else if ("B".equals(bizstatus) || isClosed == true) {
            wipqty = BigDecimal.ZERO;
        }
        return wipqty;
    }

    private BigDecimal getTotalinqty(Row row) {
        BigDecimal totalinqty = BigDecimal.ZERO;
        // 获取账簿
        Long accountorg = row.getLong("accountorgnum");
        if (accountorg == null || accountorg == 0) { return totalinqty; }

        // Sums qty over every completion-bill entry that points at this plan bill; null quantities
        // are skipped, and no matches give zero.
        Long planedbillid = row.getLong("planedbillid");
        // 查完工产出单
        QFilter planedbillidQF = new QFilter("entryentity.plannedoutput", "=", planedbillid);
        DynamicObjectCollection result = QueryServiceHelper.query(InputOutputRptQueryPlugin.factnedOutputEntity,
            "entryentity.qty AS qty", new QFilter[] {planedbillidQF});
        for (DynamicObject d : result) {
            BigDecimal tempQty = d.getBigDecimal("qty");
            totalinqty = tempQty == null ? totalinqty : totalinqty.add(tempQty);
        }

        return totalinqty;
    }

    private Date getFactneddate(Row row) {
        row.getDate("planneddates");
        // Only completion bills dated on or after the plan bill's bizdate count; descending order
        // makes the first result the latest such date, and null is returned when none exist.
        Date bizdate = row.getDate("bizdate");
        QFilter startQF = new QFilter("bizdate", ">=", bizdate);

        QFilter idQF = new QFilter("entryentity.plannedoutput", "=", row.getLong("planedbillid"));
        String orderby = "bizdate DESC";
        DynamicObjectCollection result = QueryServiceHelper.query(InputOutputRptQueryPlugin.factnedOutputEntity,
            "bizdate", new QFilter[] {startQF, idQF}, orderby);

        if (result != null && !result.isEmpty()) {
            return result.get(0).getDate("bizdate");
        }
        return null;
    }

    private boolean isShowDetail() {
        try {
            // Re-parses the report parameters on each call, which happens once per plan row in
            // getObjectRow; any failure is logged and treated as detail hidden.
            InputOutputRptParam queryParam = InputOutputRptHelper.getRptParam(this.getQueryParam());
            return queryParam.getIsShowDetail();
        } catch (Exception e) {
            logger.error("失败", e);
        }
        return false;
    }

    private DataSet queryPlanInputData(InputOutputRptParam queryParam) {
        // Aliases map bill fields onto the RowMeta names that getObjectRow reads with row.get,
        // plus bizstatus, precision and bizdate, which are used only in calculations.
        String fields =
            "id AS planedbillid, billno AS plannum, accountorg AS accountorgnum, manuorg AS manuorgnum, costcenter AS costcenternum, costobject AS costobjectnum, costobject.bizstatus AS bizstatus,"
                + "material AS matnum, auxpty AS auxpty, baseunit AS baseunit, baseunit.precision AS precision, qty AS planqty, totalinqty, wipqty,planneddate AS planneddates,  closestatu AS closeingstatuses,bizdate AS bizdate";
        String orderBy = "";
        List<QFilter> filters = InputOutputRptHelper.getFiltersByPlan(queryParam, "cad_inputoutputrpt",
            queryParam.getAppNum());
        // Plan bills with an account org of 0 are excluded here, and getWipqty and getTotalinqty
        // also return zero for such rows.
        filters.add(new QFilter("accountorg", "!=", 0L));
        // 构造查询ORM
        ORM orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(this.getAlgoKey("queryPlanInputData"),
            InputOutputRptQueryPlugin.planInputEntity, fields, filters.toArray(new QFilter[0]), orderBy, 100000, null);
        return dataSet;
    }

    /**
     * 分组统计数据集
     *
     * @param rows 查询数据集
     * @param groupFields 分组
     * @return 分组map
     */
    private Map<String, List<Row>> getGroupMap(Iterator<Row> rows, List<String> groupFields) {
        // Returns null on empty input, and countDetail passes that null on.
        if (!rows.hasNext()) {
            return null;
        }

        Map<String, List<Row>> groupMap = new LinkedHashMap<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            StringBuilder key = new StringBuilder();

            // The key is each field's long value prefixed by a comma, so org 1, cost object 2 and
            // material 3 give ",1,2,3", and a null value appears as "null". With a single field,
            // the key is the field name itself, which puts all rows in one group.
            if (groupFields.size() > 1) {
                for (String groupField : groupFields) {
                    key.append(',').append(row.getLong(groupField));
                }
            } else {
                key.append(groupFields.get(0));
            }
            // group分组封装
            if (groupMap.containsKey(key.toString())) {
                groupMap.get(key.toString()).add(row);
                continue;
            }
            List<Row> list = new ArrayList<>(10);
            list.add(row);
            groupMap.put(key.toString(), list);
        }
        // 分组排序

        Map<String, List<Row>> sortMap = new LinkedHashMap<>();
        groupMap.entrySet().stream().sorted(Map.Entry.comparingByKey(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        })).forEachOrdered(x -> sortMap.put(x.getKey(), x.getValue()));

        return groupMap;
    }

    /**
     * 获取字段在返回RowMeta中的位置
     *
     * @param field field
     * @return 字段位置，不存在时为-1
     */
    private int getListFieldIndex(String field) {
        // Returns -1 when the name is missing, which would fail as an array index; callers pass
        // only names from getRowMetaField.
        Field[] fields = this.getRowMeta().getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 构造返回RowMeta
     *
     * @return RowMeta
     */
    private RowMeta getRowMeta() {
        // A new RowMeta is built on every call, including inside the per-row loops, and its order
        // is fixed by getRowMetaField.
        List<Field> field = this.getRowMetaField();
        return new RowMeta(field.toArray(new Field[0]));
    }

    /**
     * Defines the column order for every Object[] this class builds; adding or moving a field
     * changes the indexes returned by getListFieldIndex and getFieldIndex.
     */
    private List<Field> getRowMetaField() {
        List<Field> field = new ArrayList<>();
        field.add(new Field("planedbillid", DataType.LongType));
        field.add(new Field("accountorgnum", DataType.LongType));
        field.add(new Field("manuorgnum", DataType.LongType));
        field.add(new Field("costcenternum", DataType.LongType));
        field.add(new Field("costobjectnum", DataType.LongType));
        field.add(new Field("matnum", DataType.LongType));
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("baseunit", DataType.LongType));
        field.add(new Field("plannum", DataType.StringType));
        field.add(new Field("planqty", DataType.BigDecimalType));
        field.add(new Field("totalinqty", DataType.BigDecimalType));
        field.add(new Field("wipqty", DataType.BigDecimalType));
        field.add(new Field("closeingstatuses", DataType.StringType));
        field.add(new Field("planneddates", DataType.DateType));
        field.add(new Field("factneddates", DataType.DateType));
        return field;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Columns keyed accountorgnum or accountorgname are frozen; every column is cast to
        // ReportColumn, so any other subtype would fail here.
        List<String> freezeFields = Arrays.asList("accountorgnum", "accountorgname");// 冻结列

        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn)column;
            String key = reportColumn.getFieldKey();
            if (freezeFields.contains(key)) {
                reportColumn.setFreeze(true);
            }
        }
        return columns;
    }
}
