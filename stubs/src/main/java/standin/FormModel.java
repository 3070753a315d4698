/* Stand-in for the host platform's form data model: not the real API, the forms runtime's IDataModel. */
package standin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;

/**
 * The data model of a form built from its {@link FormDef}: one data entity holding the header fields and the entries'
 * rows. Values are converted to the field's kind on set (a basedata id becomes the row {@link DataStore#loadSingle}
 * gives); each change fires the listener (the plugins' propertyChanged) unless between beginInit and endInit.
 */
public class FormModel implements IDataModel {
	private final FormDef def;
	private MainEntityType type;
	private final DynamicObject data;
	private final Map<String, Integer> currentRows = new HashMap<>();
	private int initDepth;
	private Consumer<PropertyChangedArgs> listener = e -> {
	};

	public FormModel(FormDef def, String appId) {
		this.def = def;
		this.type = buildType(def, appId);
		this.data = new DynamicObject(type);
		for (FormDef.Field f : def.fields) {
			data.set(f.key, convert(f, f.dflt));
		}
		for (String entry : def.entries.keySet()) {
			EntryProp p = (EntryProp) type.getProperty(entry);
			data.set(entry, new DynamicObjectCollection((DynamicObjectType) p.getDynamicCollectionItemPropertyType(), null));
		}
	}

	/** The form's type: one property per field, of the field's kind; an entry property per entry. */
	static MainEntityType buildType(FormDef def, String appId) {
		MainEntityType t = new MainEntityType(def.id, appId);
		for (FormDef.Field f : def.fields) {
			t.getProperties().add(property(f));
		}
		for (Map.Entry<String, List<FormDef.Field>> e : def.entries.entrySet()) {
			DynamicObjectType rowType = new DynamicObjectType(e.getKey());
			for (FormDef.Field f : e.getValue()) {
				rowType.getProperties().add(property(f));
			}
			t.getProperties().add(new EntryProp(e.getKey(), rowType));
		}
		return t;
	}

	private static DynamicProperty property(FormDef.Field f) {
		DynamicProperty p;
		switch (f.kind) {
		case "basedata":
			BasedataProp b = new BasedataProp();
			b.setBaseEntityId(f.entity);
			b.setComplexType(f.entity == null ? null : new MainEntityType(f.entity, null));
			p = b;
			break;
		case "mulbasedata":
			// the item type holds the item and its id, as the platform's ("fbasedataid", "fbasedataid_id")
			DynamicObjectType itemType = new DynamicObjectType(f.key);
			BasedataProp ref = new BasedataProp();
			ref.setName("fbasedataid");
			ref.setBaseEntityId(f.entity);
			LongProp refId = new LongProp();
			refId.setName("fbasedataid_id");
			ref.setRefIdProp(refId);
			itemType.getProperties().add(ref);
			itemType.getProperties().add(refId);
			MulBasedataProp m = new MulBasedataProp(f.key, itemType);
			m.setBaseEntityId(f.entity);
			p = m;
			break;
		case "combo":
		case "mulcombo":
			ComboProp c = new ComboProp();
			for (String item : f.items) {
				ValueMapItem v = new ValueMapItem();
				v.setValue(item);
				v.setName(new LocaleString(item));
				c.getComboItems().add(v);
			}
			p = c;
			break;
		case "integer":
			p = new LongProp();
			break;
		case "text":
			p = new VarcharProp();
			break;
		default:
			p = new DynamicSimpleProperty();
		}
		p.setName(f.key);
		return p;
	}

	/** Receives each value change (the runtime fires the plugins' propertyChanged). */
	public void setListener(Consumer<PropertyChangedArgs> listener) {
		this.listener = listener;
	}

	/** Uses a plugin's changed type from now on (getEntityType). */
	public void setDataEntityType(MainEntityType type) {
		this.type = type;
	}

	private FormDef.Field field(String key) {
		FormDef.Field f = def.field(key);
		if (f == null) {
			throw new IllegalArgumentException("field " + key + " is not in the definition of form " + def.id);
		}
		return f;
	}

	@Override
	public Object getValue(String key) {
		String entry = def.entryOf(key);
		if (entry != null) {
			return getValue(key, getEntryCurrentRowIndex(entry));
		}
		field(key);
		return data.get(key);
	}

	@Override
	public Object getValue(String key, int row) {
		String entry = def.entryOf(key);
		if (entry == null) {
			return getValue(key);
		}
		DynamicObject r = getEntryRowEntity(entry, row);
		return r == null ? null : r.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = def.entryOf(key);
		if (entry != null) {
			setValue(key, value, getEntryCurrentRowIndex(entry));
			return;
		}
		FormDef.Field f = field(key);
		Object old = data.get(key);
		Object now = convert(f, value);
		data.set(key, now);
		changed(key, type.getProperty(key), 0, old, now);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		String entry = def.entryOf(key);
		if (entry == null) {
			setValue(key, value);
			return;
		}
		DynamicObject r = getEntryRowEntity(entry, row);
		if (r == null) {
			throw new IndexOutOfBoundsException("entry " + entry + " has no row " + row);
		}
		Object old = r.get(key);
		Object now = convert(field(key), value);
		r.set(key, now);
		changed(key, type.findProperty(key), row, old, now);
	}

