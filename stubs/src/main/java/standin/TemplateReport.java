/* Stand-in for the template-report framework's runner (kd.bplat.scmc.report): not the real API, only what its report handles need. */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupbyDataSetX;
import kd.bos.algox.JobSession;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataTransform;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * Runs a template report from the "template" object of its form definition ({@link FormDef}):
 * <pre>
 * "template": {
 *   "handler": "...SourceCf",                  // the report's IReportDataHandle
 *   "keycols": ["material", "materialname"],   // key columns a user may choose to show (optional)
 *   "blocks": [ {"entity": "sca_matalloc",     // source entity
 *                "filter": "billstatus = 'C'", // its own filter (optional, QFilter.of)
 *                "fields": {"costcenter": "costcenter", "periodname": "period.name"},  // report column: source field
 *                "defaults": {"orderby": "2"}} ]                                        // values of unmapped columns
 * }
 * </pre>
 * The rows hold the columns that the blocks map or default (in the definition's order, the others after it: text,
 * or ids when a block defaults them to a whole number), but of the key columns a user may choose ("keycols") only
 * the shown ones: the filter's "showkeycols" (comma list; all of "keycols" when the filter has no such field), as
 * the handler's setupCtx leaves them. Without "keycols" the shown key columns are the definition's columns that are
 * not measures. The measure columns (kind number) are summed over the others. A fixed filter names report columns;
 * it is applied to each block through the block's mapping.
 * It plays the host's query plugin: the form runtime calls {@link #query} and then {@link #getColumns}.
 */
public class TemplateReport extends AbstractReportListDataPlugin {

	/** A source block of the definition: the framework's block plus the mapping of report columns to source fields. */
	public static class Block extends SrcBlockConf {
		private final Map<String, String> fields = new LinkedHashMap<>();

		public Block(String srcEntity) {
			super(srcEntity);
		}

		/** Report column to source field path (live map). */
		public Map<String, String> getFields() {
			return fields;
		}
	}

	private final String formId;
	private final JSONObject template;
	/** Report column key to kind, in the definition's order. */
	private final Map<String, String> columnKinds = new LinkedHashMap<>();
	private IReportDataHandle handle;
	private ReportDataCtx ctx;
	private RowMeta resultMeta;

	/** The runner of the template report of this definition (its "template" must not be null). */
	public TemplateReport(FormDef def) {
		if (def.template == null) {
			throw new IllegalArgumentException("form " + def.id + " has no \"template\"");
		}
		this.formId = def.id;
		this.template = JSONObject.fromObject(def.template);
		for (FormDef.Column col : def.columns) {
			columnKinds.put(col.key, col.kind);
		}
	}

	@Override
	public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		JobSession job = new MemJobSession();
		ctx = new ReportDataCtx(queryParam.getCustomParam(), job);
		ctx.setShowKeyCols(initialKeyCols(queryParam));
		handle = (IReportDataHandle) Class.forName(template.getString("handler")).getDeclaredConstructor().newInstance();
		handle.setupCtx(ctx);

		List<SrcBlockConf> blocks = readBlocks();
		handle.modifyBlocks(blocks, ctx);
		Set<String> repoCols = new LinkedHashSet<>();
		for (SrcBlockConf block : blocks) {
			repoCols.addAll(fields(block).keySet());
			repoCols.addAll(block.getDefVals().keySet());
		}
		for (String key : optionalKeyCols()) {
			if (!ctx.getShowKeyCols().contains(key)) {
				repoCols.remove(key);
			}
		}
		handle.handleBigtableCols(repoCols, ctx);
		for (String col : repoCols) {
			columnKinds.putIfAbsent(col, extraKind(col, blocks));
		}
		List<String> cols = new ArrayList<>();
		for (String key : columnKinds.keySet()) {
			if (repoCols.contains(key)) {
				cols.add(key);
			}
		}

		DataSetX data = null;
		for (SrcBlockConf block : blocks) {
			DataSetX one = queryBlock(block, cols);
			data = data == null ? one : data.union(one);
		}
		if (data == null) {
			data = job.fromInput(new DataSetInput(Algo.create(getClass().getName()).createDataSet(new ArrayList<>(), meta(cols))));
		}

		data = runX(data, l -> handle.transFormAfterUnion(l, ctx));
		data = groupBy(data);
		data = runX(data, l -> handle.transFormAfterGroup(l, ctx));
		data = runX(data, l -> handle.transFormAfterAddSumRow(l, ctx));

