package com.dp.ezfolderplayer.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

/**
 * The sleep timer: counts down, telling the screens each second (local broadcasts TIMER_TICK with
 * "remaining", TIMER_FINISH, TIMER_CANCEL), and at the end stops playback through the service's
 * media button handling.
 */
public class SleepTimer {
    private static final int[] MINUTES = {0, 15, 30, 45, 60, 90, 120};
    private static CountDownTimer timer;
    private static long endTime;

    public static long getRemaining() {
        return timer == null ? 0 : Math.max(0, endTime - SystemClock.elapsedRealtime());
    }

    public static String format(long millis) {
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Offers the durations; the first choice turns the timer off. */
    public static void showDialog(Activity activity) {
        final Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity).setTitle(R.string.timer)
                .setItems(R.array.b_timer_choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(context, MINUTES[which] * 60000L);
                    }
                }).show();
    }

    private static void start(final Context context, long millis) {
        if (timer != null) {
            timer.cancel();
            timer = null;
            send(context, "TIMER_CANCEL", 0);
        }
        if (millis == 0) {
            return;
        }
        endTime = SystemClock.elapsedRealtime() + millis;
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long remaining) {
                send(context, "TIMER_TICK", remaining);
            }

            @Override
            public void onFinish() {
                timer = null;
                send(context, "TIMER_FINISH", 0);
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
