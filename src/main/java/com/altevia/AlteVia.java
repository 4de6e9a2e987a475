/*
 * Exposes a hardware barcode scanner to React Native JavaScript as the native module
 * "AndroidAthesiPhysicalScanner". loadScanner binds ScannerSpaService, and the connection callback
 * stores the service and hands it the React context it needs to emit barcode events.
 * launchScanner, stopScanner and lockScanner forward to that stored service and resolve false
 * while it is unbound, so loadScanner must resolve first; unlockScanner resolves true either way.
 * getOldUrl reads a saved string from the default shared preferences.
 */
package com.altevia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class AlteVia extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    public SoundPool soundPool;

    /**
     * Shared by every bridge method; set only in onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private ScannerSpaService spaScannerService;

    public AlteVia(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under NativeModules.AndroidAthesiPhysicalScanner.
        return "AndroidAthesiPhysicalScanner";
    }

    @ReactMethod
    public void loadScanner(final Promise promise) {
        // The bind completes asynchronously, and the connection callback resolves the promise, so
        // callers get true once the service is bound. A bound service is kept rather than bound again.
        if (spaScannerService != null) {
            promise.resolve(true);
            return;
        }
        bindScannerService(promise);
    }

    @ReactMethod
    public void launchScanner(final Promise promise) {
        // spaScannerService is null until onServiceConnected runs: before that, this and the
        // other calls below resolve false.
        if (spaScannerService == null) {
            promise.resolve(false);
            return;
        }
        spaScannerService.launchScanner(reactContext);
        promise.resolve(true);
    }

    @ReactMethod
    public void stopScanner(final Promise promise) {
        if (spaScannerService == null) {
            promise.resolve(false);
            return;
        }
        spaScannerService.stopDecode();
        promise.resolve(true);
    }

    @ReactMethod
    public void lockScanner(final Promise promise) {
        if (spaScannerService == null) {
            promise.resolve(false);
            return;
        }
        spaScannerService.lock();
        promise.resolve(true);
    }

    @ReactMethod
    public void unlockScanner(final Promise promise) {
        // An unbound service has nothing to unlock.
        if (spaScannerService != null) {
            spaScannerService.unlock();
        }
        promise.resolve(true);
    }

    /**
     * The promise is settled only by onServiceConnected, so it stays pending until the system
     * connects the service; BIND_AUTO_CREATE creates the service if it is not running.
     */
    public void bindScannerService(final Promise promise) {
        Intent intent = new Intent(reactContext, ScannerSpaService.class);
        reactContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ScannerSpaService.MyBinder binder = (ScannerSpaService.MyBinder) service;
                spaScannerService = binder.getService();
                // The service emits barcode events through this context, so it is set before the
                // promise resolves and JavaScript acts on the result.
                spaScannerService.mReactContext = reactContext;
                promise.resolve(true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the service process dies, so later calls resolve false until
                // loadScanner binds again.
                spaScannerService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    @ReactMethod
    public void getOldUrl(Callback callback) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getReactApplicationContext());
        // The key is read as spelled here; when it is absent the callback receives null.
        String oldurl = prefs.getString("serverl_url", null);
        callback.invoke(oldurl);
    }
}
