/*
 * ORMLite entity for cac_country_translation, with one country name per lang value. The country is
 * a foreign field, so only its id is stored in cac_country_id, and getCacCountry returns an object
 * with just that id set unless it is refreshed.
 */
package com.zaldedor.cas.orm.entity.versioned;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaldedor.cas.orm.entity.ServerEntity;

/** Name of a country in one language. */
@DatabaseTable(tableName = "cac_country_translation")
public class CacCountryTranslation extends ServerEntity {

	@DatabaseField(columnName = "cac_country_id", foreign = true)
	private CacCountry cacCountry;

	@DatabaseField(columnName = "name")
	private String name;

	@DatabaseField(columnName = "lang")
	private String lang;

	public CacCountry getCacCountry() {
		return cacCountry;
	}

	public void setCacCountry(CacCountry cacCountry) {
		this.cacCountry = cacCountry;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
