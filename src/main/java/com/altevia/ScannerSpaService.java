/*
 * Runs the device's barcode decoder as a bound Android service and reports each read to JavaScript
 * as an "AthesiBarcodeReadSuccess" event with a "data" string. Binding registers receivers for
 * trigger-button broadcasts; a press starts a decode plus a timer that stops it after 3 seconds.
 * launchScanner opens and configures the reader and starts decoding, and doDecode repeats that
 * when the reader has been released. onDecodeComplete turns the bytes into text, releases the
 * reader and emits the event, while the lock flag blocks new decodes.
 */
package com.altevia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zebra.adc.decoder.BarCodeReader;

import javax.annotation.Nullable;

public class ScannerSpaService extends Service implements BarCodeReader.DecodeCallback, BarCodeReader.ErrorCallback {
    static final int STATE_IDLE = 0;
    static final int STATE_DECODE = 1;
    static final int STATE_HANDSFREE = 2;
    static final int STATE_SNAPSHOT = 4;
    static final String PROVIDER_NAME = "com.oem.startup.ScannerParaProvider";
    static final String URL = "content://" + PROVIDER_NAME + "/settings";
    private boolean alreadyRegistered;
    private final IBinder mBinder = new MyBinder();
    public ReactApplicationContext mReactContext;

    static {
        System.loadLibrary("IAL");
        System.loadLibrary("SDL");
        System.loadLibrary("barcodereader44");
    }

    public class MyBinder extends Binder {
        public ScannerSpaService getService() {
            return ScannerSpaService.this;
        }
    }

