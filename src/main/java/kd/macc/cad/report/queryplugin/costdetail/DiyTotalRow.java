/*
 * Adds total rows to the grouped report data. The incoming rows are first written out and re-read
 * through the current job so the same rows can feed several groupings. Period totals are always
 * built, cost center totals only when costcentername is shown, and cost object totals only when
 * costobjectname is shown. Every total set built is unioned back onto the detail rows.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public class DiyTotalRow implements IDataXTransform {

    private CostDetailRptParam costDetailRptParam;

    private ReportDataCtx ctx;

    /**
     * Cost center totals group by period and cost center, and also by cost object when cost object
     * names are shown.
     */
    private static final String[] costCenterFields = {"period", "costcenter"};
    private static final String[] costCenterAndObjectFields = {"period", "costobject", "costcenter"};

    public DiyTotalRow(CostDetailRptParam costDetailRptParam, ReportDataCtx ctx) {
        this.costDetailRptParam = costDetailRptParam;
        this.ctx = ctx;
    }

    @Override
    public DataSetX doTransform(DataSetX srcData) {

        JobSession currentJob = ctx.getCurrentJob();
        DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
        String resultId = dataSetOutput.getId();
        srcData.output(dataSetOutput);
        try {
            // Committing runs the job so the written rows can be read back; it waits up to 60
            // minutes, and timeout exceptions pass to the caller.
            currentJob.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        DataSet resultDs = currentJob.readDataSet(resultId);
        Input resultDsInput = new DataSetInput(resultDs);
        srcData = currentJob.fromInput(resultDsInput);

        Set<String> showKeyCols = ctx.getShowKeyCols();
        DataSetX costCenterTotalDataSetX = null;
        DataSetX costObjectTotalDataSetX = null;

        if (showKeyCols.contains("costcentername")) {
            if (showKeyCols.contains("costobjectname")) {
                costCenterTotalDataSetX = srcData.groupBy(costCenterAndObjectFields).reduceGroup(new CostCenterTotalFunction(costDetailRptParam, ctx));
            } else {
                costCenterTotalDataSetX = srcData.groupBy(costCenterFields).reduceGroup(new CostCenterTotalFunction(costDetailRptParam, ctx));
            }
        }

        if (showKeyCols.contains("costobjectname")) {
            costObjectTotalDataSetX = srcData.groupBy(new String[]{"period","costobject"}).reduceGroup(new CostObjectTotalFunction(costDetailRptParam));
        }

        // Example: detail rows for two periods yield two period total rows, however many cost
        // objects or cost centers they cover.
        DataSetX periodTotalDataSetX = srcData.groupBy(new String[]{"period"}).reduceGroup(new PeriodTotalFunction(costDetailRptParam));

        // The unions use the same show-key checks as the groupings, so a total set that stayed
        // null is never unioned.
        srcData = srcData.union(periodTotalDataSetX);

        if (showKeyCols.contains("costcentername")) {
            srcData = srcData.union(costCenterTotalDataSetX);
        }
        if (showKeyCols.contains("costobjectname")) {
            srcData = srcData.union(costObjectTotalDataSetX);
        }
        return srcData;
    }
}
