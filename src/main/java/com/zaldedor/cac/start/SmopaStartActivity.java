package com.zaldedor.cac.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.configuration.SmopaConfigurationActivity;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.activity.SmopaActivity;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.update.UpdateDialog;
import com.zaldedor.cas.utils.UserManager;

/**
 * Start screen opened by SmopaAuthorizationActivity after login. Its buttons open the customers,
 * messages, sync, settings, help and about screens; back logs out and returns to login.
 */
public class SmopaStartActivity extends SmopaActivity {

	private Button messagesButton;
	private int unreadMessages;

	@Override
	protected void onSmopaCreate(Bundle savedInstanceState) {
		super.onSmopaCreate(savedInstanceState);
		// Right after login: unread system messages, then the stored user messages
		checkForMessages(true);
		showAllMessages();
		// the admin, who gets no update dialog after a sync, is offered the update here (no dialog
		// for others or without an update)
		UpdateDialog.showAdminUpdateDialogWhenNeeded(this, new ICloseApplication() {
			@Override
			public void closeApplication() {
				SmopaBaseActivity.markSmopaToClose();
				SmopaStartActivity.this.closeApplication();
			}
		});
	}

	/** The system messages shown are marked read: the count follows them. */
	@Override
	protected void checkForMessages(boolean isAfterLogin) {
		super.checkForMessages(isAfterLogin);
		tryToLoadData();
	}

	/** Back logs the user out, once confirmed; the launcher then opens login for the next user. */
	@Override
	public void onBackPressed() {
		SmopaSimpleAlert.showLogoutAlert(this, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserManager.logout();
				finish();
			}
		});
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_start_activity);
		messagesButton = (Button) findViewById(R.id.messagesButton);
	}

	@Override
	protected void loadData() throws Exception {
		unreadMessages = SmopaSqlQuery.getUnreadMessagesCount(this);
	}

	@Override
	public void refresh() {
		messagesButton.setText(getString(R.string.startMessages, unreadMessages));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Messages may have been read or synchronised meanwhile
		if (!isFinishing())
			tryToLoadData();
	}

	public void onCustomersButtonClicked(View target) {
		startActivity(new Intent(this, CACConf.getCustomersActivity()));
	}

	public void onMessagesButtonClicked(View target) {
		startActivity(new Intent(this, CACConf.getMessagesActivity()));
	}

	public void onSyncButtonClicked(View target) {
		startSync(21);
	}

	public void onSettingsButtonClicked(View target) {
		startActivity(new Intent(this, SmopaConfigurationActivity.class));
	}

	public void onHelpButtonClicked(View target) {
		startActivity(new Intent(this, CACConf.getHelpActivity()));
	}

	public void onAboutButtonClicked(View target) {
		startActivity(new Intent(this, CACConf.getAboutActivity()));
	}
}
