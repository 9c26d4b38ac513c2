/*
 * Shows the progress of one synchronization run that goes through a bound service. The sync type
 * arrives as an intent extra and is normalized in onServiceConnected, then sent to the service.
 * Replies coming back through onMsgFromService move the progress bar and status text, or end the
 * screen with a result. A static flag guarded by a lock lets only one instance run at a time, and
 * a second instance finishes itself in initGui. While visible, the activity is registered with the
 * custom sync worker, which calls back for requirement checks and timeouts. Success or failure
 * ends in a single alert, whose dismissal either finishes the screen or hands off to an update
 * dialog.
 */
package com.zaldedor.cac.utils.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cac.utils.dialog.SyncRequirementsDialog;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.interfaces.IPerfomSync;
import com.zaldedor.cac.utils.update.UpdateDialog;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.synchronization.ISyncProgressActivity;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.SynchronizationManager;
import com.zaldedor.cas.utils.update.UpdateManager;

public class SyncProgressActivity extends SmopaServiceActivity implements ISyncProgressActivity {

	/**
	 * Intent extra key read in onServiceConnected; when it is absent the type becomes -1 and no
	 * message is sent to the service.
	 */
	public static final String ARG_SYNC_TYPE = "arg_sync_type";
	
	protected ProgressBar progressBar;
	protected TextView mStatus;
	protected TextView mMessage;
	
	private SyncRequirementsDialog mRequrestDialog;


	/**
	 * Shared by every instance in the process; it is true from the moment an instance passes the
	 * check in initGui until that same instance is destroyed.
	 */
	private static Boolean mRunning = false;
	/**
	 * Guards every read and write of mRunning, so the check and the set in initGui happen as one
	 * step.
	 */
	private static Object mRunningLock = new Object();
	/** True for the instance that set mRunning; only its onDestroy clears it. */
	private boolean mRunningSetHere = false;
	
	/**
	 * Non-null once an end dialog has been built, so a second success or failure call, for example
	 * from onResume and from a service message, shows nothing more.
	 */
	private AlertDialog alertDialog;
	/**
	 * Text last written by updateStatus; subclasses read it through getParentStatusText.
	 */
	private String mStatusTxt = "";

	/**
	 * Set only for sync type 4; it makes showFailDialog use the blacklisted failure title.
	 */
	private boolean syncBlacklisted = false;

	/**
	 * Last non-null text passed to onNotifyUser; it becomes the body of the end dialog and is
	 * cleared in loadData.
	 */
	private String errorMsg;

	/**
	 * Holds the type after mapping, so 68 and 69 are stored as 21; the end dialog's dismiss
	 * handler compares it with 21.
	 */
	protected int syncType = 0;

	/**
	 * Set for type 68; on success a minor update closes the app instead of showing the end dialog.
	 */
	private boolean softwareUpdate = false;

