/*
 * Gates all logging behind a static switch that starts off, then formats each message by the
 * static log type. Default writes only msg, Detail writes msg and sys_msg joined, and None writes
 * nothing. Every line goes under the fixed SuezX tag, with the caller's tag as a prefix.
 */
package io.obtetix.suezx;

import android.util.Log;

public class SuezXLogger {
    public static final String TAG = "SuezX";

    public static enum LogLevels {
        Verbose, Debug, Info, Warn, Error
    }

    public static enum LogTypes {
        None, Default, Detail
    }

    private static LogTypes logTypes = LogTypes.Default;
    private static boolean logSwitch = false;

    public static void createLog(LogLevels logLevels, String tag, String msg, String sys_msg) {
        if (!isLogSwitch()) return;

        // Combining rules: sys_msg alone gives sys_msg, msg alone gives msg, and both give "msg |
        // sys_msg", so "load" and "timeout" give "load | timeout"; if both are empty the result
        // stays empty.
        String finalMsg = "";
        // Calling equals on the literal treats a null msg or sys_msg as non-empty, and the
        // concatenation then prints it as "null".
        if ("".equals(msg) && !"".equals(sys_msg)) {
            finalMsg = sys_msg;
        }
        if ("".equals(sys_msg) && !"".equals(msg)) {
            finalMsg = msg;
        }
        if (!"".equals(msg) && !"".equals(sys_msg)) {
            finalMsg = msg + " | " + sys_msg;
        }

        switch (getLogTypes()) {
            case None:
                break;
            // Default ignores sys_msg entirely, even when msg is empty.
            case Default:
                switch (logLevels) {
                    case Verbose:
                        Log.v(TAG, tag + ": " + msg);
                        break;
                    case Debug:
                        Log.d(TAG, tag + ": " + msg);
                        break;
                    case Info:
                        Log.i(TAG, tag + ": " + msg);
                        break;
                    case Warn:
                        Log.w(TAG, tag + ": " + msg);
                        break;
                    case Error:
                        Log.e(TAG, tag + ": " + msg);
                        break;
                }
                break;
            case Detail:
                switch (logLevels) {
                    case Verbose:
                        Log.v(TAG, tag + ": " + finalMsg);
                        break;
                    case Debug:
                        Log.d(TAG, tag + ": " + finalMsg);
                        break;
                    case Info:
                        Log.i(TAG, tag + ": " + finalMsg);
                        break;
                    case Warn:
                        Log.w(TAG, tag + ": " + finalMsg);
                        break;
                    case Error:
                        Log.e(TAG, tag + ": " + finalMsg);
                        break;
                }
                break;
        }
    }

    public static boolean isLogSwitch() {
        return logSwitch;
    }

    public static void setLogSwitch(boolean logSwitch) {
        SuezXLogger.logSwitch = logSwitch;
    }

    public static LogTypes getLogTypes() {
        return logTypes;
    }

    public static void setLogTypes(LogTypes logTypes) {
        SuezXLogger.logTypes = logTypes;
    }
}
