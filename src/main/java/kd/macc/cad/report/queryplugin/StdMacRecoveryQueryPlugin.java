/*
 * Reuses the standard MAC report queries of StandardMacQueryRptQueryPlugin but fixes the cost
 * composition list for both the analog and the audit query.
 */
package kd.macc.cad.report.queryplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.constants.StandardMacRptParam;

public class StdMacRecoveryQueryPlugin extends StandardMacQueryRptQueryPlugin {

    @Override
    protected DataSet queryAnalogDataSet(List<QFilter> params, List<QFilter> traParams, List<QFilter> outPutParams,
                                         StandardMacRptParam macRptParam, List<String> costCompositionList) {
        // The caller's costCompositionList is ignored; both overrides always pass the codes "2"
        // and "3" to the parent and leave the other arguments unchanged.
        return super.queryAnalogDataSet(params, traParams, outPutParams, macRptParam, Arrays.asList(new String[]{"2", "3"}));
    }

    @Override
    protected DataSet queryAuditDataSet(List<QFilter> params, List<QFilter> traParams, List<QFilter> outPutParams,
                                        StandardMacRptParam macRptParam, List<String> costCompositionList) {
        return super.queryAuditDataSet(params, traParams, outPutParams, macRptParam, Arrays.asList(new String[]{"2", "3"}));
    }
}
