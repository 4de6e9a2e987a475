/*
 * Connects to a printer over USB by scanning the attached devices for the first interface with a
 * bulk OUT endpoint. That interface is claimed and its connection kept for writes, which are sent
 * as bulk transfers. If the interface also has a bulk IN endpoint, a thread queues requests on it
 * and passes each non-empty result to portRead while the state stays connected. disconnect closes
 * the request, releases the interface and closes the connection.
 */
package com.bixolon.commonlib.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The first attached USB device with a bulk OUT endpoint: its interface is claimed, writes go to that endpoint and
 * the interface's bulk IN endpoint, if any, is read. The address and port of connect are not used.
 */
public class USBService extends ConnectivityManager {
    /**
     * Each packet's bulk transfer waits at most 5 s.
     */
    private static final int TRANSFER_TIMEOUT = 5000;

    private final Context mContext;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;
    private UsbRequest request;

    public USBService(Context context) {
        mContext = context;
    }

    @Override
    public int connect(String address, int port, int timeout, boolean reserved) {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) return ERROR;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                UsbEndpoint out = bulkEndpoint(candidate, UsbConstants.USB_DIR_OUT);
                if (out == null) continue;
                // If opening or claiming fails, the search ends with ERROR; other devices are not
                // tried.
                UsbDeviceConnection opened = usbManager.openDevice(device);
                // Passing true lets Android detach any kernel driver holding the interface before
                // claiming it.
                if (opened == null || !opened.claimInterface(candidate, true)) {
                    LogService.LogE(2, TAG, "connect: can't open " + device.getDeviceName());
                    // A connection that opened but could not claim the interface is closed here,
                    // so the device is not left open.
                    if (opened != null) opened.close();
                    return ERROR;
                }
                connection = opened;
                usbInterface = candidate;
                endpointOut = out;
                state = STATE_CONNECTED;
                // Reading is optional: an interface with no bulk IN endpoint still counts as
                // connected.
                UsbEndpoint in = bulkEndpoint(candidate, UsbConstants.USB_DIR_IN);
                if (in != null) startReading(in);
                return SUCCESS;
            }
        }
        LogService.LogE(2, TAG, "connect: no USB printer attached");
        return ERROR;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    private void startReading(UsbEndpoint in) {
        request = new UsbRequest();
        // If the request cannot be bound to the endpoint, no reader runs, but the connection stays
        // up for writes.
        if (!request.initialize(connection, in)) return;
        final UsbRequest reading = request;
        // Reads at most one endpoint packet per request, using 512 bytes when the endpoint reports
        // no size.
        final int size = in.getMaxPacketSize() > 0 ? in.getMaxPacketSize() : 512;
        new Thread(TAG + " reader") {
            @Override
            public void run() {
                while (state == STATE_CONNECTED) {
                    ByteBuffer buffer = ByteBuffer.allocate(size);
                    // requestWait blocks until some request on the connection completes; a failed
                    // queue, a closed connection or another request's result ends the loop.
                    if (!reading.queue(buffer) || connection == null || connection.requestWait() != reading) break;
                    // The buffer's position counts the bytes received, so an empty transfer is
                    // skipped.
                    if (buffer.position() > 0) portRead(Arrays.copyOf(buffer.array(), buffer.position()));
                }
            }
        }.start();
    }

    @Override
    public void disconnect() {
        state = STATE_NONE;
        if (request != null) request.close();
        if (connection != null) {
            // The claimed interface is released before the connection closes, so a later connect
            // can claim it again.
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        request = null;
        connection = null;
    }

    @Override
    protected void writePacket(byte[] packet) throws IOException {
        // Only a negative result is treated as failure and turned into an IOException for the
        // inherited write.
        if (connection.bulkTransfer(endpointOut, packet, packet.length, TRANSFER_TIMEOUT) < 0) {
            throw new IOException("bulk transfer failed");
        }
    }
}
