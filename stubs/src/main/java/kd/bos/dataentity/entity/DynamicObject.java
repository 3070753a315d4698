/* Stand-in for the host platform's DynamicObject (kd.bos.dataentity.entity): not the real API, only the members this project calls. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A data entity: values by property name. A name may be a dotted path ("currency.id"): the literal key is used when
 * the object holds one (query rows keep un-aliased dotted select fields under their text), else the path walks through
 * referenced DynamicObjects; "ref_id" reads the id of the object under "ref". The primary key is the property "id".
 */
public class DynamicObject extends DataEntityBase implements Serializable {
	private static final long serialVersionUID = 1L;

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	@Override
	public Object getPkValue() {
		return get("id");
	}

	/** True when the type declares the property or the object holds a value under it. */
	public boolean containsProperty(String name) {
		return values.containsKey(name) || (type != null && type.getProperty(name) != null);
	}

	/** The value under a name or dotted path; null when absent or when a reference on the path is empty. */
	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot < 0) {
			return name.endsWith("_id") ? refId(name.substring(0, name.length() - 3)) : null;
		}
		Object head = get(name.substring(0, dot));
		return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
	}

	/** "ref_id" reads the id of the object under "ref" (or the plain value held there); null when none is held. */
	private Object refId(String ref) {
		Object v = ref.isEmpty() ? null : values.get(ref);
		return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
	}

	/**
	 * Sets a value. A dotted path whose head holds a referenced object sets it on that object; any other name is
	 * stored as it is (so query rows can hold "baseunit.name"). New names join the type.
	 */
	public void set(String name, Object value) {
		int dot = name.indexOf('.');
		if (dot > 0 && !values.containsKey(name)) {
			Object head = get(name.substring(0, dot));
			if (head instanceof DynamicObject) {
				((DynamicObject) head).set(name.substring(dot + 1), value);
				return;
			}
		}
		if (type != null) {
			type.registerProperty(name);
		}
		values.put(name, value);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/** Null reads as 0; a referenced object reads as its primary key. */
	public long getLong(String name) {
		Number n = toNumber(get(name));
		return n == null ? 0L : n.longValue();
	}

	public int getInt(String name) {
		Number n = toNumber(get(name));
		return n == null ? 0 : n.intValue();
	}

	/** Null reads as zero. */
	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		Number n = toNumber(v);
		return n == null ? BigDecimal.ZERO : new BigDecimal(n.toString());
	}

	/** Null reads as false; "1"/"true" read as true. */
	public boolean getBoolean(String name) {
		Object v = get(name);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
	}

	/** The value as text, null when null. */
	public String getString(String name) {
		Object v = get(name);
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		return v == null ? null : v.toString();
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	private static Number toNumber(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v == null || v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v instanceof Character) {
			return Character.getNumericValue((Character) v);
		}
		String s = v.toString().trim();
		return s.isEmpty() ? null : new BigDecimal(s);
	}

	@Override
	public String toString() {
		return (type == null || type.getName() == null ? "" : type.getName()) + values;
	}
}
