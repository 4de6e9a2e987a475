// Stand-in for Brother's printer SDK: the way to a printer, here a Bluetooth address.
package com.brother.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;

public class Channel {
    final String address;
    final BluetoothAdapter adapter;

    private Channel(String address, BluetoothAdapter adapter) {
        this.address = address;
        this.adapter = adapter;
    }

    public static Channel newBluetoothChannel(String address, BluetoothAdapter adapter) {
        return new Channel(address, adapter);
    }
}
