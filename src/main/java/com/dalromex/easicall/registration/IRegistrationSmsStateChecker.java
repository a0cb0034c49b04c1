package com.dalromex.easicall.registration;

/**
 * Gets the delivery state of the registration SMS sent to the device with the given udid.
 */
public interface IRegistrationSmsStateChecker {
	public void onSmsState(String udid, RegistrationSmsStateChecker.RegistrationSmsState state);
}
