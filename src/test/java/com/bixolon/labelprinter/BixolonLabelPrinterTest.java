/*
 * Runs the AndroidBixolonLabelPrinter module through Host, calling its methods by name with JSON
 * argument arrays, while the test reads and writes the Robolectric RFCOMM socket at one fixed
 * address. connect performs the model-name exchange and waits for the "is STATE_CONNECTED" log
 * before any test acts, and endReader closes the socket's input feeder after each test. sent
 * drains everything the module has written so far, so each assertion sees only the output since
 * the previous one. The label tests check the exact command lines, decoded in the code page that
 * the label's language selects.
 */
package com.bixolon.labelprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.bixolon.labelprinter.service.ServiceManager;
import com.pelnozo.douchette.example.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/** The module over Bluetooth, the test playing the printer at the far end of the RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class BixolonLabelPrinterTest {
    /**
     * Prefix of the module's method names as Host knows them.
     */
    private static final String M = "AndroidBixolonLabelPrinter.";
    private Host host;

    /**
     * Builds the socket for the fixed printer address. The helpers below read and feed the module
     * through this socket's shadow.
     */
    private static BluetoothSocket socket() throws Exception {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(null);
    }

    /** What the app sent since last asked, read in charset. */
    private static String sent(String charset) throws Exception {
        // available counts only bytes already written, so the read doesn't block and leaves the
        // pipe empty for the next call.
        PipedInputStream sink = shadowOf(socket()).getOutputStreamSink();
        return new String(sink.readNBytes(sink.available()), charset);
    }

    private static void reply(String text) throws Exception {
        PipedOutputStream feeder = shadowOf(socket()).getInputStreamFeeder();
        // Replies are plain ASCII. flush hands them to the module's reader at once.
        feeder.write(text.getBytes("US-ASCII"));
        feeder.flush();
    }

    private static boolean logged(String tag, String message) {
        // Looks for an exact match against each log line under the tag, not a substring.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    private static String lines(String... lines) {
        // Every command ends in CR LF, the last one included. For example, lines("P1,2") gives
        // "P1,2\r\n".
        return String.join("\r\n", lines) + "\r\n";
    }

    private Object call(String method, String arguments) throws Exception {
        return host.call(M + method, arguments);
    }

    /** Connects, answering the model-name query with model, until the module hears it is connected. */
    private void connect(String model) throws Exception {
        // A new Host per connect means each test starts with fresh modules.
        host = new Host();
        call("preparePrinter", "[]");
        call("connectPrinter", "[\"00:11:22:33:44:55\"]");
        // The first thing the module sends after connecting is the model-name query.
        assertEquals("^PI0\r\n", sent("US-ASCII"));
        reply(model + "\r\n");
        // Waits for the module's "message" log, because the connected state arrives only after the
        // reply is handled.
        assertTrue(Host.idleUntil(5000, () -> logged("message", "is STATE_CONNECTED")));
    }

    private ServiceManager serviceManager() {
        // Two private fields are read by reflection: the module's printer, then that printer's
        // service manager.
        Object printer = ReflectionHelpers.getField(host.modules.get("AndroidBixolonLabelPrinter"), "mBixolonLabelPrinter");
        return ReflectionHelpers.getField(printer, "mServiceManager");
    }

    @After
    public void endReader() throws Exception {
        // Closing the feeder ends the socket's input stream, so a reader thread blocked on it gets
        // end of stream.
        shadowOf(socket()).getInputStreamFeeder().close();
    }

    @Test
    public void connectsAfterModelNameAndDisconnects() throws Exception {
        connect("SLP-DX420");
        // The model is stored as the printer answered it, without the CR LF.
        assertEquals("SLP-DX420", serviceManager().getPrinterModel());
        assertEquals(true, call("isConnected", "[]"));
        call("disconnectPrinter", "[]");
        // The disconnect closes the socket.
        assertFalse(socket().isConnected());
        assertEquals(false, call("isConnected", "[]"));

        // the socket, closed by the disconnect, now refuses: the module hears the state is none
        call("connectPrinter", "[\"00:11:22:33:44:55\"]");
        // Only the log shows the failed attempt; isConnected stays false.
        assertTrue(Host.idleUntil(5000, () -> logged("message", "is STATE_NONE")));
        assertEquals(false, call("isConnected", "[]"));
    }

    @Test
    public void printerHangingUpEndsTheConnection() throws Exception {
        connect("SLP-DX420");
        // Closing the feeder ends the stream from the printer's side. The manager notices on its
        // own, so the test waits for it.
        shadowOf(socket()).getInputStreamFeeder().close();
        assertTrue(Host.idleUntil(5000, () -> !serviceManager().isConnected()));
        assertEquals(false, call("isConnected", "[]"));
    }

    @Test
    public void printStickerSendsItsLinesInTheLanguagesCodePage() throws Exception {
        connect("SLP-DX420");
        // 4 + 50 = 54 characters, more than the 50 kept, so the label line carries the first 50
        // followed by "...".
        String label = "Żółć" + "x".repeat(50);
        call("printSticker", "[{\"label\":\"" + label + "\",\"printPricePerKg\":\"1\",\"language\":\"pl\",\"type\":\"T\","
                + "\"discount\":\"-20%\",\"oldPrice\":\"5\",\"oldPricePerKg\":\"10/kg\",\"newPrice\":\"4\","
                + "\"newPricePerKg\":\"8/kg\",\"barcode\":\"5901234123457\",\"quantity\":2}]");
        // Language "pl" selects CS1,2 and Cp852 text. printPricePerKg "1" adds the V300 and V350
        // per-kg lines, and quantity 2 ends as P1,2.
        assertEquals(lines("SL304,8,G,0", "SW480", "CS1,2", "V140,304,U,25,25,0,B,N,N,3,L,0,'T'",
                "V170,304,U,20,20,0,N,N,N,3,L,0,'" + label.substring(0, 50) + "...'",
                "V220,220,U,45,45,0,B,N,N,3,L,0,'-20%'", "V270,300,U,30,30,0,B,N,N,3,L,0,'5'",
                "V300,300,U,20,20,0,N,N,N,3,L,0,'10/kg'", "BD265,205,300,304,S,4",
                "V315,170,U,40,40,0,B,N,N,3,L,0,'4'", "V350,130,U,20,20,0,N,N,N,3,L,0,'8/kg'",
                "B1375,290,7,3,1,30,3,1,0,'5901234123457'", "P1,2"), sent("Cp852"));

        call("printSticker", "[{\"label\":\"Ł\",\"printPricePerKg\":\"0\",\"language\":\"en\",\"type\":\"T\","
                + "\"discount\":\"-20%\",\"oldPrice\":\"5€\",\"oldPricePerKg\":\"10/kg\",\"newPrice\":\"4€\","
                + "\"newPricePerKg\":\"8/kg\",\"barcode\":\"5901234123457\",\"quantity\":1}]");
        // Language "en" selects CS1,22 and Cp858. "Ł" arrives as "?" while "€" comes through
        // intact, and printPricePerKg "0" drops both per-kg lines.
        assertEquals(lines("SL304,8,G,0", "SW480", "CS1,22", "V140,304,U,25,25,0,B,N,N,3,L,0,'T'",
                "V170,304,U,20,20,0,N,N,N,3,L,0,'?'", "V220,220,U,45,45,0,B,N,N,3,L,0,'-20%'",
                "V270,300,U,30,30,0,B,N,N,3,L,0,'5€'", "BD265,205,300,304,S,4",
                "V315,170,U,40,40,0,B,N,N,3,L,0,'4€'", "B1375,290,7,3,1,30,3,1,0,'5901234123457'", "P1,1"),
                sent("Cp858"));
    }

    @Test
    public void labelsAndDrawingsSendTheirLines() throws Exception {
        connect("SLP-DX420");
        // The JSON stops right after "comment":, so each call appends its own comment value and
        // closing brackets.
        String stick = "[{\"stickerHeight\":240,\"stickerWidth\":400,\"title\":\"Ti\",\"manufacturingDate\":\"Ma\","
                + "\"DLC\":\"Dl\",\"batchNumber\":\"Ba\",\"staff\":\"St\",\"storage\":\"So\",\"tag\":\"Tg\","
                + "\"quantity\":3,\"comment\":";
        // The lines every stick label starts with. The comment line, if any, and the P line follow
        // them.
        String head = lines("CS1,22", "SL240,8,G,0", "SW400", "V0,0,U,30,30,0,B,N,N,0,L,0,'Ti'",
                "V0,90,U,20,20,0,N,N,N,0,L,0,'Ma'", "V0,120,U,20,20,0,B,N,N,0,L,0,'Dl'",
                "V0,150,U,20,20,0,N,N,N,0,L,0,'Ba'", "V0,180,U,20,20,0,N,N,N,0,L,0,'St'",
                "V0,210,U,20,20,0,N,N,N,0,L,0,'So'");
        call("printStickLabel", stick + "\"Co\"}]");
        // A non-empty comment adds one line at vertical 240, 30 below the storage line. Quantity 3
        // gives P1,3.
        assertEquals(head + lines("V0,240,U,20,20,0,N,N,N,0,L,0,'Co'", "P1,3"), sent("Cp858"));
        call("printStickLabel", stick + "\"\"}]");
        // An empty comment adds no line.
        assertEquals(head + lines("P1,3"), sent("Cp858"));

        // The detailed label uses sizes 35 and 28 with 40 between lines, and shows the tag instead
        // of the storage.
        call("printDetailedTraceabilityLabel", stick + "\"\"}]");
        assertEquals(lines("CS1,22", "SL240,8,G,0", "SW400", "V10,0,U,35,35,0,B,N,N,0,L,0,'Ti'",
                "V0,100,U,28,28,0,N,N,N,0,L,0,'Ma'", "V0,140,U,28,28,0,B,N,N,0,L,0,'Dl'",
                "V0,180,U,28,28,0,N,N,N,0,L,0,'Ba'", "V0,220,U,28,28,0,N,N,N,0,L,0,'St'",
                "V0,260,U,28,28,0,N,N,N,0,L,0,'Tg'", "P1,3"), sent("Cp858"));
        // The simple label keeps only the title, staff and tag.
        call("printSimpleTraceabilityLabel", stick + "\"\"}]");
        assertEquals(lines("CS1,22", "SL240,8,G,0", "SW400", "V10,0,U,35,35,0,B,N,N,0,L,0,'Ti'",
                "V0,100,U,28,28,0,N,N,N,0,L,0,'St'", "V0,140,U,28,28,0,N,N,N,0,L,0,'Tg'", "P1,3"), sent("Cp858"));

        call("_drawVectorFontText", "[{\"data\":\"Hi\",\"horizontalPosition\":5,\"verticalPosition\":6,\"width\":7,"
                + "\"height\":8,\"rightSpace\":1,\"isBold\":false}]");
        call("_draw1dBarcode", "[\"5901234123457\",10,20,2,4,50]");
        call("_drawBlock", "[1,2,3,4]");
        call("_setStickerSize", "[300,500]");
        // The drawing calls send their lines with no print command, so all four calls' output
        // comes out together. _setStickerSize's two arguments become SL300 and SW500.
        assertEquals(lines("V5,6,U,7,8,1,N,N,N,0,L,0,'Hi'", "B110,20,7,2,4,50,3,1,0,'5901234123457'",
                "BD1,2,3,4,S,4", "SL300,8,G,0", "SW500"), sent("Cp858"));
    }

    @Test
    public void namesSppL410IIAndSplitsTwoResponsesOfOneRead() throws Exception {
        connect("SPP-L410II");
        ServiceManager manager = serviceManager();
        assertEquals("SPP-L410II", manager.getPrinterModel());
        // Queues two pending requests, one for each answer sent below.
        manager.addRequestQueue(6);
        manager.addRequestQueue(6);
        // two answers in one read: each reaches PrinterHandler as a read message of its own
        reply("V1.0\r\nOK\r\n");
        // Waits for the second answer, then checks that the first was logged as well.
        assertTrue(Host.idleUntil(5000, () -> logged("PrinterHandler", "MESSAGE_READ: OK\r\n")));
        assertTrue(logged("PrinterHandler", "MESSAGE_READ: V1.0\r\n"));
    }
}
