package com.zaldedor.cas.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zaldedor.cac.R;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;

/**
 * Tells the user things through one status-bar notification. Touching it brings back the
 * activity given to {@link #init(Activity)} (with "disable_keyguard"), or the current one.
 */
public class SmopaNotificationManager {

	private static final int NOTIFICATION_ID = 1;
	private static SmopaNotificationManager inst;

	private Class<? extends Activity> mainActivity;
	private Activity activity;

	public static synchronized SmopaNotificationManager getInst() {
		if (inst == null)
			inst = new SmopaNotificationManager();
		return inst;
	}

	/** @param main the activity the notification opens */
	public void init(Activity main) {
		mainActivity = main.getClass();
		activity = main;
	}

	/** @param current the activity in front */
	public void setActivity(Activity current) {
		activity = current;
	}

	public void notifyUser(String msg) {
		SLog.i("Notify user: " + msg);
		if (getContext() != null)
			showOrReplace(SmopaVersion.getApplicationShortName(), msg);
	}

	public void notifyUser(Exception e) {
		SLog.e(e);
		notifyUser(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/** Shows the notification, replacing the one shown before. */
	@SuppressWarnings("deprecation")
	public void showOrReplace(String title, String msg) {
		Context context = getContext();
		if (context == null)
			return;
		Class<?> target = mainActivity != null ? mainActivity : activity != null ? activity.getClass() : null;
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.cac_ic_launcher_logo)
				.setContentTitle(title).setContentText(msg).setTicker(msg).setWhen(System.currentTimeMillis())
				.setAutoCancel(true);
		if (target != null) {
			Intent intent = new Intent(context, target);
			intent.putExtra("disable_keyguard", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		getManager(context).notify(NOTIFICATION_ID, builder.build());
	}

	public void dismiss() {
		Context context = getContext();
		if (context != null)
			getManager(context).cancel(NOTIFICATION_ID);
	}

	private Context getContext() {
		return activity != null ? activity.getApplicationContext() : CASConf.getAppContext();
	}

	private static NotificationManager getManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
