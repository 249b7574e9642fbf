package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the Mobile Ads native express view: see {@link BaseAdView}. */
public class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
