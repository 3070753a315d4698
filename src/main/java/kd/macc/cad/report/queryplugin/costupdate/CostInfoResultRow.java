/*
 * Narrows the cost info report's rows by the options in CostInfoRptParam. With show-last on, each
 * group of target cost type, material, configured code, track number and auxiliary property keeps
 * only its latest-effect-time rows. Then, when update ids exist, it keeps only rows from the
 * group's most recently updated bill. Next, line type '0' rows are dropped unless details are
 * shown, and the difference option keeps rows with a nonzero diffprice or another line type.
 */
package kd.macc.cad.report.queryplugin.costupdate;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.macc.cad.common.constants.CostInfoRptParam;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本信息查询报表数据处理
 *
 */
public class CostInfoResultRow implements IDataTransform
{
    private CostInfoRptParam param;
    
    public CostInfoResultRow(CostInfoRptParam param) {
        this.param = param;
    }
    @Override
    public DataSet doTransform(DataSet srcData) {
        
        if(param.isShowLast())
        {
        	// copy() gives the aggregation its own data set, so srcData is still usable for the
        	// join below.
        	DataSet dateDataSet = srcData.copy().groupBy(new String[] {
    				"targetcosttype", "material", "configuredcode", "tracknumber", "auxpty"}).max("effecttime", "maxeffecttime").finish();
    		// Each row gains its group's maxeffecttime. If one key has rows effective on 1 Jan and
    		// 1 Mar, both get 1 Mar, and the next filter keeps only the 1 Mar row, or every row
    		// tied at the maximum.
    		srcData = srcData.join(dateDataSet).on("targetcosttype", "targetcosttype").on("material", "material").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber").on("auxpty", "auxpty").select(srcData.getRowMeta().getFieldNames(),new String[]{"maxeffecttime"}).finish();
    		srcData = srcData.filter("effecttime=maxeffecttime");
        	
        	
        	Map<String, Long> updateIds = param.getUpdateIds();
        	if(!CadEmptyUtils.isEmpty(updateIds)) {
        		QFilter idQFilter = new QFilter("id", "in", updateIds.values());
        		DataSet costUpdateDs = QueryServiceHelper.queryDataSet("getcostupdatenew", "cad_costupdatenew", "id,updatetime", idQFilter.toArray(), null);
        		// A left join, so rows whose updatebillno is not among the queried bill ids stay,
        		// with a null updatetime.
        		srcData = srcData.leftJoin(costUpdateDs).on("updatebillno", "id")
				.select(srcData.getRowMeta().getFieldNames(), new String[] { "updatetime" }).finish();
        		
        		
        		// The same max-and-filter pattern, now on update time, runs over only the rows
        		// that survived the effect-time filter.
        		DataSet createDateSet = srcData.copy().groupBy(new String[] {
        				"targetcosttype", "material", "configuredcode", "tracknumber", "auxpty"}).max("updatetime", "maxupdatetime").finish();
        		srcData = srcData.join(createDateSet).on("targetcosttype", "targetcosttype").on("material", "material").on("configuredcode", "configuredcode").on("tracknumber", "tracknumber").on("auxpty", "auxpty").select(srcData.getRowMeta().getFieldNames(),new String[]{"maxupdatetime"}).finish();
        		srcData = srcData.filter("updatetime=maxupdatetime");
        	}
        }
        
        if(!param.isShowDetail())
        {
            srcData = srcData.filter("linetype != '0'");
        }
        
        if(param.getIsShowDiff())
        {
            srcData = srcData.filter("diffprice != 0 or linetype != '0'");
        }
        return srcData;
    }
}
