/*
 * ORMLite entity for cac_location with one name column besides the ServerEntity columns; name has
 * a setter and no getter.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** A location name. */
@DatabaseTable(tableName = "cac_location")
public class CacLocation extends ServerEntity {

	@DatabaseField(columnName = "name")
	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
