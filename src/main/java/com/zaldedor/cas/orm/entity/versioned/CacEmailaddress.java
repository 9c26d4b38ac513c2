/*
 * ORMLite entity for cac_emailaddress: an address, a default flag, the owning party and a
 * deleted_at date.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** An e-mail address of a party. */
@DatabaseTable(tableName = "cac_emailaddress")
public class CacEmailaddress extends ServerEntity {

	@DatabaseField(columnName = "email")
	private String email;

	/**
	 * The column name is camel-case isDefault, unlike the snake-case columns around it, so raw
	 * queries must spell it exactly.
	 */
	@DatabaseField(columnName = "isDefault")
	private boolean isDefault;

	/**
	 * Only the party's id is stored in party_id; getParty returns a CacParty with just that id set
	 * unless it is refreshed.
	 */
	@DatabaseField(columnName = "party_id", foreign = true)
	private CacParty party;

	@DatabaseField(columnName = "deleted_at", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date deletedAt;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public CacParty getParty() {
		return party;
	}

	public void setParty(CacParty party) {
		this.party = party;
	}

	public void setDeletedAt(Date deletedAt) {
		this.deletedAt = deletedAt;
	}
}
