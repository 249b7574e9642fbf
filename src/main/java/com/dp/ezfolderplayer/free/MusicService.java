/*
 * Runs playback for the older screens on top of PlaybackService. onStartCommand turns the last
 * part of each command action into a call: toggle, skip, play a list, or (re)start the sleep
 * timer. Each change goes through notifyChange to the widget provider and, as a local broadcast,
 * to the screens. The timer state is shared through the static fields of CountdownTimer, which the
 * timer here both reads and resets. Bound clients get the service itself through LocalBinder.
 */
package com.dp.ezfolderplayer.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.PlaybackService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Version A's music service: plays the lists MediaUtils sends (PlaybackService), tells each change
 * to the widget and, as local broadcasts, to the screens, takes the widget's commands and runs the
 * sleep timer CountdownTimer sets.
 */
public class MusicService extends PlaybackService implements IMusicService {
    /**
     * Every action the service sends or accepts starts with this.
     */
    static final String PREFIX = "com.dp.ezfolderplayer.free.";
    static final String COMMAND = PREFIX + "musicservicecommand.";

    /**
     * Null whenever no sleep countdown is running.
     */
    private CountDownTimer timer;

    /**
     * Redraws the given widget ids when a local COMMAND + "appwidgetupdate" broadcast arrives.
     */
    private final BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaAppWidgetProvider.getInstance().updateWidgets(MusicService.this,
                    intent.getIntArrayExtra("appWidgetIds"));
        }
    };

    public MusicService() {
        // The base class uses these as the actions for metadata and play-state changes, which
        // reach notifyChange below.
        super(PREFIX + "metachanged", PREFIX + "playstatechanged");
    }

    /** Hands the service itself to MediaUtils. */
    class LocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and unregistered in onDestroy, so the two stay paired for the service's
        // lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(widgetUpdateReceiver,
                new IntentFilter(COMMAND + "appwidgetupdate"));
    }

    @Override
    public void onDestroy() {
        // Cancelled first so that onFinish cannot call stop or broadcast after the service is
        // gone.
        if (timer != null) {
            timer.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(widgetUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /** Carries out a command "com.dp.ezfolderplayer.free.musicservicecommand.X". */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action becomes "", which falls through to default and does nothing.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        // "com.dp.ezfolderplayer.free.musicservicecommand.togglepause" yields "togglepause". With
        // no dot, lastIndexOf gives -1 and the whole action is used.
        switch (action.substring(action.lastIndexOf('.') + 1)) {
            case "togglepause": togglePlayPause(); break;
            case "next": next(); break;
            case "previous": previous(); break;
            case "play": playList(intent); break;
            case "countdowntimer": runTimer(); break;
            default: break;
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /** Plays the intent's "list" of ids from "position", or all shuffled. */
    private void playList(Intent intent) {
        List<Long> ids = new ArrayList<>();
        // The "list" extra is required; getLongArrayExtra returns null without it and the loop
        // would throw.
        for (long id : intent.getLongArrayExtra("list")) {
            ids.add(id);
        }
        if (intent.getBooleanExtra("shuffle", false)) {
            // The position still applies after shuffling, so shuffleAll's position 0 starts at the
            // first id of the shuffled order.
            Collections.shuffle(ids);
        }
        playIds(ids, intent.getIntExtra("position", 0));
        notifyChange(PREFIX + "queuechanged");
    }

    /** Counts CountdownTimer.active minutes down (0 cancels), telling the screens; at the end playback stops. */
    private void runTimer() {
        // A new command always replaces any running countdown, so at most one timer exists.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (CountdownTimer.active == 0) {
            CountdownTimer.remainingMillis = 0;
            send(new Intent(COMMAND + "countdowntimercancel"));
            return;
        }
        // 15 active minutes give 900000 ms, with a tick about every second carrying the remaining
        // milliseconds.
        timer = new CountDownTimer(CountdownTimer.active * DateUtils.MINUTE_IN_MILLIS, 1000) {
            @Override
            public void onTick(long millis) {
                CountdownTimer.remainingMillis = millis;
                send(new Intent(COMMAND + "countdowntimertick").putExtra("countdowntimer_remaining", millis));
            }

            @Override
            public void onFinish() {
                // Clears all shared timer state before stopping, so screens see no active timer
                // when the finish broadcast arrives.
                timer = null;
                CountdownTimer.active = 0;
                CountdownTimer.remainingMillis = 0;
                stop();
                send(new Intent(COMMAND + "countdowntimerfinish"));
            }
        }.start();
    }

    @Override
    protected void notifyChange(String what) {
        // The widget is told directly; screens hear the same action as a local broadcast.
        MediaAppWidgetProvider.getInstance().onServiceBroadcast(this, what);
        send(new Intent(what));
    }

    @Override
    protected void onQueueEnd() {
        // The base class handles the queue end first, then the screens are told that playback
        // completed.
        super.onQueueEnd();
        notifyChange(PREFIX + "playbackcomplete");
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public long getAudioId() {
        // -1 is the "nothing queued" value promised by IMusicService.
        return getCurrentTrack() == null ? -1 : getCurrentTrack().id;
    }

    /** null when nothing is queued. */
    public String getCurrentTitle() {
        return getCurrentTrack() == null ? null : getCurrentTrack().title;
    }

    @Override
    public String getTitle() {
        return getCurrentTitle();
    }

    @Override
    public String getArtist() {
        return getCurrentTrack() == null ? null : getCurrentTrack().artist;
    }

    @Override
    public String getAlbum() {
        return getCurrentTrack() == null ? null : getCurrentTrack().album;
    }

    @Override
    public long getAlbumId() {
        return getCurrentTrack() == null ? -1 : getCurrentTrack().albumId;
    }

    @Override
    public int getPlaybackState() {
        return getCurrentTrack() == null ? PlaybackStateCompat.STATE_NONE
                : isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
    }
}
