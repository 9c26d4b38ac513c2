package com.zaldedor.cas.utils.update;

import java.io.File;

/**
 * A downloaded and verified update package: its version, file and SHA-1 checksum (hex).
 */
public class UpdateMetaInfo {

	private final String version;
	private final File file;
	private final String checksum;

	UpdateMetaInfo(String version, File file, String checksum) {
		this.version = version;
		this.file = file;
		this.checksum = checksum;
	}

	public String getVersion() {
		return version;
	}

	File getFile() {
		return file;
	}

	String getChecksum() {
		return checksum;
	}
}
