package com.zaldedor.cas.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.zaldedor.cas.utils.date.DbDateFormat;

/**
 * Base of every entity. Synced rows keep the server's id as their local id, and serverid holds
 * the same id as a String. Rows changed on the device are marked changed for the upload.
 */
public abstract class ServerEntity {

	/** Format of the dates stored as text (DataType.DATE_STRING), in the device time zone. */
	public static final String DATE_FORMAT = DbDateFormat.PATTERN;

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = "id")
	private Integer id;

	@DatabaseField(columnName = "serverid")
	private String serverId;

	@DatabaseField(columnName = "changed")
	private boolean changed;

	@DatabaseField(columnName = "changed_by")
	private Integer changedBy;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public Integer getChangedBy() {
		return changedBy;
	}

	public void setChangedBy(Integer changedBy) {
		this.changedBy = changedBy;
	}
}
