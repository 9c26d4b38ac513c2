/*
 * Reads a password from a masked text field and checks it against the stored login of the given
 * user, then reports the result through the finish callback. getView must run first, because it
 * creates the field that checkPin reads. setFinishCallback must also be called before the check
 * runs. Pressing Done on the keyboard and pressing the dialog's OK button both call the same
 * check.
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

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.entity.core.CasUser;

/**
 * Authenticates user
 */
class AuthTypeUser implements AuthInterface {
    /**
     * User whose password is checked; set once in the constructor.
     */
    private CasUser user;
    /**
     * Outcome of the latest check; stays false until checkPin runs.
     */
    private boolean success = false;
    private AuthCallbackInterface callback;
    /**
     * Password field created by getView; checkPin reads it, so it is null until getView has run.
     */
    private EditText et;

    public AuthTypeUser(CasUser user) {
        this.user = user;
    }

    @Override
    public View getView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the caller attaches the returned view, for example as a
        // dialog's content.
        View view = inflater.inflate(R.layout.cac_auth_pin, null);
        et = (EditText) view.findViewById(R.id.pin);
        // Hides typed characters while keeping the real text for the check.
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers the check and returns true to consume the event;
                // other actions return false so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkPin();
                    return true;
                } else {
                    return false;
                }
            }
        });
        et.requestFocus();
        return view;
    }

    @Override
    public void startInBackground(String pin) {
    }

    @Override
    public DialogInterface.OnClickListener getOkListener() {
        // Lets the dialog's OK button run the same check as the Done key.
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPin();
            }
        };
    }

    private void checkPin() {
        String pass = et.getText().toString();
        SLog.i("user password entered");

        // Uses the application context from configuration rather than the view's context.
        success = SmopaSqlQuery.isLoginSuccess(CASConf.getAppContext(), user, pass);

        // Reports failure as false too, so the callback runs once per check whatever the outcome.
        callback.onFinished(success);
    }

    @Override
    public void setFinishCallback(AuthCallbackInterface finishCallback) {
        this.callback = finishCallback;
    }

}
