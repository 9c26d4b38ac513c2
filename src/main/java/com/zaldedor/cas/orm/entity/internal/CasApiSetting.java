package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** A device setting, kept as text and read as the type its id needs (null when empty or not that type). */
@DatabaseTable(tableName = "cas_apisetting")
public class CasApiSetting extends ServerEntity {

	@DatabaseField(columnName = "value")
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getIntValue() {
		Long l = getLongValue();
		return l == null ? null : Integer.valueOf(l.intValue());
	}

	public Long getLongValue() {
		try {
			return value == null ? null : Long.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public Boolean getBoolValue() {
		String v = value == null ? "" : value.trim();
		return v.equalsIgnoreCase("true") ? Boolean.TRUE : v.equalsIgnoreCase("false") ? Boolean.FALSE : null;
	}
}
