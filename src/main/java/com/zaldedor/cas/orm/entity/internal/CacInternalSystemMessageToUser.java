/*
 * ORMLite join entity for cac_internal_systemmessage_to_user, linking one CacSystemMessage to one
 * CasUser. It uses the same column names as the chat-message link, but in its own table.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;

/** Marks a broadcast system message as read by one user. */
@DatabaseTable(tableName = "cac_internal_systemmessage_to_user")
public class CacInternalSystemMessageToUser extends ServerEntity {

	@DatabaseField(columnName = "message_id", foreign = true)
	private CacSystemMessage message;

	@DatabaseField(columnName = "cas_user_id", foreign = true)
	private CasUser user;

	/**
	 * Boxed, so a row saved without a call to setIsRead stores null; once set through the
	 * primitive setter, it is never null.
	 */
	@DatabaseField(columnName = "is_read")
	private Boolean isRead;

	public void setMessage(CacSystemMessage message) {
		this.message = message;
	}

	public void setUser(CasUser user) {
		this.user = user;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
}
