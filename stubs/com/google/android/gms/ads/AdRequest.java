package com.google.android.gms.ads;

/** Stand-in for the Mobile Ads request: carries nothing, as the app sets nothing on it. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
