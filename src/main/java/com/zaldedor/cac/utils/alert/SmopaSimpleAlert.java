/*
 * Shows the app's toasts and alert, error, warning and info dialogs from static helpers, with most
 * overloads filling in defaults and passing on to one of two builders. Resource-id variants
 * resolve their text with the context and pass it on. The two core builders are the neutral-button
 * showAlert, which shows at once, and the message-string buildAlertDialog, which returns an
 * unshown dialog with positive and negative buttons. The only shared state is a lazily created
 * main-thread Handler, so toasts can be requested from any thread.
 */
package com.zaldedor.cac.utils.alert;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;

public class SmopaSimpleAlert {

	/**
	 * Created on first use by getHandler and reused by every later toast.
	 */
	private static Handler handler = null;

	private static Handler getHandler() {
		if (handler != null) {
			return handler;
		}

		// Bound to the main looper, so posted runnables run on the UI thread whatever thread asked
		// for the toast.
		handler = new Handler(Looper.getMainLooper());
		return handler;
	}

	public static void showToast(final Context context, final String txt) {
		// Posting lets background threads call this; the toast is built on the main thread and
		// tied to the application context rather than the passed one.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), txt, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showToast(final Context context, final int txt) {
		// The resource id is resolved right away on the calling thread; only the display is
		// deferred.
		showToast(context, context.getString(txt));
	}

	public static void showToastActionFailed(final Context context) {
		showToast(context, R.string.actionFailed);
	}

	/**
	 * Displays a simple Alert.
	 *
	 * @param title
	 * @param msg
	 * @param context
	 */
	public static void showAlert(int title, int msg, Context context) {
		showAlert(title, context.getString(msg), context);
	}

	public static void showAlert(int title, String msg, Context context) {
		// Defaults the icon to the info icon; the next overload adds an OK neutral button with no
		// listeners.
		showAlert(title, R.drawable.cac_ic_alert_info, msg, context);
	}

	/**
	 * Displays a simple Alert.
	 *
	 * @param title
	 * @param icon
	 * @param msg
	 * @param context
	 */
	public static void showAlert(int title, int icon, int msg, Context context) {
		showAlert(title, icon, context.getString(msg), context);
	}

	public static void showAlert(int title, int icon, String msg, Context context) {
		// A null neutral listener still closes the dialog on click, since AlertDialog dismisses
		// itself after any button press.
		showAlert(title, icon, msg, R.string.ok, context, null, null);
	}

	/**
	 * Displays a simple Alert.
	 *
	 * @param title
	 * @param msg
	 * @param buttonText
	 * @param context
	 * @param neutralButtonListener
	 */
	public static void showAlert(int title, String msg, int buttonText, Context context,
	                             final DialogInterface.OnClickListener neutralButtonListener) {
		showAlert(title, R.drawable.cac_ic_alert_info, msg, buttonText, context, neutralButtonListener, null);
	}

	public static void showAlert(int title, String msg, int buttonText, Context context,
	                             final DialogInterface.OnClickListener neutralButtonListener,
	                             DialogInterface.OnCancelListener onCancelListener) {
		showAlert(title, R.drawable.cac_ic_alert_info, msg, buttonText, context, neutralButtonListener,
				onCancelListener);
	}

