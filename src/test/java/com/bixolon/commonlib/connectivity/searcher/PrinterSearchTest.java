/*
 * Checks the three ways that ServiceManager and the searcher classes find printers: the adapter's
 * bonded devices, a UDP query answered by a socket on loopback, and a Bluetooth LE scan fed one
 * advertisement. The network search settings live in static fields of BXLNetwork and in a system
 * property, so forgetSearchSettings resets them after each test. ui keeps each posted obj under
 * its message what, and a later message with the same what replaces the earlier obj.
 */
package com.bixolon.commonlib.connectivity.searcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bixolon.labelprinter.service.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Finding paired Bluetooth, network and Bluetooth LE printers. */
@RunWith(RobolectricTestRunner.class)
public class PrinterSearchTest {
    private final Map<Integer, Object> ui = new HashMap<>();
    private final ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    ui.put(message.what, message.obj);
                }
            }, Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @After
    public void forgetSearchSettings() {
        System.clearProperty(NetworkSearcher.BROADCAST_ADDRESS_PROPERTY);
        BXLNetwork.setSearchedPort(null);
        BXLNetwork.setSearchedAddress(new HashSet<CharSequence>());
        BXLNetwork.timeout = 0;
    }

    @Test
    public void pairedBluetoothPrinters() {
        // A single bonded device. The search posts this same set as the obj of message what 7.
        Set<BluetoothDevice> paired = Set.of(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setBondedDevices(paired);
        manager.findBluetoothPrinters();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paired, ui.get(7));
    }

    @Test
    public void networkPrinters() throws Exception {
        // Sends the search broadcast to loopback, where the fake printer's socket listens.
        System.setProperty(NetworkSearcher.BROADCAST_ADDRESS_PROPERTY, "127.0.0.1");
        try (DatagramSocket printer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Answers every query with one byte sent back to the querying address. Closing the
            // socket at the end of the try makes receive throw, which ends the thread.
            new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket query = new DatagramPacket(new byte[16], 16);
                        printer.receive(query);
                        printer.send(new DatagramPacket(new byte[] {1}, 1, query.getSocketAddress()));
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Limits the search to this socket's ephemeral port.
            BXLNetwork.setSearchedPort(new int[] {printer.getLocalPort()});
            manager.findNetworkPrinters(1000);
            shadowOf(Looper.getMainLooper()).idle();
            // The found addresses arrive as one string, with each address followed by a newline.
            assertEquals("127.0.0.1\n", ui.get(12));

            // A nonzero timeout is set before getNetworkPrinters is called directly.
            // forgetSearchSettings puts it back to 0.
            BXLNetwork.timeout = 300;
            // With level 1 and an empty stored set, a search runs and finds the loopback printer.
            assertEquals("an empty stored set searches", Set.of("127.0.0.1"), BXLNetwork.getNetworkPrinters(1));
            assertEquals(Set.of("127.0.0.1"), BXLNetwork.getNetworkPrinters(2));
            Set<CharSequence> stored = new HashSet<>();
            BXLNetwork.setSearchedAddress(stored);
            // Level 0 returns the stored set object itself, without searching.
            assertSame("level 0 never searches", stored, BXLNetwork.getNetworkPrinters(0));
        }
    }

    @Test
    public void bluetoothLePrinters() throws Exception {
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:66");
        // an advertisement with manufacturer data (company 0x054E)
        ScanResult advertised = new ScanResult(printer,
                ScanRecord.parseFromBytes(new byte[] {4, (byte) 0xFF, 0x4E, 0x05, 1}), -50, 0);
        LEDeviceSearcher searcher = new LEDeviceSearcher();
        // Takes the private scan callback by reflection, so the test can hand it a result the way
        // the scanner would.
        ScanCallback scanned = ReflectionHelpers.getField(searcher, "mScanCallback");
        // Delivers the result from its own thread while search(200) waits on the test thread.
        Thread advertising = new Thread(() -> scanned.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertised));
        advertising.start();
        Set<BluetoothDevice> found = searcher.search(200);
        // join ensures the delivering thread has finished before the results are checked.
        advertising.join();
        assertEquals(Set.of(printer), found);
        // The search also stores the found set in the static BXLBluetoothLE.searchedDevices.
        assertEquals(found, BXLBluetoothLE.searchedDevices);
        assertTrue("the scan stopped", shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
