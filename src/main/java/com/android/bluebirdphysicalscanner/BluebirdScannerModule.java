/*
 * Bridges a Bluebird device's built-in barcode scanner to React Native through broadcast intents.
 * The four promise methods each send one BARCODE_* action and resolve null at once, without
 * waiting for the scanner. Replies return through a BroadcastReceiver registered in the
 * constructor: decoded data becomes a BluebirdBarcodeReadSuccess event with a data string, and
 * failed requests become BluebirdBarcodeReadFail with no payload.
 */
package com.android.bluebirdphysicalscanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class BluebirdScannerModule extends ReactContextBaseJavaModule {
    private static final String BARCODE_READ_SUCCESS = "BluebirdBarcodeReadSuccess";
    private static final String BARCODE_READ_FAIL = "BluebirdBarcodeReadFail";

    private ReactApplicationContext mReactContext;

    public BluebirdScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        registerReceiver();
    }

    @Override
    public String getName() {
        return "AndroidBluebirdPhysicalScanner";
    }

    /**
     * Events arriving while no React instance is active are dropped, not queued.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if(mReactContext.hasActiveCatalystInstance()) {
            Log.e("send event then", "barcode ");
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    /**
     * Trigger on uses EXTRA_INT_DATA2 1 and stopDecode sends the same action with 0;
     * EXTRA_INT_DATA3 differs per request: 100 open, 200 close, 400 on, 500 off.
     */
    @ReactMethod
    public void decode(Promise promise) {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER");
        intent.putExtra("EXTRA_INT_DATA2", 1);
        intent.putExtra("EXTRA_INT_DATA3", 400);
        mReactContext.sendBroadcast(intent);
        // The scan result arrives later as an event, never through this promise.
        promise.resolve(null);
    }

    @ReactMethod
    public void startReader(Promise promise) {
        Intent boot = new Intent();
        boot.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
        boot.putExtra("EXTRA_INT_DATA3", 100);
        mReactContext.sendBroadcast(boot);
        promise.resolve(null);
    }

    @ReactMethod
    public void stopReader(Promise promise) {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE");
        intent.putExtra("EXTRA_INT_DATA3", 200);
        mReactContext.sendBroadcast(intent);
        promise.resolve(null);
    }

    @ReactMethod
    public void stopDecode(Promise promise) {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_SET_TRIGGER");
        intent.putExtra("EXTRA_INT_DATA2", 0);
        intent.putExtra("EXTRA_INT_DATA3", 500);
        mReactContext.sendBroadcast(intent);
        promise.resolve(null);
    }

    /**
     * Registration happens at construction, so callbacks can reach JavaScript before startReader
     * is called.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
        filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS");
        filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED");


        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")) {
                    // A decode broadcast without this extra emits nothing.
                    if (intent.hasExtra("EXTRA_BARCODE_DECODING_DATA")) {

                        // Bytes decode with the platform default charset and are trimmed, so
                        // "5901234123457\n" is emitted as "5901234123457".
                        String message = new String(intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA")).trim();
                        WritableMap params = Arguments.createMap();
                        Log.e("barcode", "barcode"+" "+message);
                        params.putString("data", message);
                        sendEvent(BARCODE_READ_SUCCESS, params);
                    }

                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS")) {

                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED")) {
                    // Listeners get null params, with no detail about the failure.
                    sendEvent(BARCODE_READ_FAIL, null);
                }
            }
        };

        this.mReactContext.registerReceiver(mReceiver, filter);
    }
}
