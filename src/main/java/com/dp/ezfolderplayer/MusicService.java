package com.dp.ezfolderplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dp.ezfolderplayer.free.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays a queue of MediaStore audio ids with one MediaPlayer, in the foreground while playing.
 * Every change of track, play state, shuffle or repeat is told to the widgets and, as a local
 * broadcast of the same action, to the screens. It takes the commands RemoteControlReceiver
 * starts it with and is the system's media button receiver while it runs.
 */
public class MusicService extends Service {
    private static final String TAG = Logger.makeTag("MusicService");
    static final String PREFIX = "com.dp.ezfolderplayer.free.";
    static final String META_CHANGED = PREFIX + "META_CHANGED";
    static final String PLAY_STATE_CHANGED = PREFIX + "PLAY_STATE_CHANGED";
    private static final String CHANNEL = "playback";

    private MediaPlayer player;
    private final List<Long> queue = new ArrayList<>();
    private int index;
    private TrackInfo track;
    private int shuffleMode;
    private int repeatMode;
    private final Random random = new Random();
    private ComponentName mediaButtonReceiver;

    private final BroadcastReceiver widgetUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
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
        PlayerController.service = this;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (repeatMode == 1) {
                    open(index);
                } else if (repeatMode == 2 || shuffleMode == 1 || index + 1 < queue.size()) {
                    next();
                } else {
                    notifyChange(PLAY_STATE_CHANGED);
                }
            }
        });
        IntentFilter filter = new IntentFilter(PREFIX + "APPWIDGET_UPDATE_4X1");
        filter.addAction(PREFIX + "APPWIDGET_UPDATE_4X2");
        LocalBroadcastManager.getInstance(this).registerReceiver(widgetUpdateReceiver, filter);
        mediaButtonReceiver = new ComponentName(this, MediaButtonIntentReceiver.class);
        ((AudioManager) getSystemService(AUDIO_SERVICE)).registerMediaButtonEventReceiver(mediaButtonReceiver);
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.playback), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        PlayerController.service = null;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(widgetUpdateReceiver);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    /** Carries out a command "com.dp.ezfolderplayer.free.X" that RemoteControlReceiver sent. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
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

    /** Queues ids and plays the one at startIndex; -1 starts at the first (a random one in shuffle). */
    public void playIds(List<Long> ids, int startIndex) {
        queue.clear();
        queue.addAll(ids);
        open(startIndex >= 0 ? startIndex : shuffleMode == 1 ? random.nextInt(queue.size()) : 0);
    }

    private void open(int position) {
        index = position;
        track = TrackInfo.query(this, queue.get(position));
        player.reset();
        try {
            player.setDataSource(track.path);
            player.prepare();
        } catch (IOException e) {
            Logger.error(TAG, "Cannot play " + track.path + ": " + e);
        }
        notifyChange(META_CHANGED);
        play();
    }

    public void play() {
        if (track != null) {
            player.start();
            startService(new Intent(this, MusicService.class));
            notifyChange(PLAY_STATE_CHANGED);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            notifyChange(PLAY_STATE_CHANGED);
        }
    }

    public void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    public void next() {
        if (track != null) {
            int size = queue.size();
            open(shuffleMode == 1 && size > 1 ? (index + 1 + random.nextInt(size - 1)) % size : (index + 1) % size);
        }
    }

    public void previous() {
        if (track != null) {
            open((index + queue.size() - 1) % queue.size());
        }
    }

    /** Ends playback and forgets the queue. */
    public void stop() {
        player.reset();
        queue.clear();
        track = null;
        notifyChange(META_CHANGED);
        notifyChange(PLAY_STATE_CHANGED);
        stopSelf();
    }

    public boolean isPlaying() {
        return track != null && player.isPlaying();
    }

    /** The playing or paused track, or null when nothing is loaded. */
    public TrackInfo getCurrentTrack() {
        return track;
    }

    public AlbumArtInfo getAlbumArt() {
        return track == null ? null : new AlbumArtInfo(ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), track.albumId));
    }

    public int getPosition() {
        return track == null ? 0 : player.getCurrentPosition();
    }

    public int getDuration() {
        return track == null ? 0 : player.getDuration();
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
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
        shuffleMode = 1 - shuffleMode;
        notifyChange(PREFIX + "SHUFFLE_MODE_CHANGED");
    }

    /** Off, all, one, off. */
    public void cycleRepeat() {
        repeatMode = repeatMode == 0 ? 2 : repeatMode == 2 ? 1 : 0;
        notifyChange(PREFIX + "REPEAT_MODE_CHANGED");
    }

    private void notifyChange(String what) {
        updateNotification();
        AppWidgetProvider4x1.getInstance().onPlaybackEvent(this, what);
        AppWidgetProvider4x2.getInstance().onPlaybackEvent(this, what);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(what));
    }

    /** In the foreground with the notification while playing; the notification stays while paused. */
    private void updateNotification() {
        if (track == null) {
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
            startForeground(1, notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, notification);
        }
    }
}
