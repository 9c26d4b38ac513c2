package com.zaldedor.cac.configuration;

import android.app.Application;
import android.content.Intent;

import com.zaldedor.cac.customer.CustomerInfoActivity;
import com.zaldedor.cac.start.LockScreenService;
import com.zaldedor.cac.start.SmopaStartActivity;

/**
 * The app's start: registers the app's screens in CACConf before the first screen opens and
 * starts the lock screen service.
 */
public class SmopaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		CACConf.setStartActivity(SmopaStartActivity.class);
		CACConf.setCustomerInfoActivity(CustomerInfoActivity.class);
		startService(new Intent(this, LockScreenService.class));
	}
}
