package com.zaldedor.cas.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zaldedor.cas.configuration.CASConf;

/**
 * Version and build facts of the running application.
 */
public class SmopaVersion {

	/** @return whether the application is built debuggable */
	public static boolean isDebugMode() {
		Context context = CASConf.getAppContext();
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** @return the property "test.enviroment" */
	public static boolean isTestMode() {
		return CASConf.getPropertyBoolean("test.enviroment", false);
	}

	/** @return the application's label */
	public static String getApplicationShortName() {
		Context context = CASConf.getAppContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** @return the versionName of the package, or null when it cannot be read */
	public static String getVersionName() {
		Context context = CASConf.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** @return the version compared with the versions offered by the server */
	public static String getAppVersion() {
		return getVersionName();
	}

	/** @return whether the class names were changed by an obfuscator */
	public static boolean isObfuscated() {
		return !"SmopaVersion".equals(SmopaVersion.class.getSimpleName());
	}
}
