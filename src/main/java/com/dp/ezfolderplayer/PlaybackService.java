package com.dp.ezfolderplayer;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A queue of MediaStore audio ids played with one MediaPlayer, the core of C's and version A's
 * music services: each change of track or play state goes to notifyChange under the action names
 * the service gives; the service starts itself when it plays.
 */
public abstract class PlaybackService extends Service {
    private static final String TAG = Logger.makeTag("PlaybackService");
    private final String metaChanged;
    private final String playStateChanged;

    private MediaPlayer player;
    private final List<Long> queue = new ArrayList<>();
    private int index;
    private TrackInfo track;
    protected int shuffleMode;
    protected int repeatMode;
    private final Random random = new Random();

    protected PlaybackService(String metaChanged, String playStateChanged) {
        this.metaChanged = metaChanged;
        this.playStateChanged = playStateChanged;
    }

    /** Tells the change (an action name) to the service's listeners. */
    protected abstract void notifyChange(String what);

    @Override
    public void onCreate() {
        super.onCreate();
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
                    onQueueEnd();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    /** The last track of the queue has played. */
    protected void onQueueEnd() {
        notifyChange(playStateChanged);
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
        notifyChange(metaChanged);
        play();
    }

    public void play() {
        if (track != null) {
            player.start();
            startService(new Intent(this, getClass()));
            notifyChange(playStateChanged);
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
            notifyChange(playStateChanged);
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
        notifyChange(metaChanged);
        notifyChange(playStateChanged);
        stopSelf();
    }

    public boolean isPlaying() {
        return track != null && player.isPlaying();
    }

    /** The playing or paused track, or null when nothing is loaded. */
    public TrackInfo getCurrentTrack() {
        return track;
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
}
