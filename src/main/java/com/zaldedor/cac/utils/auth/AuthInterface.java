/*
 * Contract for one authentication method: it supplies the dialog view, does its background work,
 * and reports success through a finish callback.
 */
package com.zaldedor.cac.utils.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

interface AuthInterface {
	View getView(Context context);
	void startInBackground(String hash);
	DialogInterface.OnClickListener getOkListener();
	void setFinishCallback(AuthCallbackInterface callback);
	public interface AuthCallbackInterface {
		void onFinished(boolean succ);
	}
}
