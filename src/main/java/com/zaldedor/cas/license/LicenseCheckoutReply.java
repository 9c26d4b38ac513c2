package com.zaldedor.cas.license;

/**
 * Result of {@link LicenseUtils#isLicenceValid}: state 0 is valid, 1..3 are the warning levels
 * (green, yellow, red) of a licence that expires in {@link #getNumberOfDays()} days.
 */
public class LicenseCheckoutReply {

	private final int state;
	private final int numberOfDays;

	LicenseCheckoutReply(int state, int numberOfDays) {
		this.state = state;
		this.numberOfDays = numberOfDays;
	}

	public int getState() {
		return state;
	}

	public int getNumberOfDays() {
		return numberOfDays;
	}
}
