// Stand-in for Brother's printer SDK: the driver of an open channel. The printer takes one link at a time: while a
// channel to its address is open, no other communication with it starts.
package com.brother.sdk.lmprinter;

import java.util.HashSet;
import java.util.Set;

public class PrinterDriver {
    private static final Set<String> linked = new HashSet<>();

    private final String address;

    PrinterDriver(String address) {
        this.address = address;
        synchronized (linked) {
            linked.add(address);
        }
    }

    public void closeChannel() {
        synchronized (linked) {
            linked.remove(address);
        }
    }

    /** Whether an open channel holds the link to the printer at this address. */
    public static boolean isLinked(String address) {
        synchronized (linked) {
            return linked.contains(address);
        }
    }
}
