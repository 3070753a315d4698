/* Stand-in for the template-report framework's IReportDataHandle (kd.bplat.scmc.report.core.tpl): not the real API, only the members this project calls. */
package kd.bplat.scmc.report.core.tpl;

import java.util.List;
import java.util.Set;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;

/**
 * A template report's hooks, called in this order: setupCtx, modifyBlocks, transFormAfterUnion, transFormAfterGroup,
 * transFormAfterAddSumRow, transformResult; handleBigtableCols and buildShowColumn on the columns. Each does nothing
 * by default; the transform hooks add steps to the given collector.
 */
public interface IReportDataHandle {
	default void setupCtx(ReportDataCtx ctx) {
	}

	/** May change or remove the source blocks. */
	default void modifyBlocks(List<SrcBlockConf> blocks, ReportDataCtx ctx) {
	}

	default void transFormAfterUnion(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transFormAfterGroup(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transFormAfterAddSumRow(List<IDataXTransform> transCollector, ReportDataCtx ctx) {
	}

	default void transformResult(List<IDataTransform> transCollector, ReportDataCtx ctx) {
	}

	default void handleBigtableCols(Set<String> repoColFilter, ReportDataCtx ctx) {
	}

	/** The columns to show (the given ones by default). */
	default List<AbstractReportColumn> buildShowColumn(List<AbstractReportColumn> cols, ReportDataCtx ctx) {
		return cols;
	}
}
