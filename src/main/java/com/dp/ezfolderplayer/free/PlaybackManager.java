/*
 * Turns media session commands into calls on a QueueManager and a PlayerController, and reports
 * each resulting state through PlaybackCallback. Play, skip, completion and play-from-id all lead
 * to playCurrent. It asks the player to load the queue's current id at resumePosition, then either
 * marks playback started or falls back to handleStopRequest. The int field state is the only play
 * state kept here; updatePlaybackState reads it with the player's position, so state is set before
 * each publish. Positions go to the queue's preferences on pause, stop and release, but only while
 * the player holds a loaded track.
 */
package com.dp.ezfolderplayer.free;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/** Carries out the session's commands on the queue and the player, and publishes the playback state. */
public class PlaybackManager implements PlayerController.Listener {
    public interface PlaybackCallback {
        void onPlaybackStart();
        void onPlaybackStop();
        void onPlaybackStateUpdated(PlaybackStateCompat state);
        void onPlaybackPause();
    }

    /**
     * Action bitmask sent with every published state; a new command handler also needs its ACTION
     * flag added here to be advertised.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SEEK_TO
            | PlaybackStateCompat.ACTION_SET_REPEAT_MODE | PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE;

    private final PlaybackCallback callback;
    private final QueueManager queueManager;
    private final PlayerController player;
    /**
     * Set only by started, onPause and handleStopRequest; stays STATE_NONE until the first of
     * those runs.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * Offset in ms for the next player.play. It is zeroed after a successful play and when a new
     * queue is set, so only the first track loaded after a restore starts mid-song.
     */
    private long resumePosition;

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // A loaded but paused track resumes in place; otherwise, before any load or after stop
            // reset the player, the current queue entry is loaded anew.
            if (player.isLoaded()) {
                player.resume();
                started();
            } else {
                playCurrent();
            }
        }

        @Override
        public void onPause() {
            // Ignored unless playing, so a repeated pause neither resaves the position nor repeats
            // the pause callback.
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                player.pause();
                savePosition();
                state = PlaybackStateCompat.STATE_PAUSED;
                updatePlaybackState(null);
                callback.onPlaybackPause();
            }
        }

        @Override
        public void onStop() {
            handleStopRequest(null);
        }

        @Override
        public void onSkipToNext() {
            skip(true);
        }

        @Override
        public void onSkipToPrevious() {
            skip(false);
        }

        @Override
        public void onSeekTo(long position) {
            // The position published right after comes from player.getPosition; with nothing
            // loaded the seek is skipped and 0 is published.
            player.seekTo(position);
            updatePlaybackState(null);
        }

        /** mediaId is a song's audio id, or "__PLAY_FOLDER__" / "__PLAY_SELECTED__" to start at the first. */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            long[] ids = extras.getLongArray("audio_id_array");
            // The marker ids pass -1 as the start id; when -1 is not in the array, setQueue falls
            // back to index 0. Any other mediaId must parse as a long, or parseLong throws
            // NumberFormatException.
            boolean fromFirst = "__PLAY_FOLDER__".equals(mediaId) || "__PLAY_SELECTED__".equals(mediaId);
            queueManager.setQueue(ids, fromFirst ? -1 : Long.parseLong(mediaId));
            resumePosition = 0;
            playCurrent();
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            queueManager.setShuffleMode(shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            queueManager.setRepeatMode(repeatMode);
        }
    };

    public PlaybackManager(PlaybackCallback callback, Resources resources, MediaIds library,
                           QueueManager queueManager, PlayerController player) {
        this.callback = callback;
        this.queueManager = queueManager;
        this.player = player;
        // Routes the end of each track to onCompletion below.
        player.setListener(this);
    }

    public MediaSessionCompat.Callback getSessionCallback() {
        return sessionCallback;
    }

    public PlayerController getPlayerController() {
        return player;
    }

    public void restoreSeekPosition(long position) {
        // Takes effect only on the next playCurrent; for example, 42000 makes the next load start
        // 42 s in.
        resumePosition = position;
    }

    private void playCurrent() {
        // A false result means the id is not in the library or its file cannot be read; that is
        // handled as a stop, so the session leaves the playing state.
        if (player.play(queueManager.getCurrentId(), resumePosition)) {
            resumePosition = 0;
            started();
        } else {
            handleStopRequest(null);
        }
    }

    private void started() {
        state = PlaybackStateCompat.STATE_PLAYING;
        updatePlaybackState(null);
        callback.onPlaybackStart();
    }

    private void skip(boolean forward) {
        // Manual skips pass auto=false so repeat-one does not pin the track. When the queue
        // refuses, either at the end without repeat all or with no current track, playback is left
        // as it is.
        if (queueManager.skip(forward, false)) {
            playCurrent();
        }
    }

    @Override
    public void onCompletion() {
        // auto=true lets repeat-one replay the same id; when the queue offers nothing further, the
        // session stops.
        if (queueManager.skip(true, true)) {
            playCurrent();
        } else {
            handleStopRequest(null);
        }
    }

    /** Stops playback, keeping the position; a non-null error is published as the error state. */
    public void handleStopRequest(String error) {
        // Saved before player.stop, which resets the player and makes getPosition return 0.
        savePosition();
        player.stop();
        state = PlaybackStateCompat.STATE_STOPPED;
        updatePlaybackState(error);
        callback.onPlaybackStop();
    }

    /** Publishes the playback state; a non-null error turns it into the error state with that message. */
    public void updatePlaybackState(String error) {
        Bundle extras = new Bundle();
        extras.putInt("audio_session_id", player.getAudioSessionId());
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(ACTIONS).setExtras(extras);
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        // Speed is always reported as 1.0. An error overrides the stored state without changing
        // it, so the next publish without an error shows the stored state again.
        builder.setState(error != null ? PlaybackStateCompat.STATE_ERROR : state, player.getPosition(), 1.0f);
        callback.onPlaybackStateUpdated(builder.build());
    }

    public void release() {
        // Saved first because release stops the player, after which the position reads 0.
        savePosition();
        player.release();
    }

    private void savePosition() {
        // Skipped when nothing is loaded, so a second stop does not overwrite the saved position
        // with 0.
        if (player.isLoaded()) {
            queueManager.savePosition(player.getPosition());
        }
    }
}
