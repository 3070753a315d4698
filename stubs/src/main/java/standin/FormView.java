/* Stand-in for the host platform's form view and report runtime: not the real API, the forms runtime of the stand-in host. */
package standin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportListModel;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * An open form: its view, data model and controls built from the {@link FormDef}, and the plugins the definition
 * names. The runtime fires the plugins' events in the platform's order and prints, through {@code out}, everything a
 * plugin asks of the view and what a user sees after each action.
 */
public class FormView implements IReportView {
	private static final String GRID_KEY = "reportlistap";

	private final FormDef def;
	private final FormShowParameter showParameter;
	private final FormModel model;
	private final Consumer<String> out;
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, String> cache = new HashMap<>();
	private final ReportQueryParam queryParam = new ReportQueryParam();
	private DynamicObjectCollection rows = new DynamicObjectCollection();
	private List<ReportColumn> shownColumns = new ArrayList<>();
	private final List<Set<String>> noLinks = new ArrayList<>();
	private FormShowParameter lastShown;

	public FormView(FormDef def, String appId, Map<String, Object> customParams, Consumer<String> out) {
		this.def = def;
		this.out = out;
		showParameter = "report".equals(def.type) ? new ReportShowParameter() : new FormShowParameter();
		showParameter.setFormId(def.id);
		showParameter.setAppId(appId);
		showParameter.setCaption(def.name);
		showParameter.setCustomParams(customParams);
		model = new FormModel(def, appId);
		model.setListener(this::propertyChanged);
		for (FormDef.Field f : def.fields) {
			controls.put(f.key, fieldControl(f));
		}
		for (Map.Entry<String, List<FormDef.Field>> e : def.entries.entrySet()) {
			controls.put(e.getKey(), new EntryGrid(e.getKey()));
			for (FormDef.Field f : e.getValue()) {
				controls.putIfAbsent(f.key, fieldControl(f));
			}
		}
		for (String key : def.controls) {
			controls.putIfAbsent(key, GRID_KEY.equals(key) ? new ReportList(key, this, new ListModel())
					: "reportfilterap".equals(key) ? new ReportFilter(key, this::search) : new Control(key));
		}
	}

	private FieldEdit fieldControl(FormDef.Field f) {
		IDataEntityProperty p = model.getDataEntityType().findProperty(f.key);
		switch (f.kind) {
		case "basedata":
			return new BasedataEdit(f.key, p);
		case "mulbasedata":
			return new MulBasedataEdit(f.key, p);
		case "combo":
		case "mulcombo":
			ComboEdit c = "combo".equals(f.kind) ? new ComboEdit(f.key, p) : new MulComboEdit(f.key, p);
			List<ComboItem> items = new ArrayList<>();
			for (String v : f.items) {
				ComboItem i = new ComboItem();
				i.setValue(v);
				i.setCaption(new LocaleString(v));
				items.add(i);
			}
			c.setComboItems(items);
			return c;
		case "date":
			return new DateTimeEdit(f.key, p);
		case "text":
			return new TextEdit(f.key, p);
		default:
			return new FieldEdit(f.key, p);
		}
	}

	// ---- the steps of a user

	/** Creates the plugins and fires the opening events; prints the form with its values. */
	public void open() {
		for (String name : def.plugins) {
			AbstractFormPlugin p = (AbstractFormPlugin) create(name);
			p.setView(this);
			plugins.add(p);
		}
		out.accept("== " + def.name + " (" + def.id + "), app " + showParameter.getAppId());
		EventObject e = new EventObject(this);
		plugins.forEach(AbstractFormPlugin::initialize);
		refreshType();
		plugins.forEach(p -> p.registerListener(e));
		plugins.forEach(p -> p.afterCreateNewData(e));
		plugins.forEach(p -> p.beforeBindData(e));
		plugins.forEach(p -> p.afterBindData(e));
		snapshot().values().forEach(out);
	}

