/*
 * Warns that free storage is insufficient, showing the required size in megabytes, with a
 * close-application button and an optional OK button. Each button runs its caller-supplied
 * listener, if one is set, and then dismisses. Listeners are read at click time, so they may be
 * set after construction.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;

/**
 * popup Alert
 */
public class SDcardNotEnoughFreeSpaceDialog extends Dialog {

	private Button btnCloseApp, btnOk;
	private View.OnClickListener mListener, mCloseAppListener;

	public SDcardNotEnoughFreeSpaceDialog(Context context, long requiredFreeSpace, boolean continueVisible) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cac_sdcard_not_enough_free_sapce_dialog);
		setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		TextView tv = (TextView) findViewById(R.id.cac_text_question);
		// Bytes become whole megabytes rounded up by integer division plus one: 5,000,000 /
		// 1,048,576 = 4, so 5; an exact 1,048,576 gives 2.
		requiredFreeSpace = (requiredFreeSpace / (1024 * 1024)) + 1;
		// The layout's text serves as the format pattern, with the megabyte count as its only
		// argument.
		String question = String.format(tv.getText().toString(), requiredFreeSpace);
		tv.setText(question);
		btnCloseApp = (Button) findViewById(R.id.cac_btn_close_application);
		btnOk = (Button) findViewById(R.id.cac_btn_ok);

		btnCloseApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCloseAppListener != null) {
					mCloseAppListener.onClick(v);
				}
				dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onClick(v);
				}
				dismiss();
			}
		});
		// When continueVisible is false, OK is removed and only the close button is left.
		if (!continueVisible) {
			btnOk.setVisibility(View.GONE);
		}
	}

	public void setOnOkClick(View.OnClickListener listener) {
		mListener = listener;
	}
	
	public void setOnCloseApplicationClick(View.OnClickListener listener) {
		mCloseAppListener = listener;
	}
}
