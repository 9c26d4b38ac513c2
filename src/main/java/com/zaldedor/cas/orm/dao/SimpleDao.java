package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class SimpleDao<T> extends BaseDaoImpl<T, Integer> implements SimpleDaoIfc<T> {

	public SimpleDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	/**
	 * The first row only. ORMLite's Android statement would append a second LIMIT to a query that
	 * has its own limit(), which SQLite refuses.
	 */
	@Override
	public T queryForFirst(PreparedQuery<T> query) throws SQLException {
		CloseableIterator<T> rows = iterator(query);
		try {
			return rows.hasNext() ? rows.next() : null;
		} finally {
			rows.closeQuietly();
		}
	}
}
