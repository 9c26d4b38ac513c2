/*
 * ORMLite entity for cas_status_translation holding a status name per lang. cas_status_id is a
 * plain Integer column, not a foreign field, so ORMLite does no lookup on it.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** Name of a status in one language. */
@DatabaseTable(tableName = "cas_status_translation")
public class CasStatusTranslation extends ServerEntity {

	@DatabaseField(columnName = "cas_status_id")
	private Integer casStatusId;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "lang")
	private String lang;

	public String getName() {
		return name;
	}
}
