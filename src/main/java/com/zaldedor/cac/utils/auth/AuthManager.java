/*
 * Runs one authentication of a party or user in a dialog and reports the result to an
 * AuthenticationInterface on the main thread. The method is an explicit type or is read from the
 * AUTH_TYPE setting. Each static factory builds a manager and shows it at once. For PIN, swipe and
 * user types, the dialog hosts the method's view and an AsyncTask runs its background step with
 * the stored auth value. Success reports true; failure replaces the dialog with a retry prompt,
 * cancel reports false, and dismiss() drops the dialog and callback so that nothing more is
 * reported.
 */
package com.zaldedor.cac.utils.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zaldedor.cac.R;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.versioned.CacParty;

public class AuthManager {

	/**
	 * The dialog now showing, either the auth dialog or the retry prompt; dismiss() closes
	 * whichever it is.
	 */
	private Dialog dialog = null;
	private Context context;
	private AuthTypes type;
	private String authValue;
	private AuthenticationInterface callback;
	private AuthInterface authInterface;
	private CacParty party;
	private String customerName;
	private CasUser user;

	private AuthManager(Context context, CacParty p, AuthenticationInterface callback) {
		party = p;
		// The expected value for the method's check comes from the party.
		authValue = p.getAuth();
		this.callback = callback;
		type = AuthTypes.NONE;
		this.context = context;
		// Name in last-then-first order, used in the dialog title and passed back to the callback.
		customerName = p.getLastName() + " " + p.getFirstName();
	}

	private AuthManager(Context context, String customerName, String authValue, AuthenticationInterface callback, CasUser user) {
		// No party here, so the callback receives a null party.
		party = null;
		this.callback = callback;
		type = AuthTypes.NONE;
		this.context = context;
		this.authValue = authValue;
		this.customerName = customerName;
		this.user = user;
	}

	public static AuthManager authenticateParty(Context context, CacParty p, AuthenticationInterface callback) {
		AuthManager manager = new AuthManager(context, p, callback);
		manager.show(null);
		return manager;
	}

	public static AuthManager authenticateParty(Context context, String customerName, String authValue, AuthenticationInterface callback) {
		AuthManager manager = new AuthManager(context, customerName, authValue, callback, null);
		manager.show(null);
		return manager;
	}

	public static AuthManager authenticateParty(Context context, String customerName, String authValue, AuthTypes type, AuthenticationInterface callback) {
		AuthManager manager = new AuthManager(context, customerName, authValue, callback, null);
		manager.show(type);
		return manager;
	}

	public static AuthManager authenticateUser(Context context, CasUser user, AuthenticationInterface callback) {
		// The auth value is null; the user itself goes to AuthTypeUser instead.
		AuthManager manager = new AuthManager(context, formatUserName(user), null, callback, user);
		manager.show(AuthTypes.USER);
		return manager;
	}

	private static String formatUserName(CasUser user) {
		// With no last name the first name alone is used; otherwise "Last First".
		if (user.getLastName() == null) {
			return user.getFirstName();
		} else {
			return user.getLastName() + " " + user.getFirstName();
		}
	}

	private void show(AuthTypes type) {
		// A null type defers to the configured type, so the stored setting applies only when the
		// caller gave none.
		showAuthDialog(type == null ? getType() : type);
	}

	private void clean() {

	}

	private AuthTypes getType() {
		// Matched case-insensitively, e.g. "pin" gives PIN; a missing or unmatched value gives
		// NONE, which passes without a dialog.
		String type = SConf.getString("AUTH_TYPE");
		if (type == null) {
			return AuthTypes.NONE;
		} else {
			if (type.equalsIgnoreCase("fingerprint")) {
				return AuthTypes.FINGERPRINT;
			} else if (type.equalsIgnoreCase("PIN")) {
				return AuthTypes.PIN;
			} else if (type.equalsIgnoreCase("SwipeCard")) {
				return AuthTypes.SWIPE_CARD;
			} else if (type.equalsIgnoreCase("NFC")) {
				return AuthTypes.NFC;
			} else {
				return AuthTypes.NONE;
			}
		}
	}

