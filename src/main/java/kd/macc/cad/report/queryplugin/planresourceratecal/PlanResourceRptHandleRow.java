/*
 * Compares planned resource rates with actual rates per manufacturing org, cost center, element,
 * subelement and resource, and adds a difference and a percentage difference. The source rows are
 * materialized once, then split into plan rows (positive planperiod) and actual rows (positive
 * period). Plan rows are expanded to single resources through their plan rate record's
 * multi-resource entries. Actual rows are summed per cost driver, turned into amount/qty rates and
 * tied to resources through each cost driver's resource or resource-type settings. The calc method
 * sets the grain: DIRECT matches plan and actual by period number, any other value sums both sides
 * to the year, before a left join plus unmatched right-join rows feeds calcDiff.
 */
package kd.macc.cad.report.queryplugin.planresourceratecal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * Report data transform; every DataSetX here comes from the job session held by the report
 * context, so all steps run inside that one job.
 */
public class PlanResourceRptHandleRow implements IDataXTransform {
	private ReportDataCtx ctx;
	private PlanResourceRateCalRptParam reportParam;

	/**
	 * Plan-side columns kept after the join with the plan rate record; mulresource is still
	 * present, and the join appends resourceid.
	 */
	private static final String[] SELECTFIELD_HANDEL_RESOURCE = {"org", "costaccount", "planperiod", "planperiodyear",
			"planperiodnumber", "manuorg", "manuorgnumber", "manuorgname", "costcenter", "costcenternumber",
			"costcentername", "element", "elementnumber", "elementname", "subelement", "subelementnumber",
			"subelementname", "mulresource", "planrate", "amount", "qty"};
	/**
	 * The same columns without mulresource, with the per-entry resourceid renamed to resource, so
	 * each plan row carries one single resource.
	 */
	private static final String[] SELECTFIELD_HANDEL_RESOURCE_TRANSFORM = {"org", "costaccount", "planperiod",
			"planperiodyear", "planperiodnumber", "manuorg", "manuorgnumber", "manuorgname", "costcenter",
			"costcenternumber", "costcentername", "element", "elementnumber", "elementname", "subelement",
			"subelementnumber", "subelementname", "planrate", "amount", "qty", "resourceid resource"};

	/**
	 * Plan-side columns of the DIRECT left join, turning the "2"-suffixed plan names back into
	 * plain names; the planperiod columns and planrate have no suffix because the actual side has
	 * no columns of those names.
	 */
	private static final String[] SELECTFIELD_DIRECT = {"org2 org", "costaccount2 costaccount", "planperiod",
			"planperiodyear", "planperiodnumber", "manuorg2 manuorg", "manuorgnumber2 manuorgnumber",
			"manuorgname2 manuorgname", "costcenter2 costcenter", "costcenternumber2 costcenternumber",
			"costcentername2 costcentername", "element2 element", "elementnumber2 elementnumber",
			"elementname2 elementname", "subelement2 subelement", "subelementnumber2 subelementnumber",
			"subelementname2 subelementname", "resource2 resource", "resourcenumber2 resourcenumber",
			"resourcename2 resourcename", "planrate"};
	/**
	 * Plan and actual period columns copied into the DIRECT join output; the left array feeds the
	 * right-join select and the right array feeds the left-join select.
	 */
	private static final String[] LEFTFIELD_DIRECT = {"planperiod", "planperiodyear", "planperiodnumber", "planrate"};
	private static final String[] RIGHTFIELD_DIRECT = {"period", "periodyear", "periodnumber", "rate"};

