package com.zaldedor.configlib.access;

import android.content.Intent;

import com.zaldedor.cas.utils.UserManager;

/**
 * Who looks at the configuration. Items whose level is above {@link #level} are not shown.
 */
public enum AccessLevel {
	USER(1), ADMIN(3);

	public static final String EXTRA = "access_level";

	public final int level;

	AccessLevel(int level) {
		this.level = level;
	}

	/**
	 * @return the level named (by enum name) in the intent; without one, that of the logged-in user
	 */
	public static AccessLevel getFromIntent(Intent intent) {
		String name = intent.getStringExtra(EXTRA);
		if (name != null) {
			return valueOf(name);
		}
		return UserManager.isAdmin() ? ADMIN : USER;
	}
}
