/*
 * ORMLite entity for cac_party holding a customer's first and last name, date of birth and auth
 * hash, with plain getters and setters and no logic.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** A customer. auth holds its authentication hash (SCrypt of the PIN, or base64url(sha1(card PAN))). */
@DatabaseTable(tableName = "cac_party")
public class CacParty extends ServerEntity {

	@DatabaseField(columnName = "first_name")
	private String firstName;

	@DatabaseField(columnName = "last_name")
	private String lastName;

	/**
	 * Stored as DATE_FORMAT text in the device time zone, so a birth date written in one zone can
	 * parse to a different instant in another.
	 */
	@DatabaseField(columnName = "date_of_birth", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date dateOfBirth;

	/**
	 * Either hash form from the class comment can land here; no column records which form a given
	 * row uses.
	 */
	@DatabaseField(columnName = "auth")
	private String auth;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
}
