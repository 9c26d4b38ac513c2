package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SimpleDao<T> extends BaseDaoImpl<T, Integer> implements SimpleDaoIfc<T> {

	public SimpleDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
}
