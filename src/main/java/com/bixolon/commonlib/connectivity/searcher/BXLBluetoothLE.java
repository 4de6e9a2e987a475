package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

public final class BXLBluetoothLE {
	static Set<BluetoothDevice> searchedDevices;

	/**
	 * Keeps the devices the last LE search found.
	 */
	public static void setSearchedDevices(Set<BluetoothDevice> devices) {
		// The set itself is kept, not a copy, so later changes to it show here.
		searchedDevices = devices;
	}
}
