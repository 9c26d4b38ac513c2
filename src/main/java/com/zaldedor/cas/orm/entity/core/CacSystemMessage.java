package com.zaldedor.cas.orm.entity.core;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

import java.util.Date;

/**
 * A message from the server. Its content is "[0]..[1]..[2]type[3]text": type "1" is personal
 * (text "userServerId=text"), "9" a broadcast read once for all, "10" a broadcast read per user.
 */
@DatabaseTable(tableName = "cac_systemmessage")
public class CacSystemMessage extends ServerEntity {

	@DatabaseField(columnName = "message")
	private String message;

	@DatabaseField(columnName = "sent", dataType = DataType.DATE_STRING, format = DATE_FORMAT)
	private Date sent;

	@DatabaseField(columnName = "isread")
	private Boolean isRead = Boolean.FALSE;

	/**
	 * Part n of a content: the text after the marker [n] up to the marker [n+1] or the end; ""
	 * when the content has no marker [n].
	 */
	public static String getMessage(int part, String content) {
		String marker = "[" + part + "]";
		int start = content == null ? -1 : content.indexOf(marker);
		if (start < 0)
			return "";
		start += marker.length();
		int end = content.indexOf("[" + (part + 1) + "]", start);
		return end < 0 ? content.substring(start) : content.substring(start, end);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSent(Date sent) {
		this.sent = sent;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}
}