		DataSetOutput out = new DataSetOutput(data.getRowMeta());
		data.output(out);
		job.commit(60, TimeUnit.MINUTES);
		DataSet result = job.readDataSet(out.getId());
		List<IDataTransform> results = new ArrayList<>();
		handle.transformResult(results, ctx);
		for (IDataTransform t : results) {
			result = t.doTransform(result);
		}
		resultMeta = result.getRowMeta();
		return result;
	}

	/**
	 * The given columns that the result holds, as the handle's buildShowColumn leaves them (call after {@link #query});
	 * a column "ref.prop" (a property of a basedata column, e.g. "element.number") is held when "ref" is.
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
		if (handle == null) {
			return columns;
		}
		List<AbstractReportColumn> shown = new ArrayList<>();
		for (AbstractReportColumn col : columns) {
			String key = col.getFieldKey();
			if (key == null || resultMeta.getFieldIndex(key.indexOf('.') > 0 ? key.substring(0, key.indexOf('.')) : key, false) >= 0) {
				shown.add(col);
			}
		}
		return handle.buildShowColumn(shown, ctx);
	}

	/** The filter's "showkeycols" (all "keycols" when the filter has none); every non-measure column when no "keycols". */
	private Set<String> initialKeyCols(ReportQueryParam queryParam) {
		Set<String> keys = new LinkedHashSet<>();
		if (!template.has("keycols")) {
			for (Map.Entry<String, String> e : columnKinds.entrySet()) {
				if (!isMeasure(e.getValue())) {
					keys.add(e.getKey());
				}
			}
		} else if (queryParam.getFilter().getFilterItem("showkeycols") == null) {
			keys.addAll(optionalKeyCols());
		} else {
			String shown = queryParam.getFilter().getString("showkeycols");
			for (String k : shown == null ? new String[0] : shown.split(",")) {
				if (!k.trim().isEmpty()) {
					keys.add(k.trim());
				}
			}
		}
		return keys;
	}

	/** The kind of a column the definition lacks: a whole number default makes it an id (basedata), else text. */
	private static String extraKind(String col, List<SrcBlockConf> blocks) {
		for (SrcBlockConf block : blocks) {
			Object v = block.getDefVals().get(col);
			if (v instanceof Integer || v instanceof Long) {
				return "basedata";
			}
		}
		return "text";
	}

	/** The key columns a user may choose to show ("keycols"). */
	private List<String> optionalKeyCols() {
		List<String> keys = new ArrayList<>();
		for (Object k : template.optJSONArray("keycols") == null ? new JSONArray() : template.getJSONArray("keycols")) {
			keys.add(k.toString());
		}
		return keys;
	}

	private List<SrcBlockConf> readBlocks() {
		List<SrcBlockConf> blocks = new ArrayList<>();
		JSONArray defs = template.optJSONArray("blocks");
		for (int i = 0; defs != null && i < defs.size(); i++) {
			JSONObject def = defs.getJSONObject(i);
			Block block = new Block(def.getString("entity"));
			if (def.has("filter")) {
				block.setDataFs(QFilter.of(def.getString("filter")));
			}
			JSONObject fields = def.optJSONObject("fields");
			if (fields != null && !fields.isNullObject()) {
				for (Object k : fields.keySet()) {
					block.getFields().put(k.toString(), fields.getString(k.toString()));
				}
			}
			JSONObject defaults = def.optJSONObject("defaults");
			if (defaults != null && !defaults.isNullObject()) {
				for (Object k : defaults.keySet()) {
					Object v = defaults.get(k.toString());
					block.getDefVals().put(k.toString(), v instanceof JSONNull ? null : v);
				}
			}
			blocks.add(block);
		}
		return blocks;
	}

	/** The block's rows: its mapped source fields under the report column names, then the other columns as constants. */
	private DataSetX queryBlock(SrcBlockConf block, List<String> cols) {
		List<String> select = new ArrayList<>();
		List<Field> constFields = new ArrayList<>();
		List<Object> constValues = new ArrayList<>();
		for (String col : cols) {
			String src = fields(block).get(col);
			if (src != null) {
				select.add(src + " as " + col);
			} else {
				constFields.add(new Field(col, type(col)));
				constValues.add(convert(block.getDefVals().get(col), type(col)));
			}
		}
		List<QFilter> filters = new ArrayList<>();
		if (block.getDataFs() != null) {
			filters.add(block.getDataFs());
		}
		for (QFilter f : ctx.getFixedFs() == null ? new ArrayList<QFilter>() : ctx.getFixedFs()) {
			filters.add(translate(f, block));
		}
		String algoKey = getClass().getName() + "#" + formId + "#" + block.getSrcEntity();
		DataSetX data = ctx.getCurrentJob().fromInput(new OrmInput(algoKey, block.getSrcEntity(), String.join(",", select),
				filters.toArray(new QFilter[0])));
		if (!constFields.isEmpty()) {
			data = data.addFields(constFields.toArray(new Field[0]), constValues.toArray());
		}
		return data.select(cols.toArray(new String[0]));
	}

	/** A block's mapping of report columns to source fields (none for a block a handler made itself). */
	private static Map<String, String> fields(SrcBlockConf block) {
		return block instanceof Block ? ((Block) block).getFields() : new LinkedHashMap<>();
	}

	/** A fixed filter (on report columns) as a filter on the block's source fields. */
	private static QFilter translate(QFilter f, SrcBlockConf block) {
		QFilter t = f.isExpression() ? QFilter.of(f.getProperty(), (Object[]) f.getValue())
				: new QFilter(sourcePath(f.getProperty(), block), f.getCP(), f.getValue());
		for (QFilter.QFilterNest nest : f.getNests()) {
			QFilter n = translate(nest.getFilter(), block);
			if (QFilter.OR.equals(nest.getOp())) {
				t.or(n);
			} else {
				t.and(n);
			}
		}
		return t;
	}

	/** "warehouse.group" -> source path of "warehouse" + ".group"; the constant "1" stays. */
	private static String sourcePath(String property, SrcBlockConf block) {
		if ("1".equals(property)) {
			return property;
		}
		String head = property;
		while (true) {
			String src = fields(block).get(head);
			if (src != null) {
				return src + property.substring(head.length());
			}
			int dot = head.lastIndexOf('.');
			if (dot < 0) {
				throw new IllegalArgumentException("fixed filter on " + property + ": no source field of "
						+ block.getSrcEntity() + " is mapped to it");
			}
			head = head.substring(0, dot);
		}
	}

	/** Groups by the key columns in the rows (every column but the measures), summing the measure columns. */
	private DataSetX groupBy(DataSetX data) {
		List<String> keys = new ArrayList<>();
		List<String> measures = new ArrayList<>();
		for (String col : data.getRowMeta().getFieldNames()) {
			(isMeasure(columnKinds.get(col)) ? measures : keys).add(col);
		}
		GroupbyDataSetX grouped = data.groupBy(keys.toArray(new String[0]));
		for (String col : measures) {
			grouped = grouped.sum(col);
		}
		return grouped;
	}

	/** Runs the steps a handle's transform hook collects. */
	private static DataSetX runX(DataSetX data, Consumer<List<IDataXTransform>> hook) {
		List<IDataXTransform> transforms = new ArrayList<>();
		hook.accept(transforms);
		for (IDataXTransform t : transforms) {
			data = t.doTransform(data);
		}
		return data;
	}

	private static boolean isMeasure(String kind) {
		return "number".equals(kind) || "integer".equals(kind);
	}

	private DataType type(String col) {
		switch (String.valueOf(columnKinds.get(col))) {
			case "number":
				return DataType.BigDecimalType;
			case "integer":
				return DataType.IntegerType;
			case "basedata":
				return DataType.LongType;
			case "date":
				return DataType.DateType;
			default:
				return DataType.StringType;
		}
	}

	private static Object convert(Object v, DataType type) {
		if (v == null) {
			return null;
		}
		if (type == DataType.BigDecimalType) {
			return new BigDecimal(v.toString());
		}
		if (type == DataType.LongType) {
			return Long.valueOf(v.toString());
		}
		if (type == DataType.IntegerType) {
			return Integer.valueOf(v.toString());
		}
		return type == DataType.StringType ? v.toString() : v;
	}

	private RowMeta meta(List<String> cols) {
		Field[] fields = new Field[cols.size()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new Field(cols.get(i), type(cols.get(i)));
		}
		return new RowMeta(fields);
	}
}
