/*
 * Owns the single printer connection and moves bytes both ways between callers and the printer.
 * PrinterConnect picks a Bluetooth, network, USB or Bluetooth LE ConnectivityManager, connects it
 * and registers this object as its read listener, while the connect and find methods report their
 * outcome to PrinterHandler as messages. Outgoing commands go through Write, and those that expect
 * a reply first give PrinterHandler the current process code. Incoming bytes reach
 * portReadOccurred, which joins fragments, splits them at newlines and pairs each reply with a
 * process code taken in order from requestQueue. setPrinterModel maps a reported model string to
 * width, dpi code, RFID range and packet settings.
 */
package com.bixolon.labelprinter.service;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bixolon.commonlib.connectivity.BluetoothLEService;
import com.bixolon.commonlib.connectivity.BluetoothService;
import com.bixolon.commonlib.connectivity.ConnectivityManager;
import com.bixolon.commonlib.connectivity.NetworkService;
import com.bixolon.commonlib.connectivity.USBService;
import com.bixolon.commonlib.connectivity.searcher.BXLBluetooth;
import com.bixolon.commonlib.connectivity.searcher.BXLNetwork;
import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;
import com.bixolon.labelprinter.BixolonLabelPrinter;
import com.bixolon.labelprinter.utility.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class ServiceManager implements PortReadListener {
    public static final boolean D = true;
    public static final String TAG = "ServiceManager";

    private int mPrintSpeed;
    private int mPrintDensity;

    private ConnectivityManager connectivityManager = null;
    private BXLParser bxlParser = null;

    /**
     * Process codes of requests awaiting replies, in send order. Filled through addRequestQueue
     * and drained by portReadOccurred, which blocks on take() while the queue is empty, so each
     * newline-terminated reply should have one matching entry queued before it arrives.
     */
    public LinkedBlockingQueue<Integer> requestQueue = new LinkedBlockingQueue<Integer>();

    private Context mContext;
    /**
     * RFID position limits, set only by the RFID variants in setPrinterModel; they keep 0 until
     * such a model is seen and are not reset by other branches.
     */
    private int maxRFIDPosition =0;
    private int minRFIDPosition =0;

    private PrinterHandler mPrinterHandler;
    /**
     * Starts at 0 and becomes -1 after disconnect().
     */
    private int mCodePage = 0;
    private int mResponseLength;
    private String mPrinterModel =  "";
    private int mPrinterInch;
    private int mPrintDpi;

    /**
     * Set by setPrinterModel; when true, smaller packets with a delay between them are configured
     * on the connection.
     */
    private boolean isMobile = false;

    public ServiceManager(Context context, Handler handler, Looper looper) {
        mContext = context;
        mPrinterHandler = new PrinterHandler(this, mContext, handler);
    }

    // communicationType: 0 Bluetooth, 1 network, 2 USB, 3 Bluetooth LE
    public boolean PrinterConnect(int communicationType, String address, int intPortInfo, int timeout){

        // connection state 2 means already connected
        if( connectivityManager != null && connectivityManager.getConnectionState() == ConnectivityManager.STATE_CONNECTED){
            // Already connected: refuses without replacing the live manager, so a second connect
            // call returns false and the existing link stays up.
            return false;
        }

        // Any communicationType outside 0 to 3 returns false without creating a manager.
        switch (communicationType) {

            case 0 :
                this.connectivityManager = new BluetoothService(mContext);
                break;
            case 1 :
                this.connectivityManager = new NetworkService(mContext);
                break;
            case 2 :
                this.connectivityManager = new USBService(mContext);
                break;
            case 3 :
                this.connectivityManager = new BluetoothLEService(mContext);
                break;
            default:
                return false;
        }

        int retErr = this.connectivityManager.connect(address, intPortInfo, timeout, false);
        boolean ret = false;

        switch (retErr) {
            case ConnectivityManager.SUCCESS :
                // The parser is attached and this object registered as listener only after a
                // successful connect, so portReadOccurred never fires for a failed attempt.
                bxlParser = new BXLParser(1);
                bxlParser.SetAsbMode(true);
                this.connectivityManager.setBxlParserEnable(bxlParser);
                this.connectivityManager.addPortReadListener(this);
                ret = true;
                break;
            default :
                ret = false;
                // Dropping the manager on failure makes isConnected, Write and PrinterDisconnect
                // treat the service as disconnected.
                this.connectivityManager = null;
                break;
        }
        return ret;
    }

    public void findBluetoothPrinters() {
        // Paired Bluetooth devices are sent to the handler as message 7; no connection is made
        // here.
        mPrinterHandler.obtainMessage(7, BXLBluetooth.getPairedDevices()).sendToTarget();
    }

    public void findNetworkPrinters(int timeout) {
        // The timeout is in milliseconds and converted to whole seconds by integer division, e.g.
        // 5000 gives 5 and 1500 gives 1.
        BXLNetwork.setWifiSearchOption(timeout / 1000, 1.0f, (byte) 3);

        mPrinterHandler.obtainMessage(12, BXLNetwork.getNetworkPrinters()).sendToTarget();
    }

    public void findUsbPrinters() {
        // Connects over USB (type 2) and reports the result like the other connect overloads.
        connect();
    }

    public void connect(String address) {
        // Bluetooth connect; the handler gets message 1 with arg1 2 on success or 0 on failure,
        // the same convention used by every connect overload below.
        boolean connected = PrinterConnect(0, address, 9100, 0);

        mPrinterHandler.obtainMessage(1, connected ? 2 : 0, 0).sendToTarget();
    }

    public void connect(String address, int communicationType) {
        boolean connected = PrinterConnect(communicationType, address, 9100, 0);

        mPrinterHandler.obtainMessage(1, connected ? 2 : 0, 0).sendToTarget();
    }

    public void connect(String address, int intPortInfo, int timeout) {
        // Always uses the network type (1) with the caller's port and timeout.
        boolean connected = PrinterConnect(1, address, intPortInfo, timeout);

        mPrinterHandler.obtainMessage(1, connected ? 2 : 0, 0).sendToTarget();
    }

    public void connect(UsbDevice device) {
        // Connects over USB with an empty address; the device argument is not passed on.
        boolean connected = PrinterConnect(2, "", 9100, 0);

        mPrinterHandler.obtainMessage(1, connected ? 2 : 0, 0).sendToTarget();
    }

    public void connect() {
        boolean connected = PrinterConnect(2, "", 9100, 0);

        mPrinterHandler.obtainMessage(1, connected ? 2 : 0, 0).sendToTarget();
    }

    public boolean isConnected(){
        if(connectivityManager == null){
            return false;
        }else{
            return connectivityManager.getConnectionState() == ConnectivityManager.STATE_CONNECTED;
        }
    }

    public void disconnect(){
        // PrinterDisconnect runs first; the code page and the handler's current process are then
        // reset whether or not a connection was open.
        PrinterDisconnect();
        mCodePage = -1;
        mPrinterHandler.setCurrentProcess(0);
    }

    public int getCodePage(){
        return mCodePage;
    }

    public void setCodePage(int aCodePage){
        Log.d(TAG, "setCodePage("+mCodePage);
        mCodePage = aCodePage;
    }

    int getPrintSpeed(){
        return mPrintSpeed;
    }

    void setPrintSpeed(int aSpeed){
        mPrintSpeed = aSpeed;
    }

    int getPrintDensity(){
        return mPrintDensity;
    }

    void setPrintDenstiy(int aDensity){
        mPrintDensity = aDensity;
    }

    public int getResponseLength() {
        return mResponseLength;
    }

    public void setResponseLength(int res_len) {
        this.mResponseLength = res_len;
    }

    public void bytesWrite(byte[] bytes){
        Write(bytes);
    }


    public void executeCommand(String command, boolean isParsingRequired){
        // Encodes the string with the platform default charset before sending.
        executeCommand(command.getBytes(), isParsingRequired);
    }

    public void executeCommand(byte[] data, boolean isParsingRequired) {
        // Sends data followed by Command.TERMINATER. No process code is set, so any reply is
        // matched only through requestQueue.
        ByteBuffer bytebuff = ByteBuffer.allocate(data.length + Command.TERMINATER.getBytes().length);
        bytebuff.put(data);
        bytebuff.put(Command.TERMINATER.getBytes());

        Write(bytebuff.array());
    }

    /**
     * Executes a command whose response is expected from the printer.
     */
    public void executeCommand(int aProcess, String command) {
        // Encodes with the platform default charset; only process 7 is acted on by the byte
        // overload.
        executeCommand(aProcess, command.getBytes());
    }

    public void executeCommand(int aProcess, byte[] data) {
        // Any process other than 7 is ignored and nothing is written. The process is set on the
        // handler before writing so a reply arriving right away is tagged correctly. This method
        // adds nothing to requestQueue.
        if (aProcess == 7) {
            ByteBuffer bytebuff = ByteBuffer.allocate(data.length + 2);
            bytebuff.put(data);
            bytebuff.put(Command.TERMINATER.getBytes());
            mPrinterHandler.setCurrentProcess(aProcess);
            Write(bytebuff.array());
        }
    }

    public void executeCommand(int aProcess, int aCodepage) {
        // Each handled process sets the handler's current process and then sends its fixed command
        // plus terminator; the aCodepage argument is not used, and unknown process values send
        // nothing.
        switch (aProcess) {
            case 3 :
                mPrinterHandler.setCurrentProcess(aProcess);
                Write("^cu" + Command.TERMINATER);
                break;
            case 4 :
                mPrinterHandler.setCurrentProcess(aProcess);
                Write("^cp" + Command.TERMINATER);
                break;
            case 5 :
                mPrinterHandler.setCurrentProcess(aProcess);
                Write("^PI0" + Command.TERMINATER);
                break;
            case 6 :
                mPrinterHandler.setCurrentProcess(aProcess);
                Write("^PI2" + Command.TERMINATER);
                break;
        }
    }

    public int getPrinterInch(){
        return mPrinterInch;
    }

    public String getPrinterModel() {
        return mPrinterModel;
    }

    //set printerInch and printModel
    void setPrinterModel(String model){
        // Each call starts as non-mobile; only branches that set isMobile turn on the packet
        // limits below.
        isMobile = false;
        // Matches by substring, so the model string may carry extra text around the name; the
        // first matching branch wins, which makes the order of branches significant.
        if (model.indexOf("SLP-T400") >= 0) {
            mPrinterModel = "SLP-T400";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-T400");
        } else if (model.indexOf("SLP-D400") >= 0) {
            mPrinterModel = "SLP-D400";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-D400");
        } else if (model.indexOf("SLP-T403") >= 0) {
            mPrinterModel = "SLP-T403";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-T403");
        } else if (model.indexOf("SLP-D403") >= 0) {
            mPrinterModel = "SLP-D403";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-D403");
        } else if (model.indexOf("SLP-TX400") >= 0) {
            mPrinterModel = "SLP-TX400";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-TX400");
        } else if (model.indexOf("SLP-TX403") >= 0) {
            mPrinterModel = "SLP-TX403";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-TX403");
        } else if (model.indexOf("SLP-D220") >= 0) {
            mPrinterModel = "SLP-D220";
            mPrinterInch = 2;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-D220");
        } else if (model.indexOf("SLP-D223") >= 0) {
            mPrinterModel = "SLP-D223";
            mPrinterInch = 2;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-D223");
        } else if (model.indexOf("SLP-DX220") >= 0) {
            mPrinterModel = "SLP-DX220";
            mPrinterInch = 2;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-DX220");
        } else if (model.indexOf("SLP-DX223") >= 0) {
            mPrinterModel = "SLP-DX223";
            mPrinterInch = 2;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-DX223");
        } else if (model.indexOf("SLP-D420") >= 0) {
            mPrinterModel = "SLP-D420";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-D420");
        } else if (model.indexOf("SLP-D423") >= 0) {
            mPrinterModel = "SLP-D423";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-D423");
        } else if (model.indexOf("SLP-DX420") >= 0) {
            mPrinterModel = "SLP-DX420";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-DX420");
        } else if (model.indexOf("SLP-DX423") >= 0) {
            mPrinterModel = "SLP-DX423";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-DX423");
        } else if(model.indexOf("SRP-770") >= 0) {
            // Here exact equality is required; a string containing SRP-770 that equals neither
            // variant leaves model, inch and dpi unchanged from before.
            if(model.equals("SRP-770II")) {
                mPrinterModel = "SRP-770II";
                mPrinterInch = 4;
                mPrintDpi = 2;
                Log.d(TAG, "SRP-770II");
            } else if(model.equals("SRP-770III")) {
                mPrinterModel = "SRP-770III";
                mPrinterInch = 4;
                mPrintDpi = 2;
                Log.d(TAG, "SRP-770III");
            }
        } else if(model.indexOf("SRP-E770III") >= 0) {
            mPrinterModel = "SRP-E770III";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SRP-E770III");
        } else if(model.indexOf("SLP-TX420") >= 0) {
            mPrinterModel = "SLP-TX420";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-TX420");
        }else if(model.indexOf("SLP-TX423") >= 0) {
            mPrinterModel = "SLP-TX423";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-TX423");
        }else if(model.indexOf("SLP-TX220") >= 0) {
            mPrinterModel = "SLP-TX220";
            mPrinterInch = 2;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-TX220");
        }else if(model.indexOf("SLP-TX223") >= 0) {
            mPrinterModel = "SLP-TX223";
            mPrinterInch = 2;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-TX223");
        }else if(model.indexOf("SLP-DL410") >= 0) {
            mPrinterModel = "SLP-DL410";
            mPrinterInch = 4;
            mPrintDpi = 2;
            Log.d(TAG, "SLP-DL410");
        }else if(model.indexOf("SLP-DL413") >= 0) {
            mPrinterModel = "SLP-DL413";
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "SLP-DL413");
        }else if(model.indexOf("SPP-L3000") >= 0) {
            mPrinterModel = "SPP-L3000";
            mPrinterInch = 3;
            mPrintDpi = 2;
            isMobile = true;
            Log.d(TAG, "SPP-L3000");
        } else if(model.indexOf("XT5-40") >= 0) {
            // The longer suffix must be tested first: "XT5-40NR" also contains "XT5-40N", so
            // reversing the checks would report XT5-40N and skip the RFID limits.
            if(model.indexOf("XT5-40NR") >= 0) {
                mPrinterModel = "XT5-40NR";
                minRFIDPosition = -300;
                maxRFIDPosition = 32000;
            } else if(model.indexOf("XT5-40N") >= 0) {
                mPrinterModel = "XT5-40N";
            } else {
                mPrinterModel = "XT5-40";
            }
            mPrinterInch = 4;
            mPrintDpi = 2;

            Log.d(TAG, "XT5-40");
        } else if(model.indexOf("XT5-43") >= 0) {
            if(model.indexOf("XT5-43NR") >= 0) {
                mPrinterModel = "XT5-43NR";
                minRFIDPosition = -450;
                maxRFIDPosition = 30000;
            } else if(model.indexOf("XT5-43N") >= 0) {
                mPrinterModel = "XT5-43N";
            } else {
                mPrinterModel = "XT5-43";
            }
            mPrinterInch = 4;
            mPrintDpi = 3;
            Log.d(TAG, "XT5-43");
        } else if(model.indexOf("XT5-46") >= 0) {
            if(model.indexOf("XT5-46NR") >= 0) {
                mPrinterModel = "XT5-46NR";
                minRFIDPosition = -900;
                maxRFIDPosition = 24000;
            } else if(model.indexOf("XT5-46N") >= 0) {
                mPrinterModel = "XT5-46N";
            } else {
                mPrinterModel = "XT5-46";
            }
            mPrinterInch = 4;
            mPrintDpi = 6;
            Log.d(TAG, "XT5-46");
        } else if(model.indexOf("SPP-L310") >= 0) {
            mPrinterModel = "SPP-L310";
            mPrinterInch = 3;
            mPrintDpi = 2;
            isMobile = true;
            Log.d(TAG, "SPP-L310");
        } else if(model.indexOf("SPP-L410II") >= 0) {
            mPrinterModel = "SPP-L410II";
            mPrinterInch = 4;
            mPrintDpi = 2;
            isMobile = true;
        } else if(model.indexOf("SPP-L410") >= 0) {
            mPrinterModel = "SPP-L410";
            mPrinterInch = 4;
            mPrintDpi = 2;
            isMobile = true;
            Log.d(TAG, "SPP-L410");
        } else if(model.indexOf("XQ-840") >= 0) {
            mPrinterModel = "XQ-840";
            mPrinterInch = 4;
            mPrintDpi = 2;
		}else if(model.indexOf("XQ-843") >= 0) {
            mPrinterModel = "XQ-843";
            mPrinterInch = 4;
            mPrintDpi = 3;
        }else if(model.indexOf("XL5-40CT") >= 0) {
            mPrinterModel = "XL5-40CT";
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if(model.indexOf("XL5-43CT") >= 0) {
            mPrinterModel = "XL5-43CT";
            mPrinterInch = 4;
            mPrintDpi = 3;
        }else if(model.indexOf("XD5-40d") >= 0) {
            mPrinterModel = "XD5-40d";
            mPrinterInch = 4;
            mPrintDpi = 2;
        }else if(model.indexOf("XD5-43d") >= 0) {
            mPrinterModel = "XD5-43d";
            mPrinterInch = 4;
            mPrintDpi = 3;
        } else if(model.indexOf("XD5-40t") >= 0) {
            if(model.indexOf("XD5-40tR") >= 0) {
                mPrinterModel = "XD5-40tR";
                minRFIDPosition = -300;
                maxRFIDPosition = 8000;
            } else {
                mPrinterModel = "XD5-40t";
            }
            mPrinterInch = 4;
            mPrintDpi = 2;
        } else if(model.indexOf("XD5-43t") >= 0) {
            if(model.indexOf("XD5-43tR") >= 0) {
                mPrinterModel = "XD5-43tR";
                minRFIDPosition = -450;
                maxRFIDPosition = 12000;
            } else {
                mPrinterModel = "XD5-43t";
            }
            mPrinterInch = 4;
            mPrintDpi = 3;
        }else if(model.indexOf("XM7-40") >= 0) {
            mPrinterModel = "XM7-40";
            mPrinterInch = 4;
            mPrintDpi = 2;
            isMobile = true;
        }else if(model.indexOf("XM7-20") >= 0) {
            mPrinterModel = "XM7-20";
            mPrinterInch = 2;
            mPrintDpi = 2;
            isMobile = true;
        }else if(model.indexOf("SRP-S3000_LABEL") >= 0) {
            mPrinterModel = "SRP-S3000_LABEL";
            mPrinterInch = 3;
            mPrintDpi = 2;
        }else{
            // Unknown models clear the name, inch and dpi, and the empty name skips the packet
            // settings below.
            mPrinterModel = "";
            mPrinterInch = 0;
            mPrintDpi = 0;
        }

        // mobile printers get smaller packets with a delay between them
        if(mPrinterModel.length() > 0 && isMobile) {
            // Packets are capped at 500 bytes with a delay of 50 between them; this needs a live
            // connectivityManager, so it is meant to run after connecting.
            this.connectivityManager.setMaxPacketSize(500);
            this.connectivityManager.setDelayTime(50);
        }
    }

    /**
     * Bytes from earlier reads that did not yet end in a newline; prepended to the next read.
     */
    byte[] tmpData = null;
    /**
     * Process code of the reply being assembled, 0 when none is pending. It stays set while a
     * partial reply waits in tmpData, so the next read does not take another code from the queue.
     */
    int process = 0;
    /**
     * When BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME is true, every read goes straight to the
     * handler as message 2 and neither requestQueue nor tmpData is touched. Otherwise a process
     * code is taken first; take() blocks the reading thread until one is queued, and if
     * interrupted the trace is printed and process stays 0.
     */
    @Override
    public void portReadOccurred(PortReadEvent event) {

        byte[] byteData = (byte[])event.getObject();

        if(BixolonLabelPrinter.MESSAGE_CHECKED_MODEL_NAME){
            mPrinterHandler.obtainMessage(2, byteData).sendToTarget();
            return;
        }

        if( process == 0 ){
            try {
                process = requestQueue.take();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 이전에 남아있던 데이터와 합침
        ByteBuffer buff = null;
        // Example: tmpData holds "OK" and this read brings "12\nAB\n"; the combined buffer is
        // "OK12\nAB\n".
        if(tmpData != null){
            buff = ByteBuffer.allocate( byteData.length + tmpData.length );
            buff.put(tmpData);
            buff.put(byteData);
        }

        if(buff != null) {
            byteData = buff.array();
            tmpData = null;
        }

        // 최종 \n 검색
        if(byteData[byteData.length - 1] == '\n'){
            // buff 생성
            ByteBuffer bBuff = ByteBuffer.allocate(byteData.length);
            // Splitting the example gives "OK12\n" then "AB\n". The first uses the code taken
            // above; process is then reset to 0, so "AB\n" takes the next queued code. Each
            // newline-terminated piece therefore uses up exactly one queue entry and is sent to
            // the handler as its own message 2.
            int index = 0;
            for(int i =0 ;i < byteData.length; i++){
                bBuff.put(byteData[i]);
                if(byteData[i] == '\n'){
                    // 데이터를 나눠서 보냄
                    if( process == 0 ){
                        try {
                            process = requestQueue.take();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    mPrinterHandler.setCurrentProcess(process);

                    // index marks where the current piece starts; copying from index to i+1 keeps
                    // the newline in the piece.
                    byte[] data = Arrays.copyOfRange(bBuff.array(), index, i+1);
                    mPrinterHandler.obtainMessage(2, data).sendToTarget();

                    process = 0;

                    // The next response starts after this newline.
                    index = i + 1;
                }
            }
        } else {
            // Replies for processes 3, 4 and 7 are accepted without a trailing newline and
            // forwarded whole; for any other process the bytes are held until a read ends in a
            // newline.
            if( process == 3 ||
                process == 4 ||
                    process == 7){
                mPrinterHandler.setCurrentProcess(process);
                mPrinterHandler.obtainMessage(2, byteData).sendToTarget();

                process = 0;
            } else{
                // 완료되지 않은 데이터는 다음 수신을 위해 보관
                tmpData = byteData;
            }
        }
    }

    public void setCurrentProcess(int updatedProcess){
        // Sets the handler's process directly, bypassing requestQueue and the process field used
        // by portReadOccurred.
        mPrinterHandler.setCurrentProcess(updatedProcess);
    }


    public boolean PrinterDisconnect(){
        // Only a connected manager is disconnected and cleared; otherwise an error is logged and
        // the manager is left as is.
        if( connectivityManager != null && connectivityManager.getConnectionState() == ConnectivityManager.STATE_CONNECTED){
            this.connectivityManager.disconnect();
            this.connectivityManager = null;
            return false;
        }else{
            LogService.LogE(3, TAG, "");
            return false;
        }
    }



    public boolean Write(byte[] data){
        // Returns true only when connected and the manager's write returns SUCCESS; when not
        // connected it logs and returns false without sending.
        if( connectivityManager != null && connectivityManager.getConnectionState() == ConnectivityManager.STATE_CONNECTED){
            int retErr = this.connectivityManager.write(data);
            return retErr == ConnectivityManager.SUCCESS;
        }else{
            LogService.LogE(3, TAG, "");
            return false;
        }
    }

    public boolean Write(String data){
        if( connectivityManager != null && connectivityManager.getConnectionState() == ConnectivityManager.STATE_CONNECTED){
            // Same rule as the byte overload; the manager's string write is used, so any encoding
            // is decided there.
            int retErr = this.connectivityManager.write(data);
            return retErr == ConnectivityManager.SUCCESS;
        }else{
            LogService.LogE(3, TAG, "");
            return false;
        }
    }

    public void setHandler(Handler handler){
        // Passes the new target handler to PrinterHandler; later connect, find and reply messages
        // go to it.
        mPrinterHandler.changeHandler(handler);
    }

    public int getmPrintDpi() {
        // Holds the dpi code chosen by setPrinterModel, 0 for an unknown model.
        return mPrintDpi;
    }

    public void addRequestQueue(int data) {
        // add() on this unbounded queue does not block; each queued code is paired with one later
        // newline-terminated reply in portReadOccurred.
        requestQueue.add(data);
    }

    public int getMaxRFIDPosition() {
        // Returns 0 unless an RFID model has been set.
        return maxRFIDPosition;
    }

    public int getMinRFIDPosition() {
        return minRFIDPosition;
    }
}
