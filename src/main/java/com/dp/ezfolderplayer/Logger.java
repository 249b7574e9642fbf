package com.dp.ezfolderplayer;

import android.util.Log;

/**
 * Static logging helper, one name per level. Tags are cut to the 23 characters that older
 * Android versions accept.
 */
public class Logger {
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeTag(String name) {
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
