/*
 * Sorts the final report rows. The DIRECT calc method adds planperiodnumber after the plan year,
 * and every other method, including null, uses the summary order without it.
 */
package kd.macc.cad.report.queryplugin.planresourceratecal;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class PlanResourceResultRow implements IDataTransform {

    private static final String[] ORDER_DIRECT = new String[] {"planperiodyear", "planperiodnumber", "manuorg", "costcenter", "element", "subelement", "resource"};
    private static final String[] ORDER_SUMMARY = new String[] {"planperiodyear", "manuorg", "costcenter", "element", "subelement", "resource"};
    /**
     * 资源分配标准率计算参数
     */
    private PlanResourceRateCalRptParam reportParam;

    public PlanResourceResultRow(PlanResourceRateCalRptParam calcResultParam) {
        this.reportParam = calcResultParam;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {

        // Calling equals on the literal keeps a null calcMethod from throwing; null falls through
        // to the summary order.
        if("DIRECT".equals(this.reportParam.getCalcMethod())) {
            return srcData.orderBy(ORDER_DIRECT);
        } else {
            return srcData.orderBy(ORDER_SUMMARY);
        }

    }

}
