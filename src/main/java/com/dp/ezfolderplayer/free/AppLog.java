/*
 * Logs through android.util.Log at debug, warn and error levels, and shortens tags to fit Log's
 * tag length limit.
 */
package com.dp.ezfolderplayer.free;

import android.util.Log;

/** Static logging helper, one name per level. */
public class AppLog {
    /**
     * Keeps at most 23 characters, e.g. a 30-character name keeps its first 23.
     */
    public static String createTag(String name) {
        return name.length() > 23 ? name.substring(0, 23) : name;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
