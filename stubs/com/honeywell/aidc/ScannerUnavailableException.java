// Stand-in for Honeywell's AIDC SDK: the scanner can't be had (closed, or not claimed).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
    public ScannerUnavailableException(String message) {
        super(message);
    }
}
