/*
 * Shows a toast of the given string resource for the given duration.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
