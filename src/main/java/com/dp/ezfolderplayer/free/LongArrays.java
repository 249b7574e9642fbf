/*
 * Copies between List<Long> and long[] in both directions, keeping order.
 */
package com.dp.ezfolderplayer.free;

import java.util.ArrayList;
import java.util.List;

public class LongArrays {
    public static long[] toArray(List<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            // Unboxing throws NullPointerException if the list holds a null.
            array[i] = list.get(i);
        }
        return array;
    }

    public static List<Long> toList(long[] array) {
        List<Long> list = new ArrayList<>();
        for (long value : array) {
            list.add(value);
        }
        return list;
    }
}
