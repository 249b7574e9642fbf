/*
 * Holds one process-wide countdown in static fields, so every screen sees the same timer. Choosing
 * a time cancels any running timer first, and choosing 0 only cancels. getRemaining computes the
 * time left from an elapsed-realtime end stamp rather than from the delivered ticks.
 */
package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.TimerUtils;

/**
 * The sleep timer: counts down, telling the screens each second (local broadcasts TIMER_TICK with
 * "remaining", TIMER_FINISH, TIMER_CANCEL), and at the end stops playback through the service's
 * media button handling.
 */
public class SleepTimer {
    /**
     * Non-null only while counting; restarting or finishing clears it, and getRemaining then
     * reports 0.
     */
    private static CountDownTimer timer;
    private static long endTime;

    public static long getRemaining() {
        // elapsedRealtime keeps counting through deep sleep; the clamp covers the moment between
        // the end time and onFinish.
        return timer == null ? 0 : Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    public static String format(long millis) {
        return TimerUtils.formatRemaining(millis);
    }

    /** C's timer dialog: the times and, while the timer runs, cancel. */
    public static void showDialog(Activity activity) {
        final Context context = activity.getApplicationContext();
        TimerUtils.showDialog(activity, timer != null, new TimerUtils.Choice() {
            @Override
            public void onChosen(int minutes) {
                // Minutes become ms, so 15 gives 900000; a choice of 0 reaches start and only
                // cancels.
                start(context, minutes * DateUtils.MINUTE_IN_MILLIS);
            }
        });
    }

    private static void start(final Context context, long millis) {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // A replaced timer is announced as cancelled before any new one starts.
            send(context, "TIMER_CANCEL", 0);
        }
        if (millis == 0) {
            return;
        }
        endTime = SystemClock.elapsedRealtime() + millis;
        // Ticks arrive every 1000 ms with the remaining ms from CountDownTimer.
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long remaining) {
                send(context, "TIMER_TICK", remaining);
            }

            @Override
            public void onFinish() {
                timer = null;
                send(context, "TIMER_FINISH", 0);
                // Only a key-down event is sent; the service's media-button handling performs the
                // stop.
                context.startService(new Intent(Intent.ACTION_MEDIA_BUTTON, null, context, NewMusicService.class)
                        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
            }
        }.start();
    }

    private static void send(Context context, String action, long remaining) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.dp.ezfolderplayer.free.action." + action).putExtra("remaining", remaining));
    }
}
