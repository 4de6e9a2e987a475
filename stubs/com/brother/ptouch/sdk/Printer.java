// Stand-in for Brother's printer SDK: it plays the label printer at the Bluetooth address that the PrinterInfo names.
// While communication is open, the printer takes files, keeps each transferred template under a new key, lists and
// removes them, and prints a kept template with its named text objects filled; what it receives and prints is logged
// under the tag "BrotherPrinter". Communication doesn't start while an open channel holds the printer's link.
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.brother.sdk.lmprinter.PrinterDriver;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Printer {
    private static final String TAG = "BrotherPrinter";

    /** The templates each printer keeps, by key, per address. */
    private static final Map<String, TreeMap<Integer, String>> printers = new HashMap<>();

    private PrinterInfo printerInfo = new PrinterInfo();
    private boolean communicating;
    private Integer openTemplate;
    private final Map<String, String> texts = new LinkedHashMap<>();

    /** A copy of the printer's settings: changes to it apply once given to setPrinterInfo. */
    public PrinterInfo getPrinterInfo() {
        PrinterInfo copy = new PrinterInfo();
        copy.printerModel = printerInfo.printerModel;
        copy.macAddress = printerInfo.macAddress;
        copy.workPath = printerInfo.workPath;
        return copy;
    }

    public boolean setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
        return true;
    }

    /** The templates of the printer the info names, or null when no printer answers at that address. */
    private TreeMap<Integer, String> printer() {
        String address = printerInfo.macAddress;
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) return null;
        synchronized (printers) {
            TreeMap<Integer, String> templates = printers.get(address);
            if (templates == null) {
                templates = new TreeMap<>();
                printers.put(address, templates);
            }
            return templates;
        }
    }

    public PrinterStatus sendBinaryFile(String path) {
        if (!communicating || printer() == null) return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        // The stub only logs the path and never reads the file, unlike the Brother SDK, which
        // sends the file's bytes to the printer.
        Log.i(TAG, printerInfo.macAddress + " received " + path);
        return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_NONE);
    }

    public boolean startCommunication() {
        communicating = printer() != null && !PrinterDriver.isLinked(printerInfo.macAddress);
        return communicating;
    }

    public boolean endCommunication() {
        communicating = false;
        openTemplate = null;
        return true;
    }

    public PrinterStatus transfer(String path) {
        TreeMap<Integer, String> templates = communicating ? printer() : null;
        if (templates == null) return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        synchronized (templates) {
            int key = templates.isEmpty() ? 1 : templates.lastKey() + 1;
            templates.put(key, new File(path).getName());
            Log.i(TAG, printerInfo.macAddress + " keeps " + path + " as template " + key);
        }
        return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_NONE);
    }

    public PrinterStatus getTemplateList(List<TemplateInfo> list) {
        TreeMap<Integer, String> templates = communicating ? printer() : null;
        if (templates == null) return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        synchronized (templates) {
            for (Integer key : templates.keySet()) list.add(new TemplateInfo(key));
        }
        return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_NONE);
    }

    public PrinterStatus removeTemplate(List<Integer> keys) {
        TreeMap<Integer, String> templates = communicating ? printer() : null;
        if (templates == null) return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR);
        synchronized (templates) {
            templates.keySet().removeAll(keys);
        }
        return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_NONE);
    }

    public boolean startPTTPrint(int templateKey, String encoding) {
        TreeMap<Integer, String> templates = communicating ? printer() : null;
        if (templates == null || !templates.containsKey(templateKey)) return false;
        openTemplate = templateKey;
        texts.clear();
        return true;
    }

    public boolean replaceTextName(String text, String objectName) {
        if (openTemplate == null) return false;
        texts.put(objectName, text);
        return true;
    }

    public PrinterStatus flushPTTPrint() {
        if (openTemplate == null) return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_OPEN);
        // The stub only logs the key and texts, where the SDK prints the label.
        Log.i(TAG, printerInfo.macAddress + " printed template " + openTemplate + " " + texts);
        openTemplate = null;
        return new PrinterStatus(PrinterInfo.ErrorCode.ERROR_NONE);
    }
}
