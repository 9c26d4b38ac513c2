package com.zaldedor.cas.orm.entity.virtual;

/** A software version the server offers (not a table). */
public class SoftwareVersion {

	private String version;
	private String url;
	/** Epoch ms after which the upgrade is required, or null. */
	private Long expirationDate;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Long getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
