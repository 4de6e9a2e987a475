// Stand-in for Brother's printer SDK: the outcome of opening a channel.
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerateResult {
    private final OpenChannelError error;

    PrinterDriverGenerateResult(OpenChannelError error) {
        this.error = error;
    }

    public OpenChannelError getError() {
        return error;
    }
}
