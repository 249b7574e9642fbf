/*
 * Owns at most one banner ad view, which it creates, inserts into a given parent at a given child
 * index, sizes to the screen width and loads. The null check on adView makes attachTo and detach
 * do nothing when repeated, so the banner can be moved by detaching it from one parent and
 * attaching it to another. pause and resume are forwarded only while a view exists. The context
 * must be an Activity, because sizing casts it to read its window's display.
 */
package com.dp.ezfolderplayer;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdViewManager {
    private static final String TAG = Logger.makeTag(
            AdViewManager.class.getSimpleName());

    private Context context;
    private AdView adView;

    public AdViewManager(Context context, ViewGroup parent, int index) {
        this.context = context;
        attachTo(parent, index);
    }

    private AdSize buildAdSize() {
        Display display = ((Activity) context)
                .getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Pixels are divided by density because the adaptive size call takes a width in dp; e.g.
        // 1080 px at density 3.0 gives 360.
        int adWidth = (int) (displayMetrics.widthPixels
                / displayMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                context, adWidth);
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        adView.loadAd(adRequest);
    }

    public void attachTo(ViewGroup parent, int index) {
        if (adView == null) {
            adView = new AdView(context);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            parent.addView(adView, index);
            loadAd();
        }
    }

    /**
     * The view is destroyed before it is removed and the field cleared, so a later attachTo builds
     * a fresh one.
     */
    public void detach(ViewGroup parent) {
        if (adView != null) {
            adView.removeAllViews();
            adView.setAdListener(null);
            adView.destroy();
            parent.removeView(adView);
            adView = null;
        }
    }

    public void pause() {
        if (adView != null)
            adView.pause();
    }

    public void resume() {
        if (adView != null)
            adView.resume();
    }
}
