/*
 * Decides whether an update prompt is due and shows the matching alert dialog, with separate paths
 * for admins and for other users as reported by UserManager. Both entry points load the update
 * meta info and fall back to the stored update-available flag, so a dialog is shown when either
 * source signals an update. A grace date, built from a stored expiration timestamp plus a
 * configured number of days, picks the message text. For non-admins, whether server time is still
 * before that date also decides between a "later" button and a close-application button. A missing
 * meta info is treated as a minor update, and an admin's major update runs a background backup
 * before marking the update and closing the app.
 */
package com.zaldedor.cac.utils.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.interfaces.IPerfomSync;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.security.backup.SmopaBackupManager;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.DateFormats;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.update.UpdateManager;
import com.zaldedor.cas.utils.update.UpdateMetaInfo;

import java.util.Calendar;
import java.util.Date;

public class UpdateDialog {

	/**
	 * The long literal makes the multiplication by the grace day count in getGraceDate happen in
	 * long arithmetic.
	 */
	private static final long MILIS_IN_DAY = 24 * 60 * 60 * 1000l;

	/**
	 * This will check against settings
	 * */
	public static boolean isNewSoftwareAvailable() {
		try {
			// setting code 33: update available flag
			CasApiSetting updateAvailable = (CasApiSetting) DbAccess.getEntity(CasApiSetting.class, 33);
			// A setting with a null boolean value counts as false, the same as a missing setting
			// or a failed lookup.
			if (updateAvailable != null && updateAvailable.getBoolValue() != null && updateAvailable.getBoolValue())
				return true;
		} catch (TechnicalException e1) {
			SLog.e(e1);
		}
		return false;
	}

	/**
	 * it will check for new version, update status,etc.<br>
	 * before taking any action here, consider using
	 * {@link UpdateDialog#isNewSoftwareAvailable()}
	 **/
	public static UpdateMetaInfo loadMetaInfo() {
		UpdateMetaInfo metainfo = null;
		try {
			// On a TechnicalException the result stays null, and callers then rely on
			// isNewSoftwareAvailable alone.
			metainfo = UpdateManager.loadAndVerifyMetaInfoFile();
		} catch (TechnicalException e) {
			SLog.e(e);
		}
		return metainfo;
	}

	/**
	 * dialog shown to agents or other users
	 * */
	public static Dialog showUserUpdateDialogWhenNeeded(Context windowContext, final ICloseApplication closeAppListener,
			final IPerfomSync syncListener, boolean alreadySynchronized) {
		// Admins get null here; their prompt comes from showAdminUpdateDialogWhenNeeded instead.
		if (UserManager.isAdmin())
			return null;

		UpdateMetaInfo metainfo = loadMetaInfo();

		// Past this check metainfo can still be null when only the settings flag is set;
		// isMajorUpdate then returns false and the minor dialog is shown.
		if (metainfo == null && !isNewSoftwareAvailable())
			return null;

		Date graceDate = getGraceDate();
		if (isMajorUpdate(metainfo)) {
			return showDialogForMajor(windowContext, graceDate, closeAppListener, syncListener, alreadySynchronized);
		} else {
			SLog.i("proceeding to show minor dialog");
			return showDialogForMinor(windowContext, graceDate, closeAppListener, syncListener, alreadySynchronized);
		}
	}

	private static boolean isMajorUpdate(UpdateMetaInfo metainfo) {
		// Without meta info there is no version to compare, so the update is handled as minor.
		if (metainfo == null)
			return false;
		return UpdateManager.isMajorUpdate(metainfo.getVersion(), SmopaVersion.getAppVersion());
	}

	private static Date getGraceDate() {
		CasApiSetting upgradeExpirationDate = null;
		try {
			// setting code 32: upgrade expiration date
			upgradeExpirationDate = (CasApiSetting) DbAccess.getEntity(CasApiSetting.class, 32);
		} catch (TechnicalException e1) {
			SLog.e(e1);
		}

		// The grace period falls back to 5 days when the configuration has no UPDATE_GRACE value.
		Integer update_grace = SConf.getInteger("UPDATE_GRACE");
		if (update_grace == null)
			update_grace = 5;

		long timestamp = 0;

		// When setting 32 is missing, its lookup failed or it has no long value, timestamp stays
		// 0, so the grace date lands a few days after the epoch and is already past.
		if (upgradeExpirationDate != null && upgradeExpirationDate.getLongValue() != null) {
			timestamp = upgradeExpirationDate.getLongValue();
		}
		/*
		 * We need to remove clock so we only have a day date
		 */

		Calendar c = Calendar.getInstance();
		// Hours, minutes, seconds and milliseconds are cleared in the device's default time zone,
		// so the grace date always starts at local midnight.
		c.setTimeInMillis(timestamp);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		timestamp = c.getTimeInMillis();

		// Example: a stored timestamp at 15:30 on some day with a grace of 5 gives that day's
		// local midnight plus 5 × 86,400,000 ms, that is, midnight five days later.
		return new Date(timestamp + MILIS_IN_DAY * update_grace);
	}

