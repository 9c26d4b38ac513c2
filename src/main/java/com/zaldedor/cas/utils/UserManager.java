package com.zaldedor.cas.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.sql.SQLException;

/**
 * Holds the logged-in user of the process.
 */
public class UserManager {

	private static CasUser user;

	/** @return the logged-in user, or null */
	public static CasUser getUser() {
		return user;
	}

	public static boolean isAdmin() {
		CasUser u = user;
		return u != null && Boolean.TRUE.equals(u.getIsAdmin());
	}

	/** Loads the user from the database and makes it the logged-in user. */
	public static void login(Integer userId) throws TechnicalException {
		CasUser u;
		try {
			u = CASConf.getDbHelper().getClientDao(CasUser.class).queryForId(userId);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
		if (u == null)
			throw new TechnicalException("No user with id " + userId);
		user = u;
	}

	public static void logout() {
		user = null;
	}
}
