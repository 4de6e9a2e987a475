/*
 * Bridges a React Native JavaScript app to a Brother label printer over Bluetooth, with
 * promise-based methods to connect, copy bundled template and config files into app storage,
 * manage the templates stored on the printer, and print labels from them. Only connectBluetooth
 * assigns the shared currentPrinter, so every other printer method resolves false until a connect
 * has succeeded. Each printer operation opens communication through startBrotherCommunication,
 * does its SDK work, ends communication on its normal paths and then resolves. The link is
 * therefore opened per call rather than held. Most printer work runs on a new thread per call,
 * while connectBluetooth and the file install run on the calling bridge thread.
 */
package com.android.brotherprinter;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.brother.ptouch.sdk.TemplateInfo;
import com.brother.sdk.lmprinter.Channel;
import com.brother.sdk.lmprinter.OpenChannelError;
import com.brother.sdk.lmprinter.PrinterDriverGenerateResult;
import com.brother.sdk.lmprinter.PrinterDriverGenerator;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.pelnozo.douchette.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BrotherPrinterModule extends ReactContextBaseJavaModule {

    /**
     * Kept for access to raw resources and to the app's external files directory, which the
     * install and connect methods use.
     */
    private ReactApplicationContext mReactContext;
    /**
     * Shared by every method. It is assigned only in connectBluetooth, after the channel check and
     * binary upload, and is never set back to null here, so every later connect takes the
     * reconnect branch.
     */
    private Printer currentPrinter = null;
    /**
     * The default adapter is taken once at construction and passed to the Bluetooth channel that
     * connectBluetooth opens.
     */
    private BluetoothAdapter bluetoothAdapter;

    public BrotherPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Resolves true only when communication can both start and be ended again. The probe runs on
     * its own thread, and any exception thrown there resolves false instead of rejecting.
     */
    @ReactMethod
    public void isConnected(Promise promise) {
        // Before any connect there is no printer to probe.
        if (currentPrinter == null) {
            promise.resolve(false);
            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starting communication is the probe itself, and it is ended right away so
                    // that later calls can open it.
                    boolean isOpen = startBrotherCommunication();
                    if (isOpen) {
                        currentPrinter.endCommunication();
                        promise.resolve(true);
                    } else promise.resolve(false);
                } catch (Exception err) {
                    promise.resolve(false);
                }
            }
        });
        thread.start();
    }

    /**
     * Both outcomes are logged at error level and the boolean is returned unchanged. The &&
     * short-circuits, so a null printer gives false without calling into the SDK.
     */
    private boolean startBrotherCommunication() {
        // Start communication with the printer, if one is connected.
        boolean result = this.currentPrinter != null && this.currentPrinter.startCommunication();
        if (result) {
            Log.e("Printer Communication", "Communication started");
            return result;
        } else {
            Log.e("Printer Communication", "Communication doesn't start");
            return result;
        }
    }


    /**
     * On the first call, checks that the address answers over a Bluetooth channel, builds a
     * Printer for it, pushes two config binaries and stores it. Later calls only retest the stored
     * printer.
     */
    @ReactMethod
    void connectBluetooth(String macAddress, final Promise promise) {

        if (currentPrinter == null) {
            Channel channel = Channel.newBluetoothChannel(macAddress, bluetoothAdapter);
            // openChannel returns either a driver or an error code, and only the code is checked
            // before the driver is used.
            PrinterDriverGenerateResult driverGenerateResult = PrinterDriverGenerator.openChannel(channel);

            // An open channel error resolves false, and no printer is stored, so the next call
            // tries again.
            if (driverGenerateResult.getError().getCode() != OpenChannelError.ErrorCode.NoError) {
                Log.e("CONNECT B>LUETOOT>H  dzfault PRINTER", "Error - Open Channel: " + driverGenerateResult.getError().getCode());
                promise.resolve(false);
                return;
            } else {
                Log.e("CONNECT B>LUETOOT>H dzfault PRINTER", "CHANNEL IS OK");
                // The channel only shows that the printer answers: it is closed again, so that the
                // Printer below can take the link.
                driverGenerateResult.getDriver().closeChannel();
            }

            // The SDK work path is the app's external files directory, the same directory that
            // installBrotherFilesOnDevice writes its copies into.
            File currentMediaPath = mReactContext.getExternalFilesDir(null);

            // Creates a new Brother PTTouchSDK's Printer instance
            Printer printer = new Printer();
            PrinterInfo printerInfo = printer.getPrinterInfo();
            printerInfo.printerModel = PrinterInfo.Model.TD_2125NWB;
            printerInfo.macAddress = macAddress;
            printerInfo.workPath = currentMediaPath.toString();

            // The model, MAC address and work path are applied first, and communication is open,
            // so that the two binaries below reach that printer.
            printer.setPrinterInfo(printerInfo);
            printer.startCommunication();

            // These names match two of the files installBrotherFilesOnDevice copies out, so that
            // method is expected to have run before the first connect.
            String fileStickDefault = "/storage/emulated/0/Android/data/com.pelnozo.douchette/files/pelnozo_printer_config.bin";
            printer.sendBinaryFile(fileStickDefault);
            String unicodeFile = "/storage/emulated/0/Android/data/com.pelnozo.douchette/files/unicode.bin";
            printer.sendBinaryFile(unicodeFile);
            printer.endCommunication();
            // The printer is stored only after the binaries are sent, so other methods keep
            // resolving false until this whole setup has run.
            currentPrinter = printer;
        } else {
            // Reconnecting only tests that communication starts, and ends it again.
            if (!currentPrinter.startCommunication()) {
                promise.resolve(false);
                return;
            }
            currentPrinter.endCommunication();
        }

        promise.resolve(true);
    }

    /**
     * Copies the four bundled raw resources out under fixed names. transfer can then send a
     * template when given stick_default or haccp_default as file_name, and connectBluetooth sends
     * the two .bin files.
     */
    @ReactMethod
    void installBrotherFilesOnDevice(Promise promise) {
        Log.e("installRawTemplatesOnDevice", "installRawTemplatesOnDevice");


        InputStream default_stick = mReactContext.getResources().openRawResource(R.raw.stick_default);
        InputStream default_haccp = mReactContext.getResources().openRawResource(R.raw.haccp_default);
        InputStream pelnozo_printer_config = mReactContext.getResources().openRawResource(R.raw.pelnozo);
        InputStream unicode_bin = mReactContext.getResources().openRawResource(R.raw.unicode);

        // The non-short-circuit &= makes all four copies run even after one fails. For example, if
        // the second copy fails, the third and fourth still happen and copied ends false.
        boolean copied = copyRawFileToDevice(default_stick, "stick_default.pdz");
        copied &= copyRawFileToDevice(default_haccp, "haccp_default.pdz");
        copied &= copyRawFileToDevice(pelnozo_printer_config, "pelnozo_printer_config.bin");
        copied &= copyRawFileToDevice(unicode_bin, "unicode.bin");

        // Resolves false if a copy failed.
        promise.resolve(copied);
    }

    /**
     * Streams one resource into the external files directory and overwrites any file with the same
     * name. Errors are printed, and the copy answers false.
     */
    boolean copyRawFileToDevice(InputStream mediaStream, String ressourceName) {

        File currentMediaPath = mReactContext.getExternalFilesDir(null);


        // try-with-resources on an existing variable (Java 9 or later) closes the input stream
        // even when opening the output file throws.
        try (mediaStream) {

            Log.e("installRawTemplatesOnDevice", currentMediaPath + "/" + ressourceName);
            // Opening the output stream truncates any existing file of that name before the new
            // bytes are written.
            FileOutputStream outputStream = new FileOutputStream(currentMediaPath + "/" + ressourceName);

            byte data[] = new byte[1024];
            int count;
            try {
                // read returns -1 at end of stream, which stops the loop. Each pass writes only
                // the count bytes just read, so a short final chunk, say 300 of the 1024 bytes,
                // writes no leftover data from the previous pass.
                while ((count = mediaStream.read(data)) > 0) {
                    outputStream.write(data, 0, count);
                }
            } finally {
                Log.e("installRawTemplatesOnDevice", " --- FINALLY ---");
                mediaStream.close();
                outputStream.close();
            }

        } catch (FileNotFoundException e) {
            // Reached when the output file can't be created. FileNotFoundException extends
            // IOException, so its catch must come before the general one.
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends the template file with base name file_name from the app's files directory to the
     * printer. For file_name "stick_default", the path ends in stick_default.pdz.
     */
    @ReactMethod
    void transfer(String template_id, String file_name, final Promise promise) {
        Log.e("TRANSFER", "START TRANSFER");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check if a communication start
                boolean result = startBrotherCommunication();
                // If no printer is connected or communication does not start, the promise resolves
                // false. The same holds for removeTemplates, getPrinterTemplates and the two print
                // methods.
                if (result) {
                    String fileName = "/storage/emulated/0/Android/data/com.pelnozo.douchette/files/" + file_name + ".pdz";
                    PrinterStatus status = currentPrinter.transfer(fileName);

                    if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        Log.e("TRANSFER ERROR", "ERROR - " + status.errorCode);
                        // Communication is ended on both branches before resolving, so the next
                        // call can start it again.
                        currentPrinter.endCommunication();
                        promise.resolve(false);
                    } else {
                        Log.e("TRANSFER", "OK TRANSFER code is " + status.errorCode + "(" + file_name + ")");
                        currentPrinter.endCommunication();
                        promise.resolve(true);
                    }
                } else promise.resolve(false);
            }
        });
        thread.start();
    }

    /**
     * Deletes every template the printer reports. It first reads the list, then passes all of the
     * keys to a single removeTemplate call.
     */
    @ReactMethod
    void removeTemplates(final Promise promise) {
        Log.e("REMOVE", "REMOVE TEMPLATES CALLED");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check if a communication start
                boolean result = startBrotherCommunication();
                if (result) {
                    List<TemplateInfo> tmplList = new ArrayList<TemplateInfo>();
                    PrinterStatus templateListStatus = currentPrinter.getTemplateList(tmplList);

                    if (templateListStatus.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        Log.e("DELETE TEMPLATE ERROR (get templates part)", "ERROR - " + templateListStatus.errorCode);
                        currentPrinter.endCommunication();
                        promise.resolve(false);

                    } else {

                        Log.e("DELETE TEMPLATE INFO", "TMP LIST IS " + tmplList.toString());


                        // Keys are collected in the printer's list order. A failure in either the
                        // list read or the removal resolves false.
                        List<Integer> deleteItems = new ArrayList<Integer>();
                        for (TemplateInfo tmpl : tmplList) {
                            Log.e("DELETE TEMPLATE", "Wanna delete " + tmpl.key);
                            deleteItems.add(tmpl.key);
                        }
                        PrinterStatus status = currentPrinter.removeTemplate(deleteItems);


                        if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                            Log.e("DELETE TEMPLATE ERROR", "ERROR - " + status.errorCode);
                            currentPrinter.endCommunication();
                            promise.resolve(false);
                        } else {
                            Log.e("DELETE TEMPLAT", "OK DELETE TEMPLAT code is " + status.errorCode);
                            currentPrinter.endCommunication();
                            promise.resolve(true);
                        }
                    }

                } else promise.resolve(false);
            }
        });
        thread.start();
    }


    /**
     * Resolves with the template list as a JSON string on success, but with the boolean false on
     * any failure, so JavaScript callers must check the type of the result.
     */
    @ReactMethod
    void getPrinterTemplates(final Promise promise) {

        // Declared final outside the thread so the Runnable can capture it, and getTemplateList
        // fills it in place.
        final List<TemplateInfo> tmplList = new ArrayList<TemplateInfo>();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Start communication with the printer.
                boolean result = startBrotherCommunication();
                if (result) {
                    PrinterStatus status = currentPrinter.getTemplateList(tmplList);

                    if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                        Log.e("GET TEMPLATES ERROR", "ERROR - " + status.errorCode);
                        currentPrinter.endCommunication();
                        promise.resolve(false);
                    } else {
                        Log.e("GET TEMPLATES ", "OK GET TEMPLATES " + status.errorCode + " -> " + tmplList.size());
                        Log.e("GET TEMPLATES ", "OK GET TEMPLATES " + status.errorCode);
                        Gson gson = new Gson();
                        // Gson serializes the fields of each TemplateInfo into one JSON array,
                        // which is the string the promise receives.
                        String tmplString = gson.toJson(tmplList);
                        currentPrinter.endCommunication();
                        promise.resolve(tmplString);
                    }
                } else promise.resolve(false);
            }
        });

        thread.start();
    }

    /**
     * Prints numberOfLabels copies of the stored template template_id within one communication
     * session, filling text_1 to text_8 from the keys "1" to "8" of data. With numberOfLabels of
     * zero or less, the loop never runs, result stays true and the promise resolves true.
     */
    @ReactMethod
    void printHACCPTemplate(final int template_id, final int numberOfLabels, final ReadableMap data, final Promise promise) {
        Log.e("PRINT TEMPLATE", "START");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Start communication with the printer.
                boolean result = startBrotherCommunication();
                if (result) {

                    // Example: with numberOfLabels 3, if the second startPTTPrint fails, result
                    // becomes false, the third copy is still tried, and the promise resolves
                    // false.
                    for (int n = 1; n <= numberOfLabels; n++) {
                        Log.e("PRINTING LOOPS", "n " + n);

                        // If startPTTPrint fails, that copy is skipped, the loop moves on and the
                        // promise resolves false.
                        if (currentPrinter.startPTTPrint(template_id, null)) {
                            currentPrinter.replaceTextName(data.getString("1"), "text_1");
                            currentPrinter.replaceTextName(data.getString("2"), "text_2");
                            currentPrinter.replaceTextName(data.getString("3"), "text_3");
                            currentPrinter.replaceTextName(data.getString("4"), "text_4");

                            currentPrinter.replaceTextName(data.getString("5"), "text_5");
                            currentPrinter.replaceTextName(data.getString("6"), "text_6");
                            currentPrinter.replaceTextName(data.getString("7"), "text_7");
                            currentPrinter.replaceTextName(data.getString("8"), "text_8");

                            PrinterStatus status = currentPrinter.flushPTTPrint();
                            if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                Log.e("PRINT TEMPLATE", "ERROR - " + status.errorCode);
                                // A failed print ends the loop, and the promise resolves false.
                                result = false;
                                break;
                            }
                        } else result = false;
                    }
                    // Communication ends once after the loop, whether the loop finished or broke.
                    currentPrinter.endCommunication();
                    promise.resolve(result);


                } else promise.resolve(false);
            }
        });
        thread.start();
    }

    /**
     * The description is split on the bridge thread before the worker starts. Anything over 50
     * characters is cut to 50 plus "...", then the first 24 characters go to label_1 and the rest
     * to label_2.
     */
    @ReactMethod
    void printDLCStickTemplate(final int template_id, final int numberOfLabels, final ReadableMap data, final Promise promise) {
        Log.e("PRINT TEMPLATE", "START");

        String label = data.getString("label");
        String labelArr1 = " ";
        String labelArr2 = " ";
        // Example: a 60-character label becomes 53 characters, giving 24 on the first line and 29
        // on the second. A 30-character label gives 24 and 6, and a 20-character label fills only
        // label_1.
        if (label.length() > 50) label = label.substring(0, 50) + "...";
        // A label of exactly 24 characters goes to the else branch, so label_2 receives the empty
        // remainder instead of a single space.
        if (label.length() < 24) {
            labelArr1 = label;
            labelArr2 = " ";
        } else {
            labelArr1 = label.substring(0, 24);
            labelArr2 = label.substring(24, label.length());
        }

        // These final copies let the anonymous Runnable capture the split values, which are
        // reassigned above and so can't be captured directly.
        final String finalLabelArr2 = labelArr2;
        final String finalLabelArr1 = labelArr1;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Start communication with the printer.
                boolean result = startBrotherCommunication();

                if (result) {

                    for (int n = 1; n <= numberOfLabels; n++) {
                        Log.e("PRINTING LOOPS", "n " + n);

                        if (currentPrinter.startPTTPrint(template_id, null)) {
                            // title - description arr1 - description arr2 - discount - old_price - old_pkg - new_price - new_pkg - barcode
                            currentPrinter.replaceTextName(data.getString("type"), "title");
                            currentPrinter.replaceTextName(finalLabelArr1, "label_1");
                            currentPrinter.replaceTextName(finalLabelArr2, "label_2");

                            // Each remaining field maps a data key to a template object name, for
                            // example oldPricePerKg to old_pkg and newPricePerKg to new_pkg.
                            currentPrinter.replaceTextName(data.getString("discount"), "discount");
                            currentPrinter.replaceTextName(data.getString("oldPrice"), "old_price");
                            currentPrinter.replaceTextName(data.getString("oldPricePerKg"), "old_pkg");
                            currentPrinter.replaceTextName(data.getString("newPrice"), "new_price");
                            currentPrinter.replaceTextName(data.getString("newPricePerKg"), "new_pkg");
                            currentPrinter.replaceTextName(data.getString("barcode"), "barcode");

                            PrinterStatus status = currentPrinter.flushPTTPrint();
                            if (status.errorCode != PrinterInfo.ErrorCode.ERROR_NONE) {
                                Log.e("PRINT TEMPLATE", "ERROR - " + status.errorCode);
                                // As in printHACCPTemplate, a failed flush stops the remaining
                                // copies and the promise resolves false.
                                result = false;
                                break;
                            }
                        } else result = false;
                    }
                    currentPrinter.endCommunication();
                    promise.resolve(result);
                } else promise.resolve(false);
            }
        });
        thread.start();
    }

    /**
     * The name under which JavaScript finds this module among React Native's native modules.
     */
    @Override
    public String getName() {
        return "AndroidBrotherPrinter";
    }

}
