package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.Dao;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CasUser;

import java.sql.SQLException;

/** DAO of an entity the sync uploads: changes made by a user are marked as changed. */
public interface ClientDaoIfc<T extends ServerEntity> extends Dao<T, Integer> {

	/** Marks the item changed by the actor (may be null), then creates it. */
	int create(T item, CasUser actor) throws SQLException;

	/** Marks the item changed by the actor (may be null), then updates it. */
	int update(T item, CasUser actor) throws SQLException;

	/** The row with this id, or null. */
	T get(int id) throws SQLException;
}
