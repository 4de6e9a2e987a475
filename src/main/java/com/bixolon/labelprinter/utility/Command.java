package com.bixolon.labelprinter.utility;

/**
 * Constants only; TERMINATER is carriage return then line feed, two bytes.
 */
public class Command {
    /** Ends every SLCS command line. */
    public static final String TERMINATER = "\r\n";
}