	/**
	 * Year-level version of the DIRECT list, without planperiod or planperiodnumber, because the
	 * summary plan side is grouped by year only.
	 */
	private static final String[] SELECTFIELD_SUMMARY = {"org2 org", "costaccount2 costaccount", "planperiodyear",
			"manuorg2 manuorg", "manuorgnumber2 manuorgnumber", "manuorgname2 manuorgname", "costcenter2 costcenter",
			"costcenternumber2 costcenternumber", "costcentername2 costcentername", "element2 element",
			"elementnumber2 elementnumber", "elementname2 elementname", "subelement2 subelement",
			"subelementnumber2 subelementnumber", "subelementname2 subelementname", "resource2 resource",
			"resourcenumber2 resourcenumber", "resourcename2 resourcename", "planrate"};
	/**
	 * Year-level versions of the two arrays above.
	 */
	private static final String[] LEFTFIELD_SUMMARY = {"planperiodyear", "planrate"};
	private static final String[] RIGHTFIELD_SUMMARY = {"periodyear", "rate"};

	private static final String[] SELECTFIELD_DIRECT_ACT = {"org", "costaccount", "period", "periodyear", "periodnumber",
			"manuorg", "manuorgnumber", "manuorgname", "costcenter", "costcenternumber", "costcentername", "element",
			"elementnumber", "elementname", "subelement", "subelementnumber", "subelementname", "resource",
			"resourcenumber", "resourcename", "rate"};

	private static final String[] SELECTFIELD_SUMMARY_ACT = {"org", "costaccount", "periodyear", "manuorg",
			"manuorgnumber", "manuorgname", "costcenter", "costcenternumber", "costcentername", "element",
			"elementnumber", "elementname", "subelement", "subelementnumber", "subelementname", "resource",
			"resourcenumber", "resourcename", "rate"};

	/**
	 * Renames the plan dimensions with a "2" suffix so they don't clash with the actual columns of
	 * the same name in the join; the on() keys in joinData use these suffixed names.
	 */
	private static final String[] SELECTFIELD_DIRECT_PLAN = {"org org2", "costaccount costaccount2", "planperiod",
			"planperiodyear", "planperiodnumber", "manuorg manuorg2", "manuorgnumber manuorgnumber2",
			"manuorgname manuorgname2", "costcenter costcenter2", "costcenternumber costcenternumber2",
			"costcentername costcentername2", "element element2", "elementnumber elementnumber2",
			"elementname elementname2", "subelement subelement2", "subelementnumber subelementnumber2",
			"subelementname subelementname2", "resource resource2", "resourcenumber resourcenumber2",
			"resourcename resourcename2", "planrate"};
	/**
	 * Summary version, applied after the plan side is grouped to the year; planrate here is the
	 * recomputed amount/qty rate.
	 */
	private static final String[] SELECTFIELD_SUMMARY_PLAN = {"org org2", "costaccount costaccount2", "planperiodyear",
			"manuorg manuorg2", "manuorgnumber manuorgnumber2", "manuorgname manuorgname2", "costcenter costcenter2",
			"costcenternumber costcenternumber2", "costcentername costcentername2", "element element2",
			"elementnumber elementnumber2", "elementname elementname2", "subelement subelement2",
			"subelementnumber subelementnumber2", "subelementname subelementname2", "resource resource2",
			"resourcenumber resourcenumber2", "resourcename resourcename2", "planrate"};

	public PlanResourceRptHandleRow(PlanResourceRateCalRptParam calcResultParam, ReportDataCtx ctx) {
		this.ctx = ctx;
		this.reportParam = calcResultParam;
	}

