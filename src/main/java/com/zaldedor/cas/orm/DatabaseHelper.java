/*
 * Opens the app's SQLite file through ORMLite and, on a first open, creates every table in TABLES,
 * then inserts the fixed CasApiSetting rows and the admin user. DAOs are built lazily and cached
 * per entity class in two maps, one for plain tables and one for ServerEntity tables. Both getters
 * lock the helper; the simple getter hides SQLException, while the client getter passes it on.
 */
package com.zaldedor.cas.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.orm.dao.ClientDao;
import com.zaldedor.cas.orm.dao.ClientDaoIfc;
import com.zaldedor.cas.orm.dao.SimpleDao;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacInternalSystemMessageToUser;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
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

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's database (CASConf.getDatabaseFile()): creates and seeds the tables on first open and
 * hands out one DAO per entity class.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * The framework compares this with the version stored in an existing file and calls onUpgrade
	 * only when this one is higher.
	 */
	public static final int DATABASE_VERSION = 1;

	/** Every table entity, in creation order. */
	public static final Class<?>[] TABLES = { CasApiSetting.class, CasUser.class, CasStatus.class,
			CasStatusTranslation.class, CacParty.class, CacCountry.class, CacCountryTranslation.class,
			CacPhonenumber.class, CacEmailaddress.class, CacLocation.class, CacOccupation.class,
			CasDevicetemplates.class, CacSystemMessage.class, CacInternalSystemMessageToUser.class,
			CacMessage.class, CacInternalMessageToUser.class, CacUserMessage.class };

	/** Seeded CasApiSetting rows {id, value}: device id, blacklisted, provisioned, device PIN, lock, upgrade expiration, update available. */
	private static final String[][] SETTINGS = { { "2", "0" }, { "3", "false" }, { "12", "0" }, { "17", null },
			{ "20", "false" }, { "32", null }, { "33", "false" } };

	/**
	 * Each cache lives as long as this helper; after CASConf.releaseDatabaseHelper, a new helper
	 * starts with empty maps and builds fresh DAOs.
	 */
	private final Map<Class<?>, SimpleDaoIfc<?>> simpleDaos = new HashMap<Class<?>, SimpleDaoIfc<?>>();
	private final Map<Class<?>, ClientDaoIfc<?>> clientDaos = new HashMap<Class<?>, ClientDaoIfc<?>>();

	public DatabaseHelper(Context context) {
		// CASConf's app context must already be set, since getDatabaseFile calls a method on it.
		super(context, CASConf.getDatabaseFile().getAbsolutePath(), null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTable(cs, table);
			}
			SimpleDaoIfc<CasApiSetting> settingDao = getSimpleDao(CasApiSetting.class);
			// Each row yields one setting whose id is parsed from the first cell; a null second
			// cell, as for ids 17 and 32, stores a setting with no value. A non-numeric id would
			// throw NumberFormatException, which the SQLException catch does not take.
			for (String[] row : SETTINGS) {
				CasApiSetting setting = new CasApiSetting();
				setting.setId(Integer.valueOf(row[0]));
				setting.setValue(row[1]);
				settingDao.create(setting);
			}
			// The admin's PIN and token are set by provisioning
			CasUser admin = new CasUser();
			admin.setId(CasUser.ID_ADMIN_USER);
			admin.setUsername("admin");
			admin.setFirstName("Admin");
			admin.setIsAdmin(true);
			admin.setIsVisible(true);
			getSimpleDao(CasUser.class).create(admin);
		} catch (SQLException e) {
			// The framework runs onCreate in a transaction, so this unchecked exception rolls back
			// the tables and rows already made, and the open fails.
			throw new IllegalStateException("Cannot create the database", e);
		}
	}

	/** Never called: the schema has one version. */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {
	}

	/** DAO of a table without audit; throws no checked exception. */
	@SuppressWarnings("unchecked")
	public synchronized <T> SimpleDaoIfc<T> getSimpleDao(Class<T> clazz) {
		// The cast holds because each map entry is stored under the class its DAO was built for.
		SimpleDaoIfc<T> dao = (SimpleDaoIfc<T>) simpleDaos.get(clazz);
		if (dao == null) {
			try {
				dao = new SimpleDao<T>(getConnectionSource(), clazz);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			// Only a DAO built without error is cached, so a failure is retried on the next call.
			simpleDaos.put(clazz, dao);
		}
		return dao;
	}

	/** DAO whose create/update with an actor mark the row for upload. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends ServerEntity> ClientDaoIfc<T> getClientDao(Class<T> clazz) throws SQLException {
		// Unlike getSimpleDao, a SQLException from building the DAO reaches the caller, as in
		// CustomerInfoActivity.loadData.
		ClientDaoIfc<T> dao = (ClientDaoIfc<T>) clientDaos.get(clazz);
		if (dao == null) {
			dao = new ClientDao<T>(getConnectionSource(), clazz);
			clientDaos.put(clazz, dao);
		}
		return dao;
	}
}
