/*
 * Prepares the unioned report rows for display grouping. When auxpty is a shown key, it
 * materializes the rows through the current job and gathers the distinct non-empty cost object
 * ids. It then loads each cost object's auxpty from cad_costobject and replaces the row's auxpty
 * through a left join on costobject. In every case the rows are then grouped by all shown key
 * columns and reduced with CostDetailRptGroupFunction.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class HandleRow implements IDataXTransform {

    private ReportDataCtx ctx;

    public HandleRow(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        Set<String> showKeys = ctx.getShowKeyCols();
        if (showKeys.contains("auxpty")) {

            JobSession currentJob = ctx.getCurrentJob();
            DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
            String resultId = dataSetOutput.getId();
            srcData.output(dataSetOutput);
            try {
                currentJob.commit(60, TimeUnit.MINUTES);
            } catch (CommitTimeoutException | RunningTimeoutException e) {
                throw e;
            }
            DataSet resultDs = currentJob.readDataSet(resultId);

            // A copy is scanned so that resultDs itself stays unread for the rebuild below.
            DataSet copy = resultDs.copy();
            Set<Long> costObjectIds = new HashSet<>(16);
            while (copy.hasNext()) {
                Row next = copy.next();
                // Rows with an empty cost object are skipped, and the set drops duplicates, so
                // each cost object id appears once in the query.
                if (CadEmptyUtils.isEmpty(next.getLong("costobject"))) {
                    continue;
                }
                costObjectIds.add(next.getLong("costobject"));
            }

            DataSetX costObjectDataSetX = getCostObjectDataSetX(costObjectIds);
            Input resultDsInput = new DataSetInput(resultDs);
            srcData = currentJob.fromInput(resultDsInput);
            // auxpty is dropped first and selected only from the join, which avoids two columns of
            // that name; under left-join rules, rows whose cost object is not found get a null
            // auxpty.
            srcData = srcData.removeFields(new String[]{"auxpty"});
            String[] fieldNames = srcData.getRowMeta().getFieldNames();
            srcData = srcData.leftJoin(costObjectDataSetX)
                    .on("costobject", "id")
                    .select(fieldNames, new String[]{"auxpty"});
        }

        // These keys include the id columns that configKeyCols added, such as costobject and
        // material when auxpty is shown.
        Set<String> groupCols = ctx.getShowKeyCols();
        DataSetX stdDataSetX = srcData.groupBy(groupCols.toArray(new String[0]))
                .reduceGroup(new CostDetailRptGroupFunction());
        return stdDataSetX;
    }

    private DataSetX getCostObjectDataSetX(Set<Long> costObjectIds) {
        String algoKey = this.getClass().getName() + "getCostObjectDataSetX";
        String entityName = "cad_costobject";
        String selectFields = "id,auxpty";
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("id", "in", costObjectIds));
        // Only id and auxpty are read, limited to the collected cost object ids.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters.toArray(new QFilter[0]), null);
        DataSetX dataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
        return dataSetX;
    }
}
