/*
 * A PIN prompt built on AlertDialog: it checks the typed PIN against the current user's stored
 * login and calls the subclass's onPinCheckSuccess only when the check passes. The neutral button
 * gets an empty listener at construction only so that the button exists. show() then replaces that
 * button's view-level click handler, which bypasses the usual dismiss-on-click, so a failed check
 * leaves the dialog open for another try.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.utils.UserManager;

public abstract class UserPinDialog extends AlertDialog {

    final EditText pass;
    private Activity context;

    public UserPinDialog(final Activity context) {
        super(context);
        this.context = context;

        LayoutInflater factory = LayoutInflater.from(context);
        final View dialogLayout = factory.inflate(R.layout.cac_user_pin_dialog, null);

        pass = (EditText) dialogLayout.findViewById(R.id.password);
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());

        setTitle(R.string.userPinDialogTitle);
        setIcon(R.drawable.cac_ic_launcher_logo);
        setView(dialogLayout);

        // Without a button registered here, getButton in show() would have nothing to return; the
        // empty body does nothing because show() replaces the real click handling.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        pass.requestFocus();
    }

    /**
     * Runs three checks in order, and each later check runs only if the earlier ones passed, so
     * the login query is reached only for a non-empty, non-zero PIN.
     */
    private boolean isValid() {
        boolean isValid = true;
        String passStr = pass.getText().toString();

        if (passStr.equals("")) {
            SmopaUtils.setViewError(pass, R.string.errorPinEmpty);
            isValid = false;
        }

        // Any PIN that parses to zero is rejected, so "0000" gives 0.0 and shows errorPinZero.
        if (isValid && Double.parseDouble(passStr) == 0) {
            SmopaUtils.setViewError(pass, R.string.errorPinZero);
            isValid = false;
        }

        // A mismatch shows a toast rather than a field error and puts focus back on the PIN field.
        if (isValid && !SmopaSqlQuery.isLoginSuccess(context, UserManager.getUser(), passStr)) {
            SmopaSimpleAlert.showToast(context, R.string.userPinDialogCheckPin);
            pass.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void show() {
        super.show();
        // getButton only returns the button once the dialog has been shown, so the handler is
        // attached after super.show().
        getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValid() == false) {
                    return;
                }
                // The success callback runs before dismiss, while the dialog is still showing.
                onPinCheckSuccess();
                UserPinDialog.this.dismiss();
            }
        });
    }


    public abstract void onPinCheckSuccess();
}