	private void changed(String key, IDataEntityProperty p, int row, Object old, Object now) {
		if (initDepth == 0 && !same(old, now)) {
			listener.accept(new PropertyChangedArgs(p != null ? p : new DynamicProperty(key),
					new ChangeData[] { new ChangeData(row, old, now) }));
		}
	}

	private static boolean same(Object a, Object b) {
		return Objects.equals(key(a), key(b));
	}

	private static Object key(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		if (v instanceof DynamicObjectCollection) {
			return ((DynamicObjectCollection) v).stream().map(r -> r.get("fbasedataid_id")).toList();
		}
		return v;
	}

	/** The base entity of a basedata field, from the current type (a plugin may have rebound it). */
	String entityOf(FormDef.Field f) {
		IDataEntityProperty p = type.findProperty(f.key);
		if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
			return ((BasedataProp) p).getBaseEntityId();
		}
		if (p instanceof MulBasedataProp && ((MulBasedataProp) p).getBaseEntityId() != null) {
			return ((MulBasedataProp) p).getBaseEntityId();
		}
		return f.entity;
	}

	/** A value in the field's kind; null or empty gives the kind's empty value (a combo's: null, as the host's). */
	Object convert(FormDef.Field f, Object v) {
		boolean empty = v == null || "".equals(v);
		switch (f.kind) {
		case "basedata":
			return empty ? null : basedata(entityOf(f), v);
		case "mulbasedata":
			return mulbasedata(f, v);
		case "date":
			return empty ? null : date(v);
		case "checkbox":
			return !empty && (v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
		case "number":
			return empty ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
		case "integer":
			return empty ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
		case "combo":
		case "mulcombo":
			return empty ? null : v.toString();
		default:
			return empty ? "" : v instanceof String ? v : v.toString();
		}
	}

	private static DynamicObject basedata(String entity, Object v) {
		if (v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		if (entity == null) {
			throw new IllegalArgumentException("a basedata field without an entity cannot load " + v);
		}
		return DataStore.get().loadSingle(entity, id(v));
	}

	/** A number or a numeric text reads as a Long id; other text stays as it is. */
	static Object id(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		String s = v.toString().trim();
		return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
	}

	private MulBasedataDynamicObjectCollection mulbasedata(FormDef.Field f, Object v) {
		MulBasedataDynamicObjectCollection c = new MulBasedataDynamicObjectCollection(new DynamicObjectType(f.key), null);
		Collection<?> items;
		if (v == null || "".equals(v)) {
			items = List.of();
		} else if (v instanceof Collection) {
			items = (Collection<?>) v;
		} else if (v instanceof Object[]) {
			items = Arrays.asList((Object[]) v);
		} else if (v instanceof String) {
			items = Arrays.asList(((String) v).split(","));
		} else {
			items = List.of(v);
		}
		String entity = entityOf(f);
		for (Object item : items) {
			if (item instanceof DynamicObject && ((DynamicObject) item).get("fbasedataid") instanceof DynamicObject) {
				item = ((DynamicObject) item).get("fbasedataid");
			}
			DynamicObject o = item == null || "".equals(item.toString().trim()) ? null : basedata(entity, item);
			if (o != null) {
				DynamicObject row = c.addNew();
				row.set("fbasedataid", o);
				row.set("fbasedataid_id", o.getPkValue());
			}
		}
		return c;
	}

	private static Date date(Object v) {
		if (v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		Date d = Expr.toDate(v);
		if (d == null) {
			throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + v);
		}
		return d;
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public MainEntityType getDataEntityType() {
		return type;
	}

	@Override
	public void beginInit() {
		initDepth++;
	}

	@Override
	public void endInit() {
		if (initDepth > 0) {
			initDepth--;
		}
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = rows.addNew();
		for (FormDef.Field f : def.entries.get(entryKey)) {
			row.set(f.key, convert(f, f.dflt));
		}
		return rows.size() - 1;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	/** The focused row (0 unless a row was selected). */
	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		return currentRows.getOrDefault(entryKey, 0);
	}

	/** Focuses a row of an entry. */
	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey, row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		if (!def.entries.containsKey(entryKey)) {
			throw new IllegalArgumentException("entry " + entryKey + " is not in the definition of form " + def.id);
		}
		return (DynamicObjectCollection) data.get(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return row >= 0 && row < rows.size() ? rows.get(row) : null;
	}
}
