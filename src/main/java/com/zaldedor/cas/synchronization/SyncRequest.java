package com.zaldedor.cas.synchronization;

import com.zaldedor.cas.orm.entity.core.CasUser;

/**
 * The device's credentials that a sync run sends.
 */
public class SyncRequest {

	private String deviceSerialNumber;
	private String deviceId;
	private String devicePin;

	/** The user and the sync type are not needed by this implementation. */
	public SyncRequest(CasUser user, int syncType) {
	}

	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDevicePin() {
		return devicePin;
	}

	public void setDevicePin(String devicePin) {
		this.devicePin = devicePin;
	}
}
