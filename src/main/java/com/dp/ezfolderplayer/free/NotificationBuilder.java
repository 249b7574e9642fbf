/*
 * Builds the media-style playback notification from a session's current metadata and playback
 * state. It returns null, and posts no channel, when there is no metadata or the state is neither
 * playing nor paused. The three buttons and the swipe-away action are media-button PendingIntents
 * for the session's actions.
 */
package com.dp.ezfolderplayer.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

/** The playback notification of the session's track, with previous, play/pause and next. */
public class NotificationBuilder {
    /**
     * The channel id passed to both the channel and the builder.
     */
    private static final String CHANNEL = "playback";

    /** Null unless a track is playing or paused. */
    public static Notification build(Context context, MediaSessionCompat session) {
        MediaControllerCompat controller = session.getController();
        PlaybackStateCompat state = controller.getPlaybackState();
        // Any other state (none, stopped, buffering, error) gives no notification.
        if (controller.getMetadata() == null || state == null || (state.getState() != PlaybackStateCompat.STATE_PLAYING
                && state.getState() != PlaybackStateCompat.STATE_PAUSED)) {
            return null;
        }
        // Channels exist from API 26; creating one with an id that already exists leaves it in
        // place, so calling this on every build is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, context.getString(R.string.playback), NotificationManager.IMPORTANCE_LOW));
        }
        // Picks the middle button: a pause action while playing, a play action while paused.
        boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        MediaDescriptionCompat description = controller.getMetadata().getDescription();
        // Swiping the notification away sends ACTION_STOP. setShowActionsInCompactView(0, 1, 2)
        // keeps previous, play/pause and next, in the order added, in the collapsed view.
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setSubText(description.getDescription())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(button(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_player_prev, context.getString(R.string.previous),
                        button(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? R.drawable.ic_appwidget_pause : R.drawable.ic_appwidget_play,
                        context.getString(playing ? R.string.b_pause : R.string.play),
                        button(context, playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .addAction(R.drawable.ic_player_next, context.getString(R.string.next),
                        button(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    /**
     * Wraps a PlaybackStateCompat action as a media-button PendingIntent delivered to the app's
     * MediaButtonReceiver.
     */
    private static android.app.PendingIntent button(Context context, long action) {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(context, action);
    }
}
