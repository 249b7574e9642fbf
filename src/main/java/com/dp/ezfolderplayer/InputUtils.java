package com.dp.ezfolderplayer;

import android.content.Context;

public class InputUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
