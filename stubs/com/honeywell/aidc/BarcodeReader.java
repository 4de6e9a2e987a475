// Stand-in for Honeywell's AIDC SDK: the scanner device's reader. A barcode that the example or a test presents while
// a claimed reader's trigger is on reaches the listeners as a read; turning the trigger off with no read gives a
// failure event.
package com.honeywell.aidc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarcodeReader {
    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    /** The reader that holds the device's scanner, if any. */
    private static BarcodeReader claimed;

    private final List<BarcodeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean closed;
    private boolean triggered;

    BarcodeReader() {
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    /**
     * The properties are kept but change nothing in this stub, unlike a real reader, which applies
     * them to its scanner.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public void claim() throws ScannerUnavailableException {
        synchronized (BarcodeReader.class) {
            if (closed || (claimed != null && claimed != this)) {
                throw new ScannerUnavailableException("the scanner is not available");
            }
            claimed = this;
        }
    }

    /**
     * Only the claim is checked here; a real reader also turns its aimer on or off.
     */
    public void aim(boolean on) throws ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerUnavailableException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerUnavailableException {
        checkClaimed();
        if (on) {
            triggered = true;
        } else if (triggered) {
            triggered = false;
            for (BarcodeListener listener : listeners) listener.onFailureEvent(new BarcodeFailureEvent());
        }
    }

    public void close() {
        synchronized (BarcodeReader.class) {
            closed = true;
            triggered = false;
            if (claimed == this) claimed = null;
        }
    }

    /** Puts a barcode in front of the device; answers whether a reader with its trigger on read it. */
    public static boolean present(String data) {
        BarcodeReader reader = claimed;
        if (reader == null || !reader.triggered) return false;
        reader.triggered = false;
        for (BarcodeListener listener : reader.listeners) listener.onBarcodeEvent(new BarcodeReadEvent(data));
        return true;
    }

    private void checkClaimed() throws ScannerUnavailableException {
        if (claimed != this) throw new ScannerUnavailableException("the reader is not claimed");
    }
}
