/*
 * Turns the comma-joined texts of the "queue" preferences back into lists of numbers, both by way
 * of split. A null or empty text gives an empty list.
 */
package com.dp.ezfolderplayer.free;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Splits the comma-joined lists of the "queue" preferences; an empty text is an empty list. */
public class ListUtils {
    /**
     * The separator is a regular expression for String.split. "3,5," gives [3, 5], because
     * trailing empty parts are dropped, but "3,,5" throws NumberFormatException.
     */
    public static List<Long> splitLongs(String text, String separator) {
        List<Long> list = new ArrayList<>();
        for (String part : split(text, separator)) {
            list.add(Long.parseLong(part));
        }
        return list;
    }

    public static List<Integer> splitInts(String text, String separator) {
        List<Integer> list = new ArrayList<>();
        for (String part : split(text, separator)) {
            list.add(Integer.parseInt(part));
        }
        return list;
    }

    private static String[] split(String text, String separator) {
        return TextUtils.isEmpty(text) ? new String[0] : text.split(separator);
    }
}
