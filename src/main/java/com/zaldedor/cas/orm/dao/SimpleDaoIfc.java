package com.zaldedor.cas.orm.dao;

import com.j256.ormlite.dao.Dao;

/** Plain DAO of an entity with an Integer id. */
public interface SimpleDaoIfc<T> extends Dao<T, Integer> {
}