    private int decodes = 0;
    /**
     * While true, trigger presses and doDecode start nothing; set by lock() from JavaScript and
     * for the span of each decode result.
     */
    private Boolean lock = false;
    /**
     * Null until initializeScanner opens the reader and again after every stopDecode, which
     * releases it.
     */
    public BarCodeReader bcr = null;
    public int alertId;
    public static int decCount;
    public String decodeDataString;
    public String decodeStatString;
    /**
     * True from the start of a decode until stopDecode; it is set before startDecode, so a start
     * that throws still leaves it true until stopDecode runs.
     */
    private Boolean isScanning = false;
    public int trigMode = STATE_IDLE;
    public SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 5);
    public int motionEvents = 0;
    public int modechgEvents = 0;
    public boolean bTriggerDown = false;

    IntentFilter intentFilter = new IntentFilter("TRIGGERBUTTON_DOWN");
    IntentFilter intentFilter2 = new IntentFilter("TRIGGERBUTTON_UP");
    public ScannerTriggerDownBroadcastReceiver intentTriggerDownReciver = new ScannerTriggerDownBroadcastReceiver();
    public ScannerTriggerUpBroadcastReceiver intentTriggerUpReciver = new ScannerTriggerUpBroadcastReceiver();
    private java.util.Timer timer;

    private class ScannerTriggerDownBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!lock && !isScanning) {
                doDecode();
                // Stop the scan if nothing was read within 3 seconds; the previous press's timer
                // is cancelled, so it cannot stop this scan early.
                if (timer != null) timer.cancel();
                timer = new java.util.Timer();
                timer.schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                if (isScanning)
                                    stopDecode();
                            }
                        },
                        3000
                );
            }
        }
    }

    /**
     * Registered with the down receiver but empty, so releasing the trigger does not end a scan;
     * only a read, the timeout or stopScanner does.
     */
    private class ScannerTriggerUpBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public void lock() {
        this.lock = true;
    }

    public void unlock() {
        this.lock = false;
    }

    public void dspStat(String text) {
        Log.e("s value", text);
    }

    public void dspErr(String text) {
    }

    void resetTrigger() {
        trigMode = STATE_IDLE;
    }

    /**
     * When an earlier stopDecode released the reader and a context is known, the reader is
     * reopened, configured and started through launchScanner, and the trigger receivers are
     * registered again.
     */
    public void doDecode() {
        if (lock || isScanning) return;
        if (bcr == null && mReactContext != null) {
            Log.e("had to ", "reload scanner");
            this.launchScanner(mReactContext);
            registerReceivers();
        }
        decCount = 0;
        decodeDataString = "";
        decodeStatString = "";
        dspData(decodeDataString);
        dspStat("decode");

        // With no reader, startDecode throws here and the exception is caught, leaving isScanning
        // true until stopDecode.
        try {
            isScanning = true;
            bcr.startDecode();
        } catch (Exception ex) {
            Log.e("erreur1", ex.getMessage());
            dspErr("open excp:" + ex);
        }
    }

    /**
     * Works with bcr null and is called from the timer thread, the decode callback, onDestroy and
     * stopScanner; releasing the reader means the next decode has to reopen it.
     */
    public void stopDecode() {
        Log.e("asked for", "stop decode then release");
        if (bcr != null) {
            bcr.stopDecode();
            bcr.release();
            bcr = null;
        }
        isScanning = false;
    }


    public void registerReceivers() {
        try {
            registerReceiver(intentTriggerDownReciver, intentFilter);
            registerReceiver(intentTriggerUpReciver, intentFilter2);
        } catch (Exception ex) {}
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is ignored, and the
     * second receiver is skipped if the first one throws.
     */
    public void releaseReceivers() {
        try {
            unregisterReceiver(intentTriggerDownReciver);
            unregisterReceiver(intentTriggerUpReciver);
        } catch (Exception ex) {}
    }


    @Override
    public void onEvent(int i, int i2, byte[] bytes, BarCodeReader barCodeReader) {}

    @Override
    public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
        // Locked for the whole callback so a trigger press arriving meanwhile cannot start another
        // decode.
        lock();

        // A length of -3 is not a read; the symbology argument is kept in decCount instead.
        if (length == -3) {
            decCount = symbology;
        }

        if (length > 0) {
            decodes++;
            // For symbology 105 the data is also appended to the running data and status strings;
            // the emitted text still comes from data alone.
            if (symbology == 105) {
                decodeStatString = decodeStatString + "[" + decodes + "] type: " + symbology + " len: " + length;
                decodeDataString = decodeDataString + new String(data);
            } else {
                if (symbology == 153) {
                    // Concatenate the segments of a multi-part barcode
                    byte[] newdata = new byte[data.length];

                    // Layout read here: data[1] is the segment count, and each segment has two
                    // bytes, a length byte, then that many data bytes. Example: {0, 2, x, y, 3,
                    // 'A', 'B', 'C', x, y, 1, 'D'} copies ABC (length byte at 4, bytes from 5),
                    // moves pos to 8, then copies D (length at 10, byte at 11), giving ABCD.
                    byte n = data.length > 1 ? data[1] : 0;
                    int pos = 2;
                    int npos = 0;
                    for (int i = 0; i < n; i++) {
                        if (pos + 2 >= data.length) {
                            break;
                        }
                        byte len = data[pos + 2];
                        int start = pos + 2 + 1;
                        // Stops at a negative length (a length byte above 127) or a segment
                        // running past either array, keeping the segments copied so far.
                        if (len < 0 || start + len > data.length || npos + len > newdata.length) {
                            break;
                        }
                        System.arraycopy(data, start, newdata, npos, len);
                        npos += len;
                        pos += (2 + 1) + len;
                    }
                    // The rest of newdata is already zero from allocation; trim below drops these
                    // trailing zero characters.
                    if (npos < newdata.length) {
                        newdata[npos] = 0;
                    }

                    data = newdata;
                }
            }

            String text = new String(data).trim();
            // Text longer than 13 characters is cut: 12345678901234 becomes 1234567890123.
            String barcodeString = text.length() > 13 ? text.substring(0, 13) : text;

            // Releases the reader before the event is sent, so the next scan reopens it.
            stopDecode();

            WritableMap event = Arguments.createMap();
            event.putString("data", barcodeString);
            sendBarcodeEvent("AthesiBarcodeReadSuccess", event);
        }
        // Every result, a read or not, ends the lock taken above.
        unlock();
    }

    private void sendBarcodeEvent(String eventName, @Nullable WritableMap params) {
        // mReactContext must be set before any read; events are dropped while no JavaScript
        // instance is active.
        if (mReactContext.hasActiveCatalystInstance()) {
            mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }

    private void dspData(String text) {
    }

    @Override
    public void onError(int i, BarCodeReader barCodeReader) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Trigger receivers are active from the first bind until onDestroy.
        registerReceivers();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Releases what onBind and the decodes took.
        releaseReceivers();
        stopDecode();
        super.onDestroy();
    }

    /**
     * Writes fixed decoder settings in order; an exception, such as when the reader failed to
     * open, ends the list at that call and leaves the later settings unapplied.
     */
    public void setScanParameters() {
        try {
            bcr.setParameter(1, 1);
            bcr.setParameter(2, 1);
            bcr.setParameter(12, 0);
            bcr.setParameter(4, 1);
            bcr.setParameter(3, 1);

            bcr.setParameter(83, 0);
            bcr.setParameter(617, 0);
            bcr.setParameter(8, 0);
            bcr.setParameter(14, 0);
            bcr.setParameter(84, 0);
            bcr.setParameter(0, 0);
            bcr.setParameter(13, 0);
            bcr.setParameter(9, 0);
            bcr.setParameter(10, 0);
            bcr.setParameter(5, 0);
            bcr.setParameter(7, 0);
            bcr.setParameter(11, 0);
            bcr.setParameter(408, 0);
            bcr.setParameter(581, 0);
            bcr.setParameter(618, 0);

            bcr.setParameter(89, 0);
            bcr.setParameter(90, 0);
            bcr.setParameter(91, 0);

            bcr.setParameter(290, 0);
            bcr.setParameter(291, 0);
            bcr.setParameter(326, 0);
            bcr.setParameter(592, 0);
            bcr.setParameter(611, 0);

            bcr.setParameter(338, 0);
            bcr.setParameter(339, 0);
            bcr.setParameter(340, 0);
            bcr.setParameter(341, 0);
            bcr.setParameter(342, 0);
            bcr.setParameter(371, 0);

            bcr.setParameter(15, 0);
            bcr.setParameter(227, 0);
            bcr.setParameter(292, 0);
            bcr.setParameter(294, 0);
            bcr.setParameter(293, 0);
            bcr.setParameter(573, 0);
            bcr.setParameter(574, 0);
            bcr.setParameter(1167, 0);

            bcr.setParameter(231, 0);
            bcr.setParameter(86, 0);
            bcr.setParameter(17, 0);
            bcr.setParameter(48, 0);
            bcr.setParameter(54, 0);
            bcr.setParameter(55, 0);
            bcr.setParameter(5, 0);
            bcr.setParameter(6, 0);
            bcr.setParameter(82, 0);
            bcr.setParameter(49, 0);
            bcr.setParameter(40, 1);
            bcr.setParameter(41, 1);
            bcr.setParameter(37, 0);
            bcr.setParameter(42, 0);
            bcr.setParameter(38, 0);
            bcr.setParameter(39, 0);

            bcr.setParameter(16, 0);
            bcr.setParameter(85, 0);
            bcr.setParameter(617, 0);
            bcr.setParameter(84, 0);
            bcr.setParameter(578, 0);
            bcr.setParameter(52, 0);
            bcr.setParameter(47, 0);
            bcr.setParameter(46, 0);
            bcr.setParameter(338, 0);
            bcr.setParameter(339, 0);
            bcr.setParameter(340, 0);
            bcr.setParameter(341, 0);
            bcr.setParameter(427, 0);


            bcr.setParameter(621, 0);
            bcr.setParameter(622, 0);
            bcr.setParameter(623, 0);

            bcr.setParameter(95, 0);
            bcr.setParameter(96, 0);
            bcr.setParameter(687, 4);
            bcr.setParameter(765, 0);

        } catch (Exception ex) {
            return;
        }
    }

    /**
     * If open throws, the error is logged and bcr keeps its earlier value, null when called from
     * doDecode.
     */
    public void initializeScanner(ReactApplicationContext reactContext) {
        this.mReactContext = reactContext;
        try {
            bcr = BarCodeReader.open(1, reactContext);
            bcr.setDecodeCallback(this);
            bcr.setErrorCallback(this);
        } catch (Exception ex) {
            Log.e("erreur", ex.getMessage());
        }
    }

    public void launchScanner(ReactApplicationContext reactContext) {
        this.initializeScanner(reactContext);
        this.setScanParameters();
        this.doDecode();
    }
}
