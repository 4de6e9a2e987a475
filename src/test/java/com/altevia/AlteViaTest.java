/*
 * Robolectric tests of the AndroidAthesiPhysicalScanner module, driven through a Host that calls
 * module methods by name with JSON argument arrays and collects the events sent to JavaScript as
 * strings. BarCodeReader.present feeds a read to the scanner and answers whether a running decode
 * took it. That lets each test check when decodes run: after launchScanner, after a
 * TRIGGERBUTTON_DOWN broadcast, and not while locked or stopped. Other tests cover calls made
 * before the service binds, and the stored old URL.
 */
package com.altevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelnozo.douchette.example.Host;
import com.zebra.adc.decoder.BarCodeReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlteViaTest {
    private Host host;

    @Before
    public void load() throws Exception {
        host = new Host();
        assertEquals(true, host.call("AndroidAthesiPhysicalScanner.loadScanner", "[]"));
    }

    /**
     * Clears earlier events so that get(0) is the event for this read, then waits up to 1000 ms
     * for it to arrive.
     */
    private String scan(int symbology, byte[] data) throws Exception {
        host.events.clear();
        assertTrue(BarCodeReader.present(symbology, data));
        assertTrue(Host.idleUntil(1000, () -> !host.events.isEmpty()));
        return host.events.get(0);
    }

    @Test
    public void launchedScannerSendsBarcodesToJavaScript() throws Exception {
        assertEquals(true, host.call("AndroidAthesiPhysicalScanner.launchScanner", "[]"));
        assertEquals("AthesiBarcodeReadSuccess {data=5901234123457}", scan(11, "5901234123457".getBytes()));
        // Each read stops the decode: nothing more is read until the next launch.
        assertFalse(BarCodeReader.present(11, "5901234123457".getBytes()));

        host.call("AndroidAthesiPhysicalScanner.launchScanner", "[]");
        // The 20 digits read come back as their first 13, 1234567890123.
        assertEquals("AthesiBarcodeReadSuccess {data=1234567890123}", scan(11, "12345678901234567890".getBytes()));

        host.call("AndroidAthesiPhysicalScanner.launchScanner", "[]");
        byte[] segments = {0, 2, 0, 0, 3, 'A', 'B', 'C', 0, 0, 4, 'D', 'E', 'F', 'G'};
        // A read under symbology 153 is expected to come out as the letters alone, joined into
        // ABCDEFG, without the other bytes.
        assertEquals("AthesiBarcodeReadSuccess {data=ABCDEFG}", scan(153, segments));
    }

    @Test
    public void triggerStartsADecodeThatStopsAfterThreeSeconds() throws Exception {
        assertEquals("AthesiBarcodeReadSuccess {data=5901234123457}", scanAfterTrigger());

        trigger();
        // The decode started by the trigger still accepts an empty read.
        assertTrue(BarCodeReader.present(11, new byte[0]));  // a decode that reads nothing
        Host.idleUntil(0, () -> true);
        // 3500 ms outlasts the three-second decode, so the read below finds no decode running.
        Thread.sleep(3500);
        assertFalse(BarCodeReader.present(11, "5901234123457".getBytes()));
        assertEquals("AthesiBarcodeReadSuccess {data=5901234123457}", scanAfterTrigger());

        // While the scanner is locked, the trigger broadcast starts no decode; after unlockScanner
        // it does again.
        host.call("AndroidAthesiPhysicalScanner.lockScanner", "[]");
        trigger();
        assertFalse(BarCodeReader.present(11, "5901234123457".getBytes()));

        host.call("AndroidAthesiPhysicalScanner.unlockScanner", "[]");
        assertEquals("AthesiBarcodeReadSuccess {data=5901234123457}", scanAfterTrigger());

        host.call("AndroidAthesiPhysicalScanner.launchScanner", "[]");
        // stopScanner ends the decode that launchScanner just started.
        host.call("AndroidAthesiPhysicalScanner.stopScanner", "[]");
        assertFalse(BarCodeReader.present(11, "5901234123457".getBytes()));
    }

    private void trigger() throws Exception {
        host.application.sendBroadcast(new Intent("TRIGGERBUTTON_DOWN"));
        Host.idleUntil(0, () -> true);
    }

    private String scanAfterTrigger() throws Exception {
        trigger();
        return scan(11, "5901234123457".getBytes());
    }

    @Test
    public void callsBeforeTheServiceIsBoundAnswerFalseAndLoadScannerResolvesOnceItIs() throws Exception {
        // Nothing has idled this fresh Host yet, so these calls run before the scanner service is
        // bound, and each answers false.
        Host unbound = new Host();
        for (String call : new String[] {"launchScanner", "stopScanner", "lockScanner"}) {
            assertEquals(call, false, unbound.call("AndroidAthesiPhysicalScanner." + call, "[]"));
        }
        List<Object> answers = new ArrayList<>();
        ((AlteVia) unbound.modules.get("AndroidAthesiPhysicalScanner")).loadScanner(answers::add);
        // loadScanner holds its answer until the main looper idles, then resolves once with true.
        assertTrue(answers.isEmpty());
        Host.idleUntil(0, () -> true);
        assertEquals(Arrays.asList(true), answers);
    }

    @Test
    public void oldUrlIsTheStoredPreference() throws Exception {
        // With nothing stored under serverl_url, getOldUrl answers null; once the preference is
        // written, it answers that value.
        assertNull(host.call("AndroidAthesiPhysicalScanner.getOldUrl", "[]"));
        PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                .putString("serverl_url", "https://old.example/").commit();
        assertEquals("https://old.example/", host.call("AndroidAthesiPhysicalScanner.getOldUrl", "[]"));
    }
}
