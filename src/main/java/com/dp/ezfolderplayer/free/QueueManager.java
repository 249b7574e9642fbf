/*
 * Keeps the play order as an array of audio ids with an index to the current one, plus a history
 * of indexes that forward skips leave behind and backward skips pop. setQueue and skip write the
 * queue, the current id and the history to the queue preferences and push the new track's
 * metadata; restoreQueue only pushes metadata, and only when its id is found. Shuffle picks at
 * random among indexes neither current nor in the history, so with repeat all a fresh round starts
 * once every track has played.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The play queue: its audio ids, the current one, the history of played positions, shuffle and
 * repeat. Each change is saved in the "queue" preferences, which the service restores from.
 */
public class QueueManager {
    public interface QueueListener {
        void onMetadataChanged(MediaMetadataCompat metadata);
        void onMetadataUnavailable();
        void onQueueChanged(String title, List<MediaSessionCompat.QueueItem> queue);
        void onShuffleChanged(boolean shuffle);
        void onRepeatChanged(int repeatMode);
    }

    private final SharedPreferences prefs;
    private final MediaIds library;
    private final QueueListener listener;
    private final Random random = new Random();
    /**
     * Empty rather than null, so indexOf and getCurrentId work before any queue is set.
     */
    private long[] queue = new long[0];
    /**
     * -1 means no current track; getCurrentId maps any index outside the array to -1.
     */
    private int current = -1;
    /**
     * Indexes, not ids, of tracks skipped away from, most recent last; they are tied to the
     * current array order.
     */
    private List<Integer> history = new ArrayList<>();
    private boolean shuffle;
    private int repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE;

    public QueueManager(Context context, MediaIds library, Resources resources, QueueListener listener) {
        this.prefs = context.getSharedPreferences("queue", Context.MODE_PRIVATE);
        this.library = library;
        this.listener = listener;
    }

    public void setShuffleMode(boolean shuffle) {
        this.shuffle = shuffle;
        prefs.edit().putBoolean("shuffle_mode", shuffle).apply();
        listener.onShuffleChanged(shuffle);
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        prefs.edit().putInt("repeat_mode", repeatMode).apply();
        listener.onRepeatChanged(repeatMode);
    }

    public void restoreQueue(long[] ids, String currentId, List<Integer> history) {
        queue = ids;
        // An id missing from ids leaves current at -1, and no metadata is sent.
        current = currentId == null ? -1 : indexOf(Long.parseLong(currentId));
        this.history = history;
        if (current >= 0) {
            notifyMetadata();
        }
    }

    /** Queues ids and makes startId (or, if absent, the first) the current one. */
    public void setQueue(long[] ids, long startId) {
        queue = ids;
        // An unknown startId gives -1, which Math.max lifts to 0; with ids {7, 9} and startId 3,
        // playback starts at 7.
        current = Math.max(0, indexOf(startId));
        // Old history refers to indexes of the previous queue, so it is dropped.
        history.clear();
        saveAndNotify();
    }

    private int indexOf(long id) {
        for (int i = 0; i < queue.length; i++) {
            if (queue[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public long getCurrentId() {
        return current >= 0 && current < queue.length ? queue[current] : -1;
    }

    /**
     * Moves to the next or the previous track; at the end of the queue (of the unplayed tracks when
     * shuffling) it wraps only with repeat all, else it answers false. A track's own end (auto)
     * repeats it with repeat one.
     */
    public boolean skip(boolean forward, boolean auto) {
        // With no current track there is nothing to skip from, as with an empty queue.
        if (getCurrentId() < 0) {
            return false;
        }
        if (auto && repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) {
            return true;
        }
        int next;
        if (!forward) {
            // Back returns to the last index skipped from; with no history it steps down one,
            // staying at 0 on the first track.
            next = !history.isEmpty() ? history.remove(history.size() - 1) : Math.max(0, current - 1);
        } else {
            // Shuffle returns -1 once nothing is unplayed; in order, current+1 passes the end on
            // the last track.
            next = shuffle ? unplayed() : current + 1;
            if (next < 0 || next >= queue.length) {
                if (repeatMode != PlaybackStateCompat.REPEAT_MODE_ALL) {
                    return false;
                }
                // Repeat all starts a fresh round: the history is forgotten so shuffle can draw
                // every track again, and in order playback wraps to 0. With 3 tracks and current
                // 2, next becomes 3, then 0, and history becomes [2].
                history.clear();
                next = shuffle ? unplayed() : 0;
            }
            // Records the index left behind, so a later back skip returns to it.
            history.add(current);
        }
        current = Math.max(0, next);
        saveAndNotify();
        return true;
    }

    private int unplayed() {
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < queue.length; i++) {
            // The current index is excluded, so shuffle never redraws the track that is playing.
            if (i != current && !history.contains(i)) {
                left.add(i);
            }
        }
        return left.isEmpty() ? -1 : left.get(random.nextInt(left.size()));
    }

    private void saveAndNotify() {
        // Ids and history are stored as comma-joined strings, and current as its id (or -1), not
        // its index.
        prefs.edit().putString("queue", TextUtils.join(",", LongArrays.toList(queue))).putString("current", String.valueOf(getCurrentId()))
                .putString("history", TextUtils.join(",", history)).apply();
        notifyMetadata();
    }

    public void savePosition(long position) {
        // Stored under seek_pos, separately from the queue keys.
        prefs.edit().putLong("seek_pos", position).apply();
    }

    private void notifyMetadata() {
        MediaMetadataCompat metadata = library.getMetadata(getCurrentId());
        if (metadata != null) {
            listener.onMetadataChanged(metadata);
        } else {
            listener.onMetadataUnavailable();
        }
    }
}
