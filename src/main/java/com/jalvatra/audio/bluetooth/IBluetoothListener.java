package com.jalvatra.audio.bluetooth;

/**
 * Hears the Bluetooth headset's audio link come and go.
 */
public interface IBluetoothListener {
	void onBluetoothConnected(boolean connected);
}
