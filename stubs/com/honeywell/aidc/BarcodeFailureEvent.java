// Stand-in for Honeywell's AIDC SDK: the trigger went off with nothing read.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
