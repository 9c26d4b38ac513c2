/*
 * ORMLite entity for cac_message. Its user, party and status links are foreign fields, so only
 * their ids are stored, and the linked objects read back with just the id set unless refreshed.
 * Dates are stored as DATE_FORMAT text.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.util.Date;

/** A chat message (no party: to a user, or to all users when user is null) or an SMS to a party (sent_at null until sent). */
@DatabaseTable(tableName = "cac_message")
public class CacMessage extends ServerEntity {

	@DatabaseField(columnName = "user_id", foreign = true)
	private CasUser user;

	/**
	 * getParty() == null is the test that separates the two kinds of message the class comment
	 * names.
	 */
	@DatabaseField(columnName = "party_id", foreign = true)
	private CacParty party;

	@DatabaseField(columnName = "cas_status_id", foreign = true)
	private CasStatus aStatus;

	/**
	 * Boxed Boolean behind a primitive setter: once setIsRead has run it is never null, but a row
	 * never given a value reads back as null through getIsRead.
	 */
	@DatabaseField(columnName = "is_read")
	private Boolean isRead;

	@DatabaseField(columnName = "message_subject")
	private String messageSubject;

	@DatabaseField(columnName = "message_text")
	private String messageText;

	@DatabaseField(columnName = "message_type")
	private String messageType;

	@DatabaseField(columnName = "sender_fname")
	private String senderFname;

	@DatabaseField(columnName = "sent_at", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date sentAt;

	public void setUser(CasUser user) {
		this.user = user;
	}

	public CacParty getParty() {
		return party;
	}

	public void setParty(CacParty party) {
		this.party = party;
	}

	public void setAStatus(CasStatus aStatus) {
		this.aStatus = aStatus;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public void setMessageSubject(String messageSubject) {
		this.messageSubject = messageSubject;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setSenderFname(String senderFname) {
		this.senderFname = senderFname;
	}

	public void setSentAt(Date sentAt) {
		this.sentAt = sentAt;
	}
}
