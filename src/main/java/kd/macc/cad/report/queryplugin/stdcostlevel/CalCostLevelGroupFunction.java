/*
 * Reduces one group of cost-level rows into report rows. It sorts the group, numbers each distinct
 * sub-material or resource within its level, then rewrites each row's dash-separated ordering path
 * with those numbers. On the way it rescales resource quantities and prices for calculation basis
 * "001" and stamps the report currency. It also makes each later level's quantity and standard
 * price totals match the level-1 total by putting the difference on that level's largest row. With
 * grouping on, consecutive rows with the same level, material group and sub-element are merged
 * into one emitted row; otherwise every row is emitted.
 */
package kd.macc.cad.report.queryplugin.stdcostlevel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 标准成本分级查询-计算上层仓生成算法
 * 
 *
 */
public class CalCostLevelGroupFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 8889163174115273970L;
	private RowMeta srcMeta;
	private StdCostLevelRptParam stdCostLevelRptParam ;
	/**
	 * Sort keys used when material grouping is shown; they add materialgroupnumber so rows of one
	 * group sit together for the merge in reduce.
	 */
	private String[] groupOrderbyStr = {"level","datatype desc","elementnum","subelementnum","materialgroupnumber","submaterialnum","resourcenum","auxpty"};
	private String[] orderbyStr = {"level","datatype desc","elementnum","subelementnum","submaterialnum","resourcenum","auxpty"};
	 
	public CalCostLevelGroupFunction(RowMeta rowMeta,StdCostLevelRptParam stdCostLevelRptParam){
		this.srcMeta = rowMeta;
		this.stdCostLevelRptParam = stdCostLevelRptParam;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		// Output rows keep the input schema, since reduce only rewrites values in copies of the
		// input rows.
		return sourceRowMeta;
	}
	
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		String[] useOrderbyStr = null;
		if(stdCostLevelRptParam.getShowgroup()){
			useOrderbyStr = this.groupOrderbyStr;
		}else{
			useOrderbyStr = this.orderbyStr;
		}
		// The final sort by ascending level puts level-1 rows before deeper levels, which the
		// adjustment pass needs so that sumQty is complete before any deeper level is reset to it.
		DataSet dataset = DataSetXHelper.getDsFromAlgoxRows(iterable, useOrderbyStr, srcMeta).orderBy(new String[]{"level","datatype","element desc"});
		List<RowX> rowxs = new ArrayList<RowX>(64);
		int count = 1000000000;
		Integer preLevel = 0;
		String preOrderKey = "";
		// Maps submaterial-or-resource id concatenated with level to a sequence number. Numbering
		// restarts at 1000000000 for each new level, so level-1 sub-materials 5 and 7 get
		// "51"→1000000000 and "71"→1000000001, and level-2 sub-material 9 gets "92"→1000000000.
		Map<String, Integer> orderMap = new LinkedHashMap<String, Integer>();
		Boolean isAddSmallLine = false;
		while(dataset.hasNext()) {
			Row row = dataset.next();
			RowX rowx = new RowX(srcMeta.getFieldCount());
			//当行数据赋值
			for(int i=0;i<srcMeta.getFieldCount();i++) {
				rowx.set(i, row.get(i));
				Long materialgroup = row.getLong("group");
				// Rows are emitted only if no material-group filter is set or at least one row in
				// the group has a group id; otherwise the method returns before collecting
				// anything.
				if(CadEmptyUtils.isEmpty(stdCostLevelRptParam.getMulMaterialGroups())){//如果过滤物料分组为空，需要计算
					isAddSmallLine = true;
				}else if(!CadEmptyUtils.isEmpty(materialgroup)) {//物料分组不为空，需要计算
					isAddSmallLine = true;
				}
			}
			rowxs.add(rowx);
			Long levelmatId = row.getLong("submaterial");
			Long resourceId = row.getLong("resource");
			Integer level = row.getInteger("level");
			String key = CadEmptyUtils.isEmpty(levelmatId)?resourceId+""+level:levelmatId+""+level;
			// A key that repeats on the next row of the same level keeps its number, but a key
			// that reappears later in the level is renumbered, overwriting the earlier entry.
			if(level!=null && preLevel!=null&&Integer.compare(preLevel, level)==0) {
				if(key.equals(preOrderKey)) {
					continue;
				}
				orderMap.put(key, count);
				count++;
			}else {
				count = 1000000000;
				orderMap.put(key, count);
				count++;
			}
			preLevel = level;
			preOrderKey = key;
		}
		if(!isAddSmallLine) {//无需计算
			return;
		}
		//赋值	
		int orderbyindex = srcMeta.getFieldIndex("orderby");
		int levelindex = getSourceRowMeta().getFieldIndex("level");
		int qtyindex = this.getSourceRowMeta().getFieldIndex("qty");
		int baseQtyIndex = this.getSourceRowMeta().getFieldIndex("baseqty");
		int priceindex = this.getSourceRowMeta().getFieldIndex("price");
		int stdpriceindex = this.getSourceRowMeta().getFieldIndex("stdprice");
		int currencyindex = this.getSourceRowMeta().getFieldIndex("currency");
		int submaterialindex = this.getSourceRowMeta().getFieldIndex("submaterial");
		int groupindex = this.getSourceRowMeta().getFieldIndex("group");
		int resourceindex = this.getSourceRowMeta().getFieldIndex("resource");
		int resourcenumindex =  this.getSourceRowMeta().getFieldIndex("resourcenum");
		int resourcenameindex =  this.getSourceRowMeta().getFieldIndex("resourcename");
		int submatnumindex = this.getSourceRowMeta().getFieldIndex("submatnum");
		int submatnameindex = this.getSourceRowMeta().getFieldIndex("submatname");
		int subelementindex = this.getSourceRowMeta().getFieldIndex("subelement");
		int calcbasisindex = this.getSourceRowMeta().getFieldIndex("calcbasis");
		int submatunitindex = this.getSourceRowMeta().getFieldIndex("submatunit");
		Iterator<RowX>  it  = rowxs.iterator();
		count = 1;
		preLevel = null;
		RowX maxQtyDataRow = null;
		RowX maxStdPriceDataRow = null;
		BigDecimal sumQty = BigDecimal.ZERO;
		BigDecimal sumStdPrice = BigDecimal.ZERO;
		BigDecimal adjustQty  = BigDecimal.ZERO;
		BigDecimal adjustStdPrice = BigDecimal.ZERO;
		
		StringBuilder keyBuilder = new StringBuilder();
		String preGroupKey = "";
		Boolean hasSameLevel = true;
		BigDecimal sumGroupQty = BigDecimal.ZERO;
		BigDecimal sumGroupStdPrice = BigDecimal.ZERO;
		RowX groupDataRow = null;
		while(it.hasNext()) {
			RowX rowx = it.next();
			String orderBy = rowx.getString(orderbyindex);
			Integer level = rowx.getInteger(levelindex);
			BigDecimal qty = this.getBigDcimalNotnull(rowx, qtyindex);
			BigDecimal baseQty = this.getBigDcimalNotnull(rowx, baseQtyIndex);
			BigDecimal stdprice = this.getBigDcimalNotnull(rowx, stdpriceindex);
			Long submaterialId = rowx.getLong(submaterialindex);
			Long resource = rowx.getLong(resourceindex);
			if(!CadEmptyUtils.isEmpty(resource)){
				rowx.set(submatnumindex, rowx.get(resourcenumindex));
				rowx.set(submatnameindex, rowx.get(resourcenameindex));
			}
			rowx.set(currencyindex, this.stdCostLevelRptParam.getCurrencyId());
			//资源计算基准为001时，数量除以60、单价乘以60进行单位换算
			if(!CadEmptyUtils.isEmpty(resource)&&"001".equals(rowx.getString(calcbasisindex))) {
				// With 10-digit HALF_UP scale, a qty of 120 becomes 2.0000000000 and a price of 3
				// becomes 180, so qty times price stays the same.
				qty = qty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
				baseQty = baseQty.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
				rowx.set(baseQtyIndex, baseQty);
				rowx.set(qtyindex, qty);
				BigDecimal price = this.getBigDcimalNotnull(rowx, priceindex);
				rowx.set(priceindex, price.multiply(new BigDecimal(60)));
				rowx.set(submatunitindex, 10L);
			}else if(!CadEmptyUtils.isEmpty(resource)&&("002".equals(rowx.getString(calcbasisindex))||"003".equals(rowx.getString(calcbasisindex)))) {
				rowx.set(submatunitindex, 11L);
			}else if(!CadEmptyUtils.isEmpty(resource)){
				rowx.set(submatunitindex, 9L);
			}
			//将父级的排序号赋值给子级
			if(!"C".equals(rowx.getString(getSourceRowMeta().getFieldIndex("srctype")))){
				if("1".equals(orderBy)){
					//长度为1的表示排序只能按照节点的子级，父级只有一个
					Long orderKey = CadEmptyUtils.isEmpty(submaterialId)?resource:submaterialId;
					// A path of "1" is replaced by this row's own number from orderMap; if the key
					// has no entry the value is left as is.
					Integer index = orderMap.get(orderKey+""+level);
					if(index!=null){
						rowx.set(orderbyindex, String.valueOf(index));
					}
				}else{
					if(orderBy!=null&&orderBy.length()>0){
						//查询不是头行
						String[] orderIds = orderBy.split("-");
						int countindex = 1;
						for(String orderId:orderIds){
							if("1".equals(orderId)){
								keyBuilder.append(orderId);
							}else{
								Integer integer = orderMap.get(orderId);
								if(countindex==1){
									keyBuilder.append(integer);
								}else{
									keyBuilder.append('-').append(integer);
								}
							}
							
							countindex++;
						}
						rowx.set(orderbyindex, keyBuilder.toString());
						keyBuilder.setLength(0);
					}
				}
			}
			//计算调整值
			if(level!=null&&level.intValue()==1) {//层级为1的数量和调整值汇总
				Set<Long> mulSubMaterialIds = this.stdCostLevelRptParam.getMulSubMaterialIds();
				if(mulSubMaterialIds==null||mulSubMaterialIds.contains(submaterialId)) {
					sumQty = sumQty.add(qty);
					sumStdPrice = sumStdPrice.add(stdprice);
					adjustQty = adjustQty.add(qty);
					adjustStdPrice = adjustStdPrice.add(stdprice);
				}
			}
			//同层级比较找出最大值进行调整
			if(preLevel!=null&&(level==null||Integer.compare(preLevel, level)!=0)) {//跟上一个层级不一样,将上一个分组的数据调整
				this.AdjustQty(qtyindex, priceindex, stdpriceindex, maxQtyDataRow, adjustQty);
				this.AdjustStdPrice(qtyindex, priceindex, stdpriceindex, maxStdPriceDataRow, adjustStdPrice);
				count = 1;
				adjustQty = sumQty;
				adjustStdPrice= sumStdPrice;
				maxQtyDataRow = rowx;
				maxStdPriceDataRow = rowx;
				hasSameLevel = false;
			}else {
				hasSameLevel = true;
				count++;
				if(maxQtyDataRow==null) {
					maxQtyDataRow = rowx;
				}else {
					BigDecimal maxQty = this.getBigDcimalNotnull(maxQtyDataRow, qtyindex);
					if(maxQty.compareTo(qty)<0){
						maxQtyDataRow = rowx;
					}
				}
				if(maxStdPriceDataRow==null) {
					maxStdPriceDataRow = rowx;
				}else {
					BigDecimal maxStdPrice = this.getBigDcimalNotnull(maxStdPriceDataRow, stdpriceindex);
					if(maxStdPrice.compareTo(stdprice)<0){
						maxStdPriceDataRow = rowx;
					}
				}
			}
			preLevel = level;
			// Every row reduces the remaining difference, so at the end of a level it holds target
			// minus that level's sum. For included level-1 rows the add and subtract cancel.
			adjustQty = adjustQty.subtract(qty);
			adjustStdPrice = adjustStdPrice.subtract(stdprice);
			if(this.stdCostLevelRptParam.getShowgroup()){//按物料分组
				Long groupId = rowx.getLong(groupindex);
				if(groupId==null) groupId = 0L;
				Long subelementId = rowx.getLong(subelementindex);
				if(subelementId==null) subelementId = 0L;
				String key = groupId+"/"+subelementId;
				if(groupDataRow!=null) {//加入分组行
					// A run of rows with the same group/sub-element key at the same level is
					// emitted as its last row, carrying the run's summed qty and stdprice.
					if(!hasSameLevel || !key.equals(preGroupKey)) {
						groupDataRow.set(qtyindex, sumGroupQty);
						groupDataRow.set(stdpriceindex, sumGroupStdPrice);
						collector.collect(groupDataRow);
						sumGroupQty = BigDecimal.ZERO;
						sumGroupStdPrice = BigDecimal.ZERO;
					}
				}
				groupDataRow = rowx;
				preGroupKey = key;
				sumGroupQty = sumGroupQty.add(qty);
				sumGroupStdPrice = sumGroupStdPrice.add(stdprice);
			}else {
				collector.collect(rowx);
			}
			
		}
		//将最后的一个分组层级数据处理
		this.AdjustQty(qtyindex, priceindex, stdpriceindex, maxQtyDataRow, adjustQty);
		this.AdjustStdPrice(qtyindex, priceindex, stdpriceindex, maxStdPriceDataRow, adjustStdPrice);
		if(this.stdCostLevelRptParam.getShowgroup() && groupDataRow!=null) {//加入分组行
			groupDataRow.set(qtyindex, sumGroupQty);
			groupDataRow.set(stdpriceindex, sumGroupStdPrice);
			collector.collect(groupDataRow);
		}
	}

	private void AdjustStdPrice(int qtyindex, int priceindex, int stdpriceindex, RowX maxStdPriceDataRow,
			BigDecimal adjustStdPrice) {
		// Does nothing when CadEmptyUtils reports the difference empty or when the level had no
		// row; otherwise it adds the difference to that row's stdprice.
		if(!CadEmptyUtils.isEmpty(adjustStdPrice) && maxStdPriceDataRow!=null) {
			BigDecimal sourceStdPrice = this.getBigDcimalNotnull(maxStdPriceDataRow, stdpriceindex);
			BigDecimal stdPrice = sourceStdPrice.add(adjustStdPrice);
			maxStdPriceDataRow.set(stdpriceindex, stdPrice);
			BigDecimal sourceQty = this.getBigDcimalNotnull(maxStdPriceDataRow, qtyindex);
		}
	}

	private void AdjustQty(int qtyindex, int priceindex, int stdpriceindex, RowX maxQtyDataRow,
			BigDecimal adjustQty) {
		// Adds the level's leftover quantity difference to the row with the largest qty, unless
		// the difference is empty or there is no row.
		if(!CadEmptyUtils.isEmpty(adjustQty) && maxQtyDataRow!=null) {
			BigDecimal sourceQty = this.getBigDcimalNotnull(maxQtyDataRow, qtyindex);
			sourceQty = sourceQty.add(adjustQty);
			maxQtyDataRow.set(qtyindex,sourceQty);
		}
	}
	
	
	/**
	 * Null values read as zero so the BigDecimal sums and comparisons in reduce need no null
	 * checks.
	 */
	private BigDecimal getBigDcimalNotnull(RowX rowx,int qtyindex) {
		BigDecimal bigDecimal = rowx.getBigDecimal(qtyindex);
		if(bigDecimal==null) {
			bigDecimal = BigDecimal.ZERO;
		}
		return bigDecimal;
	}
	
	/**
	 * Null ids read as 0L.
	 */
	private Long getLongNotnull(RowX rowx,int index) {
		Long id = rowx.getLong(index);
		if(id==null) {
			id = 0L;
		}
		return id;
	}
}
