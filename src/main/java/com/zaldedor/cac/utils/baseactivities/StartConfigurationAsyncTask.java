/*
 * Runs application configuration off the UI thread behind a blocking progress dialog, then resumes
 * the activity's normal creation. onPreExecute shows a horizontal progress dialog, doInBackground
 * runs the configuration with a listener that posts progress to the activity's main handler, then
 * swaps in a database dialog and opens the database, and onPostExecute dismisses the dialog,
 * unblocks the activity and calls onSmopaCreate with the saved bundle. The static flag, together
 * with CASConf, answers isConfigured for every instance.
 */
package com.zaldedor.cac.utils.baseactivities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;
import com.zaldedor.cas.utils.interfaces.ProgressListener;

import java.io.File;

class StartConfigurationAsyncTask extends AsyncTask<Bundle, Void, Void> {

	private SmopaBaseActivity mAct;
	private ProgressDialog progressDialog;
	private Bundle mBundle;
	/**
	 * Static, so one value for all instances; onPostExecute sets it whether or not configuration
	 * threw, because doInBackground catches every Exception.
	 */
	private static boolean mDatabaseConfigured = false;

	public StartConfigurationAsyncTask(SmopaBaseActivity activity) {
		mAct = activity;
	}

	// swallow the hardware search button
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the first search key event is consumed; repeats with a count above zero fall
			// through.
			if (keyCode == KeyEvent.KEYCODE_SEARCH &&
					event.getRepeatCount() == 0) {
				return true;
			}
			return false;
		}
	};

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(mAct);
		progressDialog.setMessage(mAct.getString(R.string.configurationOperations));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// A placeholder range of one until the listener reports the real maximum.
		progressDialog.setMax(1);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(onKeyListener);
		progressDialog.show();
	}

	@Override
	protected Void doInBackground(Bundle... params) {
		try {
			SLog.i("Configuring Application Started");
			// Only the first bundle is kept, for onPostExecute; an empty array throws here and the
			// outer catch leaves mBundle null.
			mBundle = params[0];
			CACConf.getInstance(mAct).initBackgroundAll(mAct, new ProgressListener() {
				private int mMax = -1;
				private int mPos;

				public void onProgressChanged(long pos, long max) {
					SLog.d("Progress Changed: pos=" + pos);
					// The long values are cast to int; the runnable reads these fields when it
					// runs, so several queued posts may all show the latest values.
					mPos = (int) pos;
					mMax = (int) max;
					mAct.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// The maximum first, so the position is not clamped to the old one.
							progressDialog.setMax(mMax);
							progressDialog.setProgress(mPos);
						}
					});
				}
			});
			// Posted after the progress runnables on the same handler, so it runs after them and
			// replaces the dialog on the UI thread.
			mAct.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Throwable ignored) {
					}
					progressDialog = new ProgressDialog(mAct);
					progressDialog.setMessage(mAct.getString(R.string.databaseOperations));
					progressDialog.setCancelable(false);
					progressDialog.setOnKeyListener(onKeyListener);
					try {
						progressDialog.show();
					} catch (Throwable ignored) {
					}

				}
			});
			try {
				DatabaseAccessManager.setContext(mAct);
			} catch (Exception e) {
				SLog.e("Error during creating database. Renaming it to smopa_corrupted.db ", e);
				DatabaseAccessManager.closeConnection();
				//rename file to smopa_corrupted.db
				File db = CASConf.getDatabaseFile().getAbsoluteFile();
				// The failing file is renamed aside, the plaintext and encrypted paths deleted and
				// the configured state reset, so the next start configures from scratch.
				db.renameTo(new File(db.getParentFile(), "smopa_corrupted.db"));
				File plaintext = CASConf.getDatabaseFile();
				File encrypted = new File(plaintext.getParentFile(), "smopa_encrypted.db");
				plaintext.delete();
				encrypted.delete();
				CASConf.resetConfigured();
				SLog.e("Database file deleted");
			}
		} catch (Exception e) {
			SLog.e("Calling iniApplicationBackground", e);
		} finally {
			SLog.i("Configuring Application Finished");
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void param) {
		mDatabaseConfigured = true;
		try {
			progressDialog.dismiss();
		} catch (Throwable ignored) {
		}
		mAct.setBlocked(false);
		mAct.onSmopaCreate(mBundle);
		progressDialog = null;
		// Dropping the references keeps the finished task from holding the activity.
		mAct = null;
	}

	public static boolean isConfigured() {
		return mDatabaseConfigured || CASConf.isConfiguredAll();
	}

}
