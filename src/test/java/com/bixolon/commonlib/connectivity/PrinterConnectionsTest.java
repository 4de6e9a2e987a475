/*
 * Drives ServiceManager against a printer that the test plays over TCP loopback, a Robolectric USB
 * device and a shadowed GATT link. Every transport runs through handshake, which takes a Callable
 * that reads what the app wrote and a Sender that delivers bytes to the app, so one exchange
 * checks all three. Each message that ServiceManager posts to its handler is recorded in ui as a
 * "what arg1 obj" string, and the assertions match those strings. The static model-name flag is
 * reset before each test because it outlives a single test.
 */
package com.bixolon.commonlib.connectivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.service.ServiceManager;
import com.pelnozo.douchette.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** ServiceManager's network, USB and Bluetooth LE connections, each with the ^PI0 model-name handshake. */
@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionsTest {
    /**
     * The reply the fake printer sends. ServiceManager reports it with the trailing CR LF removed,
     * as "SLP-D420".
     */
    private static final String MODEL_NAME = "SLP-D420\r\n";
    /**
     * A CopyOnWriteArrayList lets the idleUntil condition read the list while the handler appends
     * to it without a ConcurrentModificationException.
     */
    private final List<String> ui = new CopyOnWriteArrayList<>();
    private final ServiceManager manager = new ServiceManager(RuntimeEnvironment.getApplication(),
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // Each message becomes "what arg1 obj". For example, what 1, arg1 2 and obj
                    // "SLP-D420" give "1 2 SLP-D420".
                    ui.add(message.what + " " + message.arg1 + " " + message.obj);
                }
            }, Looper.getMainLooper());

    /**
     * Like a Consumer, but it may throw checked exceptions, so an OutputStream write, a USB write
     * or a GATT notification can each serve as the printer's reply path.
     */
    interface Sender {
        void send(byte[] data) throws Exception;
    }

    @Before
    public void noModelNameAwaited() {
        // A static field keeps its value from one test to the next, so it is cleared here before
        // every test.
        BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME = false;
    }

    /** The printer gets the model-name query and answers it, then gets a command. */
    private void handshake(Callable<String> printerGets, Sender printerSends) throws Exception {
        // Runs the main looper's queued work first, so the manager has sent its query before the
        // printer reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("^PI0\r\n", printerGets.call());
        printerSends.send(MODEL_NAME.getBytes());
        // Waits for the message carrying the model name before sending a command. The limit is
        // 5000, in whatever unit Host.idleUntil measures.
        assertTrue(Host.idleUntil(5000, () -> ui.contains("1 2 SLP-D420")));
        manager.executeCommand("SW480", false);
        // executeCommand appends CR LF to the command it is given.
        assertEquals("SW480\r\n", printerGets.call());
        assertTrue(manager.isConnected());
    }

    @Test
    public void network() throws Exception {
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            server.setSoTimeout(2000);
            manager.connect("127.0.0.1", port, 2000);
            try (Socket printer = server.accept()) {
                byte[] buffer = new byte[64];
                // Each command is read with a single read into a 64-byte buffer, so it must arrive
                // whole in one read.
                handshake(() -> new String(buffer, 0, printer.getInputStream().read(buffer)),
                        printer.getOutputStream()::write);
                // Half-closing the printer's side makes the app's reader hit end of stream. The
                // app then closes its socket, so the next read here returns -1.
                printer.shutdownOutput();
                printer.setSoTimeout(2000);
                assertEquals("the printer hung up: the app closes its end", -1, printer.getInputStream().read());
                assertFalse(manager.isConnected());
            }
        }
        // The server socket is closed by now, so connecting to the same port is refused.
        ui.clear();
        manager.connect("127.0.0.1", port, 2000);
        assertFalse(manager.isConnected());
        shadowOf(Looper.getMainLooper()).idle();
        // The refused connection posts one message, with what 1, arg1 0 and no obj.
        assertEquals(List.of("1 0 null"), ui);
    }

    @Test
    public void usb() throws Exception {
        // With no USB device attached, connect finds nothing to open.
        manager.connect();
        assertFalse("nothing attached", manager.isConnected());
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Endpoint 0x81 reads from the device and 0x02 writes to it. The read endpoint's max
        // packet size equals the 10-byte reply.
        printerInterface.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, 2, MODEL_NAME.length(), 0),
                new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1504, 0x6e, 0, 0, 0, "BIXOLON",
                "SLP-D420", "1", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, true);
        manager.connect();
        // The open connection sits in a private field of the manager's connectivityManager, so it
        // is reached by reflection.
        ShadowUsbDeviceConnection printer = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(
                ReflectionHelpers.getField(manager, "connectivityManager"), "connection"));
        byte[] buffer = new byte[64];
        // getOutgoingDataStream holds what the app wrote, and writeIncomingData queues bytes for
        // the app to read.
        handshake(() -> new String(buffer, 0, printer.getOutgoingDataStream().read(buffer)),
                printer::writeIncomingData);
        manager.disconnect();
        assertFalse(manager.isConnected());
    }

    @Test
    public void bluetoothLe() throws Exception {
        String address = "00:11:22:33:44:55";
        // The UUIDs are random, so only the properties given here tell the write characteristic
        // apart from the notifying one.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), 0);
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic output = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE);
        output.addDescriptor(clientConfig);
        service.addCharacteristic(input);
        service.addCharacteristic(output);
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // Runs when the manager opens GATT. It keeps the BluetoothGatt for later calls, offers the
        // service, allows notifications on output and reports the connection as made.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(output);
            shadowOf(g).notifyConnection(address);
        });
        manager.connect(address, 3);
        // The app's writes are read back from the GATT shadow. Replies reach the manager through
        // its own GATT callback, as characteristic changes.
        handshake(() -> new String(shadowOf(gatt[0]).getLatestWrittenBytes()), data -> {
            // the printer notifies only a client that subscribed
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig.getValue());
            output.setValue(data);
            shadowOf(gatt[0]).getGattCallback().onCharacteristicChanged(gatt[0], output, data);
        });
        // The 25 bytes go out as a 20-byte packet "0123456789abcdefghij" followed by a 5-byte one,
        // so the last write is "KLMNO".
        manager.Write("0123456789abcdefghijKLMNO");
        assertEquals("20-byte packets", "KLMNO", new String(shadowOf(gatt[0]).getLatestWrittenBytes()));
    }
}
