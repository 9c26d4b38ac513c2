/*
 * Shows a full-screen, translucent, titleless, non-cancelable dialog whose only control is a close
 * button. The caller supplies that button's behavior with setOnApplicationCloseButton, and the
 * dialog does not dismiss itself on that click.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zaldedor.cac.R;

/**
 * popup Alert
 */
public class NoSDCardDialog extends Dialog {

	private Button btnCloseApp;

	public NoSDCardDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cac_no_sd_card_dialog);
		setCancelable(false);
		setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The first search key press is consumed; other keys keep default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});

		btnCloseApp = (Button) findViewById(R.id.cac_btn_close_application);

	}

	/**
	 * Replaces the button's listener directly, so any dismissal must come from the listener
	 * itself.
	 */
	public void setOnApplicationCloseButton(View.OnClickListener listener) {
		btnCloseApp.setOnClickListener(listener);
	}
}
