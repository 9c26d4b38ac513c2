package com.zaldedor.cac.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.configuration.SmopaConfigurationActivity;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.messages.dialog.MessageItemDialog;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.utils.UserManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

public class StartScreenTest extends AppTestCase {

	@Test
	public void loginOpensStartScreenWhoseButtonsOpenEachScreenAndBackReturnsToLogin() throws Exception {
		provisioned();
		SmopaAuthorizationActivity authorization = open(SmopaAuthorizationActivity.class, new Intent());
		ShadowActivity launcher = shadowOf(authorization);
		Intent login = started(authorization);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		UserManager.login(CasUser.ID_ADMIN_USER);
		launcher.receiveResult(login, 3, null);
		idle();
		// the start screen the app registers at its start
		Intent startIntent = launcher.getNextStartedActivityForResult().intent;
		assertEquals(SmopaStartActivity.class.getName(), startIntent.getComponent().getClassName());
		SmopaStartActivity start = open(SmopaStartActivity.class, startIntent);

		int[] buttons = { R.id.customersButton, R.id.messagesButton, R.id.syncButton, R.id.settingsButton,
				R.id.helpButton, R.id.aboutButton };
		Class<?>[] screens = { CACConf.getCustomersActivity(), CACConf.getMessagesActivity(),
				CACConf.getSyncProgressActivity(), SmopaConfigurationActivity.class, CACConf.getHelpActivity(),
				CACConf.getAboutActivity() };
		for (int i = 0; i < buttons.length; i++) {
			start.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(start).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (buttons[i] == R.id.syncButton)
				assertEquals(21, next.getIntExtra("arg_sync_type", 0));
		}

		start.onBackPressed();
		assertTrue(start.isFinishing());
		launcher.receiveResult(startIntent, shadowOf(start).getResultCode(), null);
		idle();
		assertEquals(LoginActivity.class.getName(),
				launcher.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void startScreenCountsUnreadAndShowsSystemAndUserMessagesAfterLogin() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		CacSystemMessage system = new CacSystemMessage();
		system.setMessage("[0]a[1]b[2]9[3]Office closed");
		system.setSent(new Date());
		CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).create(system);
		CacMessage chat = new CacMessage();
		chat.setUser(UserManager.getUser());
		chat.setMessageText("Hi");
		CASConf.getDbHelper().getSimpleDao(CacMessage.class).create(chat);
		userMessage("For me", CasUser.ID_ADMIN_USER);
		userMessage("For all", null);
		userMessage("For another", 7);

		SmopaStartActivity start = open(SmopaStartActivity.class, new Intent());

		assertEquals(start.getString(R.string.startMessages, 2),
				((Button) start.findViewById(R.id.messagesButton)).getText().toString());
		assertEquals("For all", shownMessage(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(1, CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).countOf());
		MessageItemDialog dialog = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof MessageItemDialog)
				dialog = (MessageItemDialog) d;
		assertNotNull(dialog);
		assertEquals("Office closed", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		assertTrue(CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).queryForId(system.getId()).getIsRead());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		// Back from a screen, the count is read again
		start.findViewById(R.id.messagesButton).performClick();
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), 0, null);
		assertEquals(start.getString(R.string.startMessages, 1),
				((Button) start.findViewById(R.id.messagesButton)).getText().toString());
	}

	private void userMessage(String text, Integer userId) throws Exception {
		CacUserMessage message = new CacUserMessage();
		message.setMessage(text);
		message.setUserId(userId);
		CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).create(message);
	}

	private String shownMessage(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
