package com.zaldedor.cas.synchronization.mapper;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.field.FieldType;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.ServerEntity;

import org.json.JSONObject;

/**
 * Maps JSON rows ({column: value}, the columns as the table names them) to an entity class and
 * back, through ORMLite's field types; values travel as the database keeps them.
 */
public class EntityMapper<T> {

	protected final DatabaseHelper helper;
	private final Class<T> type;
	/** Rows map() has inserted (not updated) so far. */
	private int created;

	public EntityMapper(DatabaseHelper helper, Class<T> type) {
		this.helper = helper;
		this.type = type;
	}

	public BaseDaoImpl<T, Integer> getDao() {
		return (BaseDaoImpl<T, Integer>) helper.getSimpleDao(type);
	}

	public int getCreated() {
		return created;
	}

	/**
	 * Stores a server row: its id stays the local id and becomes the server id; columns the row
	 * does not name keep their local value.
	 *
	 * @return the stored entity
	 */
	public T map(JSONObject row) throws Exception {
		BaseDaoImpl<T, Integer> dao = getDao();
		int id = row.getInt("id");
		T item = dao.queryForId(id);
		if (item == null) {
			item = dao.getTableInfo().createObject();
			created++;
		}
		for (FieldType f : dao.getTableInfo().getFieldTypes()) {
			if (f.isForeignCollection() || !row.has(f.getColumnName()))
				continue;
			Object v = row.get(f.getColumnName());
			if (v == JSONObject.NULL)
				v = null;
			else if (f.getType() == boolean.class || f.getType() == Boolean.class)
				v = "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
			else
				v = f.convertStringToJavaField(v.toString(), 0);
			if (v != null || !f.getType().isPrimitive())
				f.assignField(item, v, false, null);
		}
		if (item instanceof ServerEntity) {
			((ServerEntity) item).setServerId(String.valueOf(id));
			((ServerEntity) item).setChanged(false);
		}
		dao.createOrUpdate(item);
		return item;
	}

	/** The entity's columns as a JSON row. */
	public JSONObject toJson(T item) throws Exception {
		JSONObject row = new JSONObject();
		for (FieldType f : getDao().getTableInfo().getFieldTypes()) {
			if (f.isForeignCollection())
				continue;
			Object v = f.convertJavaFieldToSqlArgValue(f.extractJavaFieldValue(item));
			row.put(f.getColumnName(), v == null ? JSONObject.NULL : v);
		}
		return row;
	}
}
