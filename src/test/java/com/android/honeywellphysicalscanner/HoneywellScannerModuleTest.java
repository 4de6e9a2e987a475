/*
 * Robolectric tests of the AndroidHoneywellPhysicalScanner module. A claimed reader sends success
 * and failure events to JavaScript. Calls answer false while no reader is claimed or while another
 * reader holds the scanner. The constants name the events and flag Honeywell devices by their
 * build brand.
 */
package com.android.honeywellphysicalscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;
import com.pelnozo.douchette.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HoneywellScannerModuleTest {
    private final Host host = new Host();

    @Test
    public void claimedReaderReportsReadsAndFailures() throws Exception {
        assertEquals(true, host.call("AndroidHoneywellPhysicalScanner.startReader", "[]"));
        assertEquals(true, host.call("AndroidHoneywellPhysicalScanner.decode", "[]"));
        // present answers true here because the decode started above takes the read.
        assertTrue(BarcodeReader.present("5901234123457"));
        // A second decode with nothing presented, ended by stopDecode, produces the fail event
        // with a null payload.
        assertEquals(true, host.call("AndroidHoneywellPhysicalScanner.decode", "[]"));
        assertEquals(true, host.call("AndroidHoneywellPhysicalScanner.stopDecode", "[]"));
        assertEquals(Arrays.asList("HoneywellBarcodeReadSuccess {data=5901234123457}", "HoneywellBarcodeReadFail null"),
                host.events);

        // stopReader answers null; afterwards decode answers false and presented data is not
        // taken.
        assertEquals(null, host.call("AndroidHoneywellPhysicalScanner.stopReader", "[]"));
        assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.decode", "[]"));
        assertFalse(BarcodeReader.present("5901234123457"));
    }

    @Test
    public void callsWithoutAClaimedReaderAnswerFalse() throws Exception {
        assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.decode", "[]"));
        assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.stopDecode", "[]"));
        BarcodeReader[] other = new BarcodeReader[1];  // another app's reader holds the scanner
        AidcManager.create(host.application, manager -> other[0] = manager.createBarcodeReader());
        // Idling lets the callback given to AidcManager.create run and fill other[0] before claim
        // is called on it.
        Host.idleUntil(0, () -> true);
        other[0].claim();
        try {
            assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.startReader", "[]"));
            assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.decode", "[]"));
            assertEquals(false, host.call("AndroidHoneywellPhysicalScanner.stopDecode", "[]"));
        } finally {
            // Closing in finally frees the scanner for later tests even when an assertion fails.
            other[0].close();
        }
    }

    @Test
    public void constantsNameTheEventsAndTellHoneywellDevices() {
        HoneywellScannerModule module = (HoneywellScannerModule) host.modules.get("AndroidHoneywellPhysicalScanner");
        Map<String, Object> constants = module.getConstants();
        assertEquals("HoneywellBarcodeReadSuccess", constants.get("BARCODE_READ_SUCCESS"));
        assertEquals("HoneywellBarcodeReadFail", constants.get("BARCODE_READ_FAIL"));
        // isCompatible is false under the default build brand and true once the brand is
        // Honeywell; getConstants is called again to see the change.
        assertEquals(false, constants.get("isCompatible"));
        ShadowBuild.setBrand("Honeywell");
        assertEquals(true, module.getConstants().get("isCompatible"));
    }
}
