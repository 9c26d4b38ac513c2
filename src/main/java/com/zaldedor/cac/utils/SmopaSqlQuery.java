/*
 * Wraps the app's local ORMLite database in static helpers for API settings, users and login
 * checks, statuses, customers with their phone numbers and email addresses, messages, countries,
 * occupations and locations. Methods fetch a DAO from CASConf's helper on each call, or take one
 * as an argument, and the class keeps no state of its own. Message methods and the contact-saving
 * methods act for the current user from UserManager. Most methods catch failures themselves, log
 * them with SLog, show a generic failure toast through the given Context and then return an empty
 * list, null, 0, -1 or false, so callers get a default value instead of an exception. Raw SQL
 * queries return rows as String arrays whose column order is fixed by each SELECT.
 */
package com.zaldedor.cac.utils;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zaldedor.cac.R;
import com.zaldedor.cac.login.IdObjectAdapter;
import com.zaldedor.cac.messages.SmopaMessageAddActivity;
import com.zaldedor.cac.messages.SmopaMessagesActivity;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalSystemMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.versioned.CacCountry;
import com.zaldedor.cas.orm.entity.versioned.CacCountryTranslation;
import com.zaldedor.cas.orm.entity.versioned.CacEmailaddress;
import com.zaldedor.cas.orm.entity.versioned.CacLocation;
import com.zaldedor.cas.orm.entity.versioned.CacMessage;
import com.zaldedor.cas.orm.entity.versioned.CacOccupation;
import com.zaldedor.cas.orm.entity.versioned.CacParty;
import com.zaldedor.cas.orm.entity.versioned.CacPhonenumber;
import com.zaldedor.cas.orm.entity.versioned.CasDevicetemplates;
import com.zaldedor.cas.orm.entity.versioned.CasStatus;
import com.zaldedor.cas.orm.entity.versioned.CasStatusTranslation;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.ServerDate;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every member is static and there are no fields, so methods can be called from any screen in any
 * order; the message methods do need UserManager.getUser() to return a user, and otherwise fail
 * inside their try and show the failure toast.
 */
public class SmopaSqlQuery {

	/**
	 * Get API setting from database.
	 * 
	 * @return
	 */
	public static CasApiSetting getApiSetting(Context context, String setting) {
		// Looks the setting up by its "id" column, and the first match wins. A failure also
		// returns null, so callers cannot tell a missing setting from a database error.
		try {
			SimpleDaoIfc<CasApiSetting> apiSettingDao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
			List<CasApiSetting> list = apiSettingDao.queryForEq("id", setting);
			return (list.size() > 0) ? list.get(0) : null;
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
			return null;
		}
	}