	/**
	 * Set for type 69; the run still goes out as type 21, but no update path follows a success.
	 */
	private boolean softwareUpdateWithSyncOnly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}


	@Override
	protected void onStart() {
		super.onStart();
		// Registers again each time the screen comes back into view, pairing with the unregister
		// in onStop.
		SynchronizationManager.getCustomSyncWorker(this)
				.registerSyncProgressActivity(this);
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_progress);

		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		mStatus = (TextView) findViewById(R.id.status);
		mMessage = (TextView) findViewById(R.id.message);
		progressBar.setProgress(0);
		
		//set message about do not remove SD card if the SD card is required

		if (CACConf.isSDCardIsRequired())
			mMessage.setText(R.string.cac_sync_dontRemoveSDCard);
		else mMessage.setText("");
		// The status text is set even when this instance is about to finish as a duplicate.
		updateStatus(R.string.cac_sync_importing_data);

		// The first instance claims the shared flag and marks mRunningSetHere; a later one
		// finishes at once without registering, and its onDestroy leaves the flag alone.
		synchronized (mRunningLock) {
			if (mRunning) {
				finish();
				SLog.i("SyncProgressActivity already stared finishing..");
				return;
			} else {
				mRunning = true;
				mRunningSetHere = true;
			}
		}
		SynchronizationManager.getCustomSyncWorker(this)
				.registerSyncProgressActivity(this);

	}

	@Override
	protected void loadData() throws Exception {
		// Clears any error text so that a message from an earlier run does not appear in this
		// run's end dialog.
		errorMsg = null;
	}

	@Override
	public void refresh() {

	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		super.onServiceConnected(className, service);

		// The type is read and all three flags are reset on every connection. Example: extra 69
		// gives syncType 21, softwareUpdateWithSyncOnly true and softwareUpdate false.
		syncType = getIntent().getIntExtra(ARG_SYNC_TYPE, -1);
		syncBlacklisted = false;
		softwareUpdate = false;
		softwareUpdateWithSyncOnly = false;

        if(syncType == 4)
        {
            syncBlacklisted = true;
        }

		// update variants are processed as a REST sync
		if(syncType == 68){
			syncType = 21;
			softwareUpdate = true;
		}
		if(syncType == 69){
			syncType = 21;
			softwareUpdateWithSyncOnly = true;
		}
		if (syncType != -1) {
			SLog.i("Processing sync type: " + syncType);
			// If the service cannot take the message, the caller gets REQ_FAIL and the screen
			// closes.
			if (!sendMsgToService(syncType)) {
				SLog.i("Cannot send message to Service");
				setResult(REQ_FAIL);
				finish();
			}
		}

		
	}
	
	@Override
	protected void onStop() {
		// While the screen is away it stops listening to the worker, and any open requirements
		// dialog is dropped; onStart registers it again.
		SynchronizationManager.getCustomSyncWorker(this).unregisterSyncProgressActivity();
		if(mRequrestDialog != null && mRequrestDialog.isShowing()){
			mRequrestDialog.dismiss();
			mRequrestDialog = null;
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Shows a result the worker already recorded, for example while the screen was stopped and
		// unregistered; null means no finished run is waiting.
		if(SyncWorker.isLasSyncSuccessed() != null )
		showEndDialog(SyncWorker.isLasSyncSuccessed());
	}
	
	private void showEndDialog(boolean sucessed) {	
		if(sucessed)
			showSuccessDialog();
		 else
			showFailDialog();
	}
	
	protected void onDestroy() {
		synchronized (mRunningLock) {
			// Only the instance that claimed the flag releases it, so a duplicate that finished
			// early cannot clear the flag held by the running one.
			if (mRunningSetHere)
				mRunning = false;
		}
		super.onDestroy();
	}
	
	@Override
	protected boolean onLicenseCheck(boolean warning){
		// Always passes, so no license check blocks this screen.
		return true;
	}
	
	@Override
	protected void onNotifyUser(String message) {
		
		// A null message keeps the earlier error text but is still passed on to the parent.
		if ( message != null ){
			errorMsg = message;
		}
		super.onNotifyUser(message);
		
	}
	
	private void showAlertAndFinish(int icon, int title, final boolean success) {

		if (alertDialog != null) {
			// Dialog has been showed already
			SLog.i("Sync ending Dialog already showed.");
			return;
		}
		
		// Prevents building a dialog on an activity that is closing or no longer running;
		// isRunning is inherited.
		if (isFinishing() || !isRunning) {
			SLog.i("Activity already finished");
			return;
		}

		// Only a successful type 68 run gets here; a minor update marks the app for update and
		// closes it with no dialog, and any other case falls through to the alert.
		if(softwareUpdate && success && !softwareUpdateWithSyncOnly) {
			if (UpdateManager.isMinorUpdate()) {
				UpdateManager.markToUpdate();
				closeApplication();
				return;
			}
		}

		
		// create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		if(errorMsg != null){
			builder.setMessage(errorMsg);
		}
		builder.setIcon(icon);

		builder.setNeutralButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
					}
				});
		alertDialog = builder.create();
		
		// set finish progress dialog when alert is dimised
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// After dismissal the screen finishes unless this was a type 21 run without the
				// sync-only flag and an update dialog was put up; that dialog's cancel then
				// finishes the screen instead.
				if(syncType != 21 || softwareUpdateWithSyncOnly || !showUpdateDialogIfNeeded(success)) {
					finish();
				}
			}
			
		});
		
		alertDialog.show();
		// Clears the worker's stored result so that onResume does not show this dialog again.
		SyncWorker.resetLastSyncSuccessed();
	}

	/**
	 * Returns true only on success when UpdateDialog returns a dialog; the callbacks let that
	 * dialog close the whole app or start another sync.
	 */
	public boolean showUpdateDialogIfNeeded(boolean success) {

		if(!success){
			return false;
		}
		SLog.i("In the show update dialog");
		Dialog dialog = UpdateDialog.showUserUpdateDialogWhenNeeded(
				this,   new ICloseApplication() {
					@Override
					public void closeApplication() {
						SmopaBaseActivity.markSmopaToClose();
						SyncProgressActivity.this.closeApplication();
					}
				},  new IPerfomSync() {
					@Override
					public void perfomSynchronization(int synctype, int requestCode) {
						startSync(synctype, requestCode);
					}
				},success);

		if(dialog != null){
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			return true;
		}
		return false;
	}
	
	@Override
	protected void onMsgFromService(Message msg) {
		super.onMsgFromService(msg);


		
		// Replies that arrive while the screen is closing are ignored.
		if(isFinishing())
			return;
		
		switch (msg.what) {
			// import ended with Error
		case 9: {
			// A copy of the service message goes back to the caller as the extra "msg", and its
			// what value becomes the result code.
			Message tmpMsg = new Message();
			tmpMsg.copyFrom(msg);
			Intent retIntent = new Intent();
			retIntent.putExtra("msg", tmpMsg);
			
			setResult(tmpMsg.what, retIntent);
			
			showFailDialog();
			break;
		}
			
			// success
		case 10: {
			// Fills the bar to its maximum before the success dialog appears.
			setProgressBar(progressBar.getMax());
			Message tmpMsg = new Message();
			tmpMsg.copyFrom(msg);
			Intent retIntent = new Intent();
			retIntent.putExtra("msg", tmpMsg);
			
			setResult(tmpMsg.what, retIntent);
			
			showSuccessDialog();
			break;
		}

		case 11:
			updateStatus(R.string.cac_sync_importing_data);
			// arg1 is used directly as the bar's progress value.
			setProgressBar(msg.arg1);
			break;
			
		case 21:
			updateStatus(R.string.cac_sync_importing_data);
			onNotifyUser(getResources().getString(R.string.syncRestStart));
			
			break;
		case 25:
			onNotifyUser(getResources().getString(R.string.provCreatingKeys));
			// Cases 25 to 28 move the bar to the fixed positions 30, 40, 60 and 80, each with its
			// own status text.
			setProgressBar(30);
			break;
		case 26:
			onNotifyUser(getResources().getString(R.string.provUploadingKeys));
			setProgressBar(40);
			break;
		case 27:
			onNotifyUser(getResources().getString(R.string.provDownloadingKey));
			setProgressBar(60);
			break;
		case 28:
			onNotifyUser(getResources().getString(R.string.provDownloadingLicense));
			setProgressBar(80);
			break;
		case 29: {
			Toast.makeText(getApplicationContext(),getResources().getString(R.string.provSuccess),Toast.LENGTH_LONG).show();
			setResult(REQ_SUCCESS);
			SyncWorker.resetLastSyncSuccessed();
			finish();
			break;
		}
		case 30: {
			Intent retIntent = new Intent();
			retIntent.putExtra("error", 0);
			setResult(REQ_FAIL,
					retIntent);
			updateStatus(-1);
			SyncWorker.resetLastSyncSuccessed();
			finish();
			break;
		}
		case 53 :
			  Toast.makeText(getApplicationContext(),getResources().getString(R.string.licenseHasBeenUpdated),Toast.LENGTH_LONG).show();
			  updateStatus(-1);
			  SyncWorker.resetLastSyncSuccessed();
			  finish();
			  break;
		case 52:
			Toast.makeText(
					getApplicationContext(),
					getResources().getString(
							R.string.noNewLicenseFileAvailableAndApplicationClosesNow),
					Toast.LENGTH_LONG).show();
			SyncWorker.resetLastSyncSuccessed();
			closeApplication();
			break;
		case 54 :
			// The result goes back in the activity's own launch intent with RESULT_OK; the caller
			// tells the license outcome from the licenseSync extra.
			Intent syncIntent = getIntent();
			syncIntent.putExtra("SOMETHING", "EXTRAS");
			syncIntent.putExtra("licenseSync", "SYNC_LICENSE_INVALID");
			setResult(Activity.RESULT_OK, syncIntent);
			SyncWorker.resetLastSyncSuccessed();
			finish();
			break;
		case 55 : 
			Intent syncExpInt = getIntent();
			syncExpInt.putExtra("SOMETHING", "EXTRAS");
			syncExpInt.putExtra("licenseSync", "SYNC_LICENSE_EXPIRED");
			setResult(Activity.RESULT_OK, syncExpInt);
			SyncWorker.resetLastSyncSuccessed();
			finish();
			break;
		case 56:
			Intent syncFailed = new Intent();
			syncFailed.putExtra("error",  56 );
			setResult(REQ_FAIL, syncFailed);
			updateStatus(-1);
			finish();
			break;
		}
		
		
	}

	private void showSuccessDialog() {
		updateStatus(-1);
		showAlertAndFinish(R.drawable.cac_sync_menu_green_indicator,
				R.string.syncSuccess, true);
	}

	/**
	 * The title depends on syncBlacklisted; both branches clear the status text first.
	 */
	private void showFailDialog() {
		updateStatus(-1);
        if(syncBlacklisted)
		    showAlertAndFinish(R.drawable.cac_ic_alert_error, R.string.syncBlacklistedFail, false);
        else
            showAlertAndFinish(R.drawable.cac_ic_alert_error, R.string.syncFail, false);
	}

	/**
	 * A worker timeout simply closes the screen if it is not already closing.
	 */
	public void onCustomSyncWorkerTimeout() {
		if (!isFinishing()) {
			finish();
		}
	}

	public void onCustomSyncWorkerMsg(int arg) {

	}
	
	/**
	 * Called by the worker before it goes on. It continues with 0 at once when reqSize is zero or
	 * less, the battery is high enough and storage is mounted or not required. Otherwise it shows
	 * a dialog where OK continues with 0 and cancel continues with 1. Example: reqSize 0, required
	 * 20, current 50 gives no dialog.
	 */
	public void showRequrementDialog(long reqSize, int requiredBatteryLevel){
		
		boolean isMounted = false;
		boolean batteryTooLow = false;
		if (CACConf.isSDCardIsRequired()) {
			isMounted = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			
		} else
			isMounted = true;
		// true when the required battery level is above the current one
		batteryTooLow = requiredBatteryLevel > mCurrentBatteryLevel ? true : false;
		
		SLog.d("showRequrementDialog");
			
		if (reqSize <= 0 && batteryTooLow == false && isMounted) {
			SynchronizationManager.getCustomSyncWorker(this).continueSync(
					0, null);
		} else {
			SLog.d("Starting SyncRequirementsDialog");
			mRequrestDialog = new SyncRequirementsDialog(this, !isMounted, reqSize,
					batteryTooLow);
			mRequrestDialog.setOnOkClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SynchronizationManager.getCustomSyncWorker(
							SyncProgressActivity.this).continueSync(
							0, null);

				}
			});

			mRequrestDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							SynchronizationManager.getCustomSyncWorker(
									SyncProgressActivity.this).continueSync(
									1, null);
						}
					});

			mRequrestDialog
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							// Dropping the reference lets onStop skip a dialog that is already
							// gone.
							mRequrestDialog = null;
						}
					});

			mRequrestDialog.show();
		}
	}
	
	protected void setProgressBar(int val) {
		progressBar.setProgress(val);

	}
	
	@Override
	public void onBackPressed() {

		// Back is ignored while the worker reports that a sync is in progress.
		if (!SyncWorker.getIsSynronizing()) {
			super.onBackPressed();
		}
	}

	private void updateStatus(int txtId) {
		// -1 is the value that clears the status text.
		if (txtId == -1)
			mStatusTxt = "";
		else
			mStatusTxt = getString(txtId);

		mStatus.setText(mStatusTxt);
	}

	protected String getParentStatusText() {
		return mStatusTxt;
	}

	@Override
	protected boolean isTimeChangedManagerEnabled() {
		// Time cheat shouldn't be checked during sync.
		return false;
	}

	@Override
	protected boolean isAutoLoginOutEnabled() {
		// Auto login out shouldn't be done during sync.
		return false;
	}

}
