/*
 * ORMLite join entity for cac_internal_message_to_user, linking one CacMessage to one CasUser with
 * a read flag. Both links are foreign fields, so only the referenced row's id is stored.
 */
package com.zaldedor.cas.orm.entity.internal;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;

/** Marks a group chat message as read by one user. */
@DatabaseTable(tableName = "cac_internal_message_to_user")
public class CacInternalMessageToUser extends ServerEntity {

	@DatabaseField(columnName = "message_id", foreign = true)
	private CacMessage message;

	@DatabaseField(columnName = "cas_user_id", foreign = true)
	private CasUser user;

	/**
	 * Boxed, so a row saved without a call to setIsRead holds null rather than false.
	 */
	@DatabaseField(columnName = "is_read")
	private Boolean isRead;

	public void setMessage(CacMessage message) {
		this.message = message;
	}

	public CasUser getUser() {
		return user;
	}

	public void setUser(CasUser user) {
		this.user = user;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
}
