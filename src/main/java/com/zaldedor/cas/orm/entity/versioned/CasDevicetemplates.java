/*
 * ORMLite entity for cas_devicetemplates with a title, a description and a language code. It
 * exposes only setters, and ORMLite reads and fills the private fields by reflection.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** A message template in one language. */
@DatabaseTable(tableName = "cas_devicetemplates")
public class CasDevicetemplates extends ServerEntity {

	@DatabaseField(columnName = "title")
	private String title;

	@DatabaseField(columnName = "description")
	private String description;

	@DatabaseField(columnName = "lang")
	private String lang;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