	/**
	 * Core of the neutral-button alerts: builds and shows at once, returning nothing, so the
	 * caller cannot dismiss it later.
	 */
	public static void showAlert(int title, int icon, String msg, int buttonText, Context context,
	                             final DialogInterface.OnClickListener neutralButtonListener,
	                             DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A negative title id such as -1 means "no title": the dialog is built without one.
		if (title > -1) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setIcon(icon);
		builder.setOnCancelListener(onCancelListener);
		builder.setNeutralButton(buttonText, neutralButtonListener);
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Displays a simple error.
	 *
	 * @param title
	 * @param msg
	 * @param context
	 */
	public static void showError(int title, int msg, Context context) {
		// Reuses the alert path with the error icon; the neutral OK button closes it.
		showAlert(title, R.drawable.cac_ic_alert_error, msg, context);
	}

	/**
	 * Displays a simple error.
	 *
	 * @param title
	 * @param msg
	 * @param context
	 */
	public static void showError(int title, String msg, Context context) {
		showAlert(title, R.drawable.cac_ic_alert_error, msg, context);
	}

	/**
	 * Displays a simple warning.
	 *
	 * @param context
	 * @param msg
	 * @param positiveButtonListener
	 */
	public static void showAlert(Context context, int msg,
	                             DialogInterface.OnClickListener positiveButtonListener) {
		// Warning dialog with the default confirm and cancel labels; only the confirm button has a
		// listener here, so cancel just closes it.
		AlertDialog alert = buildAlertDialog(context, R.string.dialogWarning,
				R.drawable.cac_ic_alert_warning, msg, positiveButtonListener, null);

		alert.show();

	}

	/**
	 * Displays a simple warning.
	 *
	 * @param context
	 * @param msg
	 * @param positiveButtonListener
	 */
	public static void showAlert(Context context, String msg,
	                             DialogInterface.OnClickListener positiveButtonListener) {
		AlertDialog alert = buildAlertDialog(context, R.string.dialogWarning,
				R.drawable.cac_ic_alert_warning, msg, positiveButtonListener, null);

		alert.show();

	}

	/**
	 * Displays a simple warning.
	 *
	 * @param context
	 * @param msg
	 * @param positiveButtonListener
	 * @param negativeButtonListener
	 */
	public static void showAlert(Context context, int msg, DialogInterface.OnClickListener positiveButtonListener,
	                             DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog alert = buildAlertDialog(context, R.string.dialogWarning,
				R.drawable.cac_ic_alert_warning, msg, positiveButtonListener, negativeButtonListener);

		alert.show();

	}

	/**
	 * Unlike the other warning overloads, this one takes custom button labels and returns the
	 * shown dialog, so the caller can dismiss it.
	 */
	public static Dialog showAlert(Context context, int msg, int confirm, int cancel, DialogInterface.OnClickListener positiveButtonListener,
	                               DialogInterface.OnClickListener negativeButtonListener) {
		AlertDialog alert = buildAlertDialog(context, R.string.dialogWarning,
				R.drawable.cac_ic_alert_warning, msg, confirm, cancel, positiveButtonListener, negativeButtonListener);

		alert.show();
		return alert;
	}

	public static Dialog showInfo(Context context, int title, int msg,
	                              DialogInterface.OnClickListener positiveButtonListener) {
		AlertDialog alert = buildAlertDialog(context, title,
				R.drawable.cac_ic_alert_info, msg, positiveButtonListener, null);

		alert.show();
		return alert;
	}

	/**
	 * Displays an information that the user already exists.
	 *
	 * @param context
	 * @param l
	 */
	public static void showAlertUserExists(Context context, DialogInterface.OnClickListener l) {
		// Confirm is labelled "go" and cancel "stay"; with no negative listener, "stay" only
		// closes the dialog.
		AlertDialog alert = buildAlertDialog(context, R.string.dialogInformation, R.drawable.cac_ic_alert_info,
				R.string.loginScreenUserExists, R.string.go, R.string.stay, l, null);

		alert.show();
	}

	public static void showForgotPasswordAlert(String phonenumber, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(R.string.startTitle);
		// A placeholder message makes the dialog include its message view, whose text is replaced
		// after show().
		builder.setMessage("");
		builder.setIcon(R.drawable.cac_ic_alert_info);
		builder.setNeutralButton(R.string.ok, null);
		AlertDialog ad = builder.create();
		ad.show();
		// The message view is looked up only after show(), once the dialog's content is in place.
		TextView textView = (TextView) ad.findViewById(android.R.id.message);
		textView.setTextColor(Color.WHITE);
		// The auto-link mask must be set before setText, because linking is applied when the text
		// is set; the phone number in the text then becomes tappable.
		textView.setAutoLinkMask(Linkify.PHONE_NUMBERS);
		textView.setText(context.getString(R.string.loginScreenForgotPassword1) + " " + phonenumber + " " + context.getString(R.string.loginScreenForgotPassword2));
	}

	public static void showLogoutAlert(Context context, DialogInterface.OnClickListener l) {
		AlertDialog alert = buildAlertDialog(context, R.string.logoutDialogTitle, R.drawable.cac_ic_alert_warning,
				R.string.logoutDialogMsg, l, null);
		alert.show();
	}

	public static void showGPSEnableDialog(final SmopaBaseActivity context) {
		// The confirm button reuses the enableGps string as its label; cancel has no listener and
		// only closes the dialog.
		buildAlertDialog(context, R.string.enableGps, R.drawable.cac_ic_alert_error,
				R.string.visitAddGpsNotEnabled, R.string.enableGps, R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action alone finds the device's location settings; a new task would
						// cancel the result at once.
						final Intent i = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
						// The settings result comes back to the activity's onActivityResult with
						// request code 5.
						context.startActivityForResult(i, 5);
					}
				}, null).show();
	}

	/**
	 * Builds an AlertDialog without showing it, so it can be configured further.
	 *
	 * @param context
	 * @param titleResId
	 * @param iconResId
	 * @param messageResId
	 * @param positiveButtonListener
	 * @param negativeButtonListener
	 * @return AlertDialog
	 */
	public static AlertDialog buildAlertDialog(Context context, int titleResId, int iconResId,
	                                           int messageResId,
	                                           DialogInterface.OnClickListener positiveButtonListener,
	                                           DialogInterface.OnClickListener negativeButtonListener) {
		// Fills in the default confirm and cancel button labels.
		return buildAlertDialog(context, titleResId, iconResId, messageResId, R.string.confirm,
				R.string.cancel, positiveButtonListener, negativeButtonListener);
	}

	/**
	 * Builds an AlertDialog without showing it, so it can be configured further.
	 *
	 * @param context
	 * @param titleResId
	 * @param iconResId
	 * @param message
	 * @param positiveButtonListener
	 * @param negativeButtonListener
	 * @return AlertDialog
	 */
	public static AlertDialog buildAlertDialog(Context context, int titleResId, int iconResId,
	                                           String message,
	                                           DialogInterface.OnClickListener positiveButtonListener,
	                                           DialogInterface.OnClickListener negativeButtonListener) {
		return buildAlertDialog(context, titleResId, iconResId, message, R.string.confirm,
				R.string.cancel, positiveButtonListener, negativeButtonListener);
	}

	public static AlertDialog buildAlertDialog(Context context, int titleResId, int iconResId,
	                                           int messageResId, int succId, int failId,
	                                           DialogInterface.OnClickListener positiveButtonListener,
	                                           DialogInterface.OnClickListener negativeButtonListener) {
		// Resolves the message id to text, then delegates to the string builder.
		return buildAlertDialog(context, titleResId, iconResId, context.getString(messageResId),
				succId,
				failId, positiveButtonListener, negativeButtonListener);
	}

	/**
	 * Builds an AlertDialog without showing it, so it can be configured further.
	 *
	 * @param context
	 * @param titleResId
	 * @param iconResId
	 * @param message
	 * @param succId
	 * @param failId
	 * @param positiveButtonListener
	 * @param negativeButtonListener
	 * @return AlertDialog
	 */
	public static AlertDialog buildAlertDialog(Context context, int titleResId, int iconResId,
	                                           String message, int succId, int failId,
	                                           DialogInterface.OnClickListener positiveButtonListener,
	                                           DialogInterface.OnClickListener negativeButtonListener) {
		// Every buildAlertDialog overload ends here; the dialog is created but not shown, so
		// callers may change it before calling show().
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(titleResId);
		builder.setIcon(iconResId);
		builder.setMessage(message);
		// Button labels are resolved to strings here, so both ids must name string resources.
		builder.setPositiveButton(context.getString(succId), positiveButtonListener);
		builder.setNegativeButton(context.getString(failId), negativeButtonListener);
		return builder.create();
	}

	public static Dialog showOkAlert(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialogWarning);
		builder.setIcon(R.drawable.cac_ic_alert_warning);
		builder.setMessage(message);
		// The OK listener only dismisses the dialog; the returned Dialog lets the caller close it
		// earlier.
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog ret = builder.create();
		ret.show();
		return ret;

	}

	/**
	 * Same as showOkAlert but with the information title and info icon.
	 */
	public static Dialog showOkInfo(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialogInformation);
		builder.setIcon(R.drawable.cac_ic_alert_info);
		builder.setMessage(message);
		builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		Dialog ret = builder.create();
		ret.show();
		return ret;

	}

}