	/**
	 * Set API setting in database.
	 */
	public static void setApiSetting(Context context, String value, String id) {
		try {
			SimpleDaoIfc<CasApiSetting> apiSettingDao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
			// The raw UPDATE only changes an existing row: if no row has this id, nothing is
			// written, no row is created and no error is reported. value is bound to the first
			// placeholder and id to the second.
			apiSettingDao.updateRaw("UPDATE cas_apisetting SET value=? WHERE id=?", new String[] { value, id });
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Get status by server id.
	 * 
	 * @param statusServerId
	 * @return
	 */
	public static CasStatus getStatusByServerId(Context context, String statusServerId) {
		try {
			SimpleDaoIfc<CasStatus> casStatusDao = CASConf.getDbHelper().getSimpleDao(CasStatus.class);
			// Matches on the "serverid" column; if several statuses share a server id, only the
			// first row returned is used.
			List<CasStatus> list = casStatusDao.queryForEq("serverid", statusServerId);
			return (list.size() > 0) ? list.get(0) : null;
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return null;
	}

	/**
	 * Get server id of a status, refreshing it from the database if missing.
	 * 
	 * @param casStatus
	 * @return
	 */
	public static String getStatusServerId(Context context, CasStatus casStatus) {
		if (casStatus != null) {
			// A status that is not yet loaded has no server id; refresh reloads its fields from
			// the row with the same local id. A failed refresh is only logged, without a toast,
			// and the method then falls through to the "" default.
			if (casStatus.getServerId() == null) {
				try {
					CASConf.getDbHelper().getSimpleDao(CasStatus.class).refresh(casStatus);
				} catch (SQLException e) {
					SLog.e(e);
				}
			}
			// Never returns null: a null status and a server id that is still missing both give
			// "".
			return casStatus.getServerId() != null ? casStatus.getServerId() : "";
		} else
			return "";
	}

	/**
	 * Get status id by server id.
	 * 
	 * @param statusServerId
	 * @return
	 */
	public static int getStatusIdByServerId(Context context, String statusServerId) {
		CasStatus casStatus = getStatusByServerId(context, statusServerId);
		// 0 means not found. It is also returned when the lookup fails, because
		// getStatusByServerId returns null in that case.
		return (casStatus != null) ? casStatus.getId() : 0;
	}

	/**
	 * Get status name in current language by id.
	 * 
	 * @param statusId
	 * @return
	 */
	public static String getStatusNameById(Context context, Integer statusId) {
		String ret = "";
		try {
			ClientDaoIfc<CasStatusTranslation> dbTableDao = CASConf.getDbHelper().getClientDao(CasStatusTranslation.class);

			QueryBuilder<CasStatusTranslation, Integer> qBuilder = dbTableDao.queryBuilder();
			// The two conditions are joined as lang LIKE the current R.string.language value AND
			// cas_status_id = statusId. queryForFirst takes a single row, so a status with no
			// translation in that language gives "".
			Where<CasStatusTranslation, Integer> where = qBuilder.where();
			where.like("lang", context.getString(R.string.language));
			where.and();
			where.eq("cas_status_id", statusId);

			CasStatusTranslation item = dbTableDao.queryForFirst(qBuilder.prepare());
			if (item != null) {
				ret = item.getName();
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return ret;
	}

	/**
	 * Check if a user exists by username.
	 * 
	 * @param username
	 * @return
	 */
	public static boolean isUserExists(Context context, String username) {
		try {
			SLog.i("Checking if user '" + username + "' already exists");
			SimpleDaoIfc<CasUser> userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

			QueryBuilder<CasUser, Integer> qBuilder = userDao.queryBuilder();
			qBuilder.where().like("username", username);
			// Only the first row whose username matches is examined, limited to one. If that row
			// is hidden (getIsVisible false), the result is false even though the username is
			// stored, so hidden users count as not existing.
			CasUser user = userDao.queryForFirst(qBuilder.limit(1L).prepare());
			if (user != null && user.getIsVisible())
				return true;
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(context);
		}
		return false;
	}

	/**
	 * Get user record by username and encrypted pin.
	 * 
	 * @param username
	 * @param encryptedPassword
	 * @return
	 */
	public static CasUser getUserIfLoginSuccess(Context context, String username, String encryptedPassword) {
		// A null or empty username returns null before any query is run.
		if (TextUtils.isEmpty(username))
			return null;

		try {
			SimpleDaoIfc<CasUser> userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

			QueryBuilder<CasUser, Integer> qBuilder = userDao.queryBuilder();
			// The pin column is compared with encryptedPassword exactly as passed, so the caller
			// must supply the already-encrypted value. isLoginSuccess, by contrast, encrypts the
			// plain password itself.
			qBuilder.where().like("username", username).and().eq("pin", encryptedPassword);

			return userDao.queryForFirst(qBuilder.prepare());
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(context);
		}
		return null;
	}

	/**
	 * Check if login was successful by cas_user id and password.
	 * 
	 * @param user
	 * @param password
	 * @return
	 */
	public static boolean isLoginSuccess(Context context, CasUser user, String password) {
		if (user == null)
			return false;

		try {
			String passEncrypted = SmopaUtils.getEncryptedPassword(password);
			// Picks the column to check. A user whose pin is null, "" or a single space " " is
			// checked against server_pin; any other pin value selects the pin column. The same
			// encrypted password is compared in both cases.
			String passColumn = ((user.getPin() == null) || (user.getPin().length() == 0) || (user.getPin().equalsIgnoreCase(" "))) ? "server_pin" : "pin";

			SimpleDaoIfc<CasUser> userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

			QueryBuilder<CasUser, Integer> qBuilder = userDao.queryBuilder();
			// Filtering by id and password in one query means true needs both the user's row to
			// exist and the chosen column to hold exactly the encrypted input.
			qBuilder.where().eq("id", user.getId()).and().eq(passColumn, passEncrypted);

			List<CasUser> result = userDao.query(qBuilder.limit(1L).prepare());
			if (result != null && result.size() > 0)
				return true;
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(context);
		}
		return false;
	}

	/**
	 * Get user list.
	 * 
	 * @return
	 */
	public static List<CasUser> getUserList(Context context) {
		ArrayList<CasUser> list = new ArrayList<CasUser>();
		try {
			Dao<CasUser, Integer> userDao = CASConf.getDbHelper().getSimpleDao(CasUser.class);

			QueryBuilder<CasUser, Integer> query = userDao.queryBuilder();
			// Only visible users are returned, in ascending id order. Only SQLException is caught
			// here, so any other runtime exception reaches the caller.
			query.where().eq("isvisible", Boolean.TRUE);
			query.orderBy("id", true);
			list.addAll(userDao.query(query.prepare()));

		} catch (SQLException e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get user dbId by last login date.
	 * 
	 * @return
	 */
	public static int getLastLoggedInUserDbId(Context context) {
		try {
			ClientDaoIfc<CasUser> dbTableDao = CASConf.getDbHelper().getClientDao(CasUser.class);
			// The most recent last_login_date comes first, and ties are broken by last name A to
			// Z; LIMIT 1 keeps one id. Raw results are strings, which is why column 0 is parsed
			// with Integer.valueOf. No visible user, or a failure, gives -1.
			String queryString = "SELECT id FROM cas_user WHERE cas_user.isvisible=1 ORDER BY cas_user.last_login_date DESC, cas_user.lastname ASC LIMIT 1";
			List<String[]> list = dbTableDao.queryRaw(queryString, new String[] {}).getResults();
			if ((list != null) && (list.size() > 0) && (list.get(0) != null))
				return Integer.valueOf(list.get(0)[0]);
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return -1;
	}

	/**
	 * Internal query
	 * 
	 * @param searchCriteria
	 * @param searchValue
	 * @param orderAsc
	 * @return
	 */
	private static List<String[]> getCustomerListItemsQuery(Context context, ClientDaoIfc<CacParty> daoIfc, String searchCriteria, String searchValue, boolean orderAsc) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			// The inner SELECT joins each party to its phone numbers and their country prefix.
			// LEFT JOINs keep parties that have no phone, whose number and isDefault are NULL. The
			// outer filter keeps default numbers or NULL, so a party shows up through its default
			// number, and a party with no number still shows up. searchCriteria is placed into the
			// SQL text and must hold one ? for searchValue. Rows are id, first_name, last_name,
			// number, phone_int_prefix and date_of_birth. Sorting is by the upper-cased first
			// letter of last_name, ascending or descending per orderAsc, then by the whole
			// upper-cased last name ascending: with orderAsc false, "adams", "Baker", "Abel"
			// become Baker, Abel, adams.
			String query = "SELECT id, first_name, last_name, number, phone_int_prefix, date_of_birth FROM (" + "SELECT cac_party.id, cac_party.first_name, cac_party.last_name, cac_phonenumber.number, cac_phonenumber.isDefault, cac_country.phone_int_prefix, cac_party.date_of_birth "
					+ "FROM cac_party " + "LEFT JOIN cac_phonenumber ON cac_party.id=cac_phonenumber.party_id " + "LEFT JOIN cac_country ON cac_country.serverid = cac_phonenumber.country_id) "
					+ "WHERE " + searchCriteria + " AND (isDefault=1 OR isDefault IS NULL) " + "ORDER BY UPPER(substr(last_name, 1,1)) " + (orderAsc ? "ASC" : "DESC") + ", " + "UPPER(last_name) ASC";

			list.addAll(daoIfc.queryRaw(query, new String[] { searchValue }).getResults());
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get customer list by lastname.
	 * 
	 * @param lastnameString
	 * @param orderAsc
	 * @return
	 */
	public static List<String[]> getCustomerListItemsByLastname(Context context, ClientDaoIfc<CacParty> daoIfc, String lastnameString, boolean orderAsc) {
		// Wrapping the text in % matches it anywhere in the last name, so "mit" finds "Smith". Any
		// % or _ typed by the user also acts as a wildcard.
		return getCustomerListItemsQuery(context, daoIfc, "last_name LIKE ?", "%" + lastnameString + "%", orderAsc);
	}

	/**
	 * Get customer list by firstname.
	 * 
	 * @param firstnameString
	 * @param orderAsc
	 * @return
	 */
	public static List<String[]> getCustomerListItemsByFirstname(Context context, ClientDaoIfc<CacParty> daoIfc, String firstnameString, boolean orderAsc) {
		// Same substring match as the last-name search, applied to first_name.
		return getCustomerListItemsQuery(context, daoIfc, "first_name LIKE ?", "%" + firstnameString + "%", orderAsc);
	}

	/**
	 * Get customer list by phonenumber.
	 * 
	 * @param phonenumberString
	 * @param orderAsc
	 * @return
	 */
	public static List<String[]> getCustomerListItemsByPhonenumber(Context context, ClientDaoIfc<CacParty> daoIfc, String phonenumberString, boolean orderAsc) {
		// The criterion closes its own bracket. Normally it reads "(number LIKE ?)".
		String nullPhone = ")";
		// phonenumberString must not be null, because equals is called outside any try. For "" the
		// criterion becomes "(number LIKE ? OR number IS NULL)". The pattern "%%" matches every
		// non-null number but never NULL, so without the extra clause an empty search would leave
		// out parties that have no phone.
		if (phonenumberString.equals("")) {
			nullPhone = " OR number IS NULL)";
		}
		return getCustomerListItemsQuery(context, daoIfc, "(number LIKE ?" + nullPhone, "%" + phonenumberString + "%", orderAsc);
	}

	/**
	 * Get unread messages count for system and chat messages.
	 * 
	 * @param context
	 * @return
	 */
	public static int getUnreadMessagesCount(Context context) {
		// The result is the sum of four separate counts. For example, 2 unread personal system
		// messages, 1 unread for-all message, 3 unread individual chats and 0 group chats give 6.
		// If a later query fails, the counts already added are still returned.
		int count = 0;
		try {
			ClientDaoIfc<CacMessage> dbTableDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
			List<String[]> list;
			String query;

			// System messages for the current user
			query = "SELECT COUNT() FROM cac_systemmessage " + "WHERE cac_systemmessage.message LIKE '[0]%[1]%[2]1[3]" + UserManager.getUser().getServerId() + "=%' "
					+ "AND COALESCE(cac_systemmessage.isread,0) = 0";
			// Personal system messages are selected by a LIKE pattern that embeds the current
			// user's server id. They count as unread when isread is 0 or NULL, because COALESCE
			// turns NULL into 0.
			list = dbTableDao.queryRaw(query, new String[] {}).getResults();
			// COUNT() yields one row, but each level is checked before parseInt so that an odd
			// result does not throw.
			if ((list != null) && (list.size() > 0) && (list.get(0) != null) && (list.get(0)[0] != null)) {
				count += Integer.parseInt(list.get(0)[0]);
			}

			// System messages for all
			query = "SELECT COUNT() FROM cac_systemmessage " + "LEFT JOIN cac_internal_systemmessage_to_user "
					+ "ON cac_internal_systemmessage_to_user.message_id = cac_systemmessage.id " + "AND cac_internal_systemmessage_to_user.cas_user_id = ? "
					+ "WHERE (cac_systemmessage.message LIKE '[0]%[1]%[2]9[3]%' OR cac_systemmessage.message LIKE '[0]%[1]%[2]10[3]%') "
					+ "AND CASE WHEN cac_systemmessage.message LIKE '[0]%[1]%[2]9[3]%' THEN " + "cac_systemmessage.isread=0 ELSE "
					+ "cac_internal_systemmessage_to_user.id IS NULL END";
			// The LEFT JOIN attaches the current user's read row, if there is one. The CASE treats
			// the two patterns differently: messages matching the first pattern need their own
			// isread to equal 0, where a NULL isread does not count; messages matching the second
			// pattern count while this user has no read row.
			list = dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults();
			if ((list != null) && (list.size() > 0) && (list.get(0) != null) && (list.get(0)[0] != null)) {
				count += Integer.parseInt(list.get(0)[0]);
			}

			// Chat messages individual
			query = "SELECT COUNT() FROM cac_message " + "WHERE cac_message.user_id = ? AND cac_message.party_id IS NULL "
					+ "AND COALESCE(cac_message.is_read,0) = 0";
			// Individual chats are rows addressed to this user id with no party, and a NULL
			// is_read counts as unread.
			list = dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults();
			if ((list != null) && (list.size() > 0) && (list.get(0) != null) && (list.get(0)[0] != null)) {
				count += Integer.parseInt(list.get(0)[0]);
			}

			// Chat messages group
			query = "SELECT COUNT() FROM cac_message LEFT JOIN cac_internal_message_to_user ON cac_internal_message_to_user.message_id = cac_message.id "
					+ "AND cac_internal_message_to_user.cas_user_id = ? " + "WHERE cac_message.user_id IS NULL AND cac_message.party_id IS NULL "
					+ "AND cac_internal_message_to_user.id IS NULL";
			// Group chats have neither a user nor a party. Such a message stays unread for this
			// user until makeMessageRead creates a cac_internal_message_to_user row for the pair,
			// because only rows without that match are counted.
			list = dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults();
			if ((list != null) && (list.size() > 0) && (list.get(0) != null) && (list.get(0)[0] != null)) {
				count += Integer.parseInt(list.get(0)[0]);
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return count;
	}

	/**
	 * Get messages list from all sources.
	 * 
	 * @return
	 */
	public static ArrayList<String[]> getMessages(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			ClientDaoIfc<CacMessage> dbTableDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
			String query;

			// System messages for the current user
			query = "SELECT cac_systemmessage.id, '0', cac_systemmessage.message, COALESCE(cac_systemmessage.sent,''), COALESCE(cac_systemmessage.isread,0) " + "FROM cac_systemmessage "
					+ "WHERE cac_systemmessage.message LIKE '[0]%[1]%[2]1[3]" + UserManager.getUser().getServerId() + "=%' " + "ORDER BY cac_systemmessage.sent DESC";
			// Personal system messages take their read flag from the message's own isread column.
			list.addAll(dbTableDao.queryRaw(query, new String[] {}).getResults());

			// System messages for all
			query = "SELECT cac_systemmessage.id, '0', cac_systemmessage.message, COALESCE(cac_systemmessage.sent,''), COALESCE(cac_internal_systemmessage_to_user.is_read, 0) "
					+ "FROM cac_systemmessage "
					+ "LEFT JOIN cac_internal_systemmessage_to_user ON cac_internal_systemmessage_to_user.message_id = cac_systemmessage.id "
					+ "AND cac_internal_systemmessage_to_user.cas_user_id = ? "
					+ "WHERE cac_systemmessage.message LIKE '[0]%[1]%[2]9[3]%' OR cac_systemmessage.message LIKE '[0]%[1]%[2]10[3]%' " + "ORDER BY cac_systemmessage.sent DESC";
			// For-all system messages take their read flag from the current user's row in
			// cac_internal_systemmessage_to_user, and get 0 when no row exists; the message's own
			// isread is not used here.
			list.addAll(dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults());

			// Chat messages individual
			query = "SELECT cac_message.id, '1', cac_message.message_text, COALESCE(cac_message.sent_at,''), COALESCE(cac_message.is_read,0), cac_message.sender_fname "
					+ "FROM cac_message " + "WHERE cac_message.user_id = ? AND cac_message.party_id IS NULL " + "ORDER BY cac_message.sent_at DESC";
			list.addAll(dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults());

			// Chat messages group
			query = "SELECT cac_message.id, '2', cac_message.message_text, COALESCE(cac_message.sent_at,''), COALESCE(cac_internal_message_to_user.is_read,0), cac_message.sender_fname "
					+ "FROM cac_message " + "LEFT JOIN cac_internal_message_to_user ON cac_internal_message_to_user.message_id = cac_message.id "
					+ "AND cac_internal_message_to_user.cas_user_id = ? " + "WHERE cac_message.user_id IS NULL AND cac_message.party_id IS NULL " + "ORDER BY cac_message.sent_at DESC";
			// Group chats also read the per-user row, so the message's shared is_read does not
			// affect what this user sees.
			list.addAll(dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults());

			// The final order across the four sources comes from MessagesComparator.
			// Collections.sort is stable, so rows the comparator treats as equal keep the order of
			// the per-query ORDER BY. If any query throws first, the rows collected so far are
			// returned unsorted.
			Collections.sort(list, new SmopaMessagesActivity.MessagesComparator());
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get first unread message for system messages.
	 * 
	 * @param context
	 * @param isAfterLogin
	 * @return
	 */
	public static String[] getFirstUnreadSystemMessage(Context context, boolean isAfterLogin) {
		try {
			ClientDaoIfc<CacSystemMessage> dbTableDao = CASConf.getDbHelper().getClientDao(CacSystemMessage.class);
			String query;
			List<String[]> list;

			// Oldest unread system message addressed to all users
			query = "SELECT cac_systemmessage.id, '0', cac_systemmessage.message, cac_systemmessage.sent, cac_systemmessage.isread  "
					+ "FROM cac_systemmessage " + "LEFT JOIN cac_internal_systemmessage_to_user ON cac_internal_systemmessage_to_user.message_id = cac_systemmessage.id "
					+ "AND cac_internal_systemmessage_to_user.cas_user_id = ? "
					+ "WHERE (cac_systemmessage.message LIKE '[0]%[1]%[2]9[3]%' OR cac_systemmessage.message LIKE '[0]%[1]%[2]10[3]%') " + "AND CASE WHEN "
					+ "cac_systemmessage.message LIKE '[0]%[1]%[2]9[3]%' THEN cac_systemmessage.isread=0 ELSE "
					+ "cac_internal_systemmessage_to_user.id IS NULL END " + "ORDER BY cac_systemmessage.sent ASC LIMIT 1";
			list = dbTableDao.queryRaw(query, new String[] { String.valueOf(UserManager.getUser().getId()) }).getResults();
			if ((list != null) && (list.size() > 0) && (list.get(0) != null)) {
				return list.get(0);
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return null;
	}

	/**
	 * Make a specific message read.
	 * 
	 * @param item
	 */
	public static void makeMessageRead(Context context, String[] item) {
		try {
			// The cases 0, 1 and 2 line up with the type codes that getMessages places in the
			// second column. item[0] must be the numeric id in the matching table, and any other
			// type value does nothing.
			switch (SmopaMessagesActivity.getMessageType(item)) {
			// System message
			case 0:
				// Mark the system message as read
				ClientDaoIfc<CacSystemMessage> systemMessageDao = CASConf.getDbHelper().getClientDao(CacSystemMessage.class);
				// item[0] is parsed with Integer.valueOf; a non-numeric id throws
				// NumberFormatException, which the outer catch turns into the failure toast.
				CacSystemMessage systemMessage = systemMessageDao.queryForId(Integer.valueOf(item[0]));

				// The row is written only when it is not already read, so opening the same message
				// again causes no extra update.
				if ((systemMessage.getIsRead() == null) || !systemMessage.getIsRead()) {
					systemMessage.setIsRead(true);
					systemMessageDao.update(systemMessage, UserManager.getUser());
				}

				// Record a per-user read entry unless message field 2 is "1"
				if (!CacSystemMessage.getMessage(2, SmopaMessagesActivity.getMessageContent(item)).equals("1")) {
					ClientDaoIfc<CacInternalSystemMessageToUser> systemMessageToUserDao = CASConf.getDbHelper().getClientDao(CacInternalSystemMessageToUser.class);

					QueryBuilder<CacInternalSystemMessageToUser, Integer> qBuilder = systemMessageToUserDao.queryBuilder();
					qBuilder.where().eq("message_id", systemMessage.getId()).and().eq("cas_user_id", UserManager.getUser().getId());
					// The existing read row for this message and user is looked up first, so
					// repeated calls create no duplicate entry. Once such a row exists,
					// getUnreadMessagesCount stops counting second-pattern messages for this user.
					CacInternalSystemMessageToUser systemMessageToUser = systemMessageToUserDao.queryForFirst(qBuilder.prepare());

					if (systemMessageToUser == null) {
						systemMessageToUser = new CacInternalSystemMessageToUser();
						systemMessageToUser.setUser(UserManager.getUser());
						systemMessageToUser.setIsRead(true);
						systemMessageToUser.setMessage(systemMessage);
						systemMessageToUserDao.create(systemMessageToUser, UserManager.getUser());
					}
				}
				break;

			// Chat message individual
			case 1:
				ClientDaoIfc<CacMessage> messageDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
				CacMessage message = messageDao.queryForId(Integer.valueOf(item[0]));

				// Individual chats use only the message's own is_read, which is the same flag
				// their unread count and getMessages read.
				if ((message.getIsRead() == null) || !message.getIsRead()) {
					message.setIsRead(true);
					messageDao.update(message, UserManager.getUser());
				}
				break;

			// Chat message group
			case 2:
				ClientDaoIfc<CacMessage> groupMessageDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
				CacMessage groupMessage = groupMessageDao.queryForId(Integer.valueOf(item[0]));

				// The shared is_read is set as well. Still, the group unread count and the
				// getMessages read flag both look only at per-user rows, so the row created below
				// is what changes what this user sees.
				if ((groupMessage.getIsRead() == null) || !groupMessage.getIsRead()) {
					groupMessage.setIsRead(true);
					groupMessageDao.update(groupMessage, UserManager.getUser());
				}

				// Create a read entry for user
				ClientDaoIfc<CacInternalMessageToUser> messageToUserDao = CASConf.getDbHelper().getClientDao(CacInternalMessageToUser.class);

				QueryBuilder<CacInternalMessageToUser, Integer> qBuilder = messageToUserDao.queryBuilder();
				qBuilder.where().eq("message_id", groupMessage.getId()).and().eq("cas_user_id", UserManager.getUser().getId());
				// As with system messages, the read row is checked before it is created, so
				// marking a message read twice leaves a single row.
				CacInternalMessageToUser messageToUser = messageToUserDao.queryForFirst(qBuilder.prepare());

				if (messageToUser == null) {
					messageToUser = new CacInternalMessageToUser();
					messageToUser.setUser(UserManager.getUser());
					messageToUser.setIsRead(true);
					messageToUser.setMessage(groupMessage);
					messageToUserDao.create(messageToUser, UserManager.getUser());
				}
				break;
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Get device templates.
	 * 
	 * @return
	 */
	public static List<String[]> getDeviceTemplates(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			// When the static flag mIgnoreDeviceTemplates is set, an empty list is returned
			// without any query. Otherwise rows are id, title and description for the current
			// language, sorted by title.
			if (!SmopaMessageAddActivity.mIgnoreDeviceTemplates) {
				ClientDaoIfc<CasDevicetemplates> dbTableDao = CASConf.getDbHelper().getClientDao(CasDevicetemplates.class);
				String query = "SELECT cas_devicetemplates.id, cas_devicetemplates.title, cas_devicetemplates.description "
						+ "FROM cas_devicetemplates WHERE cas_devicetemplates.lang = ? " + "ORDER BY cas_devicetemplates.title ASC";

				list.addAll(dbTableDao.queryRaw(query, new String[] { context.getString(R.string.language) }).getResults());
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get party messages list.
	 * 
	 * @return
	 */
	public static ArrayList<String[]> getMessagesList(Context context, CacParty partyItem) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			ClientDaoIfc<CacMessage> dbTableDao = CASConf.getDbHelper().getClientDao(CacMessage.class);
			String query;

			query = "SELECT cac_message.id, cac_message.sent_at, cac_message.message_text " + "FROM cac_message "
					+ "WHERE cac_message.party_id = ? AND cac_message.user_id = ? AND cac_message.message_type LIKE 'sms' " + "ORDER BY  COALESCE(cac_message.sent_at,'z') ASC";
			// Returns SMS rows between the given party and the current user as id, sent_at and
			// text. In ascending order SQLite puts NULL first; COALESCE with 'z' moves messages
			// without sent_at after any value that sorts before 'z'. A null partyItem throws
			// inside the try, so the result is the failure toast and an empty list.
			list.addAll(dbTableDao.queryRaw(query, new String[] { partyItem.getId().toString(), UserManager.getUser().getId().toString() }).getResults());
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get all countries translations from current language.
	 * 
	 * @return
	 */
	public static List<CacCountryTranslation> getCountryNames(Context context) {
		ArrayList<CacCountryTranslation> list = new ArrayList<CacCountryTranslation>();
		try {
			Dao<CacCountryTranslation, Integer> dbTableDao = CASConf.getDbHelper().getSimpleDao(CacCountryTranslation.class);

			QueryBuilder<CacCountryTranslation, Integer> query = dbTableDao.queryBuilder();
			query.where().eq("lang", context.getString(R.string.language));
			query.orderBy("name", true);
			// Translations for the current language, sorted by name; an SQLException yields an
			// empty list.
			list.addAll(dbTableDao.query(query.prepare()));
		} catch (SQLException e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get all countries translations from current language.
	 * 
	 * @param firstEmpty
	 * @return
	 */
	public static List<CacCountryTranslation> getCountryNames(Context context, boolean firstEmpty) {
		ArrayList<CacCountryTranslation> list = new ArrayList<CacCountryTranslation>();
		try {
			// Create placeholder first country item
			if (firstEmpty) {
				// The placeholder has id 0 and fixed text. It is added before the query, so if the
				// query fails the list still holds just this entry.
				CacCountryTranslation add = new CacCountryTranslation();
				add.setName("Select Country");
				add.setId(0);
				list.add(add);
			}
			Dao<CacCountryTranslation, Integer> dbTableDao = CASConf.getDbHelper().getSimpleDao(CacCountryTranslation.class);

			QueryBuilder<CacCountryTranslation, Integer> query = dbTableDao.queryBuilder();
			query.where().eq("lang", context.getString(R.string.language));
			query.orderBy("name", true);
			list.addAll(dbTableDao.query(query.prepare()));
		} catch (SQLException e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get countries that are not deleted and have a phone prefix and mobile format.
	 * 
	 * @return
	 */
	public static List<CacCountry> getCountryCodes(Context context) {
		ArrayList<CacCountry> list = new ArrayList<CacCountry>();
		try {
			Dao<CacCountry, Integer> dbTableDao = CASConf.getDbHelper().getSimpleDao(CacCountry.class);

			QueryBuilder<CacCountry, Integer> query = dbTableDao.queryBuilder();
			// Three ANDed conditions: the country is not soft-deleted, has an international phone
			// prefix and has a mobile phone format.
			query.where().isNull("deleted_at").and().isNotNull("phone_int_prefix").and().isNotNull("phone_format_mobile");
			query.orderBy("id", true);
			list.addAll(dbTableDao.query(query.prepare()));
		} catch (SQLException e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	public static CacCountry getDefaultCountry() {
		// The DEFAULT_COUNTRY configuration value is upper-cased before it is matched against the
		// code column, so "at" matches "AT". A missing value or no match gives null. Without a
		// Context there is no toast, and failures are only logged.
		String defaultCountryCode = SConf.getString("DEFAULT_COUNTRY");
		if (defaultCountryCode == null) {
			return null;
		}
		try {
			List<CacCountry> list = CASConf.getHelper().getSimpleDao(CacCountry.class).queryForEq("code", defaultCountryCode.toUpperCase());
			if (list == null || list.size() == 0) {
				return null;
			}

			return list.get(0);
		} catch (SQLException e) {
			SLog.e(e);
			return null;
		}
	}

	/**
	 * Returns an adapter position, not a country id. Positions 0 to getCount()-1 are scanned for
	 * the default country's id: a default with id 7 stored at position 3 gives 3. The result is -1
	 * when no default is configured or the adapter does not hold it.
	 */
	public static int getDefaultCountryIDFromAdapter(IdObjectAdapter<CacCountry> countires) {

		CacCountry defualt = SmopaSqlQuery.getDefaultCountry();
		if (defualt == null) {
			return -1;
		}
		for (int i = 0; i < countires.getCount(); i++) {
			CacCountry c = countires.getItem(i);
			if (defualt.getId().equals(c.getId())) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Same scan, but it compares the country linked from each translation item with the default
	 * country's id.
	 */
	public static int getDefaultCountryIDFromAdapterTransalation(IdObjectAdapter<CacCountryTranslation> countires) {

		CacCountry defualt = SmopaSqlQuery.getDefaultCountry();
		if (defualt == null) {
			return -1;
		}
		for (int i = 0; i < countires.getCount(); i++) {
			CacCountryTranslation c = countires.getItem(i);
			if (defualt.getId().equals(c.getCacCountry().getId())) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Get country name in current language by country id.
	 * 
	 * @param context
	 * @return
	 */
	public static String getCountryByCode(Context context, int id) {
		try {
			ArrayList<CacCountryTranslation> list = new ArrayList<CacCountryTranslation>();
			Dao<CacCountryTranslation, Integer> dbTableDao = CASConf.getDbHelper().getSimpleDao(CacCountryTranslation.class);

			QueryBuilder<CacCountryTranslation, Integer> query = dbTableDao.queryBuilder();
			// Despite its name, this looks up by country id together with the current language.
			// The name is returned only when exactly one translation row matches; none or several
			// give null.
			query.where().eq("cac_country_id", id).and().eq("lang", context.getString(R.string.language));
			query.orderBy("cac_country_id", true);
			list.addAll(dbTableDao.query(query.prepare()));
			
			if (list != null && list.size()==1) {
				return list.get(0).getName();
			} else {
				return null;
			}
			

		} catch (SQLException e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return null;
	}

	public static boolean isDeviceProvisioned(Context context) {

		try {
			// Reads the API setting row whose primary key is 12. The result is true only when its
			// integer value is present and non-zero; a missing row, a null value or an
			// SQLException gives false, which is logged without a toast.
			CasApiSetting result = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class).queryForId(12);
			if (result == null || result.getIntValue() == null) {
				return false;
			}
			return result.getIntValue() != 0;
		} catch (SQLException e) {
			SLog.e(e);
			return false;
		}
	}

	/**
	 * Get all occupations.
	 * 
	 * @param context
	 * @return
	 */
	public static List<CacOccupation> getOccupation(Context context) {
		List<CacOccupation> list = new ArrayList<CacOccupation>();
		try {
			ClientDaoIfc<CacOccupation> dbTableDao = CASConf.getDbHelper().getClientDao(CacOccupation.class);

			QueryBuilder<CacOccupation, Integer> query = dbTableDao.queryBuilder();
			// Only occupations that are not soft-deleted, in ascending id order.
			query.where().isNull("deleted_at");
			query.orderBy("id", true);
			list.addAll(dbTableDao.query(query.prepare()));
		} catch (Exception e) {
			SLog.e(e);
			SmopaSimpleAlert.showToastActionFailed(context);
		}
		return list;
	}

	/**
	 * Get customer id by firstname, lastname and default phone number.
	 * 
	 * @param context
	 * @param firstName
	 * @param lastName
	 * @param defaultPhone
	 * @return
	 */
	public static Integer getCustomerIdBy(Context context, String firstName, String lastName, String defaultPhone) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			ClientDaoIfc<CacParty> dbTableDao = CASConf.getDbHelper().getClientDao(CacParty.class);

			// The inner JOIN means parties without a phone number can never match. Names are
			// compared with LIKE and no wildcards are added, so they must match in full apart from
			// any % or _ the caller passes. The number must be equal, be a default (isDefault<>0)
			// and not be deleted. With several matches, LIMIT 1 without ORDER BY returns any one
			// of them. The result is null when nothing matches or on failure.
			String query = "SELECT cac_party.id, cac_party.first_name, cac_party.last_name, cac_phonenumber.number " + "FROM cac_party "
					+ "JOIN cac_phonenumber ON cac_party.id = cac_phonenumber.party_id " + "WHERE "
					+ "cac_party.first_name LIKE ? AND cac_party.last_name LIKE ? AND cac_phonenumber.isDefault<>0 AND cac_phonenumber.number = ? AND cac_phonenumber.deleted_at IS NULL LIMIT 1";

			list.addAll(dbTableDao.queryRaw(query, new String[] { firstName, lastName, defaultPhone }).getResults());
			if (list.size() > 0 && list.get(0) != null) {
				return Integer.valueOf(list.get(0)[0]);
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return null;
	}

	/**
	 * Get all countries.
	 * 
	 * @param context
	 * @return
	 */
	public static List<String[]> getCountries(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			ClientDaoIfc<CacCountryTranslation> dbTableDao = CASConf.getDbHelper().getClientDao(CacCountryTranslation.class);

			// Only countries with a translation in the current language are listed, one row per
			// matching translation, as id and name sorted by name. The return inside the try and
			// the one after it hand back the same list.
			String query = "SELECT cac_country.id, cac_country_translation.name " + "FROM cac_country "
					+ "JOIN cac_country_translation ON cac_country.id = cac_country_translation.cac_country_id " + "WHERE cac_country_translation.lang LIKE ? "
					+ "ORDER BY cac_country_translation.name ASC";
			list.addAll(dbTableDao.queryRaw(query, new String[] { context.getString(R.string.language) }).getResults());
			return list;
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get all locations.
	 * 
	 * @param context
	 * @return
	 */
	public static List<String[]> getLocations(Context context) {
		ArrayList<String[]> list = new ArrayList<String[]>();
		try {
			ClientDaoIfc<CacLocation> dbTableDao = CASConf.getDbHelper().getClientDao(CacLocation.class);

			// All locations as id and name, sorted by name. Unlike getLocationList, there is no
			// DISTINCT, so repeated names appear more than once.
			String query = "SELECT cac_location.id, cac_location.name " + "FROM cac_location " + "ORDER BY cac_location.name ASC";
			list.addAll(dbTableDao.queryRaw(query, new String[] {}).getResults());
			return list;
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Get all phone numbers of a party.
	 * 
	 * @return
	 */
	public static List<CacPhonenumber> getPartyPhoneNumbers(Context context, int partyId) {
		ArrayList<CacPhonenumber> list = new ArrayList<CacPhonenumber>();
		try {
			ClientDaoIfc<CacPhonenumber> dbTableDao = CASConf.getDbHelper().getClientDao(CacPhonenumber.class);

			QueryBuilder<CacPhonenumber, Integer> queryBuilder = dbTableDao.queryBuilder();
			queryBuilder.where().eq("party_id", partyId).and().isNull("deleted_at");
			// Only numbers that are not soft-deleted are returned. Sorting isDefault in descending
			// order puts the default number first.
			list.addAll(dbTableDao.query(queryBuilder.orderBy("isDefault", false).prepare()));
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Update phone numbers.
	 * 
	 * @param itemOld
	 * @param itemNew
	 */
	public static void updatePhoneNumbers(Context context, CacPhonenumber itemOld, CacPhonenumber itemNew) {
		try {
			ClientDaoIfc<CacPhonenumber> dbTableDao = CASConf.getDbHelper().getClientDao(CacPhonenumber.class);
			// Two separate updates. If the first throws, the second is never attempted; if the
			// second fails, the first stays saved.
			dbTableDao.update(itemOld, UserManager.getUser());
			dbTableDao.update(itemNew, UserManager.getUser());
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Get all emailaddresses.
	 * 
	 * @return
	 */
	public static List<CacEmailaddress> getPartyEmailAddresses(Context context, int partyId) {
		ArrayList<CacEmailaddress> list = new ArrayList<CacEmailaddress>();
		try {
			ClientDaoIfc<CacEmailaddress> dbTableDao = CASConf.getDbHelper().getClientDao(CacEmailaddress.class);

			QueryBuilder<CacEmailaddress, Integer> queryBuilder = dbTableDao.queryBuilder();
			queryBuilder.where().eq("party_id", partyId).and().isNull("deleted_at");
			list.addAll(dbTableDao.query(queryBuilder.orderBy("isDefault", false).prepare()));
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}

	/**
	 * Update EmailAddresses.
	 * 
	 * @param itemOld
	 * @param itemNew
	 */
	public static void updateEmailAddresses(Context context, CacEmailaddress itemOld, CacEmailaddress itemNew) {
		try {
			ClientDaoIfc<CacEmailaddress> dbTableDao = CASConf.getDbHelper().getClientDao(CacEmailaddress.class);
			// Same two-step update as for phone numbers: a failure in the first skips the second.
			dbTableDao.update(itemOld, UserManager.getUser());
			dbTableDao.update(itemNew, UserManager.getUser());
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Save phonenumber changes for a party.
	 * 
	 * @param context
	 * @param partyItem
	 * @param items
	 * @param itemsToBeDeleted
	 */
	public static void savePhoneNumberChanges(Context context, CacParty partyItem, List<CacPhonenumber> items, ArrayList<CacPhonenumber> itemsToBeDeleted) {
		boolean isFirst = true;
		try {
			ClientDaoIfc<CacPhonenumber> dbTableDao = CASConf.getDbHelper().getClientDao(CacPhonenumber.class);

			// Update or add
			for (CacPhonenumber item : items) {
				// If not empty
				if (!TextUtils.isEmpty(item.getNumber())) {
					// Only the first non-empty number becomes the default. For example, items [new
					// empty, stored "123", new "456"] drop the empty one, update "123" as the
					// default and create "456" as a non-default.
					item.setIsDefault(isFirst);
					isFirst = false;
					// An item that already has a party is treated as stored and updated. One
					// without a party is new, so it is linked to partyItem and created.
					if (item.getParty() != null) {
						dbTableDao.update(item, UserManager.getUser());
					} else {
						item.setParty(partyItem);
						dbTableDao.create(item, UserManager.getUser());
					}
				}
				// Empty existing entries are deleted
				else {
					if (item.getParty() != null) {
						// Empty numbers that are already stored are appended to the caller's
						// itemsToBeDeleted list, so this call changes that list; empty new items
						// are simply dropped.
						itemsToBeDeleted.add(item);
					}
				}
			}

			// Delete
			for (CacPhonenumber item : itemsToBeDeleted) {
				// Deletion is soft: deletedAt is set to a ServerDate and the row is updated, and
				// getPartyPhoneNumbers then leaves it out through deleted_at IS NULL. Rows written
				// before a failure stay saved.
				item.setDeletedAt(new ServerDate());
				dbTableDao.update(item, UserManager.getUser());
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Save email address changes for a party.
	 * 
	 * @param context
	 * @param partyItem
	 * @param items
	 * @param itemsToBeDeleted
	 */
	public static void saveEmailAddressChanges(Context context, CacParty partyItem, List<CacEmailaddress> items, ArrayList<CacEmailaddress> itemsToBeDeleted) {
		boolean isFirst = true;
		try {
			ClientDaoIfc<CacEmailaddress> dbTableDao = CASConf.getDbHelper().getClientDao(CacEmailaddress.class);

			// Update or add
			for (CacEmailaddress item : items) {
				// If not empty
				if (!TextUtils.isEmpty(item.getEmail())) {
					// Same rules as for phone numbers: the first non-empty address is the default,
					// stored items are updated, new ones are linked to partyItem and created.
					item.setIsDefault(isFirst);
					isFirst = false;
					if (item.getParty() != null) {
						dbTableDao.update(item, UserManager.getUser());
					} else {
						item.setParty(partyItem);
						dbTableDao.create(item, UserManager.getUser());
					}
				}
				// Empty existing entries are deleted
				else {
					if (item.getParty() != null) {
						// Empty stored addresses are added to the caller's list and then
						// soft-deleted in the loop below.
						itemsToBeDeleted.add(item);
					}
				}
			}

			// Delete
			for (CacEmailaddress item : itemsToBeDeleted) {
				// Setting deletedAt and updating keeps the row, and getPartyEmailAddresses filters
				// it out by deleted_at IS NULL.
				item.setDeletedAt(new ServerDate());
				dbTableDao.update(item, UserManager.getUser());
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
	}

	/**
	 * Get all locations by name.
	 * 
	 * @param context
	 * @param dbTableDao
	 * @param locationName
	 * @return
	 */
	public static List<String> getLocationList(Context context, ClientDaoIfc<CacLocation> dbTableDao, String locationName) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// DISTINCT returns each location name once, matching locationName anywhere in the name
			// and sorted A to Z. Only column 0 of each raw row is kept, so the result is a plain
			// list of names.
			String query = "SELECT DISTINCT cac_location.name FROM cac_location WHERE cac_location.name LIKE ? ORDER BY cac_location.name ASC";
			List<String[]> queryList = dbTableDao.queryRaw(query, new String[] { "%" + locationName + "%" }).getResults();

			for (String[] item : queryList) {
				list.add(item[0]);
			}
		} catch (Exception e) {
			SmopaSimpleAlert.showToastActionFailed(context);
			SLog.e(e);
		}
		return list;
	}
}
