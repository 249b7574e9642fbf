package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads listener: the stand-in views call onAdLoaded after loadAd. */
public abstract class AdListener {
    public void onAdLoaded() {
    }
}
