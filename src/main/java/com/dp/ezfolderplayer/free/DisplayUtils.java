/*
 * Returns the display size from the context's resource metrics, so the values follow that
 * context's configuration.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class DisplayUtils {
    /** The display's width and height in pixels. */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
