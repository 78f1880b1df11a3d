/*
 * Writes every message to android.util.Log under the single tag gearCamera. debug logs at debug
 * level and the other three log at error level. report and logException also pass the throwable,
 * so its stack trace is logged with the message.
 */
package lib.gear.common;

import android.util.Log;

/**
 * The app's log, over android.util.Log under one tag.
 */
public class Logger {
    private static final String TAG = "gearCamera";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void report(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void logException(Throwable throwable) {
        // String.valueOf turns a null exception message into the text "null", so a message string
        // is always passed.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * A readable name for the accessory result and error codes, or the number for any other.
     */
    public static String describeError(int code) {
        // Any code not listed here, negative codes included, falls through to its decimal text, so
        // the result is never null.
        switch (code) {
            case 0:
                return "SUCCESS";
            case 1028:
                return "CONNECTION_ALREADY_EXIST";
            case 1030:
                return "CONNECTION_FAILURE_PEERAGENT_NO_RESPONSE";
            case 1031:
                return "CONNECTION_FAILURE_PEERAGENT_REJECTED";
            case 1280:
                return "CONNECTION_FAILURE_DEVICE_UNREACHABLE";
            case 2049:
                return "ERROR_SDK_NOT_INITIALIZED";
            default:
                return String.valueOf(code);
        }
    }
}