	/**
	 * Runs the method's background step off the UI thread; a swipe read blocks there until it
	 * finishes.
	 */
	private class AuthTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			authInterface.startInBackground(authValue);
			return null;
		}

	}

	public enum AuthTypes {
		NONE,
		FINGERPRINT,
		PIN,
		SWIPE_CARD,
		NFC,
		USER
	}

	private void notifyCallback(final boolean authStatus) {
		// Always delivered on the main thread; clearing the callback means only the first result
		// reaches it, even if a later cancel also reports.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if(callback != null) {
					callback.onAuthenticated(party, customerName, type, authStatus);
					callback = null;
				}
			}
		});
	}

	private void showAuthDialog(AuthTypes type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.cac_customer_auth_title, customerName));
		// Kept so a retry reruns the same method and the callback learns which one was used.
		this.type = type;
		switch (type) {
			case NONE:
				SLog.i("Authentication method: none");
				// NONE reports success at once and shows no dialog.
				notifyCallback(true);
				return;

			case FINGERPRINT:
				SLog.i("Authentication method: fignerprint");
				SLog.e("FingerPrint auth is not implemented yet");
				notifyCallback(false);
				return;

			case PIN:
				SLog.i("Authentication method: pin");
				authInterface = new AuthTypePin();
				break;

			case SWIPE_CARD:
				SLog.i("Authentication method: swipe card");
				authInterface = new AuthTypeSwipe();
				break;

			case NFC:
				SLog.i("Authentication method: nfc");
				SLog.e("NFC auth is not implemented yey");
				notifyCallback(false);
				return;

			case USER:
				SLog.i("Authentication method: pin");
				authInterface = new AuthTypeUser(user);
				// Replaces the title set above with the user-specific one.
				builder.setTitle(context.getString(R.string.cac_customer_auth_title_user, customerName));
				break;

			default:
				SLog.e("Incorrect auth type provided: " + type);
				notifyCallback(false);
				return;
		}

		builder.setIcon(R.drawable.cac_ic_alert_warning);

		builder.setView(authInterface.getView(context));

		DialogInterface.OnClickListener okListener = authInterface.getOkListener();
		// Methods that return no OK listener, such as the swipe method, get no OK button; they
		// finish on their own.
		if (okListener != null) {
			builder.setPositiveButton(R.string.ok, okListener);
		}

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel() triggers the cancel listener below, which reports false.
				dialog.cancel();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyCallback(false);
			}
		});

		authInterface.setFinishCallback(new AuthInterface.AuthCallbackInterface() {
			@Override
			public void onFinished(final boolean success) {
				// The finish callback may come from the background task, so the result is moved to
				// the main thread before the dialog is touched.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onAuthFinished(success);
					}
				});
			}
		});

		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				clean();
			}
		});
		dialog.show();
		// The task starts after the view exists, so the method's background step can update the
		// view.
		new AuthTask().execute();
	}

	private void showRetryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.cac_customer_auth_failed);
		builder.setMessage(R.string.cac_customer_auth_retry);
		builder.setIcon(R.drawable.cac_ic_alert_error);

		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// show(type) builds a new method object and dialog and starts a new background
				// task.
				show(type);
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				notifyCallback(false);
			}
		});

		// Back or a touch outside ends it like cancel.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				notifyCallback(false);
			}
		});

		// The retry prompt replaces the field, so dismiss() closes it too.
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				clean();
			}
		});
		dialog.show();
	}

	private void onAuthFinished(boolean auth) {
		if (dialog != null) {
			// dismiss() does not fire the cancel listener, so closing the auth dialog here does
			// not also report false.
			dialog.dismiss();
			dialog = null;
		}

		// Failure does not report yet; the user chooses between retrying and cancelling.
		if (auth) {
			notifyCallback(auth);
		} else {
			showRetryDialog();
		}
	}

	public void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Clearing the callback stops any result already posted to the main thread from being
		// delivered.
		callback = null;
	}
}
