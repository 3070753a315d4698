/*
 * Adds subtotal rows to the standard cost layered report inside a distributed job, and attaches
 * material-group data when subtotals are not shown. doTransform commits the job so the incoming
 * rows become a readable result. It scans them once to collect first-level cost-object keys,
 * keycols, material ids and price ids, then rebuilds the dataset from that result. Depending on
 * report options it joins supplier price entries, regroups rows without work centres, and builds
 * subtotal rows through getSmallHandData. It then either adds those subtotals or joins material
 * groups before merging them. The final rows are sorted by material number, material, keycol, aux
 * property and orderby.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.algox.utils.DatSetXUtils;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 标准成本分层列表增行（小计、物料组）处理
 */
public class DiyTotalRow implements IDataXTransform {
	private final Log logger = LogFactory.getLog(DiyTotalRow.class);
	private StdCostLevelRptParam stdCostLevelRptParam;
	private ReportDataCtx ctx;
	/**
	 * Starts as the simulated result entity; getSmallHandData overwrites it with the effective
	 * result entity for non-simulated queries, and the new value stays on the instance for later
	 * calls.
	 */
	private String entityName = "cad_calcsimulationresult";
	/**
	 * Grouping keys for non-simulated subtotal source rows before the maximum-effective-date
	 * reduction.
	 */
	private String[] groupFields = { "costtype", "material", "keycol", "auxpty" };
	/**
	 * Material-group columns taken from the group join; getLeftSelectFileName strips them from the
	 * left side so the joined output has no duplicate names.
	 */
	private String[] rightFileNames = { "group", "materialgroupnumber", "groupname" };
	
	/**
	 * Detail columns removed from the shown key columns when rows are summed by group, so lines
	 * that differ only in these columns collapse into one stdprice total.
	 */
	private Set<String> groupHideProps = Sets.newHashSet(new String[] { "submatname", "submatnum", "submatversion",
			"subauxpty", "submaterial", "submaterialname","resource", "unit", "submatunit","levelmatver", "levelauxpty", "levelmat","qtyprecision","calcbasis",
			"resourcenum","resourcename","qty","price","submaterialnum","submaterialname","path","effectdate","expdate","suppliername","supplier","quotaratio","unitprice","calcdate","subkeycol","processroute","processroutenum","processroutename",
			"processseq","operationno","bom","bomnum","operation","operationnum","operationdesc","workcenter","workcenternum"});
	
	
	public DiyTotalRow(StdCostLevelRptParam stdCostLevelRptParam,ReportDataCtx ctx) {
		this.stdCostLevelRptParam = stdCostLevelRptParam;
		this.ctx = ctx;
	}