	/**
	 * Dialog for smopsters and other nonAdmin users.
	 **/
	private static Dialog showDialogForMajor(final Context context, final Date graceDate,
			final ICloseApplication closeAppListener, final IPerfomSync syncListener, boolean alreadySynchronized) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.cac_update_title);
		// Not cancelable, so the back key cannot dismiss it; the user has to press one of the
		// buttons.
		builder.setCancelable(false);

		boolean canClose = false;
		String message = null;
		String graceDateFormatted = DateFormats.formatDate(context, graceDate);

		// Compared with the server-adjusted time rather than the raw device clock; the close-only
		// mode starts from the exact grace instant onward.
		if (graceDate.getTime() > SmopaDate.serverCurrentTimeMillis()) {// give
																		// opportunity
																		// for
																		// user
																		// to
																		// close
																		// app
			canClose = true;
			// Four message variants cover before or after grace, each with a synced or
			// not-yet-synced wording, and all include the formatted grace date.
			if (alreadySynchronized) {
				message = context.getString(R.string.cac_update_user_major_update_before_grace_synced,
						graceDateFormatted);
			} else {
				message = context.getString(R.string.cac_update_user_major_update_before_grace, graceDateFormatted);
			}

		} else {
			canClose = false;
			if (alreadySynchronized) {
				message = context.getString(R.string.cac_update_user_major_update_after_grace_synced,
						graceDateFormatted);
			} else {
				message = context.getString(R.string.cac_update_user_major_update_after_grace, graceDateFormatted);
			}
		}
		builder.setMessage(message);
		// The sync button is offered only when the caller reports that synchronization has not
		// happened yet.
		if (!alreadySynchronized) {
			builder.setPositiveButton(R.string.cac_update_sync, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					syncListener.perfomSynchronization(69, 0);
				}
			});
		}
		// Before grace, "later" just cancels the dialog and the app keeps running; after grace and
		// already synced, closing the application is the only button left.
		if (canClose) {
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.setIcon(R.drawable.cac_ic_alert_info);
		} else { // close button
			builder.setNegativeButton(R.string.cac_btn_close_application_txt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					closeAppListener.closeApplication();
				}
			});
			builder.setIcon(R.drawable.cac_ic_alert_warning);
		}
		Dialog dialog = builder.create();
		dialog = builder.create();
		// Shown here, so the caller receives a visible dialog it can keep and dismiss.
		dialog.show();
		return dialog;
	}

	/**
	 * minor updates dialog for the smoptes
	 * */

	private static Dialog showDialogForMinor(final Context context, final Date graceDate,
			final ICloseApplication closeAppListener, final IPerfomSync syncListener, boolean alreadySynchronized) {
		// Same structure as showDialogForMajor, plus a neutral "update now" button that is present
		// in every case.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.cac_update_title);
		builder.setCancelable(false);

		boolean canClose = false;
		String message = null;
		String graceDateFormatted = DateFormats.formatDate(context, graceDate);

		if (graceDate.getTime() > SmopaDate.serverCurrentTimeMillis()) {// give
																		// opportunity
																		// for
																		// user
																		// to
																		// close
																		// app
			canClose = true;
			if (alreadySynchronized) {
				message = context
						.getString(R.string.cac_update_user_update_before_grace_synced, graceDateFormatted);
			} else {
				message = context.getString(R.string.cac_update_user_update_before_grace, graceDateFormatted);
			}

		} else {
			canClose = false;
			if (alreadySynchronized) {
				message = context
						.getString(R.string.cac_update_user_update_after_grace_synced, graceDateFormatted);
			} else {
				message = context.getString(R.string.cac_update_user_update_after_grace, graceDateFormatted);
			}
		}
		builder.setMessage(message);
		if (!alreadySynchronized) {
			builder.setPositiveButton(R.string.cac_update_sync, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					syncListener.perfomSynchronization(69, 0);
				}
			});
		}
		builder.setNeutralButton(R.string.update_now, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The update is marked through UpdateManager before the app is closed through the
				// listener.
				UpdateManager.markToUpdate();
				SLog.i("updating marktoupdate in the showDialogForMinor");
				closeAppListener.closeApplication();
			}
		});
		// The grace check only decides whether the negative button means "later" or closing the
		// app; "update now" stays available either way.
		if (canClose) {
			builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					SLog.i("agent has selected later");
					dialog.cancel();
				}
			});
			builder.setIcon(R.drawable.cac_ic_alert_info);
		} else { // close button
			builder.setNegativeButton(R.string.cac_btn_close_application_txt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					closeAppListener.closeApplication();
				}
			});
			builder.setIcon(R.drawable.cac_ic_alert_warning);
		}
		Dialog dialog = builder.create();
		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/************** NEXT ADMIN'S UPDATES DIALOGS **************************/

	public static boolean isAdminUpdate(Context context) {
		// True only for an admin when the meta info loads or the settings flag is set, the same
		// test used by showAdminUpdateDialogWhenNeeded.
		if (!UserManager.isAdmin())
			return false;

		return loadMetaInfo() != null || isNewSoftwareAvailable();
	}

	/**
	 * This will check update for admins
	 * */
	public static Dialog showAdminUpdateDialogWhenNeeded(Context context, ICloseApplication closeAppListener) {
		// Non-admins get null; their prompt comes from showUserUpdateDialogWhenNeeded.
		if (!UserManager.isAdmin())
			return null;

		UpdateMetaInfo metainfo = loadMetaInfo();

		if (metainfo == null && !isNewSoftwareAvailable())
			return null;

		Date graceDate = getGraceDate();
		boolean major = isMajorUpdate(metainfo);

		return showAdminDialogForUpdate(context, graceDate, major, closeAppListener);
	}

	/**
	 * This it to show admin dialog
	 * */
	private static Dialog showAdminDialogForUpdate(final Context context, final Date graceDate, boolean major,
			final ICloseApplication closeAppListener) {

		// Unlike the user dialogs, the grace date is only put into the message and never compared
		// with the current time, so admins always get the before-grace text and a "later" button.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.cac_update_title);
		builder.setCancelable(false);

		String message = null;

		String graceDateFormatted = DateFormats.formatDate(context, graceDate);

		if (major) {// Major upgrade
			message = context.getString(R.string.cac_update_admin_major_update_before_grace, graceDateFormatted);
		} else {
			message = context.getString(R.string.cac_update_admin_minor_update_before_grace, graceDateFormatted);

		}

		builder.setMessage(message);

		// A major update offers backup-then-update through BackupAsyncTask; a minor one marks the
		// update and closes right away.
		if (major) {
			builder.setPositiveButton(R.string.cac_update_backup_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The dialog is dismissed first, and the task's own progress dialog then
					// covers the backup.
					new BackupAsyncTask(context, closeAppListener).execute();
				}
			});

		} else {// minor upgrade
			builder.setNeutralButton(R.string.update_now, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					UpdateManager.markToUpdate();
					SLog.i("updating marktoupdate in the showAdminDialogForUpdate");
					closeAppListener.closeApplication();
				}
			});
		}
		builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setIcon(R.drawable.cac_ic_alert_info);

		Dialog dialog = builder.create();
		dialog = builder.create();
		dialog.show();
		return dialog;
	}

	/**
	 * Runs onPreExecute, doInBackground and onPostExecute in the AsyncTask order: shows progress,
	 * backs up the app data and resets first-run state off the main thread, then reports the
	 * outcome and closes on success.
	 */
	private static class BackupAsyncTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private ProgressDialog progressDialog;
		private ICloseApplication closeApp;

		public BackupAsyncTask(Context context, ICloseApplication closeApplication) {
			super();
			this.context = context;
			closeApp = closeApplication;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable progress dialog keeps the user from leaving it while the backup
			// runs.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.cac_update_creating_backup));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		protected String doInBackground(Void... params) {
			String path = null;
			try {
				// The path is kept only when the backup returns; resetFirstRun runs only after a
				// backup call that did not throw.
				path = SmopaBackupManager.createAppDataBackup(context);

				SLog.i("Reseting application installation");
				CASConf.resetFirstRun(context, "deleting_files");

			} catch (Throwable e) {
				SLog.e(e);
			}
			return path;
		}

		protected void onPostExecute(String result) {
			// Cleared after dismissal so the progress dialog is dismissed only once.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// Only on success is the update marked and the app closed; on failure the user just
			// sees a toast, the app stays open and no update is marked.
			if (result != null) {
				SmopaSimpleAlert.showToast(context,
						context.getString(R.string.cac_update_creating_backup_saved, result));

				SLog.i("updating marktoupdate in the onpostexecute");
				UpdateManager.markToUpdate();
				closeApp.closeApplication();

			} else {
				SmopaSimpleAlert.showToast(context, R.string.cac_update_creating_backup_failed);
			}
			super.onPostExecute(result);
		}
	}
}
