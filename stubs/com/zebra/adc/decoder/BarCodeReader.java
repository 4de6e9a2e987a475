// Stand-in for the Zebra decoder SDK's BarCodeReader: it plays the scanner device. A barcode that the example or a
// test presents while a decode runs reaches the decode callback on the main thread; nothing is read otherwise.
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class BarCodeReader {
    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface ErrorCallback {
        void onError(int error, BarCodeReader reader);
    }

    /** The reader the device has open, if any: the device has one, and opening it again takes it over. */
    private static BarCodeReader opened;

    private final Map<Integer, Integer> parameters = new HashMap<>();
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private boolean decoding;

    private BarCodeReader() {
    }

    public static synchronized BarCodeReader open(int cameraId, Context context) {
        opened = new BarCodeReader();
        return opened;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /**
     * This stub never calls the error callback, and never calls onEvent, unlike the real reader,
     * which reports scanner errors.
     */
    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    /**
     * Always returns 0 and changes no decoding in this stub, unlike the real reader, which applies
     * the parameter.
     */
    public int setParameter(int parameter, int value) {
        parameters.put(parameter, value);
        return 0;
    }

    public synchronized void startDecode() {
        if (opened != this) {
            throw new RuntimeException("the reader is released");
        }
        decoding = true;
    }

    public synchronized void stopDecode() {
        decoding = false;
    }

    public void release() {
        synchronized (BarCodeReader.class) {
            stopDecode();
            if (opened == this) opened = null;
        }
    }

    /**
     * Puts a barcode in front of the device: while a decode runs, the reader delivers it once, on the main thread.
     * Answers whether a decode was running to take it.
     */
    public static synchronized boolean present(final int symbology, final byte[] data) {
        final BarCodeReader reader = opened;
        if (reader == null || !reader.decoding || reader.decodeCallback == null) {
            return false;
        }
        reader.decoding = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                reader.decodeCallback.onDecodeComplete(symbology, data.length, data, reader);
            }
        });
        return true;
    }
}
