/*
 * Exposes a Bixolon label printer to React Native JavaScript, with promise methods that connect to
 * the printer, lay out labels and print them. Every method except preparePrinter uses the one
 * BixolonLabelPrinter in mBixolonLabelPrinter, so preparePrinter must run first or those calls hit
 * a null field. Each print method sets the character set and sticker size, draws items at fixed
 * coordinates, then calls print with the requested quantity. The underscore methods let JavaScript
 * build a layout one item at a time, and a main-looper Handler only logs connection state changes.
 */
package com.android.bixolon.label.printing;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class BixolonLabelPrinterModule extends ReactContextBaseJavaModule {
    /**
     * Created once by preparePrinter and then shared by every connection and drawing method.
     */
    private BixolonLabelPrinter mBixolonLabelPrinter;
    private ReactApplicationContext mReactContext;
    public BixolonLabelPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = reactContext;
    }


    @Override
    public String getName() {
        return "AndroidBixolonLabelPrinter";
    }

    @ReactMethod
    private void preparePrinter(Promise promise) {
        // Only the first call builds the printer with prepareHandler's Handler; later calls keep
        // that instance and its connection and only reset the character set.
        if (this.mBixolonLabelPrinter == null) {
            Log.e("message", "preparePrinter Called");
            this.mBixolonLabelPrinter = new BixolonLabelPrinter(this.mReactContext, prepareHandler(), null);
        }
        // Same value getCodePage gives for "en" and unknown languages, so this is the default
        // until printSticker changes it.
        this.mBixolonLabelPrinter.setCharacterSet(1, 22);
        promise.resolve(true);
    }

    @ReactMethod
    private void connectPrinter(String address, Promise promise) {
        Log.e("message", "connectPrinter Called");
        // The promise resolves true without reading any result from connect; the library's view of
        // the link comes from isConnected.
        this.mBixolonLabelPrinter.connect(address);
        promise.resolve(true);
    }

    @ReactMethod
    private void isConnected(Promise promise) {
        Log.e("message", "isConnected Called");
        promise.resolve(this.mBixolonLabelPrinter.isConnected());
    }

    @ReactMethod
    private void disconnectPrinter(Promise promise) {
        Log.e("message", "disconnectPrinter Called");
        this.mBixolonLabelPrinter.disconnect();
        promise.resolve(true);
    }

    /**
     * Prints a fixed price-change layout in the code page for the given language. label,
     * printPricePerKg and language must be non-null, because length, equals and the switch are
     * called on them.
     */
    @ReactMethod
    public void printSticker(ReadableMap data, Promise promise) {
        String label = data.getString("label");
        String printPricePerKg = data.getString("printPricePerKg");
        // A 60-character label prints as its first 50 characters plus "...", 53 in all, while a
        // label of exactly 50 prints unchanged.
        String labelTrimmed = label.length() > 50 ? label.substring(0, 50) + "..." : label;
        setStickerSize(304, 480);
        String language = data.getString("language");
        this.mBixolonLabelPrinter.setCharacterSet(1, getCodePage(language));
        // Items step along the second argument (140, 170, 220, 270, 315, 375) while the third
        // stays near the 304 height, unlike the traceability labels, which step the third.
        this.mBixolonLabelPrinter.drawVectorFontText(data.getString("type"), 140, 304, 85, 25, 25, 0, true, false, false, 3, 76, 0);
        this.mBixolonLabelPrinter.drawVectorFontText(labelTrimmed, 170, 304, 85, 20, 20, 0, false, false, false, 3, 76, 0);
        this.mBixolonLabelPrinter.drawVectorFontText(data.getString("discount"), 220, 220, 85, 45, 45, 0, true, false, false, 3, 76, 0);
        this.mBixolonLabelPrinter.drawVectorFontText(data.getString("oldPrice"), 270, 300, 85, 30, 30, 0, true, false, false, 3, 76, 0);
        // Only exactly "1" passes: "0", "true" or "" skip this line, and the same test guards
        // newPricePerKg.
        if (printPricePerKg.equals("1")) this.mBixolonLabelPrinter.drawVectorFontText(data.getString("oldPricePerKg"), 300, 300, 85, 20, 20, 0, false, false, false, 3, 76, 0);
        this.mBixolonLabelPrinter.drawBlock(265, 205, 300, 304, 83, 4);
        this.mBixolonLabelPrinter.drawVectorFontText(data.getString("newPrice"), 315, 170, 85, 40, 40, 0, true, false, false, 3, 76, 0);
        if (printPricePerKg.equals("1")) this.mBixolonLabelPrinter.drawVectorFontText(data.getString("newPricePerKg"), 350, 130, 85, 20, 20, 0, false, false, false, 3, 76, 0);
        this.mBixolonLabelPrinter.draw1dBarcode(data.getString("barcode"), 375, 290, 7, 3, 1, 30, 3, 1, 0);
        // Return values from the printer calls are not checked; the promise resolves true once
        // print returns.
        this.mBixolonLabelPrinter.print(1, data.getInt("quantity"));
        promise.resolve(true);
    }

    /**
     * "pl" gives 2, while "en" and every other string give 22, e.g. "de" gives 22.
     */
    private int getCodePage(String language) {
        switch (language) {
            case "pl":
                return 2;
            case "en":
            default:
                return 22;
        }
    }

    /**
     * Fixes every argument except text, position, size and boldness, passing 0 in the slot where
     * printSticker passes 3.
     */
    private void _drawVectorFontText(String text, int horizontalPosition, int verticalPosition, int width, int height, boolean isBold) {
        this.mBixolonLabelPrinter.drawVectorFontText(text, horizontalPosition, verticalPosition, 85, width, height, 0, isBold, false, false, 0, 76, 0);
    }


    /**
     * Height comes first and goes to setLength, width to setWidth; each print method calls this
     * before drawing.
     */
    private void setStickerSize(int height, int width) {
        this.mBixolonLabelPrinter.setLength(height, 8, 71, 0);
        this.mBixolonLabelPrinter.setWidth(width);
    }

    private void printDefaultText(String text, int position, int offsetSize, int orientation, int textSize) {
        this.mBixolonLabelPrinter.drawVectorFontText(text, position, offsetSize, orientation, textSize, textSize, 0, true, false, false, 3, 76, 0);
    }


    /**
     * Bound to the main looper, so the printer's messages are handled on the UI thread.
     */
    private Handler prepareHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only what 1 is inspected; arg1 0, 1 and 2 log the names shown, and any other
                // value is ignored.
                switch (msg.what) {
                    case 1:
                        switch (msg.arg1) {
                            case 0:
                                Log.e("message", "is STATE_NONE");
                                return;
                            case 1:
                                Log.e("message", "is STATE_CONNECTING");
                                return;
                            case 2:
                                Log.e("message", "is STATE_CONNECTED");
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            }
        };
    }

    @ReactMethod
    public void _draw1dBarcode(String data, int horizontalPosition, int verticalPosition, int width, int height, int angle, Promise promise) {
        this.mBixolonLabelPrinter.draw1dBarcode(data, horizontalPosition, verticalPosition, 7, width, height, angle, 3, 1, 0);
        promise.resolve(true);
    }

    @ReactMethod
    public void _drawVectorFontText(ReadableMap d, Promise promise) {
        this.mBixolonLabelPrinter.drawVectorFontText(d.getString("data"), d.getInt("horizontalPosition"), d.getInt("verticalPosition"), 85, d.getInt("width"), d.getInt("height"), d.getInt("rightSpace"), d.getBoolean("isBold"), false, false, 0, 76, 0);
        promise.resolve(true);
    }

    /**
     * Title at vertical 0, then a row every 30 units from 90 to 240, sized by stickerHeight and
     * stickerWidth. An empty comment leaves row 240 blank; a null comment throws on length().
     */
    @ReactMethod
    public void printStickLabel(ReadableMap data, Promise promise) {
        String comment = data.getString("comment");
        // Resets the set, since an earlier printSticker may have left the "pl" one active.
        this.mBixolonLabelPrinter.setCharacterSet(1, 22);
        setStickerSize(data.getInt("stickerHeight"), data.getInt("stickerWidth"));
        _drawVectorFontText(data.getString("title"), 0, 0, 30, 30, true);
        _drawVectorFontText(data.getString("manufacturingDate"), 0, 90, 20, 20, false);
        _drawVectorFontText(data.getString("DLC"), 0, 120, 20, 20, true);
        _drawVectorFontText(data.getString("batchNumber"), 0, 150, 20, 20, false);
        _drawVectorFontText(data.getString("staff"), 0, 180, 20, 20, false);
        _drawVectorFontText(data.getString("storage"), 0, 210, 20, 20, false);
        if (comment.length() > 0) {
            _drawVectorFontText(comment, 0, 240, 20, 20, false);
        }

        this.mBixolonLabelPrinter.print(1, data.getInt("quantity"));
        promise.resolve(true);
    }

    /**
     * Same pattern as printStickLabel with 28-unit text, rows every 40 from 100 to 260 and tag
     * last.
     */
    @ReactMethod
    public void printDetailedTraceabilityLabel(ReadableMap data, Promise promise) {
        this.mBixolonLabelPrinter.setCharacterSet(1, 22);
        setStickerSize(data.getInt("stickerHeight"), data.getInt("stickerWidth"));
        _drawVectorFontText(data.getString("title"), 10, 0, 35, 35, true);
        _drawVectorFontText(data.getString("manufacturingDate"), 0, 100, 28, 28, false);
        _drawVectorFontText(data.getString("DLC"), 0, 140, 28, 28, true);
        _drawVectorFontText(data.getString("batchNumber"), 0, 180, 28, 28, false);
        _drawVectorFontText(data.getString("staff"), 0, 220, 28, 28, false);
        _drawVectorFontText(data.getString("tag"), 0, 260, 28, 28, false);

        this.mBixolonLabelPrinter.print(1, data.getInt("quantity"));
        promise.resolve(true);
    }

    /**
     * Title, then staff at 100 and tag at 140.
     */
    @ReactMethod
    public void printSimpleTraceabilityLabel(ReadableMap data, Promise promise) {
        this.mBixolonLabelPrinter.setCharacterSet(1, 22);
        setStickerSize(data.getInt("stickerHeight"), data.getInt("stickerWidth"));
        _drawVectorFontText(data.getString("title"), 10, 0, 35, 35, true);
        _drawVectorFontText(data.getString("staff"), 0, 100, 28, 28, false);
        _drawVectorFontText(data.getString("tag"), 0, 140, 28, 28, false);

        this.mBixolonLabelPrinter.print(1, data.getInt("quantity"));
        promise.resolve(true);
    }

    @ReactMethod
    public void _drawBlock(int horizontalPosition, int verticalPosition, int width, int height, Promise promise) {
        this.mBixolonLabelPrinter.drawBlock(horizontalPosition, verticalPosition, width, height, 83, 4);
        promise.resolve(true);
    }

    @ReactMethod
    public void _setStickerSize(int height, int width, Promise promise) {
        setStickerSize(height, width);
        promise.resolve(true);
    }
}
