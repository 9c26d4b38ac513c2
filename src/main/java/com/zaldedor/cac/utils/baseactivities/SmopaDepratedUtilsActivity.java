/*
 * Adds logging to the FragmentActivity lifecycle: each override logs its event when the matching
 * SLog severity flag is on, then calls the superclass. onBackPressed also logs and swallows any
 * Throwable from the default back handling. The static helpers return the shared database helper
 * and the current user.
 */
package com.zaldedor.cac.utils.baseactivities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.utils.UserManager;

public class SmopaDepratedUtilsActivity extends FragmentActivity {

	/**
	 * Static, so any code can use it without an activity instance.
	 */
	public static DatabaseHelper getHelper() {
		return CASConf.getDbHelper();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
	}

	public static CasUser getCurrentUser() {
		return UserManager.getUser();
	}
	
	@Override
	protected void onRestart() {
		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onRestart: " + this + " Indent: " + getIntent());
		}
		super.onRestart();
	}

	@Override
	protected void onStart() {
		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onStart: " + this + " Indent: " + getIntent());
		}
		super.onStart();
	}

	@Override
	protected void onStop() {

		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onStop: " + this);
		}

		super.onStop();
	}

	@Override
	public void onBackPressed() {

		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onBackPressed: " + this);
		}
		// Any Throwable from the default back handling is logged and swallowed, so a back press
		// never crashes the screen.
		try {
			super.onBackPressed();
		} catch (Throwable t) {
			SLog.e(t);
		}
	}
	
	@Override
	public void onLowMemory() {

		// Low-memory events are logged at warning level and only when warnings are enabled.
		if (SLog.severityWarningEnabled) {
			SLog.w("SCREEN: onLowMemory: " + this + " Indent: " + getIntent());
		}
		super.onLowMemory();
	}

	@Override
	protected void onResume() {

		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onResume: " + this);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {

		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onPause: " + this);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (SLog.severityInfoEnabled) {
			SLog.i("SCREEN: onDestroy: " + this);
		}

		super.onDestroy();

	}
}
