package com.zaldedor.cac.messages;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.messages.dialog.MessageItemDialog;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class MessagesTest extends AppTestCase {

	@Test
	public void inboxListsNewestFirstAndDialogMarksReadPerUser() throws Exception {
		CasUser agent = user(2);
		user(3);
		system("[0]a[1]b[2]1[3]S2=Personal note", 1);
		system("[0]a[1]b[2]1[3]S3=Not mine", 1);
		system("[0]a[1]b[2]9[3]Broadcast once", 2);
		system("[0]a[1]b[2]10[3]Broadcast each", 3);
		chat(agent, "Chat to you", 4);
		chat(null, "Chat to all", 5);
		UserManager.login(2);
		assertEquals(5, SmopaSqlQuery.getUnreadMessagesCount(app));

		SmopaMessagesActivity inbox = open(SmopaMessagesActivity.class, new Intent());
		ListView list = (ListView) inbox.findViewById(R.id.list);
		String[] expected = { "Chat to all", "Chat to you", "Broadcast each", "Broadcast once", "Personal note" };
		assertEquals(expected.length, list.getCount());
		for (int i = 0; i < expected.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(expected[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
			list.performItemClick(row, i, 0);
			MessageItemDialog dialog = (MessageItemDialog) ShadowDialog.getLatestDialog();
			assertEquals(expected[i], ((TextView) dialog.findViewById(R.id.text)).getText().toString());
			dialog.findViewById(R.id.ok).performClick();
		}
		assertEquals(0, SmopaSqlQuery.getUnreadMessagesCount(app));

		// Broadcasts of type 10 and group chats are read per user; the rest once for all
		UserManager.login(3);
		assertEquals(3, SmopaSqlQuery.getUnreadMessagesCount(app));
		UserManager.login(CasUser.ID_ADMIN_USER);
		inbox = open(SmopaMessagesActivity.class, new Intent());
		assertEquals(0, ((ListView) inbox.findViewById(R.id.list)).getCount());
	}

	private CasUser user(int id) throws Exception {
		CasUser user = new CasUser();
		user.setId(id);
		user.setServerId("S" + id);
		user.setIsAdmin(false);
		CASConf.getDbHelper().getSimpleDao(CasUser.class).create(user);
		return user;
	}

	private void system(String content, int minute) throws Exception {
		CacSystemMessage message = new CacSystemMessage();
		message.setMessage(content);
		message.setSent(new Date(minute * 60000L));
		CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).create(message);
	}

	private void chat(CasUser to, String text, int minute) throws Exception {
		CacMessage message = new CacMessage();
		message.setUser(to);
		message.setMessageText(text);
		message.setSentAt(new Date(minute * 60000L));
		CASConf.getDbHelper().getSimpleDao(CacMessage.class).create(message);
	}
}
