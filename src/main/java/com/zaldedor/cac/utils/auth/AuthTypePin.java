/*
 * Checks a PIN: shows a masked input field, keeps the expected scrypt hash given by the background
 * step, and compares the typed text with SCryptUtil.check when OK or the keyboard's Done action is
 * used, passing the boolean to the finish callback.
 */
package com.zaldedor.cac.utils.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lambdaworks.crypto.SCryptUtil;
import com.zaldedor.cac.R;

class AuthTypePin implements AuthInterface {

	/**
	 * Set by getView, which must run before any check reads it.
	 */
	private EditText et;
	private AuthCallbackInterface callback;
	private String passwrdHash = null;

	@Override
	public View getView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View ret = inflater.inflate(R.layout.cac_auth_pin, null);

		et = (EditText) ret.findViewById(R.id.pin);

		et.setTransformationMethod(PasswordTransformationMethod.getInstance());
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes Done so the keyboard does not act on it too; other
				// actions go on as usual.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkPin();
					return true;
				}

				return false;
			}
		});

		return ret;
	}

	@Override
	public void startInBackground(String hash) {
		// The entered pin is checked against the given hash
		passwrdHash = hash;
	}

	@Override
	public DialogInterface.OnClickListener getOkListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkPin();
			}
		};
	}

	private void checkPin() {
		String pass = et.getText().toString();
		// If the check runs before the background step has stored the hash, it fails with false.
		if(passwrdHash == null || pass == null) {
			callback.onFinished(false);
		} else {
			callback.onFinished(SCryptUtil.check(pass, passwrdHash));
		}
	}

	@Override
	public void setFinishCallback(AuthCallbackInterface callback) {
		this.callback = callback;
	}
}
