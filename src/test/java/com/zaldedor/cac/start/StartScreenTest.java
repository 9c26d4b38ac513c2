/*
 * Follows the launcher from login to the start screen and back to login, and checks what the start
 * screen shows about messages. The first test feeds activity results into the launcher by hand:
 * result 3 from login opens the start screen, and the start screen's result after logout reopens
 * login. The second test seeds one system message, one chat and three user messages and checks
 * which are shown, marked read or counted on the messages button. Both rely on UserManager holding
 * the logged-in user across screens.
 */
package com.zaldedor.cac.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.configuration.SmopaConfigurationActivity;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.messages.dialog.MessageItemDialog;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cac.utils.dialog.LicenseWarningDialog;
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
	public void loginOpensStartScreenWhoseButtonsOpenEachScreenAndBackLogsOutToLogin() throws Exception {
		provisioned();
		// Agent 5 with PIN 24680 is stored visible, and the final login looks for id 5 in the
		// login list.
		CasUser agent = agent(5, "24680");
		agent.setIsVisible(true);
		agent.setLastLoginDate(new Date());
		CASConf.getDbHelper().getSimpleDao(CasUser.class).update(agent);
		SmopaAuthorizationActivity authorization = open(SmopaAuthorizationActivity.class, new Intent());
		ShadowActivity launcher = shadowOf(authorization);
		// The authorization screen must open login first.
		Intent login = started(authorization);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The admin is logged in directly, and result 3 tells the launcher that login succeeded.
		UserManager.login(CasUser.ID_ADMIN_USER);
		launcher.receiveResult(login, 3, null);
		idle();
		// the start screen the app registers at its start
		Intent startIntent = launcher.getNextStartedActivityForResult().intent;
		assertEquals(SmopaStartActivity.class.getName(), startIntent.getComponent().getClassName());
		SmopaStartActivity start = open(SmopaStartActivity.class, startIntent);

		// Buttons and screens pair up by index; the sync button also passes sync type 21.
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

		// Back does not leave at once: it asks in a dialog whose positive button logs out.
		start.onBackPressed();
		assertFalse(start.isFinishing());
		AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(start.getString(R.string.logoutDialogTitle), shadowOf(logout).getTitle());
		logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(start.isFinishing());
		assertNull(UserManager.getUser());
		// Passing the start screen's result back makes the launcher open login again for the next
		// user.
		launcher.receiveResult(startIntent, shadowOf(start).getResultCode(), null);
		idle();
		Intent next = launcher.getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		// the next user, an agent, meets the licence check, which refuses: no licence here
		LoginActivity agentLogin = open(LoginActivity.class, next);
		Spinner users = (Spinner) agentLogin.findViewById(R.id.loginSpinner);
		for (int i = 0; i < users.getCount(); i++)
			if (((CasUser) users.getItemAtPosition(i)).getId() == 5)
				users.setSelection(i);
		idle();
		((EditText) agentLogin.findViewById(R.id.password)).setText("24680");
		// The agent's right PIN passes the login checks and then meets the licence dialog, so no
		// result 3 is set.
		agentLogin.onSubmitButtonClicked(null);
		idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LicenseWarningDialog);
		assertFalse(shadowOf(agentLogin).getResultCode() == 3);
	}

	@Test
	public void startScreenCountsUnreadAndShowsSystemAndUserMessagesAfterLogin() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		CacSystemMessage system = new CacSystemMessage();
		// A system message with a sending time now, to be shown when the start screen opens.
		system.setMessage("[0]a[1]b[2]9[3]Office closed");
		system.setSent(new Date());
		CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).create(system);
		// A chat to the admin with no sending time; it stays unread and makes up the count of 1.
		CacMessage chat = new CacMessage();
		chat.setUser(UserManager.getUser());
		chat.setMessageText("Hi");
		CASConf.getDbHelper().getSimpleDao(CacMessage.class).create(chat);
		// Three user messages: one for the admin, one with no user id and one for user 7.
		userMessage("For me", CasUser.ID_ADMIN_USER);
		userMessage("For all", null);
		userMessage("For another", 7);

		SmopaStartActivity start = open(SmopaStartActivity.class, new Intent());

		// the system message shown is read: the chat is left
		assertEquals(start.getString(R.string.startMessages, 1),
				((Button) start.findViewById(R.id.messagesButton)).getText().toString());
		assertEquals("For all", shownMessage(ShadowAlertDialog.getLatestAlertDialog()));
		// Of the three user messages only one is still stored after the start screen opened.
		assertEquals(1, CASConf.getDbHelper().getSimpleDao(CacUserMessage.class).countOf());
		MessageItemDialog dialog = null;
		// The latest alert is the user message, so the message dialog is found among all shown
		// dialogs.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof MessageItemDialog)
				dialog = (MessageItemDialog) d;
		assertNotNull(dialog);
		assertEquals("Office closed", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
		// The system message is marked read as soon as it is shown, before OK is pressed.
		assertTrue(CASConf.getDbHelper().getSimpleDao(CacSystemMessage.class).queryForId(system.getId()).getIsRead());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		// Back from a screen, the count is read again
		start.findViewById(R.id.messagesButton).performClick();
		chat.setIsRead(true);
		CASConf.getDbHelper().getSimpleDao(CacMessage.class).update(chat);
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivity(), 0, null);
		assertEquals(start.getString(R.string.startMessages, 0),
				((Button) start.findViewById(R.id.messagesButton)).getText().toString());
	}

	/**
	 * A null user id stores a message meant for any user.
	 */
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
