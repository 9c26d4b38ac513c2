package com.zaldedor.cac.provisioning;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.login.LoginActivity;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.SmopaVersion;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The provisioning screen
 * 
 *
 */
public class ProvisioningActivity extends SmopaServiceActivity {
	
	/**
	 * Holds admin token EditText
	 */
	private EditText adminTokenView;
	
	/**
	 * Holds admin password EditText
	 */
	private EditText adminPasswordView;
		
	/**
	 * Holds admin password confirmation EditText
	 */
	private EditText adminPasswordConfirmView;
	
	/**
	 * Holds primary master server EditText
	 */
	private EditText primaryServerView;
	
	/**
	 * Holds secondary server EditText
	 */
	private EditText secondaryServerView;
	
	/**
	 * Holds the test connection button
	 */
	private Button testConnectionBtn;
	
	/**
	 * Holds the HTTPS enabled checkbox
	 */
	private CheckBox httpsEnabledCheckBox;
	
	/**
	 * The secondary server title TextView
	 */
	private TextView secondaryServerTitle;
	
	/**
	 * Loads the view layout and initializes the GUI
	 */
	@Override
	protected void initGui()
	{
		setContentView(R.layout.cac_provisioning_activity);
		
		adminTokenView = (EditText)findViewById(R.id.adminToken);
		adminPasswordView = (EditText)findViewById(R.id.adminPassword);
		adminPasswordConfirmView = (EditText)findViewById(R.id.adminPasswordConfirm);
		primaryServerView = (EditText)findViewById(R.id.primaryServer);
		secondaryServerView = (EditText)findViewById(R.id.secondaryServer);	
		testConnectionBtn = (Button)findViewById(R.id.buttonTestConnection);
		httpsEnabledCheckBox = (CheckBox)findViewById(R.id.httpsEnabledCheckBox);
		secondaryServerTitle = (TextView)findViewById(R.id.secondaryServerTitle);
			
		//Makes the 2 password fields valid passwords
		adminPasswordView.setTransformationMethod (PasswordTransformationMethod.getInstance());
		adminPasswordConfirmView.setTransformationMethod (PasswordTransformationMethod.getInstance());
		
		if (SConf.isHidden("SYNC_SECONDARY_SERVER_IP")) {
			secondaryServerTitle.setVisibility(View.GONE);
			secondaryServerView.setVisibility(View.GONE);
		}
		
		//ENTER key listener of the last visible server IP text field
		if (secondaryServerView.getVisibility() == View.GONE) {
			primaryServerView.setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(	   actionId == EditorInfo.IME_ACTION_DONE 
								|| actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_NULL) //ENTER arrives as IME_NULL
							{
								onTestConnectionButtonClicked(v);
							}
							
							return false;
						}
					}
					);
		} else {
			secondaryServerView.setOnEditorActionListener(
					new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(	   actionId == EditorInfo.IME_ACTION_DONE 
								|| actionId == EditorInfo.IME_ACTION_SEARCH
								|| actionId == EditorInfo.IME_NULL) //ENTER arrives as IME_NULL
							{
								onTestConnectionButtonClicked(v);
							}
							
							return false;
						}
					}
					);
		}
	}
	
	/**
	 * Fills the server fields and the HTTPS checkbox from the stored configuration
	 */
	@Override
	protected void loadData() throws Exception {
		String smopaServer = SConf.getString("SYNC_PRIMARY_SERVER_IP");
		String smopaServerSecondary = SConf.getString("SYNC_SECONDARY_SERVER_IP");
		Boolean syncHTTPSEnabledSetting= SConf.getBoolean("SYNC_HTTPS_ENABLED");

        if (smopaServer != null) primaryServerView.setText(smopaServer);
        if (smopaServerSecondary != null) secondaryServerView.setText(smopaServerSecondary);
        httpsEnabledCheckBox.setChecked(syncHTTPSEnabledSetting);
	}
	
	/**
	 * Initializes the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Update the GUI for the current state of the device in the provisioning process 
	 */
	@Override
	protected void onResume() {
		super.onResume();		
		if (isProvisioned()) {
			finish();
			SLog.i("Device already provisioned. closing activity.");
			return;
		}
		
		if (SyncWorker.getIsSynronizing()) {
			
			Intent intent = new Intent(this, ProvisioningProgressActivity.class);

			startActivityForResult(intent, 3);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}
		
	/**
	 * Prefills the fields depending on the deployment mode and
	 * moves on if the admin credentials are already stored
	 */
	public void refresh() {
		if (CACConf.getPropertyBoolean("test.enviroment", false))
		{
			// automatically enter values if running in testing enviroment
			adminTokenView.setText("12345678");
			adminPasswordView.setText("12345");
			adminPasswordConfirmView.setText("12345");
			primaryServerView.setText(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
		}
		else if (CACConf.getPropertyBoolean("deployment.mode.production", true))
		{
			//for authenticating on production server use this set of login credentials
			adminTokenView.setText("<ADMIN_TOKEN>");
			adminPasswordView.setText("<ADMIN_PASSWORD>");
			adminPasswordConfirmView.setText("<ADMIN_PASSWORD>");
			httpsEnabledCheckBox.setChecked(true);
			SConf.set("SYNC_HTTPS_ENABLED", true, 3);
		}
		else if (CACConf.getPropertyBoolean("deployment.mode.eneostaging", false))
		{
			//for authenticating on staging server use this set of login credentials
			adminTokenView.setText("<STAGING_ADMIN_TOKEN>");
			adminPasswordView.setText("12345");
			adminPasswordConfirmView.setText("12345");
			primaryServerView.setText(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
		}
			
		try {
			CasUser userAdmin = CASConf.getDbHelper().getClientDao(CasUser.class).queryForId(CasUser.ID_ADMIN_USER);
			if (userAdmin.getToken() != null && userAdmin.getToken().length() > 0
					&& userAdmin.getPin() !=  null && userAdmin.getPin().length() > 0) {
				adminTokenView.setText(userAdmin.getToken());
				adminPasswordView.setText("");
				adminPasswordConfirmView.setText("");
				primaryServerView.setText(SConf.getString("SYNC_PRIMARY_SERVER_IP"));
				secondaryServerView.setText(SConf.getString("SYNC_SECONDARY_SERVER_IP"));
				
				Intent intent = new Intent(this, ProvisioningProgressActivity.class);
				
				startActivityForResult(intent, 3);
			}
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(this);
		}
	}

	/**
	 * Handles clicks on the test connection button on the GUI
	 * @param view
	 */
	public void onTestConnectionButtonClicked(View view)
	{
		//Get view contents
		String adminToken = adminTokenView.getText().toString();
		String adminPassword = adminPasswordView.getText().toString();
		String adminPasswordConfirm = adminPasswordConfirmView.getText().toString();
		String primaryServer = primaryServerView.getText().toString();
		
		//Validate provisioning form fields
		if(adminToken.length() < 8 || adminToken.length() > 50)
		{
			SmopaSimpleAlert.showAlert(R.string.dialogWarning, R.string.provisioningScreenTokenLength, this);
			adminTokenView.requestFocus();
			return;
		}
		
		//Is the admin token only zeros?
		{
			int i;
			for (i=0;i<adminToken.length();i++)
				if (adminToken.charAt(i) != '0')
					break;
			if(i == adminToken.length())
			{
				SmopaSimpleAlert.showAlert(R.string.dialogWarning, R.string.provisioningScreenTokenZeros, this);
				adminTokenView.requestFocus();
				return;
			}
		}		

		if (!LoginActivity.isPasswordValid(this, adminPassword, adminPasswordView))
			return;
				
		if(!adminPasswordConfirm.equals(adminPassword))
		{
			SmopaUtils.setViewError(adminPasswordConfirmView, R.string.provisioningScreenPasswordEquals);
			return;
		}
		
		// perform network test:
		if (primaryServer.length() == 0)
		{
			SmopaUtils.setViewError(primaryServerView, R.string.provisioningScreenNoIp);
			return;
		}
		
		testConnectionBtn.setEnabled(false);
		
		//Save provisioning form field values as preferences
		if (!saveFormFields()) {
			SmopaSimpleAlert.showToastActionFailed(this);
			testConnectionBtn.setEnabled(true);
			return;
		}
		
		if (!SmopaVersion.isTestMode() || (SmopaVersion.isTestMode() && primaryServerView.getText().toString().equalsIgnoreCase("12345")))
		{
			sendMsgToService(13);
		} else {
			
			SLog.i("automaticTest: " + CACConf.getAutomaticTest());
			
			SmopaNotificationManager.getInst().notifyUser(getResources().getString(R.string.connectionEstablished));
			
			Intent intent = new Intent(this, ProvisioningProgressActivity.class);
			
			startActivityForResult(intent, 3);
			
		}
		
		}
	
	/**
	 * Handles messages received from the service running in background
	 * used to inform whether an internet connection was established
	 */
	@Override
	protected void onMsgFromService(Message msgFromSvc) {
		super.onMsgFromService(msgFromSvc);
		
		SLog.e("received: " + msgFromSvc.what + ", " + msgFromSvc.arg1 );
	
		
		if (msgFromSvc.what == 13)
		{			
			testConnectionBtn.setEnabled(true);
			if (msgFromSvc.arg1 == 1 || CACConf.getAutomaticTest())
			{	
				SLog.i("automaticTest: " + CACConf.getAutomaticTest());
				
				SmopaNotificationManager.getInst().notifyUser(getResources().getString(R.string.connectionEstablished));
				
				Intent intent = new Intent(this, ProvisioningProgressActivity.class);
				
				startActivityForResult(intent, 3);
			}
			else
			{
				SmopaNotificationManager.getInst().notifyUser(getResources().getString(R.string.cac_webservice_cannot_connect_to_any_server));
				SmopaSimpleAlert.showError(R.string.dialogError, getString(R.string.cac_provisioning_test_connection_error, primaryServerView.getText().toString()), this);
				
			}
			
		}
		else if (msgFromSvc.what == 8)
		{
			SmopaSimpleAlert.showAlert(R.string.dialogInformation, R.string.offline, this);
			testConnectionBtn.setEnabled(true);
		}
	}
	
	/**
	 * Saves the server addresses and the admin credentials
	 * entered on the GUI
	 * @return false when they could not be stored
	 */
	private boolean saveFormFields()
	{
		//get the form fields' contents
		String adminToken = adminTokenView.getText().toString();
		String adminPassword = adminPasswordView.getText().toString();
		String primaryServer = primaryServerView.getText().toString();
		String secondaryServer = secondaryServerView.getText().toString();
		
		//Save it
		try {
			SConf.set("SYNC_PRIMARY_SERVER_IP", primaryServer, 3);

			SConf.set("SYNC_SECONDARY_SERVER_IP", secondaryServer, 3);
			
			CasUser userAdmin = CASConf.getDbHelper().getClientDao(CasUser.class).queryForId(CasUser.ID_ADMIN_USER);
			
			userAdmin.setPin(EncryptionManager.base64UrlEncode(EncryptionManager.sha1(adminPassword.getBytes(StandardCharsets.UTF_8)))); // Provisioning is used to set admin credentials
			userAdmin.setToken(adminToken);
			
			CASConf.getDbHelper().getSimpleDao(CasUser.class).update(userAdmin);
		}
		catch (SQLException sqlEx) {
			SLog.e(sqlEx);
			return false;
		}
		catch (TechnicalException tEx) {
			SLog.e(tEx);
			return false;
		}
		return true;
	}

	/**
	 * Closes this activity and passes the result on
	 * when a started activity asks to close the app
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == REQ_SUCCESS)
		{
			setResult(REQ_SUCCESS);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		SmopaSimpleAlert.showAlert(this, R.string.provisioningScreenLeave, 
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						closeApplication();
					}
				});
	}

	public void onHttpsEnabledClicked(View v)
	{
		SConf.set("SYNC_HTTPS_ENABLED", ((CheckBox)v).isChecked(), 3);
	}
	
	@Override
	public boolean onSearchRequested() {
		// disable search button during provisioning:
		return false;
	}

	@Override
	protected boolean isTimeChangedManagerEnabled() {
		return false;
	}

	@Override
	protected boolean onLicenseCheck(boolean warning) {
		return true;
	}

	@Override
	protected boolean isAutoLoginOutEnabled() {
		return false;
	}
	
	private boolean isProvisioned() {
		try {
			SimpleDaoIfc<CasApiSetting> dao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
			CasApiSetting result = dao.queryForId(12);
			return result.getIntValue() != 0;	
		} catch (SQLException sqlEx) {
			SLog.e(sqlEx);
		}
		return false;
	}
}
