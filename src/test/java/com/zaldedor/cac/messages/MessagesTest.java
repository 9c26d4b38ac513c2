/*
 * Fills the database with system messages and chat messages and checks what the inbox screen lists
 * for a logged-in agent. It also checks the unread count before and after each row is opened. The
 * helpers system and chat store one message each with a sending time built by sent, so rows can be
 * ordered by time. Opening a row shows a MessageItemDialog, and the count falling to zero shows
 * that opening marks a message read. The admin, logged in afterwards, gets an empty list.
 */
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
import java.util.GregorianCalendar;

public class MessagesTest extends AppTestCase {

	@Test
	public void inboxListsNewestFirstWithTheSendingTimeAndTheDialogMarksRead() throws Exception {
		// Agent with id 2 and no PIN; the chats addressed to an agent go to this one.
		CasUser agent = agent(2, null);
		system("[0]a[1]b[2]1[3]2=Personal note", 1);
		system("[0]a[1]b[2]1[3]3=Not mine", 1);
		system("[0]a[1]b[2]9[3]Broadcast once", 2);
		system("[0]a[1]b[2]10[3]Broadcast each", 3);
		chat(agent, "Chat to you", 4);
		chat(null, "Chat to all", 5);
		chat(agent, "Not sent yet", 0);
		// Seven messages are stored but six count as unread: the one labelled "Not mine" is left
		// out, while the chat without a sending time still counts.
		assertEquals(6, SmopaSqlQuery.getUnreadMessagesCount(app));

		SmopaMessagesActivity inbox = open(SmopaMessagesActivity.class, new Intent());
		// The list must show exactly those six, newest first, with the unsent chat last and an
		// empty date field.
		ListView list = (ListView) inbox.findViewById(R.id.list);
		// each row with the stored sending time in the device's format, none for a message not sent
		String[] expected = { "Chat to all 3/5/24 2:07 PM", "Chat to you 3/4/24 2:07 PM", "Broadcast each 3/3/24 2:07 PM",
				"Broadcast once 3/2/24 2:07 PM", "Personal note 3/1/24 2:07 PM", "Not sent yet " };
		assertEquals(expected.length, list.getCount());
		for (int i = 0; i < expected.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
			// Text and date are joined with one space, so an empty date leaves a trailing space,
			// as in the last expected row.
			assertEquals(expected[i], text + " " + ((TextView) row.findViewById(R.id.date)).getText());
			// Clicking each row opens its dialog with the same text; OK closes it before the next
			// row.
			list.performItemClick(row, i, 0);
			MessageItemDialog dialog = (MessageItemDialog) ShadowDialog.getLatestDialog();
			assertEquals(text, ((TextView) dialog.findViewById(R.id.text)).getText().toString());
			dialog.findViewById(R.id.ok).performClick();
		}
		// All six were opened, so nothing is unread any more.
		assertEquals(0, SmopaSqlQuery.getUnreadMessagesCount(app));

		// the admin has no inbox
		UserManager.login(CasUser.ID_ADMIN_USER);
		inbox = open(SmopaMessagesActivity.class, new Intent());
		assertEquals(0, ((ListView) inbox.findViewById(R.id.list)).getCount());
	}

	/** 14:07 on the day of March 2024, or null for day 0. */
	private static Date sent(int day) {
		// Day 0 gives a message with no sending time.
		return day == 0 ? null : new GregorianCalendar(2024, 2, day, 14, 7).getTime();
	}

	private void system(String content, int day) throws Exception {
		CacSystemMessage message = new CacSystemMessage();
		message.setMessage(content);
		message.setSent(sent(day));
		// The message is created directly in the database without any screen involved.
		CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).create(message);
	}

	/**
	 * A null recipient makes the chat one addressed to all.
	 */
	private void chat(CasUser to, String text, int day) throws Exception {
		CacMessage message = new CacMessage();
		message.setUser(to);
		message.setMessageText(text);
		message.setSentAt(sent(day));
		CASConf.getDbHelper().getSimpleDao(CacMessage.class).create(message);
	}
}
