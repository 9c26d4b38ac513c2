/*
 * ORMLite entity for cac_country with a code, an international phone prefix, a mobile number
 * format and a deleted_at date stored as DATE_FORMAT text. Only phoneIntPrefix has a setter;
 * ORMLite fills the private fields by reflection.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** A country with its phone prefix and mobile number format. */
@DatabaseTable(tableName = "cac_country")
public class CacCountry extends ServerEntity {

	@DatabaseField(columnName = "code")
	private String code;

	@DatabaseField(columnName = "phone_int_prefix")
	private String phoneIntPrefix;

	@DatabaseField(columnName = "phone_format_mobile")
	private String phoneFormatMobile;

	@DatabaseField(columnName = "deleted_at", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date deletedAt;

	public void setPhoneIntPrefix(String phoneIntPrefix) {
		this.phoneIntPrefix = phoneIntPrefix;
	}
}
