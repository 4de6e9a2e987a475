// Stand-in for Brother's printer SDK: the outcome of opening a channel.
package com.brother.sdk.lmprinter;

public class PrinterDriverGenerateResult {
    private final OpenChannelError error;
    private final PrinterDriver driver;

    PrinterDriverGenerateResult(OpenChannelError error, PrinterDriver driver) {
        this.error = error;
        this.driver = driver;
    }

    /** The open channel's driver, or null when the channel did not open. */
    public PrinterDriver getDriver() {
        return driver;
    }

    public OpenChannelError getError() {
        return error;
    }
}
