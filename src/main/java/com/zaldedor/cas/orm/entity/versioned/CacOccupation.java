/*
 * ORMLite entity for cac_occupation with a name and a deleted_at date stored as DATE_FORMAT text.
 * It has no accessors; ORMLite fills the private fields by reflection.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** An occupation. */
@DatabaseTable(tableName = "cac_occupation")
public class CacOccupation extends ServerEntity {

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "deleted_at", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date deletedAt;
}
