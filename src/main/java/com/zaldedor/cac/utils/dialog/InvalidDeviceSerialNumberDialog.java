/*
 * Shows a titleless, non-cancelable dialog with a caller-chosen message and one exit button.
 * setOnCloseApplicationClick stores a listener that the exit button runs before dismissing, and it
 * returns the dialog so the call can be chained.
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
public class InvalidDeviceSerialNumberDialog extends Dialog {
	
	private Button btnExit;
	private View.OnClickListener mCloseAppListener;
	
	public InvalidDeviceSerialNumberDialog(Context context, int txtRes) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cac_invalid_device_serial_number_dialog);
		setCancelable(false);
		setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first press of the search key is consumed; repeats and all other keys
				// fall through to default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
		
		btnExit = (Button) findViewById(R.id.cac_btn_exit);
		btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so it may be set after construction; with
				// none set the button only dismisses.
				if(mCloseAppListener != null){
					mCloseAppListener.onClick(v);
				}
				dismiss();
			}
		});
		
		TextView txt = (TextView) findViewById(R.id.cac_text_question);
		txt.setText(txtRes);
	}
	
	public InvalidDeviceSerialNumberDialog setOnCloseApplicationClick(View.OnClickListener listener){
		mCloseAppListener = listener;
		return this;
	}
}
