/*
 * Drives the configuration activity under Robolectric as agent 2 or as the admin. It checks which
 * rows each access level sees, editing values into SConf, the change-PIN and set-pattern flows of
 * the USER page, and the update check of the SOFTWARE page against the test server. Pages are
 * reached the way the app reaches them: a group row's click starts a new activity, and the helpers
 * open the intent it recorded. Dialogs are answered through the inherited dialog() and
 * click(button) helpers.
 */
package com.zaldedor.cac.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.activity.SetPatternActivity;
import com.zaldedor.cac.utils.baseactivities.ServerTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.update.UpdateManager;
import com.zaldedor.configlib.metadata.BaseItem;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen; its "check for update" asks the server stand-in. */
public class SettingsTest extends ServerTestCase {

	/**
	 * The intent has no extras, so the page's level follows whoever is logged in at that moment;
	 * the admin checks made after a login rely on this.
	 */
	private SmopaConfigurationActivity top() {
		return open(SmopaConfigurationActivity.class, new Intent(app, SmopaConfigurationActivity.class));
	}

	/**
	 * The adapter's items are BaseItem objects, so this lists the keys of the rows actually shown,
	 * in display order.
	 */
	private static List<String> keys(SmopaConfigurationActivity a) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		List<String> keys = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			keys.add(((BaseItem) list.getItemAtPosition(i)).getKey());
		return keys;
	}

	/** Clicks the row of the key; returns the row. */
	private View click(SmopaConfigurationActivity a, String key) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Lays out the rows, so that getChildAt returns a row view for the position that is
		// clicked and returned.
		shadowOf(list).populateItems();
		int i = keys(a).indexOf(key);
		// Position and id are both the index. idle() then runs the queued work, so that a started
		// activity or a shown dialog is there to inspect.
		list.performItemClick(list.getChildAt(i), i, i);
		idle();
		return list.getChildAt(i);
	}

	/** Opens the group's page by clicking its row. */
	private SmopaConfigurationActivity group(SmopaConfigurationActivity a, String key) {
		click(a, key);
		// A group row starts the same activity with group_key, factory and level extras; opening
		// that recorded intent gives the group's page.
		return open(SmopaConfigurationActivity.class, shadowOf(a).getNextStartedActivity());
	}

	/**
	 * Reads the stored, hashed PIN of the user with this id.
	 */
	private static String pin(int user) throws Exception {
		return CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(user).getPin();
	}

	@Test
	public void pagesShowOnlyTheVisibleItemsOfTheAccessLevel() throws Exception {
		// Agent 2 sees the USER level, so the top page holds only the two groups whose level
		// allows it.
		agent(2, "24681");
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		// Reached through the start screen's settings button, to check that this route opens the
		// configuration activity.
		start.onSettingsButtonClicked(null);
		SmopaConfigurationActivity top = open(SmopaConfigurationActivity.class, shadowOf(start).getNextStartedActivity());
		assertEquals(Arrays.asList("USER", "SOFTWARE"), keys(top));
		SmopaConfigurationActivity user = group(top, "USER");
		// The page title is the group's title, looked up by its key.
		assertEquals("User", ((TextView) user.findViewById(R.id.ActivityTitle)).getText().toString());
		// LOGGEDIN_USERID is hidden
		assertEquals(Arrays.asList("LOGGEDIN_USERNAME", "USER_LAST_LOGGEDIN_DATE", "DEVICE_SMOPA_ID"), keys(user));
		assertEquals(Arrays.asList("LAST_SOFTWARE_UPDATE"), keys(group(top, "SOFTWARE")));

		// After the admin login a fresh top page shows three more groups, and SOFTWARE gains
		// UPDATE_GRACE, which the USER level left out.
		UserManager.login(CasUser.ID_ADMIN_USER);
		top = top();
		assertEquals(Arrays.asList("USER", "SOFTWARE", "SYNC", "SECURITY", "DEVICE"), keys(top));
		assertEquals(Arrays.asList("LAST_SOFTWARE_UPDATE", "UPDATE_GRACE"), keys(group(top, "SOFTWARE")));
	}

	@Test
	public void clickingARowEditsItsValueIntoSConf() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		SmopaConfigurationActivity security = group(top(), "SECURITY");
		// An integer item: the dialog's field shows the current value 60, and OK stores the typed
		// 90 through SConf.set.
		click(security, "LOCK_USER_LOGIN_TIME");
		EditText edit = (EditText) shadowOf(dialog()).getView();
		assertEquals("60", edit.getText().toString());
		edit.setText("90");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(90), SConf.getInteger("LOCK_USER_LOGIN_TIME"));
		// a cleared number is no number: the stored one stays
		click(security, "LOCK_USER_LOGIN_TIME");
		((EditText) shadowOf(dialog()).getView()).setText("");
		// Integer.parseInt("") throws, so the OK handler returns before SConf.set and 90 remains.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Integer.valueOf(90), SConf.getInteger("LOCK_USER_LOGIN_TIME"));

		// a boolean toggles and shows its new value
		View row = click(group(top(), "SYNC"), "SYNC_HTTPS_ENABLED");
		// Because the value was not true before the click, the toggle stores true and the row's
		// value text is refreshed at once.
		assertEquals(Boolean.TRUE, SConf.getBoolean("SYNC_HTTPS_ENABLED"));
		assertEquals("true", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void changePinRejectsAWrongOldPinAndStoresTheNewOneHashed() throws Exception {
		agent(2, "24681");
		SmopaConfigurationActivity user = group(top(), "USER");
		TextView extra = (TextView) user.findViewById(R.id.extraButton);
		// On the USER page the extra button offers the password change.
		assertEquals(user.getString(R.string.dialogChangePassword), extra.getText().toString());
		extra.performClick();
		idle();
		AlertDialog dialog = dialog();
		EditText old = (EditText) dialog.findViewById(R.id.password);
		// 13572 is not the agent's PIN, so the old field gets an error and the stored hash stays
		// that of 24681.
		old.setText("13572");
		((EditText) dialog.findViewById(R.id.newPassword)).setText("35792");
		((EditText) dialog.findViewById(R.id.newPasswordConfirm)).setText("35792");
		click(AlertDialog.BUTTON_POSITIVE);
		assertNotNull(old.getError());
		assertEquals(SmopaUtils.getEncryptedPassword("24681"), pin(2));

		old.setText("24681");
		// With the right old PIN a confirmation follows; once it is accepted, the hash of 35792 is
		// stored and the dialog closes.
		click(AlertDialog.BUTTON_POSITIVE);
		// and the question that follows
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(SmopaUtils.getEncryptedPassword("35792"), pin(2));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void setPatternStoresThePatternOnTheUserAfterThePinCheck() throws Exception {
		agent(2, "24681");
		SmopaConfigurationActivity user = group(top(), "USER");
		user.findViewById(R.id.setPattern).performClick();
		SetPatternActivity set = open(SetPatternActivity.class, shadowOf(user).getNextStartedActivity());
		// A finger on the centres of 1, 3, 9, 7, 4 and 5 also crosses 2, 6 and 8. All nine are
		// touched: only then does the screen hear of it here, where Robolectric's surface gives
		// no canvas to draw the trail on.
		draw(set, 1, 3, 9, 7, 4, 5);
		assertEquals(set.getString(R.string.lockPatternRepeat),
				((TextView) set.findViewById(R.id.errorMessage)).getText().toString());
		// The second draw repeats the pattern, as the screen asked, to confirm it; saving then
		// asks for the PIN.
		draw(set, 1, 3, 9, 7, 4, 5);
		set.findViewById(R.id.saveButton).performClick();
		((EditText) dialog().findViewById(R.id.password)).setText("24681");
		// The neutral button of the PIN dialog confirms. The stored pattern is the hash of the
		// cells in visiting order: 1-3 passes 2, 3-9 passes 6 and 9-7 passes 8, then 4 and 5,
		// giving 123698745.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(SmopaUtils.getEncryptedPassword("123698745"),
				CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(2).getPattern());
		assertTrue(set.isFinishing());
	}

	@Test
	public void checkForUpdateAsksTheServerAndDownloadsANewerVersion() throws Exception {
		agent(2, "24681");
		device("1000002", "1357");
		SmopaConfigurationActivity software = group(top(), "SOFTWARE");
		// With the server down, the check ends in the failure message.
		server.stop();
		check(software, R.string.settingCheckForUpdateFailed);

		// The regex empties the versions array of the shipped reply, so the check finds nothing
		// newer and no verified update file exists.
		serve(shipped().replaceFirst("\"versions\": \\[[^\\]]*\\]", "\"versions\": []"));
		check(software, R.string.settingCheckForUpdateUpToDate);
		assertNull(updateVersion());

		// The unchanged reply offers 1.1.0; the check downloads it, and the meta-info file then
		// verifies with that version.
		serve(shipped());
		check(software, R.string.settingCheckForUpdateDownloaded);
		assertEquals("1.1.0", updateVersion());
		// once the sync has flagged the update, the check offers it
		setting(33, "true");
		// With the update flagged, the same extra button opens the update dialog.
		software.findViewById(R.id.extraButton).performClick();
		idle();
		assertEquals(software.getString(R.string.cac_update_title), shadowOf(dialog()).getTitle().toString());
	}

	private static String updateVersion() {
		try {
			// Any exception from loading or verifying the update file counts as no update, so the
			// caller sees null.
			return UpdateManager.loadAndVerifyMetaInfoFile().getVersion();
		} catch (Exception e) {
			return null;
		}
	}

	/** Clicks "check for update" and waits for the alert that ends the check. */
	private void check(SmopaConfigurationActivity a, int msg) throws Exception {
		TextView extra = (TextView) a.findViewById(R.id.extraButton);
		// Checking the label first makes sure the button is the update check and not another
		// page's action.
		assertEquals(a.getString(R.string.settingCheckForUpdate), extra.getText().toString());
		extra.performClick();
		// Waits until the alert with this message shows, which ends the check.
		shows(a.getString(msg));
	}
}
