/*
 * ORMLite DAO for ServerEntity rows with Integer ids: create and update with an actor first set
 * changed and changedBy, then run the inherited ORMLite call and return its row count.
 */
package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.sql.SQLException;

public class ClientDao<T extends ServerEntity> extends BaseDaoImpl<T, Integer> implements ClientDaoIfc<T> {

	public ClientDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}

	@Override
	public int create(T item, CasUser actor) throws SQLException {
		markChanged(item, actor);
		return create(item);
	}

	@Override
	public int update(T item, CasUser actor) throws SQLException {
		markChanged(item, actor);
		return update(item);
	}

	@Override
	public T get(int id) throws SQLException {
		return queryForId(id);
	}

	private static void markChanged(ServerEntity item, CasUser actor) {
		item.setChanged(true);
		// A null actor writes null into changedBy, which clears any earlier editor's id instead of
		// keeping it.
		item.setChangedBy(actor == null ? null : actor.getId());
	}
}
