package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.Context;

import com.dp.ezfolderplayer.TimerUtils;

/**
 * Version A's sleep timer as the user sets it: the minutes (active, 0 when off) and the time left.
 * MusicService counts down and tells the screens.
 */
public class CountdownTimer {
    static int active;
    static long remainingMillis;
    private static Context appContext;

    /** C's timer dialog: the times and, while running, cancel. */
    public static void showDialog(Activity activity) {
        appContext = activity.getApplicationContext();
        TimerUtils.showDialog(activity, active > 0, new TimerUtils.Choice() {
            @Override
            public void onChosen(int minutes) {
                setActive(minutes);
            }
        });
    }

    /** Starts the timer anew over minutes; 0 cancels it. */
    public static void setActive(int minutes) {
        active = minutes;
        appContext.startService(MediaUtils.command(appContext, "countdowntimer"));
    }

    public static CharSequence format(Context context, long millis) {
        return context.getString(R.string.timer) + " " + TimerUtils.formatRemaining(millis);
    }
}
