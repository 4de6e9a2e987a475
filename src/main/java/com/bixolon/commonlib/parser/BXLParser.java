package com.bixolon.commonlib.parser;

/**
 * The parser settings a connection is given: the printer type and whether automatic status back is on.
 */
public class BXLParser {
    private final int printerType;
    private boolean asbMode;

    public BXLParser(int printerType) {
        this.printerType = printerType;
    }

    /**
     * asbMode stays false until this is called; printerType never changes after construction.
     */
    public void SetAsbMode(boolean asbMode) {
        this.asbMode = asbMode;
    }
}
