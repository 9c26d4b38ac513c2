/*
 * Lists which sync requirements are unmet (storage mounted, free space and battery level) and asks
 * whether to continue. The constructor makes a row visible only for each failed requirement.
 * Cancel cancels the dialog, while OK runs the listener from setOnOkClick, if any, and then
 * dismisses.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cas.synchronization.SynchronizationManager;

/**
 * Dialog that is shown in case of not satisfied requirements for sync.
 * 
 */
public class SyncRequirementsDialog extends Dialog {

	private Button btnCancel, btnOk;
	private View.OnClickListener mListener;

	public SyncRequirementsDialog(Context context, boolean sdCardNotMounted, long requiredFreeSpace,
			boolean batteryToLow) {
		super(context);

		setContentView(R.layout.cac_sync_requirements_dialog);
		setOnKeyListener(new Dialog.OnKeyListener() {
			/**
			 * Consumes the SEARCH key
			 * 
			 * @see android.app.Dialog.OnKeyListener#onKey(android.content.DialogInterface, int,
			 *      android.view.KeyEvent)
			 */
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		btnCancel = (Button) findViewById(R.id.cac_btn_cancel);
		btnOk = (Button) findViewById(R.id.cac_btn_ok);

		setTitle(R.string.cac_syncreq_doYouWantToContinue);

		if (sdCardNotMounted) {
			findViewById(R.id.rowLayout1).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.rowText1);
			tv.setText(R.string.cac_syncreq_err_SDCardNotMounted);
		}

		// Zero or less means there is enough space; a positive byte count is shown as megabytes
		// rounded up, so 3,145,728 bytes gives 3 + 1 = 4 MB.
		if (requiredFreeSpace > 0) {
			findViewById(R.id.rowLayout2).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.rowText2);
			requiredFreeSpace = (requiredFreeSpace / (1024 * 1024)) + 1;
			tv.setText(getContext().getString(R.string.cac_syncreq_err_NotEnoughFreeSpace) + " " + requiredFreeSpace + " MB");
		}

		if (batteryToLow) {
			findViewById(R.id.rowLayout3).setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.rowText3);
			// The threshold comes from the custom sync worker for this context and is shown as a
			// percentage.
			tv.setText(getContext().getString(R.string.cac_syncreq_err_TooLowBatteryLevel) + " "
					+ SynchronizationManager.getCustomSyncWorker(getContext()).getRequiredBatteryLevel() + "%");
		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// cancel() rather than dismiss() lets an OnCancelListener tell declining apart
				// from continuing.
				cancel();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is read at click time, so setOnOkClick may be called after
				// construction.
				if (mListener != null) {
					mListener.onClick(v);
				}
				dismiss();
			}
		});
	}

	public void setOnOkClick(View.OnClickListener listener) {
		mListener = listener;
	}

}