	/**
	 * The steps must run in this order: the resource mapping is committed before both branches
	 * read it, each branch is shaped by calc method before joinData, and calcDiff needs the joined
	 * planrate and rate columns.
	 */
	@Override
	public DataSetX doTransform(DataSetX srcData) {
		// 1.将多资源映射为resource字段值
		// 2.计算实际费用/数量和计划费用/数量的差异，和比率
		srcData = srcData.map(new MapFunction() {
			@Override
			public RowX map(RowX rowX) {
				// A non-empty mulresource replaces resource with its numeric value, so
				// getPlanData's join on resource hits the plan rate record id; Long.parseLong
				// throws NumberFormatException when the text is not a whole number.
				String mulResource = rowX.getString(this.sourceRowMeta.getFieldIndex("mulresource"));
				if (!StringUtils.isEmpty(mulResource)) {
					rowX.set(this.sourceRowMeta.getFieldIndex("resource"), Long.parseLong(mulResource));
				}
				return rowX;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return getSourceRowMeta();
			}
		});
		// Writing the mapped rows to an output and committing the job materializes them, so they
		// can be read back as a plain DataSet; the commit waits up to 60 minutes, and its timeout
		// exceptions are passed on unchanged.
		JobSession currentJob = this.ctx.getCurrentJob();
		DataSetOutput dataSetOutput = new DataSetOutput(srcData.getRowMeta());
		String resultId = dataSetOutput.getId();
		srcData.output(dataSetOutput);
		try {
			currentJob.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}
		
		DataSet resultDs = currentJob.readDataSet(resultId);
		// The plan branch reads a copy and the actual branch reads the original, so both can
		// consume the same result.
		DataSetX planDataSetX = getPlanData(resultDs.copy(), this.reportParam);
		DataSetX dataSetX = getActualData(resultDs, this.reportParam);
		
		planDataSetX = dealPlanDataSetX(planDataSetX);
		dataSetX = dealDataSetX(dataSetX);
		DataSetX finalDataSetX = joinData(planDataSetX, dataSetX);
		DataSetX result = calcDiff(finalDataSetX, this.reportParam);
		// Pads the result with fixed defaults: zero amount and qty, cost driver 0 and a
		// single-space mulresource; the summary branch also adds the plan and actual period and
		// period-number columns as 0, because its year-level grouping dropped them.
		if ("DIRECT".equals(this.reportParam.getCalcMethod())) {
			result = result.addFields(
					new Field[]{new Field("amount", DataType.BigDecimalType), new Field("qty", DataType.BigDecimalType),
							new Field("costdriver", DataType.LongType), new Field("mulresource", DataType.StringType)},
					new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, 0, " "});
		} else {
			result = result.addFields(new Field[]{new Field("amount", DataType.BigDecimalType),
					new Field("qty", DataType.BigDecimalType), new Field("costdriver", DataType.LongType),
					new Field("planperiod", DataType.LongType), new Field("planperiodnumber", DataType.LongType),
					new Field("period", DataType.LongType), new Field("periodnumber", DataType.LongType),
					new Field("mulresource", DataType.StringType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, 0, 0,
							0, 0, 0, " "});
		}
		
		return result;
	}

