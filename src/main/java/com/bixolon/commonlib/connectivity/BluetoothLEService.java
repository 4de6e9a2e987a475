/*
 * Connects to a printer over Bluetooth LE, keeping the GATT callback and the writer in step
 * through shared fields. connect opens GATT and blocks on a latch until the callback counts it
 * down after service discovery or a disconnect; only a discovery that finds a writable
 * characteristic sets the connected state. A one-permit semaphore allows a single outstanding GATT
 * write: writePacket takes it and the write-complete callbacks give it back. The descriptor write
 * that enables notifications uses the same permit. Notified values go to portRead.
 */
package com.bixolon.commonlib.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A printer over a GATT connection: writes go in packets to its first writable characteristic, one at a time, and
 * its first notifying characteristic is read. connect waits for the services within the timeout in milliseconds
 * (10 s when 0); its port is not used.
 */
public class BluetoothLEService extends ConnectivityManager {
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * The inherited write splits data into 20-byte packets, so 45 bytes go out as 20, 20 and 5,
     * each waiting for the previous write's callback.
     */
    private static final int PACKET_SIZE = 20;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * Shared with the notification descriptor write, so the first data packet may wait until that
     * write completes.
     */
    private final Semaphore writing = new Semaphore(1);
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Each connect makes a new latch, and the first callback to count it down releases connect.
     */
    private CountDownLatch ready;

    public BluetoothLEService(Context context) {
        mContext = context;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected link is not yet usable, so the state stays unchanged until services
                // are found.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = STATE_NONE;
                // Wakes connect early, so a dropped link answers ERROR without waiting out the
                // whole timeout.
                ready.countDown();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    // Only the first characteristic with either write property is kept; later ones
                    // are passed over.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = characteristic;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        gatt.setCharacteristicNotification(characteristic, true);
                        // the printer notifies once its client configuration descriptor says so
                        BluetoothGattDescriptor config = characteristic.getDescriptor(CLIENT_CONFIG);
                        // tryAcquire never blocks the callback thread; while the permit is taken,
                        // this characteristic's descriptor is not written.
                        if (config != null && writing.tryAcquire()) {
                            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // A write that cannot start never gets a callback, so the permit is
                            // returned here.
                            if (!gatt.writeDescriptor(config)) writing.release();
                        }
                    }
                }
            }
            // With no writable characteristic the state stays none, and connect then fails once
            // the latch opens.
            if (writeCharacteristic != null) state = STATE_CONNECTED;
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writing.release();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            writing.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            portRead(characteristic.getValue());
        }
    };

    @Override
    public int connect(String address, int port, int timeout, boolean reserved) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) return ERROR;
        ready = new CountDownLatch(1);
        setMaxPacketSize(PACKET_SIZE);
        try {
            gatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, callback);
            // The await result is not checked; the state decides the outcome after a wake-up or a
            // timeout.
            ready.await(timeout > 0 ? timeout : DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | SecurityException e) {
            LogService.LogE(2, TAG, "connect: " + e);
        }
        if (state == STATE_CONNECTED) return SUCCESS;
        // Closes the half-open GATT client after a timeout, an interruption or a missing write
        // characteristic.
        disconnect();
        return ERROR;
    }

    @Override
    public void disconnect() {
        state = STATE_NONE;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        gatt = null;
    }

    @Override
    protected void writePacket(byte[] packet) throws IOException {
        try {
            // Waits up to 10 s for the previous write's callback to free the permit.
            if (!writing.tryAcquire(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)) throw new IOException("write timed out");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        writeCharacteristic.setValue(packet);
        // A rejected write never calls onCharacteristicWrite, so the permit is released here so
        // later writes do not stall.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            writing.release();
            throw new IOException("characteristic write failed");
        }
    }
}
