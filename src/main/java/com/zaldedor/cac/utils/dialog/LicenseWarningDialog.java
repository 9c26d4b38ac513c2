/*
 * Builds a non-cancelable license alert through three factory methods: one for an upcoming expiry
 * with a day count and a single Ignore button, and two for expired or invalid licenses with Renew
 * and Close buttons. The private constructor maps the two button types to one neutral button or to
 * positive and negative buttons. It fills the message with the primary server address read from
 * SConf and routes each click through buttonAction to a callback on the owning SmopaBaseActivity.
 * The activity passed in must be a SmopaBaseActivity, or the constructor's cast fails.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cas.configuration.SConf;

/**
 * Dialog to warn the user that the license will expire, has expired or is invalid
 *
 */
public class LicenseWarningDialog extends AlertDialog {
	/*
	 the leftButtonType or the rightButtonType will be set to BUTTON_TYPE_NONE
	 if there are less then 2 buttons.
	 */
	private static final int BUTTON_TYPE_NONE = 0;
	private static final int BUTTON_TYPE_IGNORE = 1;
	private static final int BUTTON_TYPE_RENEW = 2;
	private static final int BUTTON_TYPE_CLOSE = 3;

	/**
	 * Indexed by button type, so the order must match the BUTTON_TYPE constants; for example type
	 * 2 (renew) reads the third entry.
	 */
	private static final int[] TEXT_IDS_OF_BUTTONS = {
		R.string.error,
		R.string.ignore,
		R.string.renew,
		R.string.g_close,
	};

	private final ImageView iconView;

	private final TextView textView;

	private SmopaBaseActivity context;

	private Boolean twoButtons = false;

	public static LicenseWarningDialog createLicenseWarningWillExpire(Activity context, int aLevel, int numberOfDays) {
		// aLevel: 0 = info, 1 = warning, 2 = error
		int color = 0;
		// Any aLevel other than 0, 1 or 2 leaves the text color at 0.
		switch (aLevel) {
			case 0:
				color = Color.GREEN;
				break;
			case 1:
				color = Color.YELLOW;
				break;
			case 2:
				color = Color.RED;
				break;
		}
		return new LicenseWarningDialog(
			context, R.string.license_warning_title, R.string.license_warning_will_expire,
			color, R.drawable.cac_ic_launcher_logo, numberOfDays,
			BUTTON_TYPE_IGNORE, BUTTON_TYPE_NONE);
	}

	public static LicenseWarningDialog createLicenseExpired(Activity context) {
		// Passes -1 as the day count so the message is formatted without an argument.
		return new LicenseWarningDialog(
			context, R.string.license_warning_title, R.string.license_warning_expired,
			Color.RED, R.drawable.cac_ic_alert_error, -1,
			BUTTON_TYPE_RENEW, BUTTON_TYPE_CLOSE);
	}

	public static LicenseWarningDialog createLicenseInvalid(Activity context) {
		return new LicenseWarningDialog(
			context, R.string.license_warning_title, R.string.license_warning_invalid,
			Color.RED, R.drawable.cac_ic_alert_error, -1,
			BUTTON_TYPE_RENEW, BUTTON_TYPE_CLOSE);
	}

	int leftButtonType;
	int rightButtonType;

	private LicenseWarningDialog(Activity context, int titleStringID, int messageStringID,
		int aTextColor, int aIconID, int numberOfDaysLeft, int aLeftButtonType, int aRightButtonType) {
		super(context);
		this.context = (SmopaBaseActivity) context;

		setCancelable(false);
		// With no left type, the right type moves to the left slot and only one button is shown,
		// so (NONE, CLOSE) yields a single Close button; a real left type with a right type of
		// NONE also gives one button.
		if (aLeftButtonType == BUTTON_TYPE_NONE) {
			this.leftButtonType = aRightButtonType;
			this.twoButtons = false;
		} else {
			this.leftButtonType = aLeftButtonType;
			this.rightButtonType = aRightButtonType;
			this.twoButtons = (this.rightButtonType != BUTTON_TYPE_NONE);
		}

		// Custom layout with attributes filled with custom variables
		View view = LayoutInflater.from(context).inflate(R.layout.cac_license_warning_dialog, null);

		textView = (TextView) view.findViewById(R.id.textView);
		textView.setTextColor(aTextColor);

		iconView = (ImageView) view.findViewById(R.id.iconView);
		setIcon(aIconID);
		setView(view);
		setTitle(titleStringID);
		iconView.setBackgroundResource(R.drawable.cac_ic_alert_warning);
		// A day count of 0 or more becomes the format argument of the message string; -1 selects
		// the plain message.
		if (numberOfDaysLeft > -1) {
			textView.setText(
				context.getString(messageStringID, numberOfDaysLeft) + "\n Server: " +
					SConf.getString("SYNC_PRIMARY_SERVER_IP"));
		} else {
			textView.setText(context.getString(messageStringID) + "\n Server: " +
				SConf.getString("SYNC_PRIMARY_SERVER_IP"));
		}

		// Two buttons use the positive and negative slots; a single button uses the neutral slot
		// and carries leftButtonType.
		if (this.twoButtons) {
			setButton(
				AlertDialog.BUTTON1,
				context.getResources().getString(TEXT_IDS_OF_BUTTONS[leftButtonType]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonAction(leftButtonType);
					}
				});
			setButton(
				AlertDialog.BUTTON2,
				context.getResources().getString(TEXT_IDS_OF_BUTTONS[rightButtonType]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonAction(rightButtonType);
					}
				});
		} else {
			setButton(
				AlertDialog.BUTTON3,
				context.getResources().getString(TEXT_IDS_OF_BUTTONS[leftButtonType]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonAction(leftButtonType);
					}
				});
		}
	}

	/**
	 * NONE is reached only when both types were NONE. The dialog closes itself after any click, as
	 * AlertDialog buttons do; this method only informs the activity.
	 */
	private void buttonAction(int aButtonType) {
		switch (aButtonType) {
			case BUTTON_TYPE_NONE:
				// do nothing;
				break;
			case BUTTON_TYPE_IGNORE:
				context.licenseWarningDialogIgnore();
				break;
			case BUTTON_TYPE_RENEW:
				context.licenseWarningDialogRenew();
				break;
			case BUTTON_TYPE_CLOSE:
				context.licenseWarningDialogClose();
				break;
		}
	}
}
