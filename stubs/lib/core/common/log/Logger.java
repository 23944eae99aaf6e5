/*
 * Stand-in for the outside logging library (served by no registry). The first commit imported it
 * under many packages (lib.core.util.log, lib.common.core.log, lib.common.util.log,
 * lib.common.base.log, lib.core.common.log with its LogUtil, base.common.core.log,
 * app.core.base.log, app.common.core.log, sdk.core.base.log, common.core.support.log); this is the
 * one Logger they all use. It writes through android.util.Log.
 */
package lib.core.common.log;

import android.util.Log;

public final class Logger {

    /** Tag used by the forms that take no tag. */
    private static final String TAG = "Logger";

    private Logger() {
    }

    /** Debug message under the default tag. */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /** Debug message under the given tag. */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /** Info message under the default tag. */
    public static void print(String msg) {
        Log.i(TAG, msg);
    }

    public static void print(String tag, String msg) {
        Log.i(tag, msg);
    }
}
