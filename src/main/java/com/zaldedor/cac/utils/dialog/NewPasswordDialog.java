/*
 * Collects a current or administrator password plus a new password entered twice, validates them,
 * and hands them to the subclass's onNewPassword after the user confirms a warning. The
 * constructor chooses title, hint, button label and warning text from the reset flag. It registers
 * a positive button with an empty listener only so that the button exists. show() then replaces
 * that button's click handling, which keeps the dialog open when validation fails: isValid checks
 * the fields, isAdminPinValid compares the encrypted first field to the stored pin, and only then
 * is the confirmation alert shown.
 */
package com.zaldedor.cac.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;

/**
 * Dialog to show change password {@link EditText} views for old and new passwords
 * dialog has a change/reset button whose click action is set in {@link #show()}
 * 
 */
public abstract class NewPasswordDialog extends AlertDialog {

  private final EditText passView;
  private final EditText newPassView;
  private final EditText newPassConfirmView;
  private final int warningId;
  private Activity context;
  private CasUser selectedUser;

  /**
   * New password dialog constructor
   * 
   * @param reset flag to see if is reset password
   * 
   */
  public NewPasswordDialog(Activity context, CasUser selectedUser, boolean reset) {
    super(context);

    this.context = context;
    this.selectedUser = selectedUser;

    // Custom layout with attributes filled with custom variables
    View view = LayoutInflater.from(context).inflate(R.layout.cac_new_password_dialog, null);
    int button = 0;
    passView = (EditText) view.findViewById(R.id.password);
    newPassView = (EditText) view.findViewById(R.id.newPassword);
    newPassConfirmView = (EditText) view.findViewById(R.id.newPasswordConfirm);
    passView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    newPassView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    newPassConfirmView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    if (!reset) {
      passView.setHint(R.string.dialogOldPassword);
      setTitle(R.string.dialogChangePassword);
      button = R.string.change;
      warningId = R.string.dialogConfirmChangePassword;
    } else {
      passView.setHint(R.string.dialogEnterAdminPassword);
      // In reset mode the title names the selected user, for example "Doe Jane: " followed by the
      // reset text.
      setTitle(formatUserName(selectedUser) + ": " + context.getString(R.string.dialogResetPassword));
      button = R.string.reset;
      warningId = R.string.dialogConfirmResetPassword;
    }

    setIcon(0);
    setView(view);

    // set buttons and behavior
    setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(button),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // empty. @see show method.
          }
        });

    // Done, search or a hardware enter (IME_NULL) on the confirm field clicks the positive button
    // and runs the same validation; returning false keeps the editor's default handling.
    newPassConfirmView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_NULL) {
          getButton(AlertDialog.BUTTON1).performClick();
        }

        return false;
      }
    });
  }

  /**
   * A missing last name gives the first name alone; otherwise last and first name are joined by a
   * space.
   */
  private String formatUserName(CasUser user) {
    if (user.getLastName() == null) {
      return user.getFirstName();
    }
    return user.getLastName() + " " + user.getFirstName();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Dialog#show()
   */
  @Override
  public void show() {
    // The button exists only after super.show(), so the listener must be set afterwards; setting
    // it on the View bypasses AlertDialog's automatic dismiss.
    super.show();

    Button button = getButton(BUTTON_POSITIVE);
    button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        final String newPass = newPassView.getText().toString();
        final String pass = passView.getText().toString();
        String passwordConfirm = newPassConfirmView.getText().toString();

        if (isValid(pass, newPass, passwordConfirm)) {
          try {
            // A wrong password marks the first field, and an encryption failure shows a failure
            // toast and is logged; in both cases the dialog stays open.
            if (isAdminPinValid(pass)) {
              SmopaSimpleAlert.showAlert(getContext(), warningId,
                  new OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // The subclass receives the raw passwords and the first field so it can show
                      // its own error there.
                      onNewPassword(pass, newPass, passView);
                    }
                  });

            } else {
              SmopaUtils.setViewError(passView, R.string.validationInvalidPassword);
            }

          } catch (TechnicalException e) {
            SmopaSimpleAlert.showToastActionFailed(getContext());
            SLog.e(e);
          }
        }
      }
    });
  }

  /**
   * @return true if the encrypted pass value equals the pin of the current user
   *         (the server pin if no local pin is set)
   * @throws TechnicalException
   */
  private boolean isAdminPinValid(String pass) throws TechnicalException {
    // Only encrypted forms are compared, calling equals on the stored value; when the local pin is
    // null the server pin is used and must itself be non-null.
    String enc = SmopaUtils.getEncryptedPassword(pass);
    if (UserManager.getUser().getPin() == null) {
      return UserManager.getUser().getServerPin().equals(enc);
    } else {
      return UserManager.getUser().getPin().equals(enc);
    }

  }

  /**
   * Called after the user confirmed the new password
   * 
   * @param pass - current password
   * @param newPass - new password to set
   * @param passView @link android.view.View View needed for UI notification if there is an error
   *        void
   */
  public abstract void onNewPassword(final String pass, final String newPass, TextView passView);

  private boolean isValid(String pass, String newPass, String passwordConfirm) {
    boolean isValid = true;

    // An empty first or new password stops at once, so only that field gets an error.
    if (pass.equals("")) {
      SmopaUtils.setViewError(passView, R.string.validationPassword);
      return false;
    }

    if (newPass.equals("")) {
      SmopaUtils.setViewError(newPassView, R.string.validationPassword);
      return false;
    }

    // From here the checks accumulate instead of returning, so several fields can show errors at
    // once; for example, a mismatched confirmation and a new password rejected by isPasswordValid
    // are both marked.
    if (!passwordConfirm.equals(newPass)) {
      SmopaUtils.setViewError(newPassConfirmView, R.string.provisioningScreenPasswordEquals);
      isValid = false;
    }

    // The else-if checks the new password only when the first one passed, so each pair of checks
    // marks at most one field.
    if (LoginActivity.isBirthdayInPassword(selectedUser, pass, passView)) {
      isValid = false;
    } else if (LoginActivity.isBirthdayInPassword(selectedUser, newPass, newPassView)) {
      isValid = false;
    }

    if (!LoginActivity.isPasswordValid(context, pass, passView)) {
      isValid = false;
    } else if (!LoginActivity.isPasswordValid(context, newPass, newPassView)) {
      isValid = false;
    }

    return isValid;
  }
}
