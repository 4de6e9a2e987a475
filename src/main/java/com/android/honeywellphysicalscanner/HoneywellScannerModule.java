/*
 * Bridges a hardware barcode reader to React Native JavaScript. startReader asynchronously obtains
 * an AidcManager, builds and configures a BarcodeReader, registers this module as its listener and
 * claims the reader; decode and stopDecode then switch aiming, illumination and decoding on or
 * off. Scan results arrive through the listener callbacks and are forwarded to JavaScript as
 * device events whose names are exported through getConstants. The manager and reader fields are
 * the shared state: every promise method checks or replaces them, and stopReader closes and clears
 * both, so decode after stopReader resolves false until startReader runs again.
 */
package com.android.honeywellphysicalscanner;

import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerUnavailableException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class HoneywellScannerModule extends ReactContextBaseJavaModule implements BarcodeReader.BarcodeListener {
    /**
     * Event names emitted to JavaScript; getConstants exports the same strings, so the JS side can
     * subscribe without hard-coding them.
     */
    private static final String BARCODE_READ_SUCCESS = "HoneywellBarcodeReadSuccess";
    private static final String BARCODE_READ_FAIL = "HoneywellBarcodeReadFail";
    private static BarcodeReader barcodeReader;

    /**
     * Assigned only inside the AidcManager creation callback and cleared by stopReader; while
     * reader is null, decode and stopDecode resolve false.
     */
    private AidcManager manager;
    private BarcodeReader reader;
    private ReactApplicationContext mReactContext;
    private static final boolean D = true;

    public HoneywellScannerModule(ReactApplicationContext reactContext){
        super(reactContext);

        this.mReactContext = reactContext;
    }

    /**
     * Events are dropped silently when no Catalyst instance is active, for example before the JS
     * bundle has loaded, so a scan at that moment never reaches JavaScript.
     */
    private void sendEvent(String eventName, @Nullable WritableMap params) {
        if(mReactContext.hasActiveCatalystInstance()) {
            Log.d("Scanner honyewell", "Sending event: "+eventName);
            mReactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeEvent) {
        Log.d("Scanner honyewell", "HONEYWELLSCANNER - Barcode scan read");

        // The success payload carries only the decoded text under the key "data"; the failure
        // event is sent with a null payload.
        WritableMap params = Arguments.createMap();
        params.putString("data", barcodeEvent.getBarcodeData());

        sendEvent(BARCODE_READ_SUCCESS, params);
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Log.d("Scanner honyewell", "HONEYWELLSCANNER - Barcode scan failed");

        sendEvent(BARCODE_READ_FAIL, null);
    }

    @ReactMethod
    public void decode(Promise p) {
        // Guards against decode before startReader has completed or after stopReader; the promise
        // resolves false rather than rejecting.
        if (reader == null) {
            Log.e("reader", "is null");
            p.resolve(false);
            return;
        }
        // Any exception from the three reader calls is reported as false, so the JS caller only
        // learns whether triggering succeeded.
        try {
            reader.aim(true);
            reader.light(true);
            reader.decode(true);
            p.resolve(true);
        } catch (Exception e) {
            p.resolve(false);
        }
    }
    @ReactMethod
    public void startReader(Promise p){
        // AidcManager.create returns before onCreated runs, so the promise is settled later from
        // the callback; decode calls made in between still see the previous reader or null.
        AidcManager.create(mReactContext, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                // A reader started before is closed, so that it gives the scanner up.
                if (reader != null) reader.close();
                if (manager != null) manager.close();
                manager = aidcManager;
                // createBarcodeReader may give null, in which case the promise resolves false and
                // reader stays null.
                reader = manager.createBarcodeReader();
                if (reader != null) {
                    reader.addBarcodeListener(HoneywellScannerModule.this);
                    try {
                        // hard-coded values are used for the scanner setting configuration.
                        Map<String, Object> properties = new HashMap<String, Object>();
                        properties.put("DEC_CODE128_ENABLED", false);
                        properties.put("DEC_GS1_128_ENABLED", false);
                        properties.put("DEC_QR_ENABLED", false);
                        properties.put("DEC_CODE39_ENABLED", false);
                        properties.put("DEC_DATAMATRIX_ENABLED", false);
                        properties.put("DEC_UPCA_ENABLE", true);
                        properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
                        properties.put("DEC_UPCE0_ENABLED", true);
                        properties.put("DEC_UPCE_CHECK_DIGIT_TRANSMIT", true);
                        properties.put("DEC_EAN8_ENABLED", true);
                        properties.put("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
                        properties.put("DEC_EAN13_ENABLED", true);
                        properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
                        properties.put("DEC_AZTEC_ENABLED", false);
                        properties.put("DEC_CODABAR_ENABLED", false);
                        properties.put("DEC_I25_ENABLED", false);
                        properties.put("DEC_PDF417_ENABLED", false);
                        properties.put("DEC_CODE39_MAX_LENGTH", 10);
                        properties.put("DEC_WINDOW_MODE", false);
                        properties.put("NTF_BAD_READ_ENABLED", false);
                        // Properties are applied before claim, so the reader is configured when it
                        // takes the scanner; if claim throws ScannerUnavailableException the
                        // promise resolves false while reader, manager and the listener stay in
                        // place.
                        reader.setProperties(properties);
                        reader.claim();
                        p.resolve(true);
                    } catch (ScannerUnavailableException e) {
                        p.resolve(false);
                        e.printStackTrace();
                    }
                } else p.resolve(false);
            }
        });
    }

    @ReactMethod
    public void stopReader(Promise p) {
        // Closing and clearing both fields is what makes later decode and stopDecode calls resolve
        // false; calling this with nothing open still resolves null.
        if (reader != null)
            reader.close();
        if (manager != null)
            manager.close();
        reader = null;
        manager = null;

        p.resolve(null);
    }

    @ReactMethod
    public void stopDecode(Promise p) {
        if (reader == null) {
            Log.e("reader", "is null");
            p.resolve(false);
            return;
        }
        try {
            // Mirrors decode, switching aiming, light and decoding off in the same order.
            reader.aim(false);
            reader.light(false);
            reader.decode(false);
            p.resolve(true);
        } catch (Exception e) {
            p.resolve(false);
        }
    }

    @Override
    public String getName() {
        return "AndroidHoneywellPhysicalScanner";
    }

    private boolean isCompatible(){
        // The brand is lower-cased before the substring test, so the capitalisation of Build.BRAND
        // does not matter.
        String brandName = Build.BRAND.toLowerCase();
        return brandName.contains("honeywell");
    }

    @Override
    @Nullable
    public Map<String, Object> getConstants() {
        // isCompatible is exported as a boolean constant next to the two event names, so
        // JavaScript can check support before calling startReader.
        final Map<String, Object> constants = new HashMap<>();

        constants.put("BARCODE_READ_SUCCESS", BARCODE_READ_SUCCESS);
        constants.put("BARCODE_READ_FAIL", BARCODE_READ_FAIL);

        constants.put("isCompatible", this.isCompatible());

        return constants;
    }
}
