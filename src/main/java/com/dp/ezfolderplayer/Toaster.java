/*
 * Shows a toast of a string resource for the given duration.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.widget.Toast;

public class Toaster {
    /** duration: Toast.LENGTH_SHORT or Toast.LENGTH_LONG. */
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
