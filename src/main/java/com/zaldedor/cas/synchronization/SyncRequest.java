package com.zaldedor.cas.synchronization;

import com.zaldedor.cas.orm.entity.core.CasUser;

/**
 * Who asks for a sync run: the user, the sync type and the device's credentials.
 */
public class SyncRequest {

	private final CasUser user;
	private final int syncType;
	private String deviceSerialNumber;
	private String deviceId;
	private String devicePin;

	public SyncRequest(CasUser user, int syncType) {
		this.user = user;
		this.syncType = syncType;
	}

	public CasUser getUser() {
		return user;
	}

	public int getSyncType() {
		return syncType;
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
