/*
 * Authenticates by card swipe. On the background thread it waits for a swipe through
 * PrinterManager, takes the characters after the "%B" marker, hashes them with SHA-1 and URL-safe
 * Base64, and compares the result with the expected value. View updates are posted to the main
 * thread. A match reports true; every other path reports false.
 */
package com.zaldedor.cac.utils.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.PrinterManager;
import com.zaldedor.cas.utils.EncryptionManager;

class AuthTypeSwipe implements AuthInterface {

	private TextView tv;
	private AuthCallbackInterface callback;

	@Override
	public View getView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View ret = inflater.inflate(R.layout.cac_auth_swipe, null);
		// Set by getView before the background task starts, so the posted updates can reach it.
		tv = (TextView) ret.findViewById(R.id.txt);
		return ret;
	}

	@Override
	public void startInBackground(String hash) {
		try {
			// Blocks until the swipe call returns, which is why this runs in the AsyncTask.
			String res = PrinterManager.getInstance().swipe(20, new PrinterManager.OnSwipeChanged() {
				@Override
				public void onSwiped(String str) {

				}

				@Override
				public void onReady() {
					// Ready state is shown on the main thread, since this callback may arrive on
					// another thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							tv.setText(R.string.cac_customer_auth_swip_ready);
						}
					});
				}

				@Override
				public void onFailed() {

				}
			});

			if (res != null) {
				String pan = "";
				int start = res.indexOf("%B");
				if (start >= 0) {
					// Takes the 19 characters after the marker: with "%B" at index 5, pan is the
					// substring from 7 to 26. With no marker, pan stays empty.
					pan = res.substring(start + 2, start + 21);
				}

				String paanNumHash = EncryptionManager.base64UrlEncode(EncryptionManager.sha1(pan.getBytes()));
				// A mismatch does not return here; it falls through to the false report.
				if (paanNumHash.equals(hash)) {
					callback.onFinished(true);
					return;
				}
			}
		} catch (TechnicalException e) {
			// Disabled Bluetooth gets its own message; any other TechnicalException shows the
			// printer-unavailable text.
			if (e.getMessage() != null && PrinterManager.ERROR_BLUETOOH_IS_DISABLED.equals(e.getMessage())) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						tv.setText(R.string.cac_receipt_bluetooth_disabled);
					}
				});

			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						tv.setText(R.string.cac_receipt_printer_not_available);
					}
				});
			}
			try {
				// Waits three seconds so the error text stays on screen before the false result
				// closes this dialog for the retry prompt.
				Thread.sleep(3000);
			} catch (InterruptedException e1) {}

		}
		callback.onFinished(false);
	}

	@Override
	public DialogInterface.OnClickListener getOkListener() {
		return null;
	}

	@Override
	public void setFinishCallback(AuthCallbackInterface callback) {
		this.callback = callback;
	}
}
