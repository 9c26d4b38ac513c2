package com.zaldedor.cac.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.provisioning.ProvisioningProgressActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command, not a test (its name matches no test pattern): starts the launcher
 * activity of the manifest under Robolectric with the server setting pointed at
 * -Dsmopa.server=host:port, follows the screens it opens as a user would and prints each.
 * With -Dsmopa.token and -Dsmopa.pin it fills the provisioning form and tests the connection;
 * with -Dsmopa.device and -Dsmopa.devicePin it then runs the provisioning and prints its outcome.
 */
public class RunApp extends AppTestCase {

	@Test
	public void run() throws Exception {
		String server = System.getProperty("smopa.server");
		if (server != null)
			SConf.set("SYNC_PRIMARY_SERVER_IP", server, 3);
		CASConf.resetConfigured();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(SmopaAuthorizationActivity.class, launch).setup().get();
		print(screen);
		screen = next(screen);
		String token = System.getProperty("smopa.token");
		String pin = System.getProperty("smopa.pin");
		if (token != null && pin != null && screen.findViewById(R.id.adminToken) != null) {
			((EditText) screen.findViewById(R.id.adminToken)).setText(token);
			((EditText) screen.findViewById(R.id.adminPassword)).setText(pin);
			((EditText) screen.findViewById(R.id.adminPasswordConfirm)).setText(pin);
			CheckBox https = (CheckBox) screen.findViewById(R.id.httpsEnabledCheckBox);
			if (https.isChecked())
				https.performClick();
			screen.findViewById(R.id.buttonTestConnection).performClick();
			screen = next(screen);
		}
		String device = System.getProperty("smopa.device");
		String devicePin = System.getProperty("smopa.devicePin");
		if (device != null && devicePin != null && screen instanceof ProvisioningProgressActivity) {
			((TextView) screen.findViewById(R.id.deviceId)).setText(device);
			((TextView) screen.findViewById(R.id.pin)).setText(devicePin);
			((ProvisioningProgressActivity) screen).onStartProvisioningButtonClicked(null);
			Activity sync = next(screen);
			finished(sync);
			shadowOf(screen).receiveResult(sync.getIntent(),
					shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
			idle();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("== Dialog on " + screen.getClass().getName() + ": "
					+ shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
		}
	}

	/** Waits for the screen that the given one opens, opens it and prints it. */
	private Activity next(Activity from) throws Exception {
		Intent intent = started(from);
		Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		idle();
		print(screen);
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("== Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
