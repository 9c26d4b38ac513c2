/*
 * ORMLite entity for the cas_user table, one row per device user. It extends ServerEntity, so each
 * user also carries the shared id, serverid and change-tracking columns. Its fields are plain
 * columns behind getters and setters with no logic of their own, and its dates are stored as text
 * in ServerEntity's DATE_FORMAT.
 */
package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/** A user of the device. PINs are stored as base64url(sha1(pin)); null or blank pin = none set here. */
@DatabaseTable(tableName = "cas_user")
public class CasUser extends ServerEntity {

	/** Local id of the admin user seeded with the database. */
	public static final int ID_ADMIN_USER = 1;

	@DatabaseField(columnName = "username")
	private String username;

	/**
	 * Holds the locally stored PIN hash in a separate column from server_pin, so the two values
	 * are kept and read independently.
	 */
	@DatabaseField(columnName = "pin")
	private String pin;

	@DatabaseField(columnName = "server_pin")
	private String serverPin;

	@DatabaseField(columnName = "firstname")
	private String firstName;

	@DatabaseField(columnName = "lastname")
	private String lastName;

	@DatabaseField(columnName = "date_of_birth", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date dateOfBirth;

	@DatabaseField(columnName = "isvisible")
	private boolean isVisible;

	/**
	 * Boxed, unlike isVisible and isBlacklisted, so a row can hold null here and getIsAdmin
	 * returns it as is; unboxing the result to boolean throws on such a row.
	 */
	@DatabaseField(columnName = "isadmin")
	private Boolean isAdmin;

	@DatabaseField(columnName = "isblacklisted")
	private boolean isBlacklisted;

	/**
	 * Like the other date columns, this is written and parsed as DATE_FORMAT text in the device
	 * time zone, so a value read after the zone changes can name a different instant.
	 */
	@DatabaseField(columnName = "last_login_date", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date lastLoginDate;

	/**
	 * Boxed Integer: a row with no count reads back as null, not 0, so the value must be checked
	 * for null before it is unboxed or incremented.
	 */
	@DatabaseField(columnName = "failed_login_attempts")
	private Integer failedLoginAttempts;

	@DatabaseField(columnName = "failed_login_lock_time", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date failedLoginLockTime;

	@DatabaseField(columnName = "pattern")
	private String pattern;

	@DatabaseField(columnName = "token")
	private String token;

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getServerPin() {
		return serverPin;
	}

	public void setServerPin(String serverPin) {
		this.serverPin = serverPin;
	}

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

	public boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public boolean getIsBlacklisted() {
		return isBlacklisted;
	}

	public void setIsBlacklisted(boolean isBlacklisted) {
		this.isBlacklisted = isBlacklisted;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Integer getFailedLoginAttempts() {
		return failedLoginAttempts;
	}

	public void setFailedLoginAttempts(Integer failedLoginAttempts) {
		this.failedLoginAttempts = failedLoginAttempts;
	}

	public Date getFailedLoginLockTime() {
		return failedLoginLockTime;
	}

	public void setFailedLoginLockTime(Date failedLoginLockTime) {
		this.failedLoginLockTime = failedLoginLockTime;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