	/** The plugins may swap the form's type for a changed copy; asked before each step, as the platform does per request. */
	public void refreshType() {
		GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(model.getDataEntityType());
		plugins.forEach(p -> p.getEntityType(args));
		if (args.getNewEntityType() != null) {
			model.setDataEntityType(args.getNewEntityType());
		}
	}

	/** Sets a field as a user types it: basedata by id, several ids comma-separated, dates as yyyy-MM-dd. */
	public void setField(String key, String text) {
		model.setValue(key, text);
	}

	/** Opens a basedata field's picker: the before-F7 listeners run, then the rows passing their filters are printed. */
	public void f7(String key) {
		Control c = controls.get(key);
		if (!(c instanceof BasedataEdit)) {
			throw new IllegalArgumentException(key + " is not a basedata field of " + def.id);
		}
		IDataEntityProperty p = ((BasedataEdit) c).getProperty();
		// the entity of the current type, as the model loads the field's values (getEntityType may have rebound it)
		String entity = model.entityOf(def.field(key));
		ListShowParameter lp = new ListShowParameter();
		lp.setFormId(entity);
		lp.setBillFormId(entity);
		lp.setAppId(showParameter.getAppId());
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(c, p, lp);
		((BasedataEdit) c).fireBeforeF7Select(evt);
		if (evt.isCancel()) {
			out.accept("picker of " + key + " does not open");
			return;
		}
		ListFilterParameter lf = lp.getListFilterParameter();
		List<QFilter> filters = new ArrayList<>(lf.getQFilters());
		if (lf.getFilter() != null) {
			filters.add(lf.getFilter());
		}
		DynamicObjectCollection ids = DataStore.get().query(entity, "id", filters.toArray(new QFilter[0]),
				lf.getOrderBy() == null ? "id" : lf.getOrderBy());
		out.accept("picker of " + key + " (" + entity + "): " + ids.size() + " row(s)" + (filters.isEmpty() ? "" : ", filter " + filters));
		for (DynamicObject id : ids) {
			DynamicObject row = DataStore.get().loadSingle(entity, id.get("id"));
			StringJoiner line = new StringJoiner("  ", "  ", "");
			line.add(String.valueOf(id.get("id")));
			for (String k : new String[] { "number", "name" }) {
				if (row != null && row.get(k) != null) {
					line.add(show(row.get(k)));
				}
			}
			out.accept(line.toString());
		}
	}

	/** The search of the filter panel: the query, its failure shown as a step's would be. */
	private void search() {
		try {
			query();
		} catch (Throwable t) {
			failure(t);
		}
	}

