/*
 * Registers new users from the login screen's new-user dialog against the test server and checks
 * the result locally and on the server. Each call to register opens the dialog, fills name and
 * PIN, presses the neutral button and expects a sync screen to start. The message shown after that
 * sync tells a known-but-unassigned name from a newly added one.
 */
package com.zaldedor.cac.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cac.utils.baseactivities.ServerTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.entity.core.CasUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RegistrationTest extends ServerTestCase {

	@Test
	public void theNewUserDialogRegistersTheUserOnTheServer() throws Exception {
		// Sets the device id and PIN the test server is given for this run.
		device("1000002", "1357");
		// the serial check closes the screen (no licence); its new-user dialog still works
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		// The first name is one the server reports as not assigned; the second is added.
		register(login, "jdoe", "13579");
		shows(app.getString(R.string.loginScreenUserIsNotAssigned));
		register(login, "newbie", "13579");
		shows(app.getString(R.string.loginScreenUserAdded));
		// no last name: the list shows the name alone
		Spinner list = (Spinner) login.findViewById(R.id.loginSpinner);
		// The new user is expected as the last row of the list, rendered from the adapter
		// directly.
		assertEquals("newbie", ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString());
		CasUser user = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForEq("username", "newbie").get(0);
		// Checks that the stored PIN accepts the one typed in the dialog.
		assertTrue(SmopaSqlQuery.isLoginSuccess(login, user, "13579"));
		// Confirms the server recorded the user name in its stored data.
		assertTrue(serverData().contains("\"username\": \"newbie\""));
	}

	private void register(LoginActivity login, String name, String pin) {
		login.onNewUserButtonClicked(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.login)).setText(name);
		((TextView) dialog.findViewById(R.id.password)).setText(pin);
		// Registration hangs on the neutral button, not the positive one.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		// Each registration runs through the sync screen, which is why shows is checked only after
		// it.
		assertEquals(SyncProgressActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
