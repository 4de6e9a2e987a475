package com.bixolon.labelprinter.utility;

public class Utility {
    /** The bytes as upper-case hex pairs separated by spaces, e.g. "5E 50 49 30". */
    public static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            if (builder.length() > 0) builder.append(' ');
            // b & 0xFF drops sign extension: byte -1 gives "FF", not "FFFFFFFF"; an empty array
            // gives "".
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