	/**
	 * The report query: verifyQuery, beforeQuery, the query plugin's (or the template report's) query with the filter
	 * built from the fields, afterQuery, the columns (getColumns, afterCreateColumn), processRowData, packageData;
	 * then the rows are printed.
	 */
	public void query() throws Throwable {
		FilterInfo filter = new FilterInfo();
		for (FormDef.Field f : def.fields) {
			Object v = model.getValue(f.key);
			if (v instanceof DynamicObjectCollection && "mulbasedata".equals(f.kind)) {
				// the filter holds a multi-basedata field's items themselves, not the model's rows; nothing chosen gives null
				DynamicObjectCollection items = new DynamicObjectCollection();
				((DynamicObjectCollection) v).forEach(r -> items.add(r.getDynamicObject("fbasedataid")));
				v = items.isEmpty() ? null : items;
			}
			filter.addFilterItem(f.key, v);
		}
		flexItems(filter);
		queryParam.setFilter(filter);
		List<AbstractReportFormPlugin> rps = reportPlugins();
		for (AbstractReportFormPlugin p : rps) {
			if (!p.verifyQuery(queryParam)) {
				out.accept("query stopped by " + p.getClass().getSimpleName());
				return;
			}
		}
		rps.forEach(p -> p.beforeQuery(queryParam));
		FormatShowFilterEvent fe = new FormatShowFilterEvent(this, filterText());
		rps.forEach(p -> p.formatDisplayFilterField(fe));
		out.accept("filter: " + fe.getFormatedFilterString());
		if (def.query == null && def.template == null) {
			throw new UnsupportedOperationException(def.id + " has no query plugin or template in its definition");
		}
		AbstractReportListDataPlugin qp = def.query != null ? (AbstractReportListDataPlugin) create(def.query) : new TemplateReport(def);
		qp.setQueryParam(queryParam);
		DataSet ds = qp.query(queryParam, null);
		List<AbstractReportColumn> columns = new ArrayList<>();
		ReportColumnGroup group = null;
		for (FormDef.Column c : def.columns) {
			ReportColumn rc = column(c.key, c.caption, c.kind);
			rc.setHide(c.hide);
			if (c.group == null) {
				group = null;
				columns.add(rc);
				continue;
			}
			if (group == null || !c.group.equals(group.getCaption().toString())) {
				group = new ReportColumnGroup();
				group.setCaption(new LocaleString(c.group));
				columns.add(group);
			}
			group.getChildren().add(rc);
		}
		String[] names = ds == null ? new String[0] : ds.getRowMeta().getFieldNames();
		if (columns.isEmpty()) {
			for (String n : names) {
				columns.add(column(n, n, "text"));
			}
		}
		rows = rows(ds, names);
		rps.forEach(p -> p.afterQuery(queryParam));
		columns = qp.getColumns(columns);
		CreateColumnEvent ce = new CreateColumnEvent(this, columns);
		rps.forEach(p -> p.afterCreateColumn(ce));
		rps.forEach(p -> p.processRowData(GRID_KEY, rows, queryParam));
		shownColumns = new ArrayList<>();
		flatten(ce.getColumns(), shownColumns);
		noLinks.clear();
		for (DynamicObject row : rows) {
			Set<String> noLink = new HashSet<>();
			for (ReportColumn c : shownColumns) {
				PackageDataEvent pe = new PackageDataEvent(c, row);
				rps.forEach(p -> p.packageData(pe));
				noLink.addAll(pe.getNoLinkKey());
			}
			noLinks.add(noLink);
		}
		printRows();
		printMergedColumns(rps);
	}

	/**
	 * The flex (assist) items of the filter: an entry grid row whose basedata field holds an assist type (a row with a
	 * "flexfield") and whose multi-basedata field holds values gives the item flexfield -> the set of the value ids.
	 */
	private void flexItems(FilterInfo filter) {
		for (Map.Entry<String, List<FormDef.Field>> e : def.entries.entrySet()) {
			for (DynamicObject r : model.getEntryEntity(e.getKey())) {
				String flex = null;
				HashSet<Object> ids = new HashSet<>();
				for (FormDef.Field f : e.getValue()) {
					Object v = r.get(f.key);
					if ("basedata".equals(f.kind) && v instanceof DynamicObject && ((DynamicObject) v).containsProperty("flexfield")) {
						flex = ((DynamicObject) v).getString("flexfield");
					} else if ("mulbasedata".equals(f.kind) && v instanceof DynamicObjectCollection) {
						((DynamicObjectCollection) v).forEach(i -> ids.add(i.get("fbasedataid_id")));
					}
				}
				if (flex != null && !flex.isEmpty() && !ids.isEmpty()) {
					filter.getFlexFilterItems().add(new FilterItemInfo(flex, ids, "in"));
				}
			}
		}
	}

	private static ReportColumn column(String key, String caption, String kind) {
		ReportColumn c = new ReportColumn();
		c.setFieldKey(key);
		c.setCaption(new LocaleString(caption));
		c.setFieldType(kind);
		return c;
	}

	private static void flatten(List<AbstractReportColumn> columns, List<ReportColumn> into) {
		for (AbstractReportColumn c : columns) {
			if (c instanceof ReportColumnGroup) {
				flatten(((ReportColumnGroup) c).getChildren(), into);
			} else if (c instanceof ReportColumn && !((ReportColumn) c).isHide()) {
				into.add((ReportColumn) c);
			}
		}
	}

