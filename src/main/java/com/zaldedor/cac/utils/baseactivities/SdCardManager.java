/*
 * Watches storage mount broadcasts for an activity and, when configuration requires the SD card,
 * blocks the activity behind a dialog while the card is unavailable. On unmount-type broadcasts it
 * releases the database helper and closes the log before showing the dialog. On remount it
 * dismisses the dialog, unblocks the activity and resets the database access context, relaunching
 * the activity if the card was missing at startup. onDestroy unregisters the receiver and clears
 * the held references.
 */
package com.zaldedor.cac.utils.baseactivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.utils.dialog.NoSDCardDialog;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.db.databaseaccess.DatabaseAccessManager;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * SDCard Management
 */
class SdCardManager {
    /**
     * Non-null while a card-missing dialog is pending; the remount branch uses this as its sign
     * that recovery is needed.
     */
    private NoSDCardDialog mSDCardUnmountedDialog = null;
    private SmopaBaseActivity mAct;
    /**
     * Set only when the card was missing at startup, since the activity then skipped its
     * initialization and must be relaunched once the card returns.
     */
    private boolean isActivityNeedRestart = false;

    public SdCardManager(SmopaBaseActivity activity) {
        this.mAct = activity;
    }

    private BroadcastReceiver reciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SLog.i("mSDCardReciever: " + action);
            // SHARED means the card is exported over USB mass storage, so the app cannot reach it
            // and treats it like a removal.
            if (action.equals(Intent.ACTION_MEDIA_EJECT)
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(Intent.ACTION_MEDIA_SHARED)
                    || action.equals(Intent.ACTION_MEDIA_REMOVED)) {
                SLog.i("SD Card unmounted");
                if (CACConf.isSDCardIsRequired()) {
                    // Stops a second broadcast for the same removal, for example EJECT followed by
                    // UNMOUNTED, from releasing the database and showing the dialog again.
                    if (mSDCardUnmountedDialog == null || !mSDCardUnmountedDialog.isShowing()) {
                        SLog.d("Database is on external memory. We have to close database for safety when SDCard is unmounted");
                        CACConf.releaseDatabaseHelper();
                        showSDCardDialog();
                        mAct.setBlocked(true);
                        SLog.close();
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                SLog.i("SD Card mounted");
                try {
                    SQLiteDatabase.releaseMemory();
                } catch (Throwable throwable) {
                }

                // Remounts with no pending dialog are ignored, so an ordinary mount does nothing.
                if (mSDCardUnmountedDialog != null) {
                    mSDCardUnmountedDialog.dismiss();
                    mSDCardUnmountedDialog = null;
                    mAct.setBlocked(false);
                    DatabaseAccessManager.setContext(mAct);
                    // finish followed by startActivity with the same intent relaunches the
                    // activity, so it can run the initialization it skipped.
                    if(isActivityNeedRestart) {
                        mAct.finish();
                        mAct.startActivity(mAct.getIntent());
                    }
                }
            }
        }
    };

    public void register(SmopaBaseActivity act) {
        mAct = act;
        IntentFilter sdcardFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        // Media broadcasts carry a file URI of the mount point; without this scheme the filter
        // would match none of them.
        sdcardFilter.addDataScheme("file");
        mAct.registerReceiver(reciever, sdcardFilter);
    }

    /**
     * Shows the SDCardUnmountedDialog if the SDCard is required and unmounted.
     *
     * @return <code>true</code> if the dialog was showed, <code>false</code>
     * otherwise.
     */
    public boolean showSDCardDialogifNeeded() {
        if (CACConf.isSDCardIsRequired()) {
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                SLog.d("SD card is unmounted. Skipping initialization");
                // Registers here so the later mount broadcast is caught and can dismiss the
                // dialog.
                register(mAct);
                showSDCardDialog();
                isActivityNeedRestart = true;
                return true;
            }
        }
        return false;
    }

    private void showSDCardDialog() {
        // Showing a dialog for a finishing activity would fail, so the call is skipped.
        if (mAct.isFinishing()) return;

        // Keeps at most one dialog; the dialog's presence also drives the remount branch.
        if (mSDCardUnmountedDialog != null) return;

        mSDCardUnmountedDialog = new NoSDCardDialog(mAct);
        mSDCardUnmountedDialog.setOnApplicationCloseButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the static flag on SmopaBaseActivity before finishing the current activity.
                SmopaBaseActivity.closeSmopa = true;
                mAct.finish();
            }
        });

        try {
            mSDCardUnmountedDialog.show();
        } catch (Throwable throwable) {
        }
    }

    /**
     * Returns true whether or not a dialog was open.
     */
    public boolean closeDialog() {
        if (mSDCardUnmountedDialog != null && mSDCardUnmountedDialog.isShowing()) {
            mSDCardUnmountedDialog.dismiss();
            mSDCardUnmountedDialog = null;
        }
        return true;
    }

    public void onDestroy() {
        try {
            // Throws IllegalArgumentException if the receiver was never registered, for example
            // when the card was present and register was not called.
            mAct.unregisterReceiver(reciever);
        } catch (IllegalArgumentException e) {
            SLog.w("mSDCardReciever not registered");
        }
        this.cleanUp();
    }

    /**
     * Leaves mAct null until register sets it again.
     */
    private void cleanUp() {
        mAct = null;
        mSDCardUnmountedDialog = null;
    }
}
