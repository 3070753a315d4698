/*
 * Backs a picker dialog that lists the distinct non-empty names of cad_stdcalcrecord records. The
 * records are filtered by the costTypeId custom parameter and, if given, the materialIds list.
 * afterBindData fills the stdCalcRecordlist entry when the form is bound. The confirm operation
 * then reads the selected row from that entry and returns its name to the parent view. Both
 * confirm and cancel close the dialog.
 */
package kd.macc.cad.report.formplugin;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class StdCalcRecordPlugin extends AbstractFormPlugin { 
	
	/**
	 * Key of the entry that afterBindData fills and the confirm operation reads back.
	 */
	private static final String STD_CALC_RECORD_LIST = "stdCalcRecordlist"; 
   
	@Override 
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IDataModel model = this.getModel(); 
		FormShowParameter fsp = this.getView().getFormShowParameter(); 
		// The cost type is read through its string form. A missing parameter becomes "null", and
		// Long.valueOf then throws.
		Long costTypeId = Long.valueOf(fsp.getCustomParam("costTypeId")+"");
		QFilter filter = new QFilter("costtype", QCP.equals, costTypeId); 
		@SuppressWarnings("unchecked")
		List<Long> materialIds = (List<Long>) fsp.getCustomParam("materialIds");
		if(!CadEmptyUtils.isEmpty(materialIds)) {
			filter.and(new QFilter("material",QCP.in,materialIds));
		}
		DynamicObjectCollection stdCalcRecords = getStdCalcRecords(filter);
		int entrySize = stdCalcRecords.size();
		// With no matching records it returns before clearing, so any rows already in the entry
		// remain.
		if(entrySize <= 0) {
			return;
		}
		if (model.getEntryRowCount(STD_CALC_RECORD_LIST) > 0) {
			model.deleteEntryData(STD_CALC_RECORD_LIST);
		}
		// currIndex counts only the rows actually created, separately from i, because blank and
		// repeated names are skipped. For example, names A, A, B give rows 0=A and 1=B. The name
		// set drops repeats even when they are not adjacent.
		int currIndex = 0;
		Set<String> nameSet = Sets.newHashSet();
		for (int i = 0;i < entrySize;i++) {
			DynamicObject obj = stdCalcRecords.get(i);
			String name = obj.getString("name");
			if(!CadEmptyUtils.isEmpty(name) && nameSet.add(name)) {
				model.createNewEntryRow(STD_CALC_RECORD_LIST);  
				model.setValue("name", name, currIndex);
				currIndex ++;
			}
		}
		this.getView().updateView(STD_CALC_RECORD_LIST);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = operate.getOperateKey();
		// Only confirm and cancel are handled. Any other operation passes through unchanged.
		switch (operateKey) { 
		case "confirm":
			EntryGrid entrygrid = this.getControl(STD_CALC_RECORD_LIST);
			int[] selectRows = entrygrid.getSelectRows();
			if(selectRows == null || selectRows.length == 0) {
				e.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择数据后再确定。", "StdCalcRecordPlugin_0", "macc-cad-report"));
				return;
			}
			// With several rows selected, only the first selected index is used. It indexes the
			// entry collection directly.
			Integer selectRow = selectRows[0];
			String returnData = "";
			DynamicObjectCollection rows = this.getModel().getEntryEntity(STD_CALC_RECORD_LIST);
			if(rows != null && rows.size() > 0) {
				DynamicObject row = rows.get(selectRow);
				String rowValue = row.getString("name");
				if(!CadEmptyUtils.isEmpty(rowValue)) {
					returnData = rowValue;
				}
			}
			// Returns an empty string when the selected row has no name.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
			break;
		case "cancel":
			// Closes without returning any data to the parent.
			this.getView().close();
			break;
		}
	}

	/**
	 * 获取标准核算记录
	 */ 
	private DynamicObjectCollection getStdCalcRecords(QFilter filter) {
		// Only name is selected, sorted ascending, so the entry lists names in alphabetical order.
		String selectFields = "name";
		String orderby = "name ASC";
		DynamicObjectCollection result = QueryServiceHelper.query("cad_stdcalcrecord", selectFields, new QFilter[] {filter}, orderby);
		return result;
	}
}