	/** The data set's rows; a basedata column's id becomes the row of its entity, as the grid shows it. */
	private DynamicObjectCollection rows(DataSet ds, String[] names) {
		DynamicObjectType type = new DynamicObjectType(GRID_KEY);
		DynamicObjectCollection list = new DynamicObjectCollection(type, null);
		if (ds == null) {
			return list;
		}
		Map<String, String> entities = new HashMap<>();
		Set<String> basedata = new HashSet<>();
		for (FormDef.Column c : def.columns) {
			if ("basedata".equals(c.kind) && c.entity != null) {
				entities.put(c.key, c.entity);
			}
			if ("basedata".equals(c.kind)) {
				basedata.add(c.key);
			}
		}
		for (Row r : ds) {
			DynamicObject o = new DynamicObject(type);
			for (int i = 0; i < names.length; i++) {
				Object v = r.get(i);
				String entity = entities.get(names[i]);
				if (entity != null && v != null && !(v instanceof DynamicObject)) {
					Object id = FormModel.id(v);
					DynamicObject ref = DataStore.get().loadSingle(entity, id);
					// id 0 ('' for text ids) is an empty basedata cell (a subtotal row's), as the host's grid shows it
					v = ref != null ? ref : Long.valueOf(0L).equals(id) || "".equals(id) ? null : v;
				} else if (v == null && !basedata.contains(names[i])
						&& ds.getRowMeta().getFields()[i].getDataType() == kd.bos.algo.DataType.StringType) {
					v = ""; // an empty text cell holds "", as in the host's grid; an empty basedata cell no reference (null)
				}
				o.set(names[i], v);
			}
			list.add(o);
		}
		return list;
	}

	private void printRows() {
		printRows(shownColumns, rows);
	}

	private void printRows(List<ReportColumn> shownColumns, DynamicObjectCollection rows) {
		StringJoiner head = new StringJoiner(" | ", "# | ", "");
		for (ReportColumn c : shownColumns) {
			head.add(c.getCaption() == null ? c.getFieldKey() : c.getCaption().getLocaleValue());
		}
		out.accept(head.toString());
		for (int i = 0; i < rows.size(); i++) {
			StringJoiner line = new StringJoiner(" | ", (i + 1) + " | ", "");
			for (ReportColumn c : shownColumns) {
				Object v = rows.get(i).get(c.getFieldKey());
				// a basedata cell holding id 0 refers to nothing: the grid shows it empty
				line.add("basedata".equals(c.getFieldType()) && v instanceof Number && ((Number) v).longValue() == 0L ? "" : show(v));
			}
			out.accept(line.toString());
		}
		out.accept(rows.size() + " row(s)");
	}

	/** The columns whose equal neighbouring cells the grid shows merged (setMergeColums); nothing when none. */
	private void printMergedColumns(List<AbstractReportFormPlugin> rps) {
		List<String> merged = new ArrayList<>();
		rps.forEach(p -> p.setMergeColums(merged));
		if (!merged.isEmpty()) {
			out.accept("merged columns: " + String.join(", ", merged));
		}
	}

	/**
	 * Exports the shown rows: the plugins name the file (setExcelName: the last name given, else the form's caption)
	 * and process a copy of the rows (preProcessExportData); prints the file name and the exported rows.
	 */
	public void export() {
		List<AbstractReportFormPlugin> rps = reportPlugins();
		List<String> names = new ArrayList<>();
		rps.forEach(p -> p.setExcelName(names));
		out.accept("export file: " + (names.isEmpty() ? def.name : names.get(names.size() - 1)));
		DynamicObjectCollection data = new DynamicObjectCollection();
		for (DynamicObject row : rows) {
			DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
			row.getDynamicObjectType().getProperties().forEach(p -> copy.set(p.getName(), row.get(p.getName())));
			data.add(copy);
		}
		List<AbstractReportColumn> columns = new ArrayList<>(shownColumns);
		rps.forEach(p -> p.preProcessExportData(columns, data, new NumberFormatProvider()));
		List<ReportColumn> exported = new ArrayList<>();
		flatten(columns, exported);
		printRows(exported, data);
	}

