// Stand-in for Brother's printer SDK: opens a channel to a printer, which holds its link until the driver closes it; a
// Bluetooth address that Android refuses, or no adapter, opens nothing.
package com.brother.sdk.lmprinter;

import android.bluetooth.BluetoothAdapter;

public class PrinterDriverGenerator {
    public static PrinterDriverGenerateResult openChannel(Channel channel) {
        // This stub opens without any printer answering, unlike Brother's SDK, which connects to
        // the printer first.
        boolean open = channel.adapter != null && BluetoothAdapter.checkBluetoothAddress(channel.address);
        return new PrinterDriverGenerateResult(new OpenChannelError(
                open ? OpenChannelError.ErrorCode.NoError : OpenChannelError.ErrorCode.OpenStreamFailure),
                open ? new PrinterDriver(channel.address) : null);
    }
}
