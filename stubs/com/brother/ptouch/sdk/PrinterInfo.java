// Stand-in for Brother's printer SDK: the printer a Printer talks to, and the SDK's error codes.
package com.brother.ptouch.sdk;

public class PrinterInfo {
    public enum Model {
        TD_2125NWB
    }

    /**
     * Only three of the SDK's error codes exist in this stub; Brother's SDK defines many more.
     */
    public enum ErrorCode {
        ERROR_NONE, ERROR_COMMUNICATION_ERROR, ERROR_TEMPLATE_NOT_OPEN
    }

    public Model printerModel;
    public String macAddress;
    public String workPath;
}
