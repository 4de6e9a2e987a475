// Stand-in for Honeywell's AIDC SDK: the connection to the device's scanner service. create answers on the main
// thread, as the service connection does, and the device has one reader.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {
    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private BarcodeReader reader;
    private boolean closed;

    private AidcManager() {
    }

    public static void create(Context context, final CreatedCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public BarcodeReader createBarcodeReader() {
        if (closed) return null;
        reader = new BarcodeReader();
        return reader;
    }

    public void close() {
        closed = true;
        if (reader != null) reader.close();
    }
}
