package com.zaldedor.cac.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.activity.SetPatternActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.update.UpdateManager;
import com.zaldedor.configlib.metadata.BaseItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.SmopaServer;

public class SettingsTest extends AppTestCase {

	/** Logs in the seeded admin, or an agent (id 2) with the device PIN 24681. */
	private void login(boolean admin) throws Exception {
		if (!admin) {
			CasUser u = new CasUser();
			u.setId(2);
			u.setFirstName("Jane");
			u.setLastName("Doe");
			u.setIsAdmin(false);
			u.setPin(SmopaUtils.getEncryptedPassword("24681"));
			CASConf.getDbHelper().getSimpleDao(CasUser.class).create(u);
		}
		UserManager.login(admin ? CasUser.ID_ADMIN_USER : 2);
	}

	private SmopaConfigurationActivity top() {
		return open(SmopaConfigurationActivity.class, new Intent(app, SmopaConfigurationActivity.class));
	}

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
		shadowOf(list).populateItems();
		int i = keys(a).indexOf(key);
		list.performItemClick(list.getChildAt(i), i, i);
		idle();
		return list.getChildAt(i);
	}

	/** Opens the group's page by clicking its row. */
	private SmopaConfigurationActivity group(SmopaConfigurationActivity a, String key) {
		click(a, key);
		return open(SmopaConfigurationActivity.class, shadowOf(a).getNextStartedActivity());
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String pin(int user) throws Exception {
		return CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(user).getPin();
	}

	@Test
	public void pagesShowOnlyTheVisibleItemsOfTheAccessLevel() throws Exception {
		login(false);
		SmopaStartActivity start = open(SmopaStartActivity.class, null);
		start.onSettingsButtonClicked(null);
		SmopaConfigurationActivity top = open(SmopaConfigurationActivity.class, shadowOf(start).getNextStartedActivity());
		assertEquals(Arrays.asList("USER", "SOFTWARE"), keys(top));
		SmopaConfigurationActivity user = group(top, "USER");
		assertEquals("User", ((TextView) user.findViewById(R.id.ActivityTitle)).getText().toString());
		// LOGGEDIN_USERID is hidden
		assertEquals(Arrays.asList("LOGGEDIN_USERNAME", "USER_LAST_LOGGEDIN_DATE", "DEVICE_SMOPA_ID"), keys(user));
		assertEquals(Arrays.asList("LAST_SOFTWARE_UPDATE"), keys(group(top, "SOFTWARE")));

		UserManager.login(CasUser.ID_ADMIN_USER);
		top = top();
		assertEquals(Arrays.asList("USER", "SOFTWARE", "SYNC", "SECURITY", "DEVICE"), keys(top));
		assertEquals(Arrays.asList("LAST_SOFTWARE_UPDATE", "UPDATE_GRACE"), keys(group(top, "SOFTWARE")));
	}

	@Test
	public void clickingARowEditsItsValueIntoSConf() throws Exception {
		login(true);
		SmopaConfigurationActivity security = group(top(), "SECURITY");
		click(security, "LOCK_USER_LOGIN_TIME");
		AlertDialog dialog = latest();
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("60", edit.getText().toString());
		edit.setText("90");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Integer.valueOf(90), SConf.getInteger("LOCK_USER_LOGIN_TIME"));

		// a boolean toggles and shows its new value
		View row = click(group(top(), "SYNC"), "SYNC_HTTPS_ENABLED");
		assertEquals(Boolean.TRUE, SConf.getBoolean("SYNC_HTTPS_ENABLED"));
		assertEquals("true", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void changePinRejectsAWrongOldPinAndStoresTheNewOneHashed() throws Exception {
		login(false);
		SmopaConfigurationActivity user = group(top(), "USER");
		TextView extra = (TextView) user.findViewById(R.id.extraButton);
		assertEquals(user.getString(R.string.dialogChangePassword), extra.getText().toString());
		extra.performClick();
		idle();
		AlertDialog dialog = latest();
		EditText old = (EditText) dialog.findViewById(R.id.password);
		old.setText("13572");
		((EditText) dialog.findViewById(R.id.newPassword)).setText("35792");
		((EditText) dialog.findViewById(R.id.newPasswordConfirm)).setText("35792");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNotNull(old.getError());
		assertEquals(SmopaUtils.getEncryptedPassword("24681"), pin(2));

		old.setText("24681");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(SmopaUtils.getEncryptedPassword("35792"), pin(2));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void setPatternStoresThePatternOnTheUserAfterThePinCheck() throws Exception {
		login(false);
		SmopaConfigurationActivity user = group(top(), "USER");
		user.findViewById(R.id.setPattern).performClick();
		SetPatternActivity set = open(SetPatternActivity.class, shadowOf(user).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		draw(set);
		draw(set);
		set.findViewById(R.id.saveButton).performClick();
		AlertDialog dialog = latest();
		((EditText) dialog.findViewById(R.id.password)).setText("24681");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(SmopaUtils.getEncryptedPassword("123654789"),
				CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(2).getPattern());
		assertTrue(set.isFinishing());
	}

	/** Drags a finger through all nine discs, row by row in a snake. */
	private static void draw(SetPatternActivity a) {
		View canvas = a.findViewById(R.id.patternCanvas);
		int[] origin = new int[2];
		canvas.getLocationInWindow(origin);
		int action = MotionEvent.ACTION_DOWN;
		float x = 0, y = 0;
		for (int tag : new int[] {1, 2, 3, 6, 5, 4, 7, 8, 9}) {
			View disc = a.findViewById(a.getResources().getIdentifier("center" + tag, "id", a.getPackageName()));
			int[] at = new int[2];
			disc.getLocationInWindow(at);
			x = at[0] - origin[0] + disc.getWidth() / 2;
			y = at[1] - origin[1] + disc.getHeight() / 2;
			canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
			action = MotionEvent.ACTION_MOVE;
		}
		canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void checkForUpdateAsksTheServerAndDownloadsANewerVersion() throws Exception {
		login(false);
		int port;
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		SConf.set("SYNC_PRIMARY_SERVER_IP", "127.0.0.1:" + port, 3);
		SConf.set("SYNC_HTTPS_ENABLED", false, 3);
		setting(2, "1000002");
		setting(17, "1357");
		SmopaConfigurationActivity software = group(top(), "SOFTWARE");
		check(software, R.string.settingCheckForUpdateFailed);

		String json = new String(Files.readAllBytes(new File("stubs/server/data.json").toPath()), "UTF-8");
		SmopaServer server = serve(port, json.replaceFirst("\"versions\": \\[[^\\]]*\\]", "\"versions\": []"));
		check(software, R.string.settingCheckForUpdateUpToDate);
		assertNull(updateVersion());
		server.stop();

		server = serve(port, json);
		try {
			check(software, R.string.settingCheckForUpdateDownloaded);
			assertEquals("1.1.0", updateVersion());
			// once the sync has flagged the update, the check offers it
			setting(33, "true");
			software.findViewById(R.id.extraButton).performClick();
			idle();
			assertEquals(software.getString(R.string.cac_update_title), shadowOf(latest()).getTitle().toString());
		} finally {
			server.stop();
		}
	}

	private static String updateVersion() {
		try {
			return UpdateManager.loadAndVerifyMetaInfoFile().getVersion();
		} catch (Exception e) {
			return null;
		}
	}

	private static SmopaServer serve(int port, String json) throws Exception {
		File data = File.createTempFile("smopa", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), json.getBytes("UTF-8"));
		return SmopaServer.start(port, data);
	}

	private static void setting(int id, String value) throws Exception {
		CasApiSetting s = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(id);
		s.setValue(value);
		CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).update(s);
	}

	/** Clicks "check for update" and waits for the alert that ends the check. */
	private void check(SmopaConfigurationActivity a, int msg) throws Exception {
		TextView extra = (TextView) a.findViewById(R.id.extraButton);
		assertEquals(a.getString(R.string.settingCheckForUpdate), extra.getText().toString());
		extra.performClick();
		final String text = a.getString(msg);
		waitFor(new Condition() {
			public boolean holds() {
				AlertDialog d = latest();
				return d != null && d.isShowing() && text.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}
}
