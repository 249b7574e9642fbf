package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads banner size: 50 dp high, whatever the width asked. */
public class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int height;

    public AdSize(int width, int height) {
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
