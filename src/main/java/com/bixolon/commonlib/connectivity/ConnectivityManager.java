package com.bixolon.commonlib.connectivity;

import com.bixolon.commonlib.listener.PortReadEvent;
import com.bixolon.commonlib.listener.PortReadListener;
import com.bixolon.commonlib.log.LogService;
import com.bixolon.commonlib.parser.BXLParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection to a printer. connect and write answer 0 on success; getConnectionState answers 0 when not
 * connected and 2 when connected. Writes go out in packets of at most the maximum packet size (no limit while it
 * is 0), with the delay time in milliseconds between them; what the printer sends reaches every PortReadListener.
 */
public abstract class ConnectivityManager {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 2;
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    protected final String TAG = getClass().getSimpleName();
    /**
     * volatile: reader threads change it, through disconnect, while writers read it.
     */
    protected volatile int state = STATE_NONE;
    /**
     * Copy-on-write, so listeners may be added while a reader thread hands data out.
     */
    private final List<PortReadListener> listeners = new CopyOnWriteArrayList<PortReadListener>();
    private BXLParser bxlParser;
    private int maxPacketSize = 0;
    private int delayTime = 0;
    private Closeable port;
    private OutputStream out;

    public abstract int connect(String address, int port, int timeout, boolean reserved);

    public void disconnect() {
        state = STATE_NONE;
        // A close that fails is logged, and the port is cleared anyway.
        try {
            if (port != null) port.close();
        } catch (IOException e) {
            LogService.LogW(2, TAG, "disconnect: " + e);
        }
        port = null;
    }

    /** Sends one packet to the printer. */
    protected void writePacket(byte[] packet) throws IOException {
        out.write(packet);
        out.flush();
    }

    public int write(byte[] data) {
        if (state != STATE_CONNECTED) return ERROR;
        // With no limit the whole array is one packet. 50 bytes at size 20 go as packets at 0, 20
        // and 40, of 20, 20 and 10 bytes, with the delay before the second and third.
        int size = maxPacketSize > 0 ? maxPacketSize : data.length;
        try {
            // Empty data sends nothing and answers SUCCESS; a size of 0 then never enters the
            // loop.
            for (int offset = 0; offset < data.length; offset += size) {
                if (offset > 0 && delayTime > 0) Thread.sleep(delayTime);
                writePacket(Arrays.copyOfRange(data, offset, Math.min(data.length, offset + size)));
            }
            return SUCCESS;
        } catch (IOException | InterruptedException e) {
            LogService.LogE(2, TAG, "write: " + e);
            return ERROR;
        }
    }

    public int write(String data) {
        // The string's bytes in the platform's default charset.
        return write(data.getBytes());
    }

    public int getConnectionState() {
        return state;
    }

    public void setBxlParserEnable(BXLParser parser) {
        bxlParser = parser;
    }

    public void addPortReadListener(PortReadListener listener) {
        listeners.add(listener);
    }

    public void setMaxPacketSize(int size) {
        maxPacketSize = size;
    }

    public void setDelayTime(int milliseconds) {
        delayTime = milliseconds;
    }

    /** Hands bytes the printer sent to the listeners. */
    protected void portRead(byte[] data) {
        for (PortReadListener listener : listeners) {
            // A new event for each listener, all sharing the same array.
            listener.portReadOccurred(new PortReadEvent(this, data));
        }
    }

    /** A stream connection is open: writes go to out, and in is read until it ends. */
    protected void opened(Closeable port, InputStream in, OutputStream out) {
        // port and out are set before the state says connected, so a write never finds out unset.
        this.port = port;
        this.out = out;
        state = STATE_CONNECTED;
        startReading(in);
    }

    /** Reads the stream on a thread of its own until it ends, which ends the connection. */
    private void startReading(final InputStream in) {
        new Thread(TAG + " reader") {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int count;
                    // read answers -1 at the end of the stream, which ends the loop.
                    while ((count = in.read(buffer)) > 0) {
                        portRead(Arrays.copyOf(buffer, count));
                    }
                } catch (IOException e) {
                    LogService.LogW(2, TAG, "read: " + e);
                }
                // The end of the stream, or an error, ends the connection.
                disconnect();
            }
        }.start();
    }
}
