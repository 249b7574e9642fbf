/*
 * Wraps one MediaPlayer for the life of the object, loading tracks through the library's metadata
 * and exposing play, pause, seek and position. The loaded flag records whether a data source is
 * prepared; seek, position, stop and isInUse check it, so they do nothing or report zero when
 * nothing is loaded. Each play resets any previous track before loading the next, and setListener
 * forwards the player's completion to one Listener.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;

import java.io.IOException;

/** Local playback of the library's songs with one MediaPlayer. */
public class PlayerController {
    public interface Listener {
        void onCompletion();
    }

    private final MediaIds library;
    private final MediaPlayer player = new MediaPlayer();
    private final int audioSessionId;
    /**
     * True from a successful prepare in play until the next reset in stop.
     */
    private boolean loaded;

    public PlayerController(Context context, MediaIds library) {
        this.library = library;
        // A partial wake lock keeps the CPU running during playback with the screen off; the
        // application context is used.
        player.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Read once; because the same MediaPlayer is kept, getAudioSessionId returns this value
        // for every track.
        audioSessionId = player.getAudioSessionId();
    }

    public void setListener(final Listener listener) {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    /** Plays the song from position; false if it is not in the library or cannot be read. */
    public boolean play(long audioId, long position) {
        // Resets any loaded track first, so setDataSource always runs on an idle player.
        stop();
        MediaMetadataCompat metadata = library.getMetadata(audioId);
        if (metadata == null) {
            return false;
        }
        try {
            player.setDataSource(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
            // prepare is synchronous, so play blocks until the source is ready.
            player.prepare();
        } catch (IOException e) {
            // Returns the player to idle after a failed load; loaded stays false.
            player.reset();
            return false;
        }
        loaded = true;
        // Position is in ms and narrowed to int for MediaPlayer.
        player.seekTo((int) position);
        player.start();
        return true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void pause() {
        player.pause();
    }

    public void resume() {
        player.start();
    }

    public void seekTo(long position) {
        if (loaded) {
            player.seekTo((int) position);
        }
    }

    public void stop() {
        if (loaded) {
            player.reset();
            loaded = false;
        }
    }

    public void release() {
        stop();
        player.release();
    }

    public boolean isInUse() {
        return loaded && player.isPlaying();
    }

    public long getPosition() {
        return loaded ? player.getCurrentPosition() : 0;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }
}
