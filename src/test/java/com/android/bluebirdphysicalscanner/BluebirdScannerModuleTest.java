/*
 * Robolectric tests of the AndroidBluebirdPhysicalScanner module. Its reader calls become
 * scanner-service broadcasts, read back from the application shadow. Decoding broadcasts from the
 * service come back as JavaScript events, read from the Host's event list.
 */
package com.android.bluebirdphysicalscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelnozo.douchette.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluebirdScannerModuleTest {
    private static final String ACTION = "kr.co.bluebird.android.bbapi.action.";
    private final Host host = new Host();

    @Test
    public void readerCallsSendTheScannerServiceBroadcasts() throws Exception {
        // The methods are called in this order, and their broadcasts are expected in the same
        // order.
        for (String method : new String[] {"startReader", "decode", "stopDecode", "stopReader"}) {
            host.call("AndroidBluebirdPhysicalScanner." + method, "[]");
        }
        List<Intent> sent = shadowOf(host.application).getBroadcastIntents();
        assertEquals(4, sent.size());
        String[][] expected = {{"BARCODE_OPEN", "-1", "100"}, {"BARCODE_SET_TRIGGER", "1", "400"},
                {"BARCODE_SET_TRIGGER", "0", "500"}, {"BARCODE_CLOSE", "-1", "200"}};
        for (int i = 0; i < 4; i++) {
            Intent intent = sent.get(i);
            // Each intent is compared by three values: its action's suffix after the common
            // prefix, and its two int extras, with -1 when an extra is absent.
            assertEquals(Arrays.asList(expected[i]), Arrays.asList(intent.getAction().substring(ACTION.length()),
                    "" + intent.getIntExtra("EXTRA_INT_DATA2", -1), "" + intent.getIntExtra("EXTRA_INT_DATA3", -1)));
        }
    }

    @Test
    public void decodedDataReachesJavaScriptTrimmed() {
        Intent decoded = new Intent(ACTION + "BARCODE_CALLBACK_DECODING_DATA");
        // The leading space and the trailing CR LF are expected to be trimmed from the event's
        // data.
        decoded.putExtra("EXTRA_BARCODE_DECODING_DATA", " 5901234123457\r\n".getBytes());
        host.application.sendBroadcast(decoded);
        host.application.sendBroadcast(new Intent(ACTION + "BARCODE_CALLBACK_REQUEST_SUCCESS"));
        // Idling the main looper delivers both broadcasts before the events are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("BluebirdBarcodeReadSuccess {data=5901234123457}"), host.events);
    }
}
