package com.zaldedor.cas.orm.utils;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.exception.TechnicalException;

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
}
