package com.zaldedor.cac.start;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

import java.util.List;

/**
 * Handles screen on, screen off and user present broadcasts. It locks the app when the screen
 * turns on while this app is on top.
 */
public class LockScreenReciever extends BroadcastReceiver {

	/** The system keyguard, disabled while the app's own lock screen shows; screen off enables it again. */
	private static KeyguardManager.KeyguardLock keyguardLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// In case application is not initialised initialise it
		if (!CASConf.initSmopaInBackground(context)) {
		}
		SLog.i("LockScreenReciever intent: " + intent);
		if (SmopaBaseActivity.shouldShowLockscreen()) {

			try {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// get(0) throws on an empty list; that is caught below and only logged.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				SLog.i("CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());

				ComponentName componentInfo = taskInfo.get(0).topActivity;

				SLog.e("running package:" + componentInfo.getPackageName() + " app package:" + context.getPackageName());

				// If the application was on foreground, block it...
				// Else (running on background), ignore it.

				if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
					// Locks only when this app's package is the top task. Screen on while another
					// app is in front shows nothing.
					if (componentInfo.getPackageName().equalsIgnoreCase(context.getPackageName()))
						showLockScreen(context);
				} else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
					// Screen off marks the app as no longer inside, which refresh() in the lock
					// screen sets back, and gives the device its system keyguard again.
					SmopaBaseActivity.setInsideApp(false);
					if (keyguardLock != null)
						keyguardLock.reenableKeyguard();
				}

				// Every action except USER_PRESENT starts LockScreenService again.
				if (!intent.getAction().equals("android.intent.action.USER_PRESENT"))
					context.startService(new Intent(context, LockScreenService.class));

			} catch (Exception e) {
				SLog.e(e);
			}
		}
	}

	private void showLockScreen(Context context) {

		KeyguardManager keyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardLock == null)
			keyguardLock = keyguardManager.newKeyguardLock("keyguard");
		// Disables the system keyguard so the app's own lock screen appears directly, until the
		// screen turns off.
		keyguardLock.disableKeyguard();

		Intent i = new Intent(context, LockScreenActivity.class);
		
		// NO_HISTORY drops the activity once the user leaves it; EXCLUDE_FROM_RECENTS keeps it out
		// of the recents list.
		i.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
		i.addFlags( Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT );
		i.addFlags( Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS );
		// Necessary if launching from a receiver
		i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		context.startActivity( i );
		
	}

}
