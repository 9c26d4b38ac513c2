/*
 * Builds a SoftwareVersion straight from the version, url and expiration fields of a server row,
 * overriding the inherited map so no database row is read or written.
 */
package com.zaldedor.cas.synchronization.mapper;

import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.virtual.SoftwareVersion;

import org.json.JSONObject;

/**
 * Maps the server's software versions ({"version", "url", "expiration"}); they are not stored.
 */
public class SoftwareVersionMapper extends EntityMapper<SoftwareVersion> {

	public SoftwareVersionMapper(DatabaseHelper helper) {
		super(helper, SoftwareVersion.class);
	}

	@Override
	public SoftwareVersion map(JSONObject row) throws Exception {
		SoftwareVersion version = new SoftwareVersion();
		version.setVersion(row.getString("version"));
		version.setUrl(row.getString("url"));
		// A missing or JSON-null expiration gives a null date instead of an exception.
		version.setExpirationDate(row.isNull("expiration") ? null : Long.valueOf(row.getLong("expiration")));
		return version;
	}
}
