/*
 * ORMLite entity for cac_phonenumber: a number, a default flag, the owning party and a deleted_at
 * date stored as DATE_FORMAT text.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** A phone number of a party; country_id holds the country's server id. */
@DatabaseTable(tableName = "cac_phonenumber")
public class CacPhonenumber extends ServerEntity {

	@DatabaseField(columnName = "number")
	private String number;

	/**
	 * Camel-case isDefault column, spelled the same way as in cac_emailaddress, so raw queries
	 * must match its case.
	 */
	@DatabaseField(columnName = "isDefault")
	private boolean isDefault;

	/**
	 * Foreign field: only the party's id is stored, and getParty returns a CacParty with just that
	 * id set unless it is refreshed.
	 */
	@DatabaseField(columnName = "party_id", foreign = true)
	private CacParty party;

	/**
	 * A plain Integer column rather than a foreign field, so ORMLite does no lookup or conversion;
	 * setCountryId must be given the server id the class comment names.
	 */
	@DatabaseField(columnName = "country_id")
	private Integer countryId;

	@DatabaseField(columnName = "deleted_at", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date deletedAt;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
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

	public void setCountryId(Integer countryId) {
		this.countryId = countryId;
	}

	public void setDeletedAt(Date deletedAt) {
		this.deletedAt = deletedAt;
	}
}
