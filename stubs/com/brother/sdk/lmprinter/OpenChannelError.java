// Stand-in for Brother's printer SDK: why a channel did not open.
package com.brother.sdk.lmprinter;

public class OpenChannelError {
    public enum ErrorCode {
        NoError, OpenStreamFailure
    }

    private final ErrorCode code;

    OpenChannelError(ErrorCode code) {
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}
