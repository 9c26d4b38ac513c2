/*
 * Collects a login and password for registering a new user and hands them to the abstract
 * onConfirm only when they pass the checks. After the dialog is shown, the submit button gets a
 * handler that keeps the dialog open on invalid input. An existing login shows an alert that
 * closes the dialog. Otherwise LoginActivity.isValid runs and sets any error on the password
 * field. Done, search or enter on the password field clicks the same button.
 */
package com.zaldedor.cac.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;

abstract class LoginPasswordDialog extends AlertDialog {
	private final EditText loginView;
	private final EditText passView;
	private Activity context;

	public LoginPasswordDialog(Activity context) {
		super(context);
		this.context = context;
		
		View view = LayoutInflater.from(context).inflate(R.layout.cac_login_password_dialog, null);
				
		loginView = (EditText) view.findViewById(R.id.login);
		passView = (EditText) view.findViewById(R.id.password);
		passView.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		setTitle(R.string.login_alertdialog_newuser_title);
		setIcon(R.drawable.cac_ic_launcher_logo);
		setView(view);

		setButton(BUTTON_NEUTRAL, context.getResources().getString(R.string.submit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Handled in show() to prevent the dialog from closing automatically
			}
		});
		
		passView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if( (actionId == EditorInfo.IME_ACTION_DONE) ||
					(actionId == EditorInfo.IME_ACTION_SEARCH) ||
					(actionId == EditorInfo.IME_NULL) )	{
					// Routes keyboard submission through the same validation as a button tap.
					getButton(BUTTON_NEUTRAL).performClick();
				};
				return false;
			}
		});
	}

	@Override
	public void show() {
		super.show();
		// getButton only returns the button after super.show(), and setting this view listener
		// keeps invalid input from closing the dialog.
		getButton(BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				String login = loginView.getText().toString();
				String password = passView.getText().toString();
				if (SmopaSqlQuery.isUserExists(context, login)) {
					SmopaSimpleAlert.showAlertUserExists(context, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dismiss();
						}
					});
				} 
				else if (LoginActivity.isValid(login, password, LoginPasswordDialog.this.getContext(), passView)) {
					// onConfirm runs before dismiss, so the caller still sees the dialog open
					// while it starts its work.
					onConfirm(login, password);
					dismiss();
				}
			}
		});
	}

	public abstract void onConfirm(String login, String password);
}
