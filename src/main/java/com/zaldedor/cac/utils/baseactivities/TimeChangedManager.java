/*
 * Shows a blocking warning when a device time change is detected, unless the user is an admin,
 * offering to sync time or exit. register attaches a receiver to the given activity, and on each
 * broadcast the dialog is shown only while that activity is running. The dialog field stops a
 * second copy while one is showing; closeDialog dismisses it, and onDestroy unregisters the
 * receiver and drops the activity, so it must run last.
 */
package com.zaldedor.cac.utils.baseactivities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.security.timechangeprotection.DeviceTimestampChangeProtectionReceiver;
import com.zaldedor.cas.utils.UserManager;

public class TimeChangedManager {

	/**
	 * Default request code, used when no other is given.
	 */
	static final int REQUEST_TIME_SYNC = 205;

	private SmopaBaseActivity mAct;
	private IntentFilter filter;
	private Dialog dialog = null;

	TimeChangedManager(SmopaBaseActivity activity) {
		mAct = activity;
	}

	/**
	 * Replaces the activity set by the constructor; the action string comes from the receiver
	 * class for this context.
	 */
	public void register(SmopaBaseActivity activity) {
		mAct = activity;
		// set filter
		filter = new IntentFilter();
		filter.addAction(DeviceTimestampChangeProtectionReceiver
			.getTimeChangedActionStr(mAct));
		mAct.registerReceiver(mTimeChangedReciever, filter);

	}

	private BroadcastReceiver mTimeChangedReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SLog.i("TimeChanged: " + intent);
			if (mAct.isRunning)  // notify only when in foreground
				showIfTimeChangedDialogIsNeeded();
		}
	};

	public boolean showIfTimeChangedDialogIsNeeded() {
		//get the result from time sync
		return showIfTimeChangedDialogIsNeeded(REQUEST_TIME_SYNC);
	}

	/**
	 * Returns true when the dialog is shown now or already showing; false for admins, when no
	 * change is detected, or when any Exception is caught.
	 */
	public boolean showIfTimeChangedDialogIsNeeded(final int requestCode) {
		try {
			if (UserManager.isAdmin()) return false;
			if (!DeviceTimestampChangeProtectionReceiver
				.isTimeHasBeenChanged(mAct)) {
				return false;
			} else if (dialog != null && dialog.isShowing()) {
				SLog.w("'Time has been changed' dialog is already showed");
				return true;
			} else {
				//disable hardware search button
				DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
										 KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_SEARCH &&
							event.getRepeatCount() == 0) {
							return true;
						}
						return false;
					}
				};
				dialog = SmopaSimpleAlert.buildAlertDialog(mAct, R.string.dialogWarning,

						R.drawable.cac_ic_alert_warning,
						R.string.timeHasBeenChangedInfo,

						R.string.synchronizeTime,
						R.string.exit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// The request code is passed on so the sync result returns under
								// it, 205 by default.
								mAct.startSync(60,
											   requestCode);
								dialog.dismiss();
							}
						},
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								mAct.closeApplication();
							}
						});

				// Not cancelable and with search consumed, so only the two buttons close it.
				dialog.setCancelable(false);
				dialog.setOnKeyListener(onKeyListener);
				dialog.show();
				return true;
			}
		} catch (Exception e) {
			SLog.e("Unable to checkout or/and handle time change scenario.", e);
		}
		return false;
	}

	public boolean closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			// Cleared so the next check builds a new dialog; the method returns true either way.
			dialog = null;
		}
		return true;
	}

	public void onDestroy() {

		// Android throws IllegalArgumentException when the receiver is not registered.
		try { // can be already unregistered
			mAct.unregisterReceiver(mTimeChangedReciever);
		} catch (IllegalArgumentException ignored) {
		}
		cleanUp();
	}

	private void cleanUp() {
		mAct = null;
	}

}
