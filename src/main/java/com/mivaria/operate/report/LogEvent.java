/*
 * Writes operations event messages to the SDK log at verbose level, formatted printf-style through
 * AlLog.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.support.AlLog;

/**
 * The log of operations events.
 */
public class LogEvent {

    public static void log(String fmt, Object... args) {
        AlLog.v(fmt, args);
    }
}