	/**
	 * Adds diff (default zero) and diffrate (default empty) and fills them row by row; diff is
	 * rate minus planrate when both are present.
	 */
	private DataSetX calcDiff(DataSetX finalDataSetX, PlanResourceRateCalRptParam reportParam) {
		return finalDataSetX//
				.addFields(new Field[]{new Field("diff", DataType.BigDecimalType), new Field("diffrate", DataType.StringType)},
						new Object[]{BigDecimal.ZERO, ""})
				.map(new MapFunction() {
					private static final long serialVersionUID = 7619786258948767554L;
					@Override
					public RowX map(RowX row) {
						// 计算差异/差异率
						BigDecimal planRate = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("planrate"));
						BigDecimal rate = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("rate"));
						if (planRate != null && rate != null) {
							BigDecimal diff = rate.subtract(planRate);
							row.set(this.sourceRowMeta.getFieldIndex("diff"), diff);//差异
							// diffrate needs both rates positive, which also keeps the divisor
							// non-zero. Example: planrate 2 and rate 2.5 give diff 0.5 and
							// diffrate 0.5*100/2 = "25.00%", rounded half-up to two decimals.
							if (planRate.compareTo(BigDecimal.ZERO) > 0 && rate.compareTo(BigDecimal.ZERO) > 0) {
							   BigDecimal diffRate=diff.multiply(new BigDecimal(100)).divide(planRate, 2, RoundingMode.HALF_UP);
							   row.set(this.sourceRowMeta.getFieldIndex("diffrate"), diffRate + "%");//差异率
							}
						}
						// Both years are overwritten from the report parameters, so actual-only
						// rows (no plan year) and unmatched plan rows (no actual year) still show
						// both.
						row.set(this.sourceRowMeta.getFieldIndex("planperiodyear"), reportParam.getPlanPeriodYear());
						row.set(this.sourceRowMeta.getFieldIndex("periodyear"), reportParam.getPeriodYear());
						// Period numbers are aligned only when the columns exist (a positive index
						// from getFieldIndex with false). A positive plan number is copied to
						// periodnumber first, then a positive periodnumber back to
						// planperiodnumber, so each side fills the other and the plan's number
						// wins. Example: an unmatched plan row for period 3 gets periodnumber 3;
						// an actual-only row for period 5 gets planperiodnumber 5.
						int planPeriodNumber = this.sourceRowMeta.getFieldIndex("planperiodnumber", false);
						if (planPeriodNumber > 0) {
							Integer planPeriodNumberValue = row
									.getInteger(this.sourceRowMeta.getFieldIndex("planperiodnumber"));
							if (planPeriodNumberValue != null && planPeriodNumberValue.intValue() > 0) {
								row.set(this.sourceRowMeta.getFieldIndex("periodnumber"), planPeriodNumberValue);
							}
						}
						int periodNumber = this.sourceRowMeta.getFieldIndex("periodnumber", false);
						if (periodNumber > 0) {
							Integer periodNumberValue = row
									.getInteger(this.sourceRowMeta.getFieldIndex("periodnumber"));
							if (periodNumberValue != null && periodNumberValue.intValue() > 0) {
								row.set(this.sourceRowMeta.getFieldIndex("planperiodnumber"), periodNumberValue);
							}
						}

						return row;
					}

					@Override
					public RowMeta getResultRowMeta() {
						return this.getSourceRowMeta();
					}
				});
	}

	/**
	 * The left join keeps every plan row with any matching actual columns, and the right join
	 * keeps only actual rows with no plan match (planrate is null), so a matched pair appears once
	 * in the union.
	 */
	private DataSetX joinData(DataSetX planDataSetX, DataSetX dataSetX) {
		DataSetX left;
		DataSetX right;
		// Neither join matches on org or cost account; rows pair by manufacturing org, cost
		// center, element, subelement and resource, and in DIRECT mode also by period number.
		String calcMethod = this.reportParam.getCalcMethod();

		if ("DIRECT".equals(calcMethod)) {
			// 逐期加，关联条件必须用 planperiodnumber
			left = planDataSetX.leftJoin(dataSetX).on("manuorg2", "manuorg").on("costcenter2", "costcenter")
					.on("planperiodnumber", "periodnumber")  
					.on("element2", "element").on("subelement2", "subelement")
					.on("resource2", "resource")//
					.select(SELECTFIELD_DIRECT, RIGHTFIELD_DIRECT);
			
			right = planDataSetX.rightJoin(dataSetX).on("manuorg2", "manuorg").on("costcenter2", "costcenter")
					.on("planperiodnumber", "periodnumber")
					.on("element2", "element").on("subelement2", "subelement")
					.on("resource2", "resource")//
					.select(LEFTFIELD_DIRECT, dataSetX.getRowMeta().getFieldNames()).filter("planrate is null");

		} else {
			// 汇总的，不按期间关联
			left = planDataSetX.leftJoin(dataSetX).on("manuorg2", "manuorg").on("costcenter2", "costcenter")
					.on("element2", "element").on("subelement2", "subelement").on("resource2", "resource")//
					.select(SELECTFIELD_SUMMARY, RIGHTFIELD_SUMMARY);

			right = planDataSetX.rightJoin(dataSetX).on("manuorg2", "manuorg").on("costcenter2", "costcenter")
					.on("element2", "element").on("subelement2", "subelement").on("resource2", "resource")//
					.select(LEFTFIELD_SUMMARY, dataSetX.getRowMeta().getFieldNames()).filter("planrate  is null");

		}
		return DataSetXHelper.union(left, right);
	}

	/**
	 * 将实际比率与成本动因对应的主资源关联
	 */
	private DataSetX dealDataSetX(DataSetX dataSetX) {
		// In DIRECT mode, rows of one period with the same cost driver and qty collapse into one,
		// summing amount while qty is counted once; rate is amount/qty to 10 decimals, and stays
		// zero when qty is zero.
		String calcMethod = this.reportParam.getCalcMethod();
		if ("DIRECT".equals(calcMethod)) {
			dataSetX = dataSetX//
					.groupBy(new String[]{"org", "costaccount", "period", "periodyear", "periodnumber", "manuorg",
							"manuorgnumber", "manuorgname", "costcenter", "costcenternumber", "costcentername",
							"element", "elementnumber", "elementname", "subelement", "subelementnumber",
							"subelementname", "costdriver", "qty"})
					.sum("amount")//
					.addFields(new Field[]{new Field("rate", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO})
					.map(new MapFunction() {
						@Override
						public RowX map(RowX row) {
							BigDecimal rate = BigDecimal.ZERO;
							BigDecimal amount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount"));
							BigDecimal qty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty"));
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								rate = amount.divide(qty, 10, RoundingMode.HALF_UP);
							}
							row.set(this.sourceRowMeta.getFieldIndex("rate"), rate);
							return row;

						}

						@Override
						public RowMeta getResultRowMeta() {
							return this.getSourceRowMeta();
						}
					});
			// Actual rows are keyed by cost driver, so resource columns come from the cost
			// driver's resources.
			dataSetX = matchResource(dataSetX);
		} else {
			// The summary path groups twice: first per period with qty as a key, so each period's
			// qty counts once, then across periods to the year, summing both. Example: in period
			// 1, rows of 30 and 20 share qty 100; period 2 has 40 with qty 80; this gives 50/100
			// and 40/80, then year amount 90, qty 180, rate 0.5.
			dataSetX = dataSetX//
					.groupBy(new String[]{"org", "costaccount", "period", "periodyear", "periodnumber", "manuorg",
							"manuorgnumber", "manuorgname", "costcenter", "costcenternumber", "costcentername",
							"element", "elementnumber", "elementname", "subelement", "subelementnumber",
							"subelementname", "costdriver", "qty"})
					.sum("amount");//
			dataSetX = dataSetX//
					.groupBy(new String[]{"org", "costaccount", "periodyear", "manuorg", "manuorgnumber", "manuorgname",
							"costcenter", "costcenternumber", "costcentername", "element", "elementnumber",
							"elementname", "subelement", "subelementnumber", "subelementname", "costdriver"})
					.sum("amount").sum("qty")
					.addFields(new Field[]{new Field("rate", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO})
					.map(new MapFunction() {
						@Override
						public RowX map(RowX row) {
							BigDecimal rate = BigDecimal.ZERO;
							BigDecimal amount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount"));
							BigDecimal qty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty"));
							if (qty.compareTo(BigDecimal.ZERO) != 0) {
								rate = amount.divide(qty, 10, RoundingMode.HALF_UP);
							}
							row.set(this.sourceRowMeta.getFieldIndex("rate"), rate);
							return row;

						}

						@Override
						public RowMeta getResultRowMeta() {
							return this.getSourceRowMeta();
						}
					});
			dataSetX = matchResource(dataSetX);

		}

		return dataSetX;
	}

	/**
	 * Joins actual rows to their cost driver's resources, keeping every actual column and adding
	 * resource, number and name; a cost driver with several resources gives one row per resource.
	 * The cost driver DataSet is lifted into the current job so it can join a DataSetX.
	 */
	private DataSetX matchResource(DataSetX dataSetX) {
		DataSet costDriverResDataSet = getCostDriverResDataSet();
		JobSession currentJob = this.ctx.getCurrentJob();
		Input resultDsInput = new DataSetInput(costDriverResDataSet);
		DataSetX costDriverResDataSetX = currentJob.fromInput(resultDsInput);
		dataSetX = dataSetX.join(costDriverResDataSetX).on("costdriver", "costdriver").select(
				dataSetX.getRowMeta().getFieldNames(), new String[]{
					"resource", "resourcenumber", "resourcename"});
		return dataSetX;
	}

	/**
	 * Builds cost-driver-to-resource rows from cost drivers that have status C, are enabled and
	 * are linked to resources. Drivers with matchpattern "resource" name their resources directly;
	 * drivers with "resourcetype" expand to every resource of the listed types.
	 */
	private DataSet getCostDriverResDataSet() {
		List<QFilter> filter = new ArrayList<QFilter>(10);
		filter.add(new QFilter("status", "=", "C"));
		filter.add(new QFilter("enable", "=", "1"));
		filter.add(new QFilter("islinkresource", "=", Boolean.TRUE));
		// One row per resource entry with its item class type, which the resource-type branch
		// matches on; the grouped copy gives one row per resource for the direct branch.
		DataSet resourceInfoWithDetailType = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
				"id as resourceid,number resourcenumber,name resourcename,resourcesentryentity.itemclasstype resourcetypeid", null,
				null);
		DataSet resourceInfo = resourceInfoWithDetailType.copy()
				.groupBy(new String[]{"resourceid", "resourcenumber", "resourcename"}).finish();
		QFilter resTypeFilter = new QFilter("matchpattern", "=", "resource");
		filter.add(resTypeFilter);
		DataSet resourceDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet", "cad_costdriver",
				"id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype", filter.toArray(new QFilter[0]),
				null);
		resourceDataSet = resourceDataSet.select("costdriver,matchpattern,resource,resourcetype");
		// The multi-valued resource field gives one row per selected resource; the join adds
		// number and name.
		resourceDataSet = resourceDataSet.join(resourceInfo).on("resource", "resourceid")
				.select(new String[]{"costdriver", "matchpattern", "resource", "resourcetype"},
						new String[]{"resourcenumber", "resourcename"})
				.finish();

		// The matchpattern condition is swapped rather than added, because both conditions on one
		// field would match nothing; the status, enable and link conditions carry over.
		filter.remove(resTypeFilter);
		resTypeFilter = new QFilter("matchpattern", "=", "resourcetype");
		filter.add(resTypeFilter);
		DataSet resourceTypeDataSet = QueryServiceHelper.queryDataSet(
				"kd.macc.cad.report.queryplugin.ActualRateRptQuery#getCostDriverDataSet", "cad_costdriver",
				"id as costdriver,matchpattern,resource.fbasedataid as resource,resourcetype", filter.toArray(new QFilter[0]),
				null);
		resourceTypeDataSet = resourceTypeDataSet.select("costdriver,matchpattern,resource,resourcetype");
		resourceTypeDataSet = dealMulSourceType(resourceTypeDataSet, resourceInfoWithDetailType);

		// Both branches end with the same six columns in the same order: costdriver, matchpattern,
		// resource, resourcetype, resourcenumber, resourcename.
		return resourceDataSet.union(resourceTypeDataSet);
	}
	
	/**
	 * 处理 ',A,E' 模式的多资源类型单据。
	 */
	private DataSet dealMulSourceType(DataSet resourceTypeDataSet, DataSet resourceInfo) {
		// Expands each resource-type cost driver into one row per listed type letter, then one row
		// per resource of that type. Positions 3 and 4 are resourcetype and the added
		// realresourcetype, so each copy gets its single letter and the combined label. Example:
		// ",A,E" loses its leading comma, splits into A and E, and gives two rows sharing the
		// label getResTypeName builds for both letters.
		List<Object[]> datasetlist = new ArrayList<>(10);
		// realresourcetype starts as a copy of resourcetype; the loop fills it with the label, and
		// the final select uses it as resourcetype.
		resourceTypeDataSet = resourceTypeDataSet.addField("resourcetype", "realresourcetype");
		RowMeta rowMeta = resourceTypeDataSet.getRowMeta();
		Field[] fields = rowMeta.getFields();
		for (Row row : resourceTypeDataSet) {
			String resourcetype = row.getString("resourcetype");// ',A,C'
			if (resourcetype.charAt(0) == ',') {
				resourcetype = resourcetype.substring(1);
			}
			String[] types = resourcetype.split(",");
			String realResourceType = getResTypeName(types);
			for (String str : types) {
				// Empty pieces, such as those left by two commas in a row, give no row.
				if (CadEmptyUtils.isEmpty(str)) {
					continue;
				}
				Object[] rowData = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					Object val = row.get(i);
					rowData[i] = val;
				}
				rowData[3] = str;
				rowData[4] = realResourceType;
				datasetlist.add(rowData);
			}
		}
		// The case maps each letter to the resource entity name that itemclasstype holds; letters
		// outside A–E give null, which the inner join cannot match.
		resourceTypeDataSet = Algo.create("resourcetype").createDataSet(datasetlist.iterator(), rowMeta).select(
				"costdriver,matchpattern,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,realresourcetype");
		resourceTypeDataSet = resourceTypeDataSet.join(resourceInfo, JoinType.INNER).on("resourcetype", "resourcetypeid")//
				.select(resourceTypeDataSet.getRowMeta().getFieldNames(),
						new String[]{"resourceid", "resourcenumber", "resourcename"})
				.finish();
		// Grouping removes duplicates, such as a resource with several entries of one type, then
		// renames resourceid and realresourcetype back to resource and resourcetype.
		resourceTypeDataSet = resourceTypeDataSet
				.groupBy(new String[]{"costdriver", "matchpattern", "resourceid", "realresourcetype", "resourcenumber",
						"resourcename"})
				.finish()//
				.select(
						"costdriver,matchpattern,resourceid resource,realresourcetype resourcetype,resourcenumber,resourcename");
		return resourceTypeDataSet;
	}

	/**
	 * Joins the localized names of the letters with full-width commas; each letter first appends a
	 * comma, and substring(1) drops the leading one. Example: A then E gives the
	 * equipment-resource name, one comma, then the manufacturing-personnel name. Letters outside
	 * A–E and empty pieces add only a comma.
	 */
	private String getResTypeName(String[] types) {
		StringBuilder realType = new StringBuilder();
		for (String str : types) {
			realType.append("，");
			switch (str) {
				case "A" :
					realType.append(ResManager.loadKDString("设备资源", "PlanResourceRptHandleRow_0", "macc-cad-report", new Object[0]));// 返回：设备资源
					break;
				case "B" :
					realType.append(ResManager.loadKDString("工具资源", "PlanResourceRptHandleRow_1", "macc-cad-report", new Object[0]));// 返回：工具资源
					break;
				case "C" :
					realType.append(ResManager.loadKDString("工装资源", "PlanResourceRptHandleRow_2", "macc-cad-report", new Object[0]));// 返回：工装资源
					break;
				case "D" :
					realType.append(ResManager.loadKDString("模具资源", "PlanResourceRptHandleRow_3", "macc-cad-report", new Object[0]));// 返回：模具资源
					break;
				case "E" :
					realType.append(ResManager.loadKDString("制造人员", "PlanResourceRptHandleRow_4", "macc-cad-report", new Object[0]));// 返回：制造人员
					break;
			}
		}
		return realType.substring(1);
	}

	/**
	 * DIRECT keeps plan rows per period and only renames them. Otherwise plan rows are grouped to
	 * the year per resource, and planrate is recomputed as summed amount over summed qty to 10
	 * decimals; it is zero when either sum is null or qty is zero. Example: 100/50 and 60/30 give
	 * 160/80 = 2.
	 */
	private DataSetX dealPlanDataSetX(DataSetX planDataSetX) {
		String calcMethod = this.reportParam.getCalcMethod();
		if ("DIRECT".equals(calcMethod)) {
			planDataSetX = planDataSetX.select(SELECTFIELD_DIRECT_PLAN);
		} else {
			planDataSetX = planDataSetX
					.groupBy(new String[]{"org", "costaccount", "planperiodyear", "manuorg", "manuorgnumber",
							"manuorgname", "costcenter", "costcenternumber", "costcentername", "element",
							"elementnumber", "elementname", "subelement", "subelementnumber", "subelementname",
							"resource", "resourcenumber", "resourcename"})//
					.sum("amount").sum("qty")//
					.addFields(new Field[]{new Field("planrate", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO})
					.map(new MapFunction() {

						@Override
						public RowX map(RowX row) {
							BigDecimal planRate = BigDecimal.ZERO;
							BigDecimal amount = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("amount"));
							BigDecimal qty = row.getBigDecimal(this.sourceRowMeta.getFieldIndex("qty"));
							if (amount != null && qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
								planRate = amount.divide(qty, 10, RoundingMode.HALF_UP);
							}
							row.set(this.sourceRowMeta.getFieldIndex("planrate"), planRate);
							return row;
						}

						@Override
						public RowMeta getResultRowMeta() {
							return this.getSourceRowMeta();
						}
					});
			planDataSetX = planDataSetX.select(SELECTFIELD_SUMMARY_PLAN);

		}
		return planDataSetX;
	}
	

	/**
	 * 查询计划数据
	 */
	private DataSetX getPlanData(DataSet srcData, PlanResourceRateCalRptParam reportParam) {
		// Keeps only rows with a positive planperiod, after the joins, and sets planperiodyear to
		// the report's plan year.
		JobSession currentJob = this.ctx.getCurrentJob();
		DataSet resourcePlanRateRes = QueryServiceHelper.queryDataSet("rprr", "cad_resourcplanrate",
				"id,mulresource.fbasedataid resourceid", null, null);
		// Joins on resource, which doTransform set from mulresource; a plan rate record with three
		// resource entries gives three rows.
		srcData = srcData.join(resourcePlanRateRes).on("resource", "id")
				.select(SELECTFIELD_HANDEL_RESOURCE, new String[]{"resourceid"}).finish();
		DataSet resourceInfo = QueryServiceHelper.queryDataSet("mm", "mpdm_resources",
				"id as resourceid2,number resourcenumber,name resourcename", null, null);
		// Adds each single resource's number and name, keyed by the renamed resourceid2 so it
		// doesn't clash with resourceid.
		srcData = srcData.join(resourceInfo).on("resourceid", "resourceid2")
				.select(SELECTFIELD_HANDEL_RESOURCE_TRANSFORM,
						new String[]{"resourcenumber", "resourcename"})
				.finish();
		Input resultDsInput = new DataSetInput(srcData);
		DataSetX planDataSetX = currentJob.fromInput(resultDsInput);
		planDataSetX = planDataSetX.filter("planperiod>0");
		planDataSetX = planDataSetX.map(new MapFunction() {
			@Override
			public RowX map(RowX row) {
				row.set(this.sourceRowMeta.getFieldIndex("planperiodyear"), reportParam.getPlanPeriodYear());
				return row;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return this.getSourceRowMeta();
			}
		});
		return planDataSetX;
	}

	private DataSetX getActualData(DataSet srcData, PlanResourceRateCalRptParam reportParam) {
		// Keeps rows with a positive period and sets periodyear to the report's actual year;
		// dealDataSetX shapes these rows further.
		JobSession currentJob = this.ctx.getCurrentJob();
		Input resultDsInput = new DataSetInput(srcData);
		DataSetX dataSetX = currentJob.fromInput(resultDsInput);
		dataSetX = dataSetX.filter("period > 0");
		dataSetX = dataSetX.map(new MapFunction() {
			@Override
			public RowX map(RowX row) {
				row.set(this.sourceRowMeta.getFieldIndex("periodyear"), reportParam.getPeriodYear());
				return row;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return this.getSourceRowMeta();
			}
		});
		return dataSetX;
	}
	
}
