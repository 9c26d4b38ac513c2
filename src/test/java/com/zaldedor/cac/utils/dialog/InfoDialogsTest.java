/*
 * Checks three dialogs on their own: the QR code dialog laying a map out as table rows, the system
 * time dialog showing device and server time side by side, and the GPS alert starting the location
 * settings for a result. Each builds a host activity and inspects the dialog's views or the
 * intents the host started.
 */
package com.zaldedor.cac.utils.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.SmopaDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class InfoDialogsTest extends AppTestCase {

	@Test
	public void qrCodeDialogTabulatesTheMap() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The override adds one row and one stroke, so the table should end up with exactly two
		// children.
		QRCodeDialog dialog = new QRCodeDialog(host) {
			protected void parseMap(HashMap<String, String> map) {
				addRow(R.string.pin, map.get("pin"));
				addStroke();
			}
		};
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pin", "1234");
		// With a null first argument the company view is expected to be hidden.
		dialog.initView(null, map);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.customerCompany).getVisibility());
		TableLayout table = (TableLayout) dialog.findViewById(R.id.tableLayout);
		assertEquals(2, table.getChildCount());
		TableRow row = (TableRow) table.getChildAt(0);
		assertEquals("PIN", ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals("1234", ((TextView) row.getChildAt(1)).getText().toString());
		dialog.findViewById(R.id.closeButton).performClick();
		assertFalse(dialog.isShowing());
	}

	private static String format(Activity context, long millis, TimeZone zone) {
		// Uses the device's locale formats for date and time, as the dialog is expected to.
		DateFormat day = android.text.format.DateFormat.getDateFormat(context);
		DateFormat time = android.text.format.DateFormat.getTimeFormat(context);
		day.setTimeZone(zone);
		time.setTimeZone(zone);
		return day.format(new Date(millis)) + ", " + time.format(new Date(millis));
	}

	/**
	 * The device time in the default zone, and the server time 3 × 3600000 = 10800000 ms later in
	 * Kiritimati, matching the offset set in the test.
	 */
	private static String expected(Activity host, long now) {
		return host.getString(R.string.systemTimeInfoDialogDeviceSystemTime, format(host, now, TimeZone.getDefault()),
				format(host, now + 3 * 3600000L, TimeZone.getTimeZone("Pacific/Kiritimati")));
	}

	@Test
	public void systemTimeDialogShowsDeviceAndServerTime() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		long before = System.currentTimeMillis();
		// Sets the server clock three hours ahead of the device, in a time zone far from the
		// default.
		SmopaDate.setServerTime(before + 3 * 3600000L, "Pacific/Kiritimati");
		SystemTimeInfoDialog dialog = new SystemTimeInfoDialog(host);
		String shown = ((TextView) dialog.findViewById(R.id.timeView)).getText().toString();
		// The minute may turn while the dialog is made.
		assertTrue(shown, shown.equals(expected(host, before)) || shown.equals(expected(host, System.currentTimeMillis())));
	}

	@Test
	public void gpsDialogOpensTheLocationSettingsForAResult() throws Exception {
		UserManager.login(CasUser.ID_ADMIN_USER);
		// The GPS alert needs a real app screen as host to start activities for a result.
		SmopaStartActivity screen = open(SmopaStartActivity.class, null);
		SmopaSimpleAlert.showGPSEnableDialog(screen);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult started;
		// Skips other activities the screen started for a result until the one with request code
		// 5.
		do
			started = shadowOf(screen).getNextStartedActivityForResult();
		while (started.requestCode != 5);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
		// the device finds its settings screen; a new task would cancel the result at once
		assertNull(started.intent.getComponent());
		assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
