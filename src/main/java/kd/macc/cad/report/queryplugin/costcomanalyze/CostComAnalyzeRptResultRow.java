/*
 * Post-processes the cost composition analysis DataSet: it drops rows without a positive measure,
 * then sorts the rest in one of two column orders chosen by the param's onlyShowGroup flag.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import kd.bos.algo.DataSet;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;

public class CostComAnalyzeRptResultRow implements IDataTransform{
	private CostComAnalyzeRptParam costComAnalyzeRptParam;
	
	public CostComAnalyzeRptResultRow(CostComAnalyzeRptParam costComAnalyzeRptParam, ReportDataCtx ctx) {
		super();
		this.costComAnalyzeRptParam = costComAnalyzeRptParam;
	}		
	
	@Override
	public DataSet doTransform(DataSet dataSet) {

		// A row stays when any listed price, quantity or amount is greater than zero; rows with
		// none positive are dropped.
		String filterData="stdprice>0 or cursumqty>0 or curamt>0 or presumqty>0 or preamt >0 or preyearsumqty>0 or preyearamt>0 "
				+ "or curyearallsumqty>0 or curyearallamt >0 or preyearallamt>0 or preyearallamt>0";

		DataSet orderDataSet=dataSet.filter(filterData);
		// Unboxed here, so onlyShowGroup must be set; true sorts without the sub-material columns.
		if (costComAnalyzeRptParam.isOnlyShowGroup()) {
			orderDataSet = orderDataSet.orderBy(
					new String[] { "material desc", "auxpty", "configuredcode", "tracknumber", "datatype", "elementname", "subelementname" });
		} else {
			orderDataSet = orderDataSet.orderBy(new String[] { "material desc", "auxpty", "configuredcode", "tracknumber",
					"datatype","submaterial desc", "subauxpty", "subconfiguredcode", "subtracknumber", "elementname", "subelementname" });
		}
		return orderDataSet;
	} 

}
