package com.bixolon.commonlib.log;

import android.util.Log;

/**
 * The library's log, onto android.util.Log; level is the library's own category and is written with the message.
 */
public class LogService {
    /**
     * All three put the level in brackets first: LogE(2, tag, "x") logs "[2] x" at error priority.
     */
    public static void LogE(int level, String tag, String message) {
        Log.e(tag, "[" + level + "] " + message);
    }

    public static void LogI(int level, String tag, String message) {
        Log.i(tag, "[" + level + "] " + message);
    }

    public static void LogW(int level, String tag, String message) {
        Log.w(tag, "[" + level + "] " + message);
    }
}
