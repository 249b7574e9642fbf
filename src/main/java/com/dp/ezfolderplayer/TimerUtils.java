package com.dp.ezfolderplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.free.R;

/**
 * The sleep timer: counts down, tells each second (TIMER_TICK with the "remaining" milliseconds),
 * and at the end stops playback (TIMER_FINISH); a cancel sends TIMER_CANCEL. All are local
 * broadcasts "com.dp.ezfolderplayer.free.TIMER_*".
 */
public class TimerUtils {
    private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};
    private static CountDownTimer timer;
    private static long remaining;

    /** Above 0 while the timer runs. */
    public static long getRemainingSeconds() {
        return remaining / 1000;
    }

    public static long getRemainingMillis() {
        return remaining;
    }

    /** "m:ss" or "h:mm:ss", whole seconds rounded up. */
    public static String formatRemaining(long millis) {
        return DateUtils.formatElapsedTime((millis + 999) / 1000);
    }

    /** What the user chose in the timer dialog: minutes, or 0 to cancel. */
    public interface Choice {
        void onChosen(int minutes);
    }

    /** Lets the user pick the time; while the timer runs, also cancel it. */
    public static void showTimerDialog(final Activity activity) {
        final Context context = activity.getApplicationContext();
        showDialog(activity, timer != null, new Choice() {
            @Override
            public void onChosen(int minutes) {
                if (minutes > 0) {
                    start(context, minutes * DateUtils.MINUTE_IN_MILLIS);
                } else {
                    cancel(context);
                }
            }
        });
    }

    /** The timer dialog: the times and, while running, cancel. */
    public static void showDialog(Activity activity, boolean running, final Choice choice) {
        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            labels[i] = activity.getResources().getQuantityString(R.plurals.Nminutes, MINUTES[i], MINUTES[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.timer)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choice.onChosen(MINUTES[which]);
                    }
                });
        if (running) {
            builder.setNegativeButton(R.string.cancel_timer, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    choice.onChosen(0);
                }
            });
        }
        builder.show();
    }

    /** Starts the countdown of millis anew; at its end playback stops. */
    public static void start(final Context context, long millis) {
        if (timer != null) {
            timer.cancel();
        }
        remaining = millis;
        timer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remaining = millisUntilFinished;
                send(context, new Intent("com.dp.ezfolderplayer.free.TIMER_TICK").putExtra("remaining", remaining));
            }

            @Override
            public void onFinish() {
                timer = null;
                remaining = 0;
                PlayerController.stop();
                send(context, new Intent("com.dp.ezfolderplayer.free.TIMER_FINISH"));
            }
        }.start();
    }

    public static void cancel(Context context) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        remaining = 0;
        send(context, new Intent("com.dp.ezfolderplayer.free.TIMER_CANCEL"));
    }

    private static void send(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
