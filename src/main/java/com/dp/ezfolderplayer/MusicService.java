/*
 * Ties the generic PlaybackService to the app's action names and to Android: on create it
 * registers itself in PlayerController, listens for widget update requests, opens an active
 * MediaSession and, from API 26, creates a low-importance notification channel. Every
 * notifyChange, from the base class or from the shuffle and repeat commands, redraws the
 * notification, informs both widget providers, then sends the action as a local broadcast;
 * BaseActivity listens for PLAY_STATE_CHANGED. onStartCommand maps the last dot-separated part of
 * the action to a command and asks not to be restarted if killed.
 */
package com.dp.ezfolderplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.free.R;

/**
 * C's player: plays its queue (PlaybackService) in the foreground while playing.
 * Every change of track, play state, shuffle or repeat is told to the widgets and, as a local
 * broadcast of the same action, to the screens. It takes the commands RemoteControlReceiver
 * starts it with and, while it runs, hands the media buttons that the system gives its media session
 * to MediaButtonIntentReceiver.
 */
public class MusicService extends PlaybackService {
    /**
     * Shared prefix of the broadcast actions, the widget update requests and the command actions.
     */
    static final String PREFIX = "com.dp.ezfolderplayer.free.";
    static final String META_CHANGED = PREFIX + "META_CHANGED";
    static final String PLAY_STATE_CHANGED = PREFIX + "PLAY_STATE_CHANGED";
    private static final String CHANNEL = "playback";

    /** Takes the system's media buttons while the service runs. */
    MediaSession session;

    public MusicService() {
        // The base class reports track and play-state changes under these two names.
        super(META_CHANGED, PLAY_STATE_CHANGED);
    }

    private final BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            // An action ending in "4X1" goes to the 4x1 provider; the only other registered
            // action, ending "4X2", goes to the 4x2 one.
            if (intent.getAction().endsWith("4X1")) {
                AppWidgetProvider4x1.getInstance().updateWidget(MusicService.this, ids);
            } else {
                AppWidgetProvider4x2.getInstance().updateWidget(MusicService.this, ids);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // This static field is how PlayerController and the screens reach the service; onDestroy
        // clears it.
        PlayerController.service = this;
        IntentFilter filter = new IntentFilter(PREFIX + "APPWIDGET_UPDATE_4X1");
        filter.addAction(PREFIX + "APPWIDGET_UPDATE_4X2");
        LocalBroadcastManager.getInstance(this).registerReceiver(widgetUpdateReceiver, filter);
        session = new MediaSession(this, "MusicService");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                // The button goes straight through the receiver's own handling, and returning true
                // marks the event as consumed.
                new MediaButtonIntentReceiver().onReceive(MusicService.this, mediaButtonIntent);
                return true;
            }
        });
        session.setActive(true);
        // Notification channels exist only from API 26; earlier systems get no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.playback), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so PlayerController calls do nothing from here on.
        PlayerController.service = null;
        session.release();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(widgetUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder: binding only keeps the service alive, and clients reach it through
        // PlayerController.service, not the binder.
        return new Binder();
    }

    /** Carries out a command "com.dp.ezfolderplayer.free.X" that RemoteControlReceiver sent. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an intent without action becomes "", which matches no case.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        // E.g. "com.dp.ezfolderplayer.free.NEXT" gives "NEXT"; a dotless action has lastIndexOf -1
        // and is used whole.
        switch (action.substring(action.lastIndexOf('.') + 1)) {
            case "PREVIOUS": previous(); break;
            case "TOGGLE_PAUSE": togglePlayPause(); break;
            case "NEXT": next(); break;
            case "TOGGLE_SHUFFLE": toggleShuffle(); break;
            case "CYCLE_REPEAT": cycleRepeat(); break;
            case "STOP": stop(); break;
            case "PLAY": play(); break;
            case "PAUSE": pause(); break;
            default: break;
        }
        return START_NOT_STICKY;
    }

    public AlbumArtInfo getAlbumArt() {
        return getCurrentTrack() == null ? null : new AlbumArtInfo(ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), getCurrentTrack().albumId));
    }

    /** 1 when shuffle is on, else 0. */
    public int getShuffleMode() {
        return shuffleMode;
    }

    /** 0 off, 1 repeat the track, 2 repeat all (as PlaybackStateCompat numbers them). */
    public int getRepeatMode() {
        return repeatMode;
    }

    public void toggleShuffle() {
        // Flips 0 to 1 and 1 to 0.
        shuffleMode = 1 - shuffleMode;
        notifyChange(PREFIX + "SHUFFLE_MODE_CHANGED");
    }

    /** Off, all, one, off. */
    public void cycleRepeat() {
        // 0 goes to 2, 2 to 1, 1 to 0.
        repeatMode = repeatMode == 0 ? 2 : repeatMode == 2 ? 1 : 0;
        notifyChange(PREFIX + "REPEAT_MODE_CHANGED");
    }

    @Override
    protected void notifyChange(String what) {
        // The notification is redrawn before widgets and screens hear of the change.
        updateNotification();
        AppWidgetProvider4x1.getInstance().onPlaybackEvent(this, what);
        AppWidgetProvider4x2.getInstance().onPlaybackEvent(this, what);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(what));
    }

    /** In the foreground with the notification while playing; the notification stays while paused. */
    private void updateNotification() {
        TrackInfo track = getCurrentTrack();
        if (track == null) {
            // true also removes the notification, as after stop when nothing is loaded.
            stopForeground(true);
            return;
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_play_arrow_white_36dp)
                .setContentTitle(track.title)
                .setContentText(InputUtils.formatArtist(this, track.artist))
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .build();
        if (isPlaying()) {
            // Both branches use id 1, so the paused notification replaces the foreground one
            // rather than adding a second.
            startForeground(1, notification);
        } else {
            // false leaves the notification shown while leaving the foreground; notify then
            // refreshes it with the paused state.
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
        }
    }
}
