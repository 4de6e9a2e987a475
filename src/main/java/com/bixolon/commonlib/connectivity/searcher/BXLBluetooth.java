package com.bixolon.commonlib.connectivity.searcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Collections;
import java.util.Set;

public final class BXLBluetooth {
	/**
	 * The devices paired with the default adapter; none when the device has no Bluetooth.
	 */
	public static Set<BluetoothDevice> getPairedDevices() {
		// No adapter means the device has no Bluetooth; the empty set answered is immutable.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return Collections.emptySet();
		}
		return adapter.getBondedDevices();
	}
}