	private String filterText() {
		StringJoiner s = new StringJoiner("; ");
		for (FormDef.Field f : def.fields) {
			String v = show(model.getValue(f.key));
			if (!v.isEmpty() && !"false".equals(v)) {
				// the host shows "caption：value"; a field the definition gives no caption shows its key
				s.add(f.caption != null ? f.caption + "：" + v : f.key + ": " + v);
			}
		}
		return s.toString();
	}

	/** Clicks a hyperlink cell (row from 1). */
	public void link(int row, String field) {
		if (row < 1 || row > rows.size()) {
			throw new IllegalArgumentException("the report shows " + rows.size() + " row(s), no row " + row);
		}
		ReportList list = getControl(GRID_KEY);
		if (list == null) {
			throw new IllegalArgumentException(def.id + " has no report list " + GRID_KEY);
		}
		if (noLinks.get(row - 1).contains(field)) {
			// packageData took the cell's link away; the plugins' own guard still answers a click on it
			out.accept("cell " + row + ":" + field + " shows no link");
		}
		list.fireHyperLinkClick(new HyperLinkClickEvent(list, field, row - 1));
	}

	/** Clicks a control: its click listeners, then its item-click listeners. */
	public void click(String key) {
		Control c = controls.get(key);
		if (c == null) {
			throw new IllegalArgumentException(def.id + " has no control " + key);
		}
		BeforeItemClickEvent ie = new BeforeItemClickEvent(c);
		c.fireClick(new EventObject(c), ie);
		if (ie.isCancel()) {
			out.accept("click on " + key + " cancelled");
		}
	}

