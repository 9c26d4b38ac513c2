package com.zaldedor.cas.orm.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;

import java.sql.SQLException;

public class DbAccess {

	/** The row of this entity class with this id, or null. */
	public static Object getEntity(Class<?> entityClass, int id) throws TechnicalException {
		try {
			return CASConf.getDbHelper().getSimpleDao(entityClass).queryForId(id);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}

	/** Stores the value of the CasApiSetting with this id, creating the row when it is missing. */
	public static void setSetting(int id, String value) throws TechnicalException {
		try {
			SimpleDaoIfc<CasApiSetting> dao = CASConf.getDbHelper().getSimpleDao(CasApiSetting.class);
			CasApiSetting setting = dao.queryForId(id);
			if (setting == null) {
				setting = new CasApiSetting();
				setting.setId(id);
			}
			setting.setValue(value);
			dao.createOrUpdate(setting);
		} catch (SQLException e) {
			throw new TechnicalException(e);
		}
	}
}
