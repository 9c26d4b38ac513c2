package com.zaldedor.cac.start;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.configuration.SmopaConfigurationActivity;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cac.utils.activity.SmopaActivity;

/**
 * Start screen opened by SmopaAuthorizationActivity after login. Its buttons open the customers,
 * messages, sync, settings, help and about screens; back returns to login.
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
