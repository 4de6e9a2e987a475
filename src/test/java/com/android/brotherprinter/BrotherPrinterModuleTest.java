/*
 * Robolectric tests of the AndroidBrotherPrinter module, called through Host. They cover
 * installing the raw printer files into the app's external files directory, connecting over
 * Bluetooth, and keeping a list of transferred templates and printing them. They also check that
 * calls answer false when no printer is reachable or another channel holds its link. What the
 * printer received or printed is checked in the messages logged under the BrotherPrinter tag,
 * which printerLog reads in order.
 */
package com.android.brotherprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.PrinterDriver;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.pelnozo.douchette.R;
import com.pelnozo.douchette.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrotherPrinterModuleTest {
    private final Host host = new Host();

    private List<String> printerLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BrotherPrinter")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void installCopiesTheRawFilesByteForByte() throws Exception {
        assertEquals(true, host.call("AndroidBrotherPrinter.installBrotherFilesOnDevice", "[]"));
        // raws and names are parallel arrays: each raw resource must land under the file name at
        // the same index.
        int[] raws = {R.raw.stick_default, R.raw.haccp_default, R.raw.pelnozo, R.raw.unicode};
        String[] names = {"stick_default.pdz", "haccp_default.pdz", "pelnozo_printer_config.bin", "unicode.bin"};
        for (int i = 0; i < raws.length; i++) {
            byte[] raw = host.application.getResources().openRawResource(raws[i]).readAllBytes();
            assertArrayEquals(raw, Files.readAllBytes(new File(host.application.getExternalFilesDir(null), names[i]).toPath()));
        }
    }

    @Test
    public void connectedPrinterKeepsListsRemovesAndPrintsTemplates() throws Exception {
        assertEquals(false, host.call("AndroidBrotherPrinter.isConnected", "[]"));
        assertEquals(true, host.call("AndroidBrotherPrinter.connectBluetooth", "[\"00:11:22:33:44:01\"]"));
        assertEquals(true, host.call("AndroidBrotherPrinter.isConnected", "[]"));
        String files = "/storage/emulated/0/Android/data/com.pelnozo.douchette/files/";
        // Connecting first sends the config file and then the unicode file, each logged with the
        // printer's address.
        assertEquals(files + "pelnozo_printer_config.bin", printerLog().get(0).replace("00:11:22:33:44:01 received ", ""));
        assertEquals(files + "unicode.bin", printerLog().get(1).replace("00:11:22:33:44:01 received ", ""));

        assertEquals(true, host.call("AndroidBrotherPrinter.transfer", "[\"1\", \"haccp_default\"]"));
        // The key passed to transfer, "1", is listed back as the number 1.
        assertEquals("[{\"key\":1}]", host.call("AndroidBrotherPrinter.getPrinterTemplates", "[]"));

        // Template 1 in two copies: the JSON keys 1 to 8 fill the fields text_1 to text_8, and
        // each copy logs its own line, at indexes 3 and 4.
        assertEquals(true, host.call("AndroidBrotherPrinter.printHACCPTemplate",
                "[1, 2, {\"1\":\"a\",\"2\":\"b\",\"3\":\"c\",\"4\":\"d\",\"5\":\"e\",\"6\":\"f\",\"7\":\"g\",\"8\":\"h\"}]"));
        String haccp = "00:11:22:33:44:01 printed template 1 {text_1=a, text_2=b, text_3=c, text_4=d, text_5=e, text_6=f, text_7=g, text_8=h}";
        assertEquals(haccp, printerLog().get(3));
        assertEquals(haccp, printerLog().get(4));

        // The label has 61 characters: label_1 takes the first 24, label_2 takes the next 26
        // followed by "...", and the last 11 are dropped.
        String label = "0123456789012345678901234567890123456789012345678901234567890";
        assertEquals(true, host.call("AndroidBrotherPrinter.printDLCStickTemplate", "[1, 1, {\"type\":\"T\",\"label\":\"" + label
                + "\",\"discount\":\"-30%\",\"oldPrice\":\"3\",\"oldPricePerKg\":\"6\",\"newPrice\":\"2\",\"newPricePerKg\":\"4\",\"barcode\":\"5901234123457\"}]"));
        assertEquals("00:11:22:33:44:01 printed template 1 {title=T, label_1=012345678901234567890123, "
                + "label_2=45678901234567890123456789..., discount=-30%, old_price=3, old_pkg=6, new_price=2, new_pkg=4, "
                + "barcode=5901234123457}", printerLog().get(5));
        // Missing keys print as null, and a label short enough for one line leaves label_2 as a
        // single space.
        host.call("AndroidBrotherPrinter.printDLCStickTemplate", "[1, 1, {\"label\":\"short\"}]");
        assertEquals("00:11:22:33:44:01 printed template 1 {title=null, label_1=short, label_2= , discount=null, "
                + "old_price=null, old_pkg=null, new_price=null, new_pkg=null, barcode=null}", printerLog().get(6));

        assertEquals(true, host.call("AndroidBrotherPrinter.removeTemplates", "[]"));
        assertEquals("[]", host.call("AndroidBrotherPrinter.getPrinterTemplates", "[]"));
        // With the list emptied, printing template 1 answers false and logs nothing, so the log
        // still holds 7 lines.
        assertEquals(false, host.call("AndroidBrotherPrinter.printHACCPTemplate", "[1, 1, {}]"));
        assertEquals(7, printerLog().size());
    }

    @Test
    public void unreachableOrBusyPrinterAnswersFalse() throws Exception {
        // A malformed address fails the connect, and every other call then answers false.
        assertEquals(false, host.call("AndroidBrotherPrinter.connectBluetooth", "[\"not an address\"]"));
        assertAllAnswerFalse();
        // A failed connect keeps no printer: the next one sets the printer up.
        assertEquals(true, host.call("AndroidBrotherPrinter.connectBluetooth", "[\"00:11:22:33:44:02\"]"));
        // The log holds only the two setup lines; the failed connect logged nothing under the tag.
        assertEquals(2, printerLog().size());
        // While another channel holds the printer's link, communication doesn't start.
        PrinterDriver holder = PrinterDriverGenerator.openChannel(
                Channel.newBluetoothChannel("00:11:22:33:44:02", BluetoothAdapter.getDefaultAdapter())).getDriver();
        assertEquals(false, host.call("AndroidBrotherPrinter.connectBluetooth", "[\"00:11:22:33:44:02\"]"));
        assertAllAnswerFalse();
        // Once the holding channel closes, isConnected answers true again.
        holder.closeChannel();
        assertEquals(true, host.call("AndroidBrotherPrinter.isConnected", "[]"));
    }

    private void assertAllAnswerFalse() throws Exception {
        // Each entry is a method name and its JSON arguments in one string, the form the
        // one-argument host.call takes.
        for (String call : new String[] {"isConnected []", "transfer [\"1\", \"haccp_default\"]", "getPrinterTemplates []",
                "removeTemplates []", "printHACCPTemplate [1, 1, {}]", "printDLCStickTemplate [1, 1, {\"label\":\"x\"}]"}) {
            assertEquals(call, false, host.call("AndroidBrotherPrinter." + call));
        }
    }
}
