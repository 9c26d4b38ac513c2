package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** A message shown once to a user (user_id) or to every user (user_id null), then deleted. */
@DatabaseTable(tableName = "cac_user_message")
public class CacUserMessage extends ServerEntity {

	@DatabaseField(columnName = "message")
	private String message;

	@DatabaseField(columnName = "user_id")
	private Integer userId;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
}
