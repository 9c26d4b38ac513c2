/*
 * Collects a new device password twice for the given user and hands it to the subclass through
 * onNewPassword only once it passes validation. The constructor builds the two masked fields and a
 * placeholder positive button. show() then rebinds that button so a click validates first and
 * closes the dialog only on success. Pressing done on the confirmation field fires the same
 * button.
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
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cas.orm.entity.core.CasUser;

abstract class CreateDevicePasswordDialog extends AlertDialog {

    private final EditText passView;
    private final EditText passConfirmView;
    private Activity context;
    private CasUser selectedUser;


    public CreateDevicePasswordDialog(final Activity context, CasUser selectedUser) {
        super(context);

        this.context = context;
        this.selectedUser = selectedUser;

        // Inflate the layout for this dialog
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);
        View dialogView = layoutInflaterAndroid.inflate(R.layout.cac_create_device_password_dialog, null);

        passView = (EditText) dialogView.findViewById(R.id.password);
        passConfirmView = (EditText) dialogView.findViewById(R.id.passwordConfirm);
        passView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passConfirmView.setTransformationMethod(PasswordTransformationMethod.getInstance());


        setTitle(R.string.loginScreenCreateDevicePassword);
        setIcon(R.drawable.cac_ic_launcher_logo);
        setView(dialogView);
        // The positive button is created here with a no-op listener so the dialog has one; the
        // real behaviour is attached in show(), because a listener set here would always close the
        // dialog.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.create), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // not used, but required
            }
        });

        passConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // IME_NULL covers the Enter key from a hardware keyboard. Returning false lets the
                // field's default handling continue after the simulated click.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    getButton(BUTTON_POSITIVE).performClick();
                }
                return false;
            }
        });
    }

    @Override
    public void show() {

        // Must run before getButton, since AlertDialog creates its buttons only when it is shown;
        // before this call getButton returns null.
        super.show();

        /*
         * We add this code here since the alert dialog normally closes when the user presses a
		 * button. By overriding this here, we can have the dialog remain open if the entered
		 * passwords are not valid.
		 */
        getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String p = passView.getText().toString();
                String pc = passConfirmView.getText().toString();

                if (isValid(p, pc)) {
                    // Called before dismiss, and only for valid input; on failure the dialog stays
                    // open with the field errors shown.
                    onNewPassword(p);
                    dismiss();
                }
            }
        });
    }

    /**
     * Receives the password exactly as typed, once isValid has accepted it.
     */
    public abstract void onNewPassword(String password);

    /**
     * Validates the passwords entered in this dialog
     *
     * @param password
     * @param passwordConfirm
     * @return true if the data is valid, otherwise false
     */
    private boolean isValid(String password, String passwordConfirm) {

        // The checks do not return early, so a single click can flag both fields, e.g. a
        // mismatched confirmation together with an invalid password.
        boolean isValid = true;

        if (!passwordConfirm.equals(password)) {
            SmopaUtils.setViewError(passConfirmView, R.string.provisioningScreenPasswordEquals);
            isValid = false;
        }

        // A true result means the user's birthday was found in the password, which rejects it.
        if (LoginActivity.isBirthdayInPassword(selectedUser, password, passView)) {
            isValid = false;
        }

        if (!LoginActivity.isPasswordValid(context, password, passView)) {
            isValid = false;
        }

        return isValid;
    }
}
