/* Stand-in for the host platform's AbstractReportFormPlugin (kd.bos.report.plugin): not the real API, only the members this project calls. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;

/** Base of a report's form plugin; the report events below do nothing here (verifyQuery lets the query run). */
public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
	@Override
	public IReportView getView() {
		return (IReportView) super.getView();
	}

	/** The report's current query parameter. */
	public ReportQueryParam getQueryParam() {
		return getView().getQueryParam();
	}

	/** False stops the query. */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterQuery(ReportQueryParam queryParam) {
	}

	public void afterCreateColumn(CreateColumnEvent event) {
	}

	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
	}

	public void packageData(PackageDataEvent evt) {
	}

	public void formatDisplayFilterField(FormatShowFilterEvent evt) {
	}

	public void setExcelName(List<String> names) {
	}

	public void setMergeColums(List<String> columns) {
	}

	public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
			NumberFormatProvider numberFormatProvider) {
	}
}
