/*
 * Turns accumulated quantities and amounts into per-unit figures for each row of one group, across
 * five periods: current, previous, previous-year, current-year total and previous-year total.
 * reduce buffers every row and stores the sum quantities of datatype "1" rows per material key
 * (material, configured code, track number, auxiliary property). When the report does not show
 * groups only, it also loads the base unit and unit precision of every submaterial through
 * getMatAndPrecision. A second pass divides each row's sums by its key's stored quantities and
 * emits every row.
 */
package kd.macc.cad.report.queryplugin.costcomanalyze;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class DealQtyPriceFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 8889163174115273970L;
	/**
	 * Column layout of the input rows; getResultRowMeta returns it, so output rows share it.
	 */
	private RowMeta srcMeta;
	/**
	 * Its onlyShowGroup flag decides whether submaterial columns, unit precision and the unit
	 * column are used.
	 */
	private CostComAnalyzeRptParam costComAnalyzeRptParam;

	public DealQtyPriceFunction(RowMeta rowMeta,CostComAnalyzeRptParam costComAnalyzeRptParam) {
		srcMeta = rowMeta;
		this.costComAnalyzeRptParam = costComAnalyzeRptParam;
	}

	public RowMeta getResultRowMeta() {
		return srcMeta;
	}

	@Override
	public void reduce(Iterable<RowX> it, Collector collector) {
		List<RowX> targetRows = new ArrayList<>(10);
		int materialIndex = srcMeta.getFieldIndex("material");
		int configuredcodeIndex = srcMeta.getFieldIndex("configuredcode");
		int tracknumberIndex = srcMeta.getFieldIndex("tracknumber");
		int auxptyIndex=srcMeta.getFieldIndex("auxpty");
				
		int curqtyIndex = srcMeta.getFieldIndex("curqty");
		int cursumqtyIndex = srcMeta.getFieldIndex("cursumqty");
		int curpriceIndex = srcMeta.getFieldIndex("curprice");
		int curamtIndex = srcMeta.getFieldIndex("curamt");
		int cursumamtIndex = srcMeta.getFieldIndex("cursumamt");
		int preqtyIndex = srcMeta.getFieldIndex("preqty");
		int presumqtyIndex = srcMeta.getFieldIndex("presumqty");
		int prepriceIndex = srcMeta.getFieldIndex("preprice");
		int preamtIndex = srcMeta.getFieldIndex("preamt");
		int presumamtIndex = srcMeta.getFieldIndex("presumamt");
		int preyearqtyIndex = srcMeta.getFieldIndex("preyearqty");
		int preyearsumqtyIndex = srcMeta.getFieldIndex("preyearsumqty");
		int preyearpriceIndex = srcMeta.getFieldIndex("preyearprice");
		int preyearamtIndex = srcMeta.getFieldIndex("preyearamt");
		int preyearsumamtIndex = srcMeta.getFieldIndex("preyearsumamt");
		
		int curyearallqtyIndex = srcMeta.getFieldIndex("curyearallqty");
		int curyearallsumqtyIndex = srcMeta.getFieldIndex("curyearallsumqty");
		int curyearallpriceIndex = srcMeta.getFieldIndex("curyearallprice");
		int curyearallamtIndex = srcMeta.getFieldIndex("curyearallamt");
		int curyearallsumamtIndex = srcMeta.getFieldIndex("curyearallsumamt");
		
		int preyearallqtyIndex = srcMeta.getFieldIndex("preyearallqty");
		int preyearallsumqtyIndex = srcMeta.getFieldIndex("preyearallsumqty");
		int preyearallpriceIndex = srcMeta.getFieldIndex("preyearallprice");
		int preyearallamtIndex = srcMeta.getFieldIndex("preyearallamt");
		int preyearallsumamtIndex = srcMeta.getFieldIndex("preyearallsumamt");

		int datatypeIndex = srcMeta.getFieldIndex("datatype");

		// Each map holds, per material key, one period's sum quantity from the datatype "1" row;
		// getBigDcimalNotnull stores zero instead of null.
		Map<String, BigDecimal> mainMateialCurQtyMap = new HashMap<>(16);
		Map<String, BigDecimal> mainMateialPreQtyMap = new HashMap<>(16);
		Map<String, BigDecimal> mainMateialPreYearQtyMap = new HashMap<>(16);
		
		Map<String, BigDecimal> mainMateialCurYearAllQtyMap = new HashMap<>(16);
		Map<String, BigDecimal> mainMateialPreYearAllQtyMap = new HashMap<>(16);
		// Stays -1 when only groups are shown; every later use is guarded by the same flag.
		int submaterialIndex = -1;
		if(!costComAnalyzeRptParam.isOnlyShowGroup()) {
			submaterialIndex = srcMeta.getFieldIndex("submaterial");
		}
		Set<Long> matIds = new HashSet<>(10);
		
		// A first full pass is needed because the datatype "1" row that supplies a key's divisor
		// may appear after that key's other rows.
		for (RowX rowX : it) {
			String datatype = rowX.getString(datatypeIndex);
			targetRows.add(rowX);
			if(!costComAnalyzeRptParam.isOnlyShowGroup()) {
				// A null submaterial id is also added to the set used for the query.
				matIds.add(rowX.getLong(submaterialIndex));
			}
			if (!"1".equals(datatype)) {
				continue;
			}
			Long material = rowX.getLong(materialIndex);
			Long configuredcode = rowX.getLong(configuredcodeIndex);
			Long tracknumber = rowX.getLong(tracknumberIndex);
			Long auxpty=rowX.getLong(auxptyIndex);
			
			String key = material + "@" + configuredcode + "@" + tracknumber+"@"+auxpty;
			// put overwrites, so if one key has several datatype "1" rows, the last one read
			// supplies the divisor.
			mainMateialCurQtyMap.put(key, getBigDcimalNotnull(rowX, cursumqtyIndex));
			mainMateialPreQtyMap.put(key, getBigDcimalNotnull(rowX, presumqtyIndex));
			mainMateialPreYearQtyMap.put(key, getBigDcimalNotnull(rowX, preyearsumqtyIndex));
			mainMateialCurYearAllQtyMap.put(key, getBigDcimalNotnull(rowX, curyearallsumqtyIndex));
			mainMateialPreYearAllQtyMap.put(key, getBigDcimalNotnull(rowX, preyearallsumqtyIndex));
		} 
		
		// Filled by getMatAndPrecision as a second result: material id to base unit id.
		Map<Long,Long> matAndBaseUnitMap = new HashMap<>(16);
		//查询子项物料精度
		Map<Long,Integer> matAndPrecision = getMatAndPrecision(matIds,matAndBaseUnitMap);
		
		
		for (RowX targetRow : targetRows) {
			String datatype = targetRow.getString(datatypeIndex);
			// Scale of every division in the row; 10 unless the submaterial's unit precision is
			// found.
			int precision = 10;
			if(!costComAnalyzeRptParam.isOnlyShowGroup()) {
				// A null submaterial is looked up as 0; when the lookup gives nothing, precision
				// stays 10.
				long subMaterial = targetRow.get(submaterialIndex) == null ? 0L : targetRow.getLong(submaterialIndex);
				precision = !CadEmptyUtils.isEmpty(matAndPrecision.get(subMaterial)) ? matAndPrecision.get(subMaterial) : 10;
			}
			// For datatype "1" rows, each quantity is divided by itself, giving 1 (or 0 when the
			// sum is zero). Amount is sum amount over sum quantity, and price is amount over
			// quantity. Example: sum quantity 200 and sum amount 300 at precision 2 give quantity
			// 1.00, amount 1.50 and price 1.50.
			if ("1".equals(datatype)) {
				BigDecimal curSumQty = targetRow.getBigDecimal(cursumqtyIndex);
				BigDecimal curSumAmt = targetRow.getBigDecimal(cursumamtIndex);
				targetRow.set(curqtyIndex, divide(curSumQty, curSumQty, precision));
				targetRow.set(curamtIndex, divide(curSumQty, curSumAmt, precision));
				targetRow.set(curpriceIndex, divide(targetRow.getBigDecimal(curqtyIndex),
						targetRow.getBigDecimal(curamtIndex), precision));
				BigDecimal preSumQty = targetRow.getBigDecimal(presumqtyIndex);
				BigDecimal preSumAmt = targetRow.getBigDecimal(presumamtIndex);
				targetRow.set(preqtyIndex, divide(preSumQty, preSumQty, precision));
				targetRow.set(preamtIndex, divide(preSumQty, preSumAmt, precision));
				targetRow.set(prepriceIndex, divide(targetRow.getBigDecimal(preqtyIndex),
						targetRow.getBigDecimal(preamtIndex), precision));
				BigDecimal preYearSumQty = targetRow.getBigDecimal(preyearsumqtyIndex);
				BigDecimal preYearSumAmt = targetRow.getBigDecimal(preyearsumamtIndex);
				
				targetRow.set(preyearqtyIndex, divide(preYearSumQty, preYearSumQty, precision));
				targetRow.set(preyearamtIndex, divide(preYearSumQty, preYearSumAmt, precision));
				targetRow.set(preyearpriceIndex, divide(targetRow.getBigDecimal(preyearqtyIndex),
						targetRow.getBigDecimal(preyearamtIndex), precision));
				
				//全年累计
				BigDecimal curYearAllSumQty = targetRow.getBigDecimal(curyearallsumqtyIndex);
				BigDecimal curYearAllSumAmt = targetRow.getBigDecimal(curyearallsumamtIndex);
				
				targetRow.set(curyearallqtyIndex, divide(curYearAllSumQty, curYearAllSumQty, precision));
				targetRow.set(curyearallamtIndex, divide(curYearAllSumQty, curYearAllSumAmt, precision));
				targetRow.set(curyearallpriceIndex, divide(targetRow.getBigDecimal(curyearallqtyIndex),
						targetRow.getBigDecimal(curyearallamtIndex), precision));
				
				BigDecimal preYearAllSumQty = targetRow.getBigDecimal(preyearallsumqtyIndex);
				BigDecimal preYearAllSumAmt = targetRow.getBigDecimal(preyearallsumamtIndex);
				
				targetRow.set(preyearallqtyIndex, divide(preYearAllSumQty, preYearAllSumQty, precision));
				targetRow.set(preyearallamtIndex, divide(preYearAllSumQty, preYearAllSumAmt, precision));
				targetRow.set(preyearallpriceIndex, divide(targetRow.getBigDecimal(preyearallqtyIndex),
						targetRow.getBigDecimal(preyearallamtIndex), precision));
				if(!costComAnalyzeRptParam.isOnlyShowGroup()) {
					// The unit column is looked up by the main material id.
					targetRow.set(srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(targetRow.getLong(materialIndex)));
				}
			} else {
				// Other rows are scaled against the sum quantity of their key's datatype "1" row.
				// Example at precision 2: main quantity 200 and a row with sum quantity 50 and sum
				// amount 300 give quantity 0.25, amount 1.50 and price 1.50 / 0.25 = 6.00.
				Long material = targetRow.getLong(materialIndex);
				Long configuredcode = targetRow.getLong(configuredcodeIndex);
				Long tracknumber = targetRow.getLong(tracknumberIndex);
				Long auxpty=targetRow.getLong(auxptyIndex);
				String key = material + "@" + configuredcode + "@" + tracknumber+"@"+auxpty;
				// 理论用量总累计数量
				BigDecimal curSumQty = targetRow.getBigDecimal(cursumqtyIndex);
				BigDecimal curSumAmt = targetRow.getBigDecimal(cursumamtIndex);
				// If the key has no datatype "1" row, get returns null, and divide returns zero
				// for quantity, amount and price.
				targetRow.set(curqtyIndex, divide(mainMateialCurQtyMap.get(key), curSumQty, precision));
				targetRow.set(curamtIndex, divide(mainMateialCurQtyMap.get(key), curSumAmt, precision));
				targetRow.set(curpriceIndex, divide(targetRow.getBigDecimal(curqtyIndex),
						targetRow.getBigDecimal(curamtIndex), precision));
				BigDecimal preSumQty = targetRow.getBigDecimal(presumqtyIndex);
				BigDecimal preSumAmt = targetRow.getBigDecimal(presumamtIndex);
				targetRow.set(preqtyIndex, divide(mainMateialPreQtyMap.get(key), preSumQty, precision));
				targetRow.set(preamtIndex, divide(mainMateialPreQtyMap.get(key), preSumAmt, precision));
				targetRow.set(prepriceIndex, divide(targetRow.getBigDecimal(preqtyIndex),
						targetRow.getBigDecimal(preamtIndex), precision));
				BigDecimal preYearSumQty = targetRow.getBigDecimal(preyearsumqtyIndex);
				BigDecimal preYearSumAmt = targetRow.getBigDecimal(preyearsumamtIndex);
				targetRow.set(preyearqtyIndex, divide(mainMateialPreYearQtyMap.get(key), preYearSumQty, precision));
				targetRow.set(preyearamtIndex, divide(mainMateialPreYearQtyMap.get(key), preYearSumAmt, precision));
				targetRow.set(preyearpriceIndex, divide(targetRow.getBigDecimal(preyearqtyIndex),
						targetRow.getBigDecimal(preyearamtIndex), precision));

				BigDecimal curYearAllSumQty = targetRow.getBigDecimal(curyearallsumqtyIndex);
				BigDecimal curYearAllSumAmt = targetRow.getBigDecimal(curyearallsumamtIndex);
				targetRow.set(curyearallqtyIndex, divide(mainMateialCurYearAllQtyMap.get(key), curYearAllSumQty, precision));
				targetRow.set(curyearallamtIndex, divide(mainMateialCurYearAllQtyMap.get(key), curYearAllSumAmt, precision));
				targetRow.set(curyearallpriceIndex, divide(targetRow.getBigDecimal(curyearallqtyIndex),
						targetRow.getBigDecimal(curyearallamtIndex), precision));
				
				BigDecimal preYearAllSumQty = targetRow.getBigDecimal(preyearallsumqtyIndex);
				BigDecimal preYearAllSumAmt = targetRow.getBigDecimal(preyearallsumamtIndex);
				targetRow.set(preyearallqtyIndex, divide(mainMateialPreYearAllQtyMap.get(key), preYearAllSumQty, precision));
				targetRow.set(preyearallamtIndex, divide(mainMateialPreYearAllQtyMap.get(key), preYearAllSumAmt, precision));
				targetRow.set(preyearallpriceIndex, divide(targetRow.getBigDecimal(preyearallqtyIndex),
						targetRow.getBigDecimal(preyearallamtIndex), precision));
				if(!costComAnalyzeRptParam.isOnlyShowGroup()) {
					// The unit comes from the submaterial when there is one; otherwise from the
					// main material.
					if(!CadEmptyUtils.isEmpty(targetRow.getLong(submaterialIndex))) {
						targetRow.set(srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(targetRow.getLong(submaterialIndex)));
					}else {
						targetRow.set(srcMeta.getFieldIndex("submatunit"), matAndBaseUnitMap.get(targetRow.getLong(materialIndex)));
					}
				}
			}
			// Every row is emitted; unlike the group function, nothing is filtered here.
			collector.collect(targetRow);
		}
	}
	
	

	/**
	 * Reads a decimal column, giving zero for null so the stored divisors are never null.
	 */
	private BigDecimal getBigDcimalNotnull(RowX rowx, int qtyindex) {
		BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
		if (bigDecimal == null) {
			bigDecimal = BigDecimal.ZERO;
		}
		return bigDecimal;
	}

	/**
	 * Returns value2 / value1 (the divisor comes first) rounded HALF_UP to precision places. Null
	 * values count as zero, and a zero divisor returns zero instead of throwing. Example:
	 * divide(4, 10, 2) gives 2.50.
	 */
	private BigDecimal divide(BigDecimal value1, BigDecimal value2, int precision) {
		if (value1 == null) {
			value1 = BigDecimal.ZERO;
		}
		if (value2 == null) {
			value2 = BigDecimal.ZERO;
		}
		if (value1.compareTo(BigDecimal.ZERO) == 0) {
			return value1;
		}
		return value2.divide(value1, precision, RoundingMode.HALF_UP);
	}
	
	
	/**
	 * Loads each material's base unit and that unit's precision. It returns material id to
	 * precision and puts material id to unit id into the map passed in.
	 */
	private Map<Long, Integer> getMatAndPrecision(Set<Long> matIds, Map<Long, Long> matAndBaseUnitMap) {
		QFilter matFilter = new QFilter("masterid", "in", matIds);
		DataSet materialDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_material",
				"masterid as materialid,baseunit as unitid,baseunit.name as unit",
				new QFilter[] { matFilter }, null);
		DataSet unitDataSet = QueryServiceHelper.queryDataSet("macc.sca.rpt", "bd_measureunits", "id as unitid,precision" , null, null);
		// The inner join drops materials whose base unit has no row in bd_measureunits; those
		// materials get no entry in either map.
		DataSet dataSet = materialDataSet
				.join(unitDataSet, JoinType.INNER)
				.on("unitid", "unitid")
				.select("materialid","unitid","precision")
				.finish();
		Map<Long,Integer> matAndPrecision = new HashMap<>(16);
		while(dataSet.hasNext()) {
			Row row = dataSet.next();
			if(row == null) {
				continue;
			}
			// Only the first row per material is kept in each map.
			if(!matAndPrecision.containsKey(row.getLong("materialid"))) {
				matAndPrecision.put(row.getLong("materialid"), row.getInteger("precision"));
			}
			if(!matAndBaseUnitMap.containsKey(row.getLong("materialid"))) {
				
				matAndBaseUnitMap.put(row.getLong("materialid"), row.getLong("unitid"));
			}
		}
		// The joined dataset and both source datasets are closed after reading.
		dataSet.close();
		materialDataSet.close();
		unitDataSet.close();
		return matAndPrecision;
	}
}
