package com.bixolon.labelprinter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bixolon.labelprinter.charset.CharsetInterface;
import com.bixolon.labelprinter.service.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * A Bixolon label printer driven with SLCS commands through a ServiceManager. Connection states and replies reach
 * the handler given to the constructor. Text goes out in the code page setCharacterSet chose.
 */
public class BixolonLabelPrinter {
    /** Set while the printer's model name is awaited after connecting; PrinterHandler and ServiceManager share it. */
    public static boolean MESSAGE_CHECKED_MODEL_NAME = false;

    private final ServiceManager mServiceManager;

    public BixolonLabelPrinter(Context context, Handler handler, Looper looper) {
        mServiceManager = new ServiceManager(context, handler, looper);
    }

    /** Connects over Bluetooth to the printer at address. */
    public void connect(String address) {
        mServiceManager.connect(address);
    }

    public boolean isConnected() {
        return mServiceManager.isConnected();
    }

    public void disconnect() {
        mServiceManager.disconnect();
    }

    /** CS: the international character set, and the code page by its index (see CharsetInterface). */
    public void setCharacterSet(int internationalCharacterSet, int codePage) {
        // Stored before CS is sent, so executeQuoted encodes all later text with it; the command
        // itself carries the index, not the mapped value.
        mServiceManager.setCodePage(CharsetInterface.returnNewCodepage(codePage));
        mServiceManager.executeCommand("CS" + internationalCharacterSet + "," + codePage, false);
    }

    /** SL: label length and gap in dots, media type ('G' gap, 'C' continuous, 'B' black mark) and offset. */
    public void setLength(int labelLength, int gapLength, int mediaType, int offsetLength) {
        // mediaType goes out as its character: setLength(800, 24, 'G', 0) sends "SL800,24,G,0".
        mServiceManager.executeCommand("SL" + labelLength + "," + gapLength + "," + (char) mediaType + "," + offsetLength, false);
    }

    /** SW: label width in dots. */
    public void setWidth(int labelWidth) {
        mServiceManager.executeCommand("SW" + labelWidth, false);
    }

    /** V: vector font text; font and alignment are characters ('U', 'L'), the flags bold, reverse and italic. */
    public void drawVectorFontText(String data, int horizontalPosition, int verticalPosition, int fontSelection,
                                   int fontWidth, int fontHeight, int rightSpace, boolean bold, boolean reverse,
                                   boolean italic, int rotation, int alignment, int direction) {
        String command = "V" + horizontalPosition + "," + verticalPosition + "," + (char) fontSelection + ","
                + fontWidth + "," + fontHeight + "," + rightSpace + "," + (bold ? 'B' : 'N') + ","
                + (reverse ? 'R' : 'N') + "," + (italic ? 'I' : 'N') + "," + rotation + "," + (char) alignment + ","
                + direction + ",";
        executeQuoted(command, data);
    }

    /** B1: a 1D barcode of the given type (7 is EAN-13) with its bar widths, height, rotation, HRI and quiet zone. */
    public void draw1dBarcode(String data, int horizontalPosition, int verticalPosition, int barcodeSelection,
                              int narrowBarWidth, int wideBarWidth, int height, int rotation, int hri, int quietZoneWidth) {
        // barcodeSelection goes out as a number, unlike the character fields of V; the quoted data
        // follows the last comma.
        String command = "B1" + horizontalPosition + "," + verticalPosition + "," + barcodeSelection + ","
                + narrowBarWidth + "," + wideBarWidth + "," + height + "," + rotation + "," + hri + ","
                + quietZoneWidth + ",";
        executeQuoted(command, data);
    }

    /** BD: a line or box from one corner to the other; option is 'O', 'E', 'D', 'B' or 'S'. */
    public void drawBlock(int horizontalStartPosition, int verticalStartPosition, int horizontalEndPosition,
                          int verticalEndPosition, int option, int thickness) {
        // drawBlock(10, 20, 200, 20, 'O', 3) sends "BD10,20,200,20,O,3".
        mServiceManager.executeCommand("BD" + horizontalStartPosition + "," + verticalStartPosition + ","
                + horizontalEndPosition + "," + verticalEndPosition + "," + (char) option + "," + thickness, false);
    }

    /** P: prints the buffer, in sets of copies. */
    public void print(int numberOfSets, int numberOfCopies) {
        // print(1, 2) sends "P1,2".
        mServiceManager.executeCommand("P" + numberOfSets + "," + numberOfCopies, false);
    }

    /** Sends command followed by data in single quotes, data encoded in the selected code page. */
    private void executeQuoted(String command, String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] text;
        try {
            // A code page of 1252 names the charset "Cp1252"; if the platform has none by that
            // name, the default charset is used.
            text = data.getBytes("Cp" + mServiceManager.getCodePage());
        } catch (UnsupportedEncodingException e) {
            text = data.getBytes();
        }
        // The count is command.length() in chars, so each character of command must encode to one
        // byte under the default charset.
        out.write(command.getBytes(), 0, command.length());
        // Data sits between single quotes; a quote inside data is passed on as it is.
        out.write('\'');
        out.write(text, 0, text.length);
        out.write('\'');
        mServiceManager.executeCommand(out.toByteArray(), false);
    }
}