	/**
	 * Takes the report's distributed rows and returns them with subtotal rows, plus supplier,
	 * regrouping and material-group handling as the parameters require; the job is committed first
	 * because the rows must be scanned locally to build the filters used later.
	 */
	public DataSetX doTransform(DataSetX srcData) {
		// 成本核算类型
		String queryType = stdCostLevelRptParam.getQueryType();
		boolean isSimulated = CostTypePtyEnum.SIMULATED.getValue().equals(queryType);
		JobSession currentJob = this.ctx.getCurrentJob();
		// The output id is captured before output so the committed result can be read back by id
		// after the commit.
		DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
		String resultId = dataSetOutput.getId();
		srcData.output(dataSetOutput);
		try {
			// Blocks for up to 60 minutes; a commit or running timeout is rethrown unchanged, so
			// no partial result is returned.
			currentJob.commit(60L, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}
		DataSet resultDs = currentJob.readDataSet(resultId);
		// The scan below iterates a copy, so resultDs stays unread and can be wrapped again as the
		// job input further down.
		DataSet copy = resultDs.copy();
		HashSet<String> matKeyStrSet = new HashSet<String>(16);//一级材料 material@keycol@auxpty
		Set<Long> priceids = new HashSet<Long>(16);
		StringBuilder keyBuilder = new StringBuilder();
		HashSet<String> keycols = new HashSet<String>(16);
		HashSet<Long> groupMatId = new HashSet<Long>(16);
		while (copy.hasNext()) {
			Row next = copy.next();
			Integer level = next.getInteger("level");
			Long submaterial = next.getLong("submaterial");
			// Rows without a level are only logged with their path; they add no key but their
			// submaterial and priceid are still collected.
			if(level == null){
				this.logger.info("DiyTotalRow 树path："+next.getString("path"));
			}
			if(level != null && level == 1){//第1层资源
				Long material = next.getLong("material");
				String keyCol = next.getString("keycol");
				Long auxpty = next.getLong("auxpty");
				// Key format material@keycol@auxpty, e.g. material 100, keycol "k1", auxpty 0
				// gives "100@k1@0"; the shared builder is cleared right after use so the next key
				// does not append to it.
				String key = keyBuilder.append(material).append("@").append(keyCol).append("@").append(auxpty).toString();
				String srctype = next.getString("srctype");
				// Only source types A and B contribute keycols, and those keycols alone select
				// which calculation results the subtotal query reads.
				if("A".equals(srctype) || "B".equals(srctype))
					keycols.add(keyCol);
				matKeyStrSet.add(key);
				keyBuilder.setLength(0);
				groupMatId.add(material);
			}
			// Submaterials are collected with first-level materials so the material-group lookup
			// covers every material that can appear on a row.
			if(!CadEmptyUtils.isEmpty(submaterial)){
				groupMatId.add(submaterial);
			}
			//是模拟
			if(isSimulated && !CadEmptyUtils.isEmpty(next.getLong("priceid"))){
				priceids.add(next.getLong("priceid"));
			}
		}
		Input resultDsInput = new DataSetInput(resultDs);
		srcData = currentJob.fromInput(resultDsInput);
		// Every row starts with datadealtype 0; later reduce and map functions may change it, and
		// supplier-mode totals exclude rows where it is 1.
		srcData = srcData.addFields(new Field[] { new Field("datadealtype", DataType.IntegerType) },new Object[] { 0 });
		if(isSimulated && stdCostLevelRptParam.getShowSuppier()) {
			//供应商信息查询
			DataSetX supplierDataSetX = getSupplierDataSetX(priceids);
			// The old supplier columns are dropped so the joined supplier values replace them
			// instead of clashing by name.
			srcData = srcData.removeFields(new String[]{"supplier","suppliername","quotaratio","unitprice"});
			String[] fields = srcData.getRowMeta().getFieldNames();
			//关联供应商信息
			srcData = srcData.leftJoin(supplierDataSetX)
			.on("priceid", "id")
			.select(fields, new String[] { "supplier", "suppliername", "quotaratio","unitprice" })
			.addFields(new Field[] { new Field("suplierorder", DataType.StringType) }, new Object[] { "0" });
			//处理多供应商
			srcData = srcData.groupBy(fields)
			.reduceGroup(new SupplierDataDetalMap(srcData.getRowMeta(), stdCostLevelRptParam));
		}
		//不显示工作中心时按显示列重新汇总
		if( !stdCostLevelRptParam.getShowWorkCenter()) {
			Set<String> showKeyCols = ctx.getShowKeyCols();
			//priceid和price不参与分组
			showKeyCols.remove("priceid");
			showKeyCols.remove("price");
			if(isSimulated && stdCostLevelRptParam.getShowSuppier()) {
				// With suppliers shown, supplier order and datadealtype must stay keys or the
				// per-supplier rows would merge.
				showKeyCols.add("suplierorder");
				showKeyCols.add("datadealtype");
			}
			String[] keyCols = showKeyCols.toArray(new String[showKeyCols.size()]);
			srcData = srcData.groupBy(keyCols)
			.sum("baseqty")
			.sum("qty")
			.sum("stdprice")
			.addFields(new Field[] {
					new Field("priceid", DataType.LongType),
					new Field("price", DataType.BigDecimalType) }, new Object[] {0L, BigDecimal.ZERO});
			//处理datadealtype
			srcData = srcData.map(new WorkCenterDataDealFunction());
		}
		//小计数据
		DataSetX smallDataSetX = getSmallHandData(keycols,matKeyStrSet);
		
		if(isSimulated) {
			// In simulated mode, rows of source type D are totalled per cost object and merged
			// into the subtotal data.
			DataSetX outDataSetX = srcData.filter("srctype='D'");
			List<String> srcList = Arrays.asList(srcData.getRowMeta().getFieldNames());
			List<String> outList =  Arrays.asList(new String[]{ "srctype", "costtype", "material","materialnum","materialname","modelnum", "keycol", "auxpty", "configuredcode", "tracknumber", "projectnumber","lot" });
			//只取srcData中存在的字段
			List<String> fields = outList.stream().filter(s -> srcList.contains(s)).collect(Collectors.toList());
			DataSetX outSumDataSetX;
			//显示供应商时排除datadealtype为1的行
			if(isSimulated && stdCostLevelRptParam.getShowSuppier()) {
				outSumDataSetX = outDataSetX.filter("datadealtype != 1").groupBy(fields.toArray(new String[0])).sum("stdprice");
			}else {
				outSumDataSetX = outDataSetX.groupBy(fields.toArray(new String[0])).sum("stdprice");
			}
			smallDataSetX = DatSetXUtils.unionIfRowDiff(smallDataSetX, outSumDataSetX);
			// Keeps only the rows carrying the latest calcdate per material and keycol, e.g.
			// subtotal rows dated day 5 and day 7 for the same pair leave only the day-7 rows.
			DataSetX srcDataMax = smallDataSetX.groupBy(new String[]{"material","keycol"}).max("calcdate", "maxcalcdate");
			smallDataSetX = smallDataSetX.join(srcDataMax)
					.on("material", "material")
					.on("keycol", "keycol")
					.select(smallDataSetX.getRowMeta().getFieldNames(),new String[] {"maxcalcdate"})
					.filter("calcdate=maxcalcdate");
		}else {
			// In non-simulated mode, the rows totalled per cost object come from source type F.
			DataSetX outDataSetX = srcData.filter("srctype='F'");
			List<String> srcList = Arrays.asList(srcData.getRowMeta().getFieldNames());
			List<String> outList =  Arrays.asList(new String[]{ "srctype", "costtype", "material","materialnum","materialname","modelnum", "keycol", "auxpty", "configuredcode", "tracknumber", "projectnumber","lot" });
			//只取srcData中存在的字段
			List<String> fields = outList.stream().filter(s -> srcList.contains(s)).collect(Collectors.toList());
			DataSetX outSumDataSetX = outDataSetX.groupBy(fields.toArray(new String[0])).sum("stdprice");		
			smallDataSetX = DatSetXUtils.unionIfRowDiff(smallDataSetX, outSumDataSetX);
		}
		//小计行：orderby=0，currency=0，level=0
		smallDataSetX = smallDataSetX.addFields(
				new Field[] { new Field("orderby", DataType.StringType),new Field("currency", DataType.LongType), new Field("mylinetype", DataType.StringType),new Field("level", DataType.IntegerType) },
				new Object[] {"0", 0L,ResManager.loadKDString("小计", "DiyTotalRow_0", "macc-cad-report", new Object[0]),0});
		// Each material, keycol, aux property, BOM and process route group is reduced to its
		// subtotal lines, with matKeyStrSet telling the function which cost objects are
		// first-level.
		smallDataSetX = smallDataSetX.groupBy(new String[] {"material", "keycol", "auxpty", "bom","processroute"}).reduceGroup(new SmallDiyTotalFunction(stdCostLevelRptParam,true,matKeyStrSet));
		if(stdCostLevelRptParam.getShowsum()) {
			srcData = DatSetXUtils.addIfRowDiff(srcData, smallDataSetX);
		}else {
			//物料组信息
			Long materialGrpStd = stdCostLevelRptParam.getMaterialGrpStd() == null ? 0L: stdCostLevelRptParam.getMaterialGrpStd().getLong("id");
			List<Long> mulMaterialGroupIds = new ArrayList<>(10);
			//多物料组
			DynamicObjectCollection mulMaterialGroups = stdCostLevelRptParam.getMulMaterialGroups();
			if(!CadEmptyUtils.isEmpty(mulMaterialGroups)) {
				mulMaterialGroups.forEach(materialGroup -> mulMaterialGroupIds.add(materialGroup.getDynamicObject("fbasedataid").getLong("id")));
			}
			 // Group detail rows are limited to the chosen standard and to materials collected
			 // during the scan; when several groups are selected, their long numbers narrow the
			 // groups further.
			 QFilter filter =  new QFilter("standard", "=", materialGrpStd);
			 filter.and(new QFilter("material","in",groupMatId));
			 if(!CadEmptyUtils.isEmpty(mulMaterialGroupIds)) {
				 DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup","longnumber",new QFilter[]{new QFilter("id","in",mulMaterialGroupIds)});
				 filter.and(MaterialGroupHelper.getGroupFilter(materialgroup, true, "group.longnumber"));
			 }
			 //物料与物料组关系
			 OrmInput materialgroup = new OrmInput(HandleRow.class.getName(),"bd_materialgroupdetail","group,group.number as materialgroupnumber,group.name as groupname,material,material.number as materialnumber,material.materialtype as materialtype",filter.toArray());
			DataSetX materialGroupDataSetX = this.ctx.getCurrentJob().fromInput(materialgroup);
		    List<String> leftSelectFileList = getLeftSelectFileName(srcData.getRowMeta().getFieldNames(),rightFileNames);
			// The two filters split rows into complementary sets: non-first-level or submaterial
			// rows take their group from levelmat, and first-level rows without a submaterial take
			// it from the cost-object material.
			DataSetX matSrcData = srcData.filter("submaterial!=0 or level!=1");
			DataSetX firstResourceSrcData = srcData.filter("submaterial=0 and level=1");
			matSrcData = matSrcData.leftJoin(materialGroupDataSetX)
					.on("levelmat", "material").select(leftSelectFileList.toArray(new String[0]),rightFileNames);
			firstResourceSrcData = firstResourceSrcData.filter("level=1").leftJoin(materialGroupDataSetX)
					.on("material", "material").select(leftSelectFileList.toArray(new String[0]),rightFileNames);
			srcData =matSrcData.union(firstResourceSrcData);
			//按成本对象重新处理分组
			srcData = srcData.groupBy(new String[] { "material", "keycol", "auxpty"}).reduceGroup(new CalCostLevelGroupFunction(srcData.getRowMeta(), stdCostLevelRptParam));
			Set<Long> mulSubMaterialIds = stdCostLevelRptParam.getMulSubMaterialIds();
			if(!CadEmptyUtils.isEmpty(mulSubMaterialIds)) {
				// Builds a filter such as "submaterial in (11,12,)"; the trailing comma is cut
				// before the bracket, which is valid because this runs only for a non-empty set.
				keyBuilder = new StringBuilder("submaterial in (");
				for(Long matid:mulSubMaterialIds) {
					 keyBuilder.append(matid).append(",");
				}
				keyBuilder.setLength(keyBuilder.length() - 1);
   			    keyBuilder.append(")");
   			    // Only first-level rows are limited to the selected submaterials; deeper levels
   			    // pass through unchanged.
   			    DataSetX firstLevel = srcData.filter("level=1");
   			    firstLevel = firstLevel.filter(keyBuilder.toString());
   			    srcData = srcData.filter("level != 1");
   			    srcData = srcData.union(firstLevel);
			}
			//过滤掉无物料组的行
			if(Long.compare(materialGrpStd, 730148448254487552L) != 0 || !CadEmptyUtils.isEmpty(mulMaterialGroupIds)) {
				srcData = srcData.filter("group !=0 and group is not null");
			}
			if(stdCostLevelRptParam.getShowgroup()) {
				Set<String> groupKeys = ctx.getShowKeyCols();
				// The hidden columns are removed from the set that ctx returns before grouping, so
				// only the remaining shown columns define a group line.
				groupKeys.removeAll(groupHideProps);
				srcData = srcData.groupBy(groupKeys.toArray(new String[groupKeys.size()]))
				.sum("stdprice");		
			}
			srcData = DatSetXUtils.unionIfRowDiff(srcData, smallDataSetX);
		}
		
		// Sorting on orderby last places each cost object's subtotal, tagged "0", according to
		// that key within the object's rows.
		srcData = srcData.orderBy(new String[]{"materialnum", "material", "keycol", "auxpty", "orderby"});
		return srcData;
	}

	/**
	 * Looks up supplier entries for the collected price ids under the report's cost type, reading
	 * outsourcing and purchase prices. It also reads outsourced process prices when process info
	 * is shown, and returns one id-keyed dataset for the left join on priceid.
	 */
	private DataSetX getSupplierDataSetX(Set<Long> priceids) {
		List<QFilter> filters = new ArrayList<QFilter>(10);
		filters.add(new QFilter("id","in",priceids));
		filters.add(new QFilter("costtype","=",stdCostLevelRptParam.getCostTypeId()));
		//外协
		String queryOutFileds="id,outsupentry.supplier supplier,outsupentry.supplier.name suppliername,outsupentry.quotaratio quotaratio,outsupentry.unitprice unitprice";
		DataSet supplierDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#1", "cad_outsourceprice", queryOutFileds, filters.toArray(new QFilter[0]),null);
		//采购
		String queryFileds="id,pursupentry.supplier supplier,pursupentry.supplier.name suppliername,pursupentry.quotaratio quotaratio,pursupentry.unitprice unitprice";
		DataSet supplierBaseDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#2", "cad_purprices", queryFileds, filters.toArray(new QFilter[0]),null);
		//联合（外协+采购）并去除重复
		DataSet dataSet = DataSetUtils.union(supplierDataSet, supplierBaseDataSet).distinct().filter("supplier>0");
		if(stdCostLevelRptParam.getShowProcessInfo()) {
			//外包加工工序供应商
			String queryOutResFileds="id,ressupentry.supplier supplier,ressupentry.supplier.name suppliername,ressupentry.quotaratio quotaratio,ressupentry.unitprice unitprice";
			DataSet supplierOutResDataSet = QueryServiceHelper.queryDataSet("getSupplierDataSetX#3", "cad_resourceout", queryOutResFileds, filters.toArray(new QFilter[0]),null);
			//联合
			dataSet = DataSetUtils.union(dataSet, supplierOutResDataSet).distinct().filter("supplier>0");
		}
		DataSetX supplierDataSetX = ctx.getCurrentJob().fromInput(new DataSetInput(dataSet));
		
		return supplierDataSetX;
	}
	/**
	 * 查询小计数据
	 * @param keycols 第1层资源的keycol
	 * @param matKeyStrSet key:物料、keycol和辅助属性，格式“material@keycol@auxpty“
	 */
	private DataSetX getSmallHandData(Set<String> keycols, HashSet<String> matKeyStrSet){
		// Reads the first-level calculation results used as subtotal source rows; simulated
		// queries carry calcdate, and others carry effective and expiry dates.
		String queryType = this.stdCostLevelRptParam.getQueryType();
		String effectFileName =",calcdate";
		QFilter costTypeQf = new QFilter("costtype", "=", this.stdCostLevelRptParam.getCostTypeId());
		if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
			entityName = "cad_calceffectiveresult";
			effectFileName =",effectdate,expdate";
			if (queryType != null) {
				// Period mode keeps results whose validity overlaps the period, e.g. effective day
				// 3 and expiring day 20 match a period from day 10 to day 31; a null query type
				// applies no date condition.
				if ("period".equals(queryType)) {
					costTypeQf.and("effectdate", "<=", this.stdCostLevelRptParam.getQueryPeriodendDate());
					costTypeQf.and("expdate", ">=", this.stdCostLevelRptParam.getQueryPeriodBeginDate());
				} else {
					Date queryDate = this.stdCostLevelRptParam.getQueryDate();
					if (queryDate != null) {
						costTypeQf.and("effectdate", "<=", queryDate);
						// The upper bound is strict, so a result expiring exactly on the query
						// date is excluded.
						costTypeQf.and("expdate", ">", queryDate);
					}
				}
			}

		}
		// Only keycols from first-level A/B rows are queried; an empty set reaches the filter as
		// an empty in-list.
		QFilter matQf = new QFilter("keycol", "in", keycols);
		//主数据
		QFilter ismaindataQf = new QFilter("ismaindata", "=", 1);
		//分录数据类型
		QFilter datatypeQf = new QFilter("entryentity.datatype", "=", "1");
		
		OrmInput smallData = new OrmInput(DiyTotalRow.class.getName(), entityName,
			      "costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum,keycol,auxproperty as auxpty,bom,processroute,entryentity.qty as qty,entryentity.price as price,entryentity.stdprice as stdprice,configuredcode,tracknumber,project projectnumber,lot,entryentity.subkeycol as subkeycol" + 
			      	effectFileName, 
			      new QFilter[] { costTypeQf, matQf, ismaindataQf, datatypeQf });
			DataSetX smallDataDataSetX = ctx.getCurrentJob().fromInput(smallData);
			//非模拟时按最大生效日期取数
		if (!CostTypePtyEnum.SIMULATED.getValue().equals(queryType)) {
			// Non-simulated results are reduced per cost type, material, keycol and aux property
			// so that the function picks by maximum effective date.
			smallDataDataSetX = smallDataDataSetX.groupBy(groupFields).reduceGroup(new CalCostLevelMaxEffectdateFunction(smallDataDataSetX.getRowMeta(), stdCostLevelRptParam, matKeyStrSet));
		}
		// Top-level entries of tracking-route results from the layered drill-down are added to the
		// subtotal source.
		if(!CadEmptyUtils.isEmpty(this.stdCostLevelRptParam.getTrackIds())) {
			//分层联查的跟踪路线标准成本核算结果需要查询出来
			List<QFilter> filters = new ArrayList<QFilter>(10);
			filters.add(new QFilter("id","in",this.stdCostLevelRptParam.getTrackIds()));
			filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype","=","1"));
			filters.add(new QFilter("origentryentity.origentrylevel","=",0));
			String queryFileds="costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum,keycol,auxproperty as auxpty,bomid bom,processrouteid processroute,origentryentity.origsubentryentity.origqty as qty,origentryentity.origsubentryentity.origprice as price,origentryentity.origsubentryentity.origstdprice as stdprice,configuredcode,tracknumber,project as projectnumber,lot,origentryentity.origsubentryentity.origsubkeycol as subkeycol" + effectFileName;
		    DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]),null);
			DataSetX otherTrackDataSetX = this.ctx.getCurrentJob().fromInput(new DataSetInput(otherTrackDataSet));
			smallDataDataSetX = DataSetXHelper.union(smallDataDataSetX, otherTrackDataSetX);
		}
		//来源类型字段
		smallDataDataSetX = smallDataDataSetX.addFields(new Field[] {new Field("srctype", DataType.StringType)}, new Object[] {""});
		if(!CadEmptyUtils.isEmpty(this.stdCostLevelRptParam.getSrcTrackIds())) {
			//跟踪路线汇总联查的跟踪路线标准成本核算结果需要查询出来
			List<QFilter> filters = new ArrayList<QFilter>(10);
			filters.add(new QFilter("id","in",this.stdCostLevelRptParam.getSrcTrackIds()));
			filters.add(new QFilter("origentryentity.origsubentryentity.origdatatype","=","1"));
			filters.add(new QFilter("origentryentity.origentrylevel","=",0));
			//增加标识,来源信息(跟踪路线汇总联查)
			String queryFileds="'S' as srctype,costtype,material,material.number as materialnum,material.name as materialname,material.modelnum as modelnum,keycol,auxproperty as auxpty,bomid bom,processrouteid processroute,origentryentity.origsubentryentity.origqty as qty,origentryentity.origsubentryentity.origprice as price,origentryentity.origsubentryentity.origstdprice as stdprice,configuredcode,tracknumber,project as projectnumber,lot,origentryentity.origsubentryentity.origsubkeycol as subkeycol" + effectFileName;
		    DataSet otherTrackDataSet = QueryServiceHelper.queryDataSet("getOtherTrackDataSetX", "cad_trackstdcalcresult", queryFileds, filters.toArray(new QFilter[0]),null);
			DataSetX otherTrackDataSetX = this.ctx.getCurrentJob().fromInput(new DataSetInput(otherTrackDataSet));
			smallDataDataSetX = DataSetXHelper.union(otherTrackDataSetX, smallDataDataSetX);
		}
		return smallDataDataSetX;
	}
	/**
	 * Returns the left field names that are absent from the right names, in their original order,
	 * e.g. left [material, group, qty] gives [material, qty].
	 */
	private  List<String> getLeftSelectFileName(String[] leftFieldNames, String[] rightFileNames) {
		Boolean containFlag = false;
		ArrayList<String> selectFileNameList = new ArrayList<>();
		for (String leftFieldName : leftFieldNames) {
			containFlag = false;
			for (String rightFileName : rightFileNames) {
				if (rightFileName.equals(leftFieldName)) {
					containFlag = true;
					break;
				}
			}

			if (!containFlag.booleanValue()){
				selectFileNameList.add(leftFieldName);
			}
		}
		return selectFileNameList;
	}	
	
}
