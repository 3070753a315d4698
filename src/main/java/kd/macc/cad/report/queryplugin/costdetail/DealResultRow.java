/*
 * Orders the final report rows by period, then by cost object and cost center in descending order
 * when their name columns are shown, and last by the orderby key.
 */
package kd.macc.cad.report.queryplugin.costdetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class DealResultRow implements IDataTransform {

    private ReportDataCtx ctx;

    public DealResultRow(ReportDataCtx ctx) {
        this.ctx = ctx;
    }

    @Override
    public DataSet doTransform(DataSet srcData) {
        Set<String> showKeyCols = ctx.getShowKeyCols();
        List<String> orderByField = new ArrayList<String>(10);
        orderByField.add("period");
        // Cost object and cost center are sorted only when shown, which matches the id columns
        // that configKeyCols adds for those name columns.
        if (showKeyCols.contains("costobjectname")) {
            orderByField.add("costobject desc");
        }
        if (showKeyCols.contains("costcentername")) {
            orderByField.add("costcenter desc");
        }
        orderByField.add("orderby");
        return srcData.orderBy(orderByField.toArray(new String[0]));
    }
}