	/** Answers the form this one opened last: closedCallBack runs on the plugin its callback names. */
	public void answer(Object value) {
		FormShowParameter shown = lastShown;
		if (shown == null || shown.getCloseCallBack() == null) {
			throw new IllegalStateException("no form with a callback is open to answer");
		}
		lastShown = null;
		CloseCallBack cb = shown.getCloseCallBack();
		((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), value));
	}

	/** Selects rows (from 1) of the form's first entry grid; none clears the selection. */
	public void select(int... oneBased) {
		EntryGrid grid = null;
		for (Control c : controls.values()) {
			if (c instanceof EntryGrid) {
				grid = (EntryGrid) c;
				break;
			}
		}
		if (grid == null) {
			throw new IllegalArgumentException(def.id + " has no entry grid");
		}
		int count = model.getEntryRowCount(grid.getKey());
		int[] rows = new int[oneBased.length];
		for (int i = 0; i < rows.length; i++) {
			if (oneBased[i] < 1 || oneBased[i] > count) {
				throw new IllegalArgumentException(grid.getKey() + " has " + count + " row(s), no row " + oneBased[i]);
			}
			rows[i] = oneBased[i] - 1;
		}
		grid.selectRows(rows);
		if (rows.length > 0) {
			model.setEntryCurrentRowIndex(grid.getKey(), rows[0]);
		}
		out.accept(rows.length == 0 ? "no row selected" : "selected in " + grid.getKey() + ": row " + java.util.Arrays.toString(oneBased));
	}

	/** Runs an operation: the plugins' beforeDoOperation may cancel it. */
	public void operate(String key) {
		BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(key));
		for (AbstractFormPlugin p : plugins) {
			p.beforeDoOperation(args);
		}
		if (args.isCancel()) {
			out.accept("operation " + key + " cancelled");
		}
	}

	/** Prints what a failed action shows: a business error's message, else the failure. */
	public void failure(Throwable t) {
		if (t instanceof KDBizException) {
			out.accept("message: " + t.getMessage());
			return;
		}
		String at = "";
		for (StackTraceElement e : t.getStackTrace()) {
			if (e.getClassName().startsWith("kd.macc.")) {
				at = " (at " + e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "." + e.getMethodName() + ":"
						+ e.getLineNumber() + ")";
				break;
			}
		}
		out.accept("failed: " + t.getClass().getSimpleName() + ": " + t.getMessage() + at);
	}

	/** The fields' values and the entries' rows as printed, by key. */
	public Map<String, String> snapshot() {
		Map<String, String> s = new LinkedHashMap<>();
		for (FormDef.Field f : def.fields) {
			s.put(f.key, "  " + f.key + " = " + show(model.getValue(f.key)));
			if (f.items.isEmpty() && controls.get(f.key) instanceof ComboEdit) {
				// a combo whose items the plugins fill
				StringJoiner items = new StringJoiner(", ", "  " + f.key + " items: ", "");
				List<ComboItem> shown = ((ComboEdit) controls.get(f.key)).getComboItems();
				(shown == null ? new ArrayList<ComboItem>() : shown).forEach(i -> items.add(i.getValue()));
				s.put(f.key + "#items", items.toString());
			}
		}
		for (Map.Entry<String, List<FormDef.Field>> e : def.entries.entrySet()) {
			DynamicObjectCollection rs = model.getEntryEntity(e.getKey());
			StringJoiner grid = new StringJoiner("\n");
			StringJoiner head = new StringJoiner(" | ", "  " + e.getKey() + ": # | ", "");
			e.getValue().forEach(f -> head.add(f.key));
			grid.add(head.toString());
			for (int i = 0; i < rs.size(); i++) {
				StringJoiner line = new StringJoiner(" | ", "  " + (i + 1) + " | ", "");
				for (FormDef.Field f : e.getValue()) {
					line.add(show(rs.get(i).get(f.key)));
				}
				grid.add(line.toString());
			}
			grid.add("  " + rs.size() + " row(s)");
			s.put(e.getKey(), grid.toString());
		}
		return s;
	}

	private List<AbstractReportFormPlugin> reportPlugins() {
		List<AbstractReportFormPlugin> list = new ArrayList<>();
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractReportFormPlugin) {
				list.add((AbstractReportFormPlugin) p);
			}
		}
		return list;
	}

	private void propertyChanged(PropertyChangedArgs e) {
		for (AbstractFormPlugin p : plugins) {
			p.propertyChanged(e);
		}
	}

	private static Object create(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException("cannot create plugin " + className + ": " + ex, ex);
		}
	}

	/** A value as the user sees it: basedata by name (or number, a bill by billno) and [id], dates as yyyy-MM-dd, numbers plain. */
	public static String show(Object v) {
		if (v == null) {
			return "";
		}
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			if (o.get("fbasedataid") instanceof DynamicObject) {
				return show(o.get("fbasedataid"));
			}
			Object name = o.get("name") != null ? o.get("name") : o.get("number") != null ? o.get("number") : o.get("billno");
			return name == null ? String.valueOf(o.getPkValue()) : name + " [" + o.getPkValue() + "]";
		}
		if (v instanceof Collection) {
			StringJoiner s = new StringJoiner(", ");
			((Collection<?>) v).forEach(x -> s.add(show(x)));
			return s.toString();
		}
		if (v instanceof Object[]) {
			return show(java.util.Arrays.asList((Object[]) v));
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		if (v instanceof Map) {
			StringJoiner s = new StringJoiner(", ", "{", "}");
			((Map<?, ?>) v).forEach((k, x) -> s.add(k + "=" + show(x)));
			return s.toString();
		}
		return v.toString();
	}

	private static String describe(FormShowParameter p) {
		// a list opened without a form id is the list of its bill form
		String formId = p.getFormId() == null && p instanceof ListShowParameter ? "list of " + ((ListShowParameter) p).getBillFormId() : p.getFormId();
		StringBuilder s = new StringBuilder("opens " + formId);
		if (p.getCaption() != null) {
			s.append(" \"").append(p.getCaption()).append('"');
		}
		if (p.getOpenStyle().getShowType() != null) {
			s.append(" (").append(p.getOpenStyle().getShowType()).append(')');
		}
		if (p.getAppId() != null) {
			s.append(" app ").append(p.getAppId());
		}
		if (p instanceof BaseShowParameter) {
			s.append(" pk ").append(((BaseShowParameter) p).getPkId()).append(" status ")
					.append(((BaseShowParameter) p).getBillStatusValue());
		}
		if (p instanceof ListShowParameter) {
			ListShowParameter l = (ListShowParameter) p;
			ListFilterParameter lf = l.getListFilterParameter();
			if (lf != null && (!lf.getQFilters().isEmpty() || lf.getFilter() != null)) {
				s.append(" filter ").append(lf.getQFilters()).append(lf.getFilter() == null ? "" : " " + lf.getFilter());
			}
			if (l.getLinkQueryPkIdCollection() != null) {
				s.append(" ids ").append(l.getLinkQueryPkIdCollection());
			}
		}
		if (p instanceof ReportShowParameter && ((ReportShowParameter) p).getQueryParam() != null) {
			StringJoiner f = new StringJoiner(", ", " query {", "}");
			((ReportShowParameter) p).getQueryParam().getFilter().getFilterItems()
					.forEach(i -> f.add(i.getPropName() + "=" + show(i.getValue())));
			s.append(f);
		}
		if (!p.getCustomParams().isEmpty()) {
			s.append(" params ").append(show(p.getCustomParams()));
		}
		if (p.getCloseCallBack() != null) {
			s.append(" callback ").append(p.getCloseCallBack().getActionId());
		}
		return s.toString();
	}

	// ---- IReportView

	@Override
	public FormShowParameter getFormShowParameter() {
		return showParameter;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	@Override
	public String getEntityId() {
		return def.id;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.get(key);
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			@Override
			public String get(String key) {
				return cache.get(key);
			}

			@Override
			public void put(String key, String value) {
				cache.put(key, value);
			}
		};
	}

	@Override
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	/**
	 * Only records the parameter for answer() and prints it. Unlike the platform's view, no form
	 * is opened, so none of the shown form's plugins or events run.
	 */
	@Override
	public void showForm(FormShowParameter parameter) {
		lastShown = parameter;
		out.accept(describe(parameter));
	}

	/**
	 * The tip is only printed, where the platform's view shows it to the user in the client.
	 */
	@Override
	public void showTipNotification(String message) {
		out.accept("tip: " + message);
	}

	/**
	 * The error is only printed, where the platform's view shows it to the user in the client.
	 */
	@Override
	public void showErrorNotification(String message) {
		out.accept("error: " + message);
	}

	/**
	 * Only prints the request. Visibility is neither kept nor checked, unlike the platform's view,
	 * which hides or shows the controls in the client.
	 */
	@Override
	public void setVisible(Boolean visible, String... keys) {
		out.accept("view: setVisible(" + visible + ", " + String.join(", ", keys) + ")");
	}

	/**
	 * Only prints. Nothing is locked, so a later click() on a disabled control still fires its
	 * listeners, which the platform's client would not allow.
	 */
	@Override
	public void setEnable(Boolean enable, String... keys) {
		out.accept("view: setEnable(" + enable + ", " + String.join(", ", keys) + ")");
	}

	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		out.accept("view: setEnable(" + enable + ", row " + (row + 1) + ", " + String.join(", ", keys) + ")");
	}

	/**
	 * Only prints. Nothing is refreshed, unlike the platform's view, which sends the control's
	 * current value to the client.
	 */
	@Override
	public void updateView(String key) {
		out.accept("view: updateView(" + key + ")");
	}

	@Override
	public void updateView() {
		out.accept("view: updateView()");
	}

	/**
	 * The data is only printed. No parent form receives it, unlike the platform's view, which
	 * hands it to the form that opened this one.
	 */
	@Override
	public void returnDataToParent(Object data) {
		out.accept("returns to caller: " + show(data));
	}

	/**
	 * Only prints. The form stays usable and later steps still run on it, unlike the platform's
	 * view, which closes the page.
	 */
	@Override
	public void close() {
		out.accept("form closed");
	}

	/** The rows the report grid shows. */
	private final class ListModel implements IReportListModel {
		@Override
		public DynamicObject getRowData(int row) {
			return rows.get(row);
		}

		@Override
		public ReportQueryParam getReportQueryParam() {
			return queryParam;
		}
	}
}
