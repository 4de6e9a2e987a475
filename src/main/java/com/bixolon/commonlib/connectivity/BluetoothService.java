/*
 * Opens an RFCOMM socket to a Bluetooth address and hands its streams to the shared connection
 * code, which marks the connection connected and starts the reader thread.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.util.UUID;

/**
 * A printer on an RFCOMM serial port socket; the port and timeout of connect are not used.
 */
public class BluetoothService extends ConnectivityManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean reserved) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter or a malformed address, connect fails before any socket is
        // made.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return ERROR;
        try {
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            // Blocks until the link is up or throws; a missing Bluetooth permission surfaces as
            // SecurityException and also answers ERROR.
            socket.connect();
            opened(socket, socket.getInputStream(), socket.getOutputStream());
            return SUCCESS;
        } catch (IOException | SecurityException e) {
            LogService.LogE(2, TAG, "connect: " + e);
            return ERROR;
        }
    }
}
