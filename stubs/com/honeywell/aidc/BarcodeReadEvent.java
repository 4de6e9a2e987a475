// Stand-in for Honeywell's AIDC SDK: a barcode the reader read.
package com.honeywell.aidc;

public class BarcodeReadEvent {
    private final String barcodeData;

    BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
