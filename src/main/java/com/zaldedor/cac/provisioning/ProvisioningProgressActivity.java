package com.zaldedor.cac.provisioning;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.utils.SmopaUtils;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.SmopaNotificationManager;

import java.sql.SQLException;

/**
 * Shows the device serial number and its checksum, lets the admin enter
 * the device ID and PIN and then starts the master synchronization
 */
public class ProvisioningProgressActivity extends SmopaServiceActivity {
	
	/**
	 * Holds device serial number
	 */
	private TextView deviceSerialNumberView;

	/**
	 * Holds device serial number checksum
	 */
	private TextView deviceSerialNumberChecksumView;
	
	/**
	 * Holds device ID
	 */
	private TextView deviceIdView;
	
	/**
	 * Holds device PIN
	 */
	private TextView pinView;
	
	/**
	 * The subscriber Id text field
	 */
	private TextView subscriberIDView;
	
	/**
	 * The subscriber Id checksum text field
	 */
	private TextView subscriberIDChecksumView;

	/**
	 * Loads the layout and initializes the views
	 */
	@Override
	protected void initGui() {
		setContentView(R.layout.cac_provisioning_progress_activity);
		
		
		//Initializes views
		deviceSerialNumberView = (TextView)findViewById(R.id.deviceSerialNumber);
		deviceSerialNumberChecksumView = (TextView)findViewById(R.id.deviceSerialNumberCheckSum);
		deviceIdView = (TextView)findViewById(R.id.deviceId);
		pinView = (TextView)findViewById(R.id.pin);
		
		pinView.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(	   actionId == EditorInfo.IME_ACTION_DONE 
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_NULL) //ENTER arrives as IME_NULL
					{
						onStartProvisioningButtonClicked(v);
					}
					
					return false;
				}
			}
			);
	}

	/**
	 * Reads the device serial number, generates its checksum then shows both on the GUI
	 */
	@Override
	protected void loadData() throws Exception {
		String deviceSerialNumber = DeviceInfo.getDeviceSerialNumber();
        deviceSerialNumberView.setText(deviceSerialNumber);
        deviceSerialNumberChecksumView.setText(getCheckSum(deviceSerialNumber));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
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
			SLog.i("Synchronization is working. Starting SyncProgress Activity...");
			Intent intent = new Intent(this, CACConf.getSyncProgressActivity());
			startActivityForResult(intent, 3);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Nothing to refresh on this screen
	 */
	public void refresh() {
		
	}
	
	/**
	 * Generates the device serial number check sum
	 * @param serialNo the device serial number
	 * @return the digit sums of the serial's four blocks modulo 10, or null if the serial is shorter than 14 characters
	 */
	private String getCheckSum (String serialNo){		
		String retVal = null;		
		
		if (serialNo != null && serialNo.length() >= 14){
			Integer s1 = 0, s2 = 0, s3 = 0, s4 = 0;		
			String tmpStr = null;
			
			tmpStr = serialNo.substring(0, 4);			
			for (int i=0; i < tmpStr.length(); i ++){
				s1 += Integer.valueOf(tmpStr.substring(i, i+1));				
			}

			tmpStr = serialNo.substring(4, 8);			
			for (int i=0; i < tmpStr.length(); i ++){
				s2 += Integer.valueOf(tmpStr.substring(i, i+1));				
			}

			tmpStr = serialNo.substring(8, 12);
			for (int i=0; i < tmpStr.length(); i ++){
				s3 += Integer.valueOf(tmpStr.substring(i, i+1));				
			}
				
			tmpStr = serialNo.substring(12);
			for (int i=0; i < tmpStr.length(); i ++){
				s4 += Integer.valueOf(tmpStr.substring(i, i+1));				
			}
			
			retVal = String.valueOf(s1 % 10);
			retVal += String.valueOf(s2 % 10);
			retVal += String.valueOf(s3 % 10);
			retVal += String.valueOf(s4 % 10);		
		}		
		return retVal;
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

	/**
	 * Handles the provisioning button click
	 * @param view
	 */
	public void onStartProvisioningButtonClicked(View view)
	{
		
		//get the form fields' contents
		String deviceId = deviceIdView.getText().toString();
        String devicePin = pinView.getText().toString();



        if(deviceId.matches("^0+$") || deviceId.equals("")){
			SmopaUtils.setViewError(deviceIdView, R.string.provisioningProgressDeviceIdZeros);
			return;
		}

        if(devicePin.matches("^0+$") || devicePin.equals("")) {
			SmopaUtils.setViewError(pinView, R.string.provisioningProgressPinZeros);
			return;
			
		}


        // truncated device id so that length does not exceed 7
        if (deviceId != null && deviceId.length() > 7)
            deviceId = deviceId.substring(0, 7);

        //Save it
        try {
            SimpleDaoIfc<CasApiSetting> dao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
            CasApiSetting deviceIdSetting = dao.queryForId(2);
            deviceIdSetting.setValue(deviceId);
            dao.update(deviceIdSetting);

            SConf.set("DEVICE_SMOPA_ID", deviceId, 1);

            CasApiSetting devicePinSetting = dao.queryForId(17);
            devicePinSetting.setValue(devicePin);
            dao.update(devicePinSetting);

            sendMsgToService(24);

            Intent intent = new Intent(this, CACConf.getSyncProgressActivity());
            startActivityForResult(intent, 3);

        } catch (SQLException ex) {
            SmopaNotificationManager.getInst().notifyUser(ex);
        }
	}

	/**
	 * Closes this activity when a started activity asks to close the app,
	 * or shows the provisioning error it reported
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);		
		if (resultCode == REQ_SUCCESS)
		{
			setResult(resultCode);
			finish();
		}
		
		if (resultCode == REQ_FAIL)
		{
			int errorCode = data.getIntExtra("error", 0);
			switch (errorCode) {
			case 56:
				SmopaSimpleAlert.showError(R.string.provisioningError, R.string.provisioningAlreadyProvisionedError, this);
				break;

			default:
				SmopaSimpleAlert.showError(R.string.provisioningError, R.string.provFail, this);
				break;
			}
			
			
		}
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
