/*
 * Shows one level of a configuration tree as a list and adds password, pattern and update-check
 * actions to it. The intent carries the group key, factory class and access level, which loadData
 * turns into a UiContext; visible items are sorted, bound through ItemAdapter, and each click is
 * passed to the item itself. The key of the first item and the presence of an update item decide
 * which extra button appears and whether the current user is loaded. An update check either opens
 * an update dialog at once or runs DownloadingAPK, which talks to the activity only through the
 * static progressDialog.
 */
package com.zaldedor.cac.configuration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.activity.SetPatternActivity;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaBaseActivity;
import com.zaldedor.cac.utils.dialog.NewPasswordDialog;
import com.zaldedor.cac.utils.interfaces.ICloseApplication;
import com.zaldedor.cac.utils.update.UpdateDialog;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.virtual.SoftwareVersion;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.mapper.SoftwareVersionMapper;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.update.UpdateManager;
import com.zaldedor.cas.utils.update.UpdateMetaInfo;
import com.zaldedor.configlib.access.AccessLevel;
import com.zaldedor.configlib.factory.ConfigurationFactory;
import com.zaldedor.configlib.metadata.BaseItem;
import com.zaldedor.configlib.metadata.BaseItemContainer;
import com.zaldedor.configlib.ui.UiContext;
import com.zaldedor.configlib.unmarshal.UnmarshalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SmopaConfigurationActivity extends SmopaBaseActivity {

	private static final String LOG_CAT = "ConfigurationActivity";
	/**
	 * Intent extra naming the group to show; when it is absent, the root configuration is listed
	 * instead (see createListToPopulate).
	 */
	private static final String KEY_EXTRA_GROUP_KEY = "group_key";

	private UiContext mUiContext;

	/**
	 * Visible items in display order; the adapter and the click listener both read it, so a list
	 * position indexes straight into it.
	 */
	private List<BaseItem> mItemsToShow;

	private String mGroupKey;

	private ListView listView;

	private TextView extraOption;
	private TextView setPattern;
	private View emptyView;

	private View divider1;
	private View divider2;

	private TextView title;

	/**
	 * Set only when the user settings page or the extra button is shown; while it is null, the
	 * password and pattern actions do nothing.
	 */
	private CasUser currentUser = null;

	@Override
	protected void initGui() {
		setContentView(R.layout.cac_configuration_activity);

		listView = (ListView) findViewById(android.R.id.list);
		extraOption = (TextView) findViewById(R.id.extraButton);
		setPattern = (TextView) findViewById(R.id.setPattern);
		emptyView = findViewById(android.R.id.empty);
		divider1 = findViewById(R.id.divider1);
		divider2 = findViewById(R.id.divider2);
		title = (TextView) findViewById(R.id.ActivityTitle);
	}

	@Override
	protected void loadData() throws Exception {
		// Setup errors are reported as a toast and logged rather than rethrown, so the activity
		// stays open with an empty list.
		try {
			initFields(getIntent());
			populateAdapter();
		} catch (Exception e) {
			Toast.makeText(this, R.string.ui_exception, Toast.LENGTH_LONG).show();
			Log.e(LOG_CAT, "Activity initialization error", e);
		}
	}

	@Override
	public void refresh() {
	}
	
	private void initFields(Intent intent) throws UnmarshalException {
		mGroupKey = intent.getStringExtra(KEY_EXTRA_GROUP_KEY);
		Class<?> factoryClass = ConfigurationFactory.getFromIntent(intent);
		AccessLevel accessLevel = AccessLevel.getFromIntent(intent);
		// Bundles this activity with the factory class and access level read from the intent;
		// every item view is built from it.
		mUiContext = new UiContext(this, factoryClass, accessLevel);
		// Without a group key, the title keeps the text from the layout.
		if (mGroupKey != null) {
			title.setText(mUiContext.localization.getGroupName(mGroupKey));
		}

	}

	private void populateAdapter() {
		mItemsToShow = getSortedAndFilteredList(createListToPopulate());
		ItemAdapter adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setEmptyView(emptyView);

		    // user settings page: offer password and pattern options
		    if(listView.getCount() > 0){
		    	BaseItem test = (BaseItem) listView.getItemAtPosition(0);
			    	if(test.getKey().equalsIgnoreCase("LOGGEDIN_USERNAME")){
				    this.showExtraButton(R.string.dialogChangePassword, new View.OnClickListener() {
		    			@Override
		    			public void onClick(View view) {
		    				onChangeUserPassword(view);
		    			}
		    		
				    });
			    	
			    	setPattern.setVisibility(View.VISIBLE);
			    	divider1.setVisibility(View.VISIBLE);
			    divider2.setVisibility(View.VISIBLE);

				    currentUser = UserManager.getUser();
			    }
			    // Runs after the password button was set up and uses the same extraOption view, so
			    // on a page that holds both keys the button ends up as check-for-update.
			    showCheckForUpdate();
		    }
		    
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseItem item = mItemsToShow.get(position);
				item.onClicked();
			}

		});
	}

	private void showCheckForUpdate() {
		boolean show = false;
		// Scans the adapter items and stops at the first match; without one, no button is shown.
		for (int i = 0; i < listView.getCount(); i++) {
	    	BaseItem test = (BaseItem) listView.getItemAtPosition(i);
		    if(test.getKey().equalsIgnoreCase("LAST_SOFTWARE_UPDATE")){
		    	show = true;
		    	break;
		    }
		}
		if(!show){
			return;
		}
	    this.showExtraButton(R.string.settingCheckForUpdate, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCheckForUpdate();
			}

	    });

	}

	private void showExtraButton(int resTxt, View.OnClickListener listener) {
		this.extraOption.setOnClickListener(listener);
		
		this.extraOption.setText(resTxt);

    	this.extraOption.setVisibility(View.VISIBLE);

    	this.divider1.setVisibility(View.VISIBLE);

	    // Loading the user here as well means the password and pattern handlers work on every page
	    // that shows the extra button.
	    currentUser = UserManager.getUser();


	}

	private List<BaseItem> createListToPopulate() {
		// With no group key, the root configuration serves as the container itself.
		BaseItemContainer baseContainer = mGroupKey == null ? mUiContext.configuration : mUiContext.configuration
				.getGroup(mGroupKey);
		return baseContainer.getItems();
	}

	private List<BaseItem> getSortedAndFilteredList(List<BaseItem> itemsToPopulate) {
		// Capacity is the full input size; hidden items are dropped, and the order of the rest
		// comes from BaseItem's own comparison, which Collections.sort keeps stable for equal
		// items.
		List<BaseItem> filteredList = new ArrayList<BaseItem>(itemsToPopulate.size());

		BaseItem item;
		for (int i = 0, len = itemsToPopulate.size(); i < len; i++) {
			item = itemsToPopulate.get(i);

			if (item.isHidden()) {
				continue;
			}

			filteredList.add(item);
		}

		Collections.sort(filteredList);

		return filteredList;
	}

	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mItemsToShow.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemsToShow.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, matching the index into mItemsToShow.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseItem item = mItemsToShow.get(position);
			// convertView is ignored, so every call builds a fresh view from the item.
			return item.getView(parent, mUiContext);
		}
	}
	public void onChangeUserPassword(View view) {
		if (currentUser != null) {
			new NewPasswordDialog(this, currentUser, false) {
				@Override
				public void onNewPassword(String oldPassword, String newPassword, TextView txtPin) {
					try {
						// The old password is checked against the pin of the user that UserManager
						// returns now, while the new pin is written onto currentUser, the object
						// loaded when the page was set up, and then persisted through the DAO.
						if (UserManager.getUser().getPin().equals(SmopaUtils.getEncryptedPassword(oldPassword))) {
							currentUser.setPin(SmopaUtils.getEncryptedPassword(newPassword));
							ClientDaoIfc<CasUser> userDao = CASConf.getDbHelper().getClientDao(CasUser.class);
							userDao.update(currentUser, currentUser);
							this.dismiss();
							SmopaSimpleAlert.showToast(SmopaConfigurationActivity.this, R.string.settingsChangedPassword);
						} else
							SmopaUtils.setViewError(txtPin, R.string.validationInvalidPassword);
					} catch (Exception e) {
						// Any failure in encryption or in the DB update shows a generic failure
						// toast and leaves the dialog open.
						SmopaSimpleAlert.showToastActionFailed(SmopaConfigurationActivity.this);
						SLog.e(e);
					}
				}
			}.show();
		}
	}

	public void onSetUserPattern(View view) {
		if (currentUser != null) {
			startActivity(new Intent(this, SetPatternActivity.class));
		}
	}

	/**
	 * Static so that the static DownloadingAPK can reach it; while it is non-null, a background
	 * check is in progress.
	 */
	static private ProgressDialog progressDialog = null;

	public void onCheckForUpdate(){
		UpdateMetaInfo metainfo = UpdateDialog.loadMetaInfo();
		// A known newer version opens the update dialog directly; otherwise a background check
		// against the server starts.
		if(metainfo != null && UpdateDialog.isNewSoftwareAvailable()){
			ICloseApplication closeApp = new ICloseApplication() {
				@Override
				public void closeApplication() {
					SmopaBaseActivity.markSmopaToClose();
					SmopaConfigurationActivity.this.closeApplication();
				}
			};
			// The update was found above (isAdminUpdate would load and verify it again), so only
			// the role chooses the dialog.
			if (UserManager.isAdmin())
				UpdateDialog.showAdminUpdateDialogWhenNeeded(this, closeApp);
			else
				// Already synchronized, so the dialog offers no sync and needs no sync listener.
				UpdateDialog.showUserUpdateDialogWhenNeeded(this, closeApp, null, true);
		} else {
			// A check is already running: the old dialog is dismissed (errors ignored, since its
			// window may be gone) and replaced, but no second task starts; the running task will
			// dismiss the new dialog.
			if(progressDialog != null) {
				try{
					progressDialog.dismiss();
				} catch(Throwable t) {}
				
				progressDialog = ProgressDialog.show(this,
	                    getString(R.string.settingCheckForUpdate), getString(R.string.settingCheckForUpdatePostgres), true, false);
				return;
			}
			progressDialog = ProgressDialog.show(this,
                    getString(R.string.settingCheckForUpdate), getString(R.string.settingCheckForUpdatePostgres), true, false);
			// Started only when no dialog existed, so at most one task is launched from this
			// method at a time.
			new DownloadingAPK().execute();
		}
	}
	
	/**
	 * Static nested class, so it holds no reference to the activity; the result is true when an
	 * update was downloaded, false when the app is up to date, and null on any failure.
	 */
	private static class DownloadingAPK extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// All callbacks are empty, so progress and error messages from the REST calls are
			// dropped; errors reach this task only as thrown exceptions.
			RestManager restM = new RestManager(CASConf.getAppContext(), CASConf.getDbHelper(), new WorkerToServiceIfc(){
				@Override
				public void message(int messageType, String message) {}
				
				@Override
				public void message(int messageType, int syncCount, int affectedRows, String message) {}
				
				@Override
				public void message(int messageType, int syncCount, int syncTotal) {}
				
				@Override
				public void message(int messageType, int progress) {}
				
				@Override
				public void message(int messageType) {}
				
				@Override
				public void exception(SmopaException e) {}
			});
			try {
				SyncRequest syncRequest = new SyncRequest(UserManager.getUser(), 21);
				syncRequest.setDeviceSerialNumber(DeviceInfo.getDeviceSerialNumber());
				syncRequest.setDeviceId(CASConf.getPropertyOrNull("device.id"));
				// When the device.id property is missing, the value of the CasApiSetting row with
				// id 2 is used instead.
				if(syncRequest.getDeviceId() == null)
					syncRequest.setDeviceId(CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(2).getValue());
				SyncWorker.updateSysRequest(syncRequest);
				restM.setSyncRequest(syncRequest);
				List<SoftwareVersion> entities = restM.getEntities(RestManager.TYPE_SOFTWARE_VERSIONS, new SoftwareVersionMapper(CASConf.getHelper()), null);
				if(SLog.severityInfoEnabled)
					for(SoftwareVersion soft : entities)
						SLog.i("Available update: "+soft.getVersion()+" - "+soft.getUrl());
				if(entities.size() == 0){
					SLog.i("Nothing to update. Application is up to date");
					return false;
				}
				// Only the last entry of the returned list is compared with the running app
				// version.
				SoftwareVersion last = entities.get(entities.size() - 1);
				if(!UpdateManager.isUpdateRequired(last.getVersion(), SmopaVersion.getAppVersion())) {
					SLog.i("Nothing to update. Application is up to date");
					return false;
				}
				SLog.i("Downloading update for "+last.getVersion()+" from "+last.getUrl());
				// Runs on the background thread; any exception it throws lands in the catch below
				// and yields null.
				UpdateManager.downloadUpdateAndVerify(last.getUrl());
			} catch (Throwable t) {
				SLog.e(t);
				return null;
			} finally {
				// The finally block runs on every path, including both early returns of false.
				restM.onDestroy();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				// The dialog's context is used for the alert because the task keeps no activity;
				// if the dialog or its window is gone, the throwable is swallowed and no alert
				// appears.
				progressDialog.dismiss();
				Context context = progressDialog.getContext();
				if(result == null){
					SmopaSimpleAlert.showOkAlert(context, context.getString(R.string.settingCheckForUpdateFailed));
				} else {
					// Maps the result: false gives the up-to-date message, true the downloaded
					// message.
					int msg = R.string.settingCheckForUpdateUpToDate;
					if(result.booleanValue())
						msg = R.string.settingCheckForUpdateDownloaded;
					SmopaSimpleAlert.showOkAlert(context, context.getString(msg));
				}
			} catch(Throwable t){
				return;
			} finally {
				// Clearing the field on every path lets the next check start a new task.
				progressDialog = null;
			}
		}
		
	}

}
