package com.bixolon.commonlib.connectivity;

import android.content.Context;

import com.bixolon.commonlib.log.LogService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A printer on a TCP socket at address:port, reached within the timeout in milliseconds (0 waits as long as the
 * system does).
 */
public class NetworkService extends ConnectivityManager {

    public NetworkService(Context context) {
    }

    @Override
    public int connect(String address, int port, int timeout, boolean reserved) {
        try {
            Socket socket = new Socket();
            // A timeout of 0 waits without limit; an unknown host is an IOException.
            socket.connect(new InetSocketAddress(address, port), timeout);
            opened(socket, socket.getInputStream(), socket.getOutputStream());
            return SUCCESS;
        } catch (IOException | IllegalArgumentException e) {
            LogService.LogE(2, TAG, "connect: " + e);
            return ERROR;
        }
    }
}
