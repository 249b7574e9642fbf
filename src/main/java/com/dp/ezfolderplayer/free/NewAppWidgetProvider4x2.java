/*
 * Draws the two-row home screen widget from a media session, showing title, artist, album, album
 * art, the transport buttons and the shuffle and repeat toggles. onUpdate pushes a full layout
 * with click intents and asks NewMusicService to follow up. After that, each update method builds
 * a fresh RemoteViews, records only the views it owns through the matching bind method and applies
 * them with partialUpdate, so a shuffle change leaves title and art as they were. Shuffle and
 * repeat clicks go straight to NewMusicService, while the transport buttons go through media
 * button intents. A null id array targets every widget of this provider class.
 */
package com.dp.ezfolderplayer.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import androidx.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.dp.ezfolderplayer.InputUtils;

public class NewAppWidgetProvider4x2 extends AppWidgetProvider {
    private static final String logTag = AppLog.createTag("NewAppWidgetProvider4x2");

    /**
     * Volatile so the second, unsynchronized null test in getInstance can only see a fully built
     * instance.
     */
    private static volatile NewAppWidgetProvider4x2 instance;

    private AppWidgetTarget albumArtTarget;

    public static NewAppWidgetProvider4x2 getInstance() {
        if (instance == null) {
            synchronized (NewAppWidgetProvider4x2.class) {
                if (instance == null) {
                    instance = new NewAppWidgetProvider4x2();
                }
            }
        }
        return instance;
    }

    /**
     * The full layout with click intents goes out before the service is asked for state, so new
     * widgets are usable at once.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshViews(context, appWidgetIds);

        Intent intent = new Intent(context, NewMusicService.class);
        intent.setAction("com.dp.ezfolderplayer.free.action.APPWIDGET_UPDATE_4X2");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

    private RemoteViews createViews(Context context) {
        return new RemoteViews(context.getPackageName(), R.layout.appwidget_4x2);
    }

    private void refreshViews(Context context, int[] appWidgetIds) {
        RemoteViews views = createViews(context);
        // Bound as not playing, so the middle button sends play until a play-state update rebinds
        // it.
        bindControls(context, views, false);
        pushUpdate(context, appWidgetIds, views);
    }

    /**
     * Does nothing for a null session. All five binds run so one partial update sets every part of
     * the widget from the controller.
     */
    protected void updateFromSession(Context context, int[] appWidgetIds, MediaSessionCompat mediaSession) {
        if (mediaSession != null) {
            MediaControllerCompat controller = mediaSession.getController();
            MediaMetadataCompat metadata = controller.getMetadata();
            PlaybackStateCompat state = controller.getPlaybackState();

            boolean playing = (state != null) && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState()
                    == PlaybackStateCompat.STATE_BUFFERING);
            // Only SHUFFLE_MODE_ALL lights the icon; group shuffle and no shuffle both show it
            // off.
            boolean shuffle = controller.getShuffleMode() == PlaybackStateCompat.SHUFFLE_MODE_ALL;
            // Passed on as the raw repeat constant; bindRepeat chooses the icon.
            int repeat = controller.getRepeatMode();

            RemoteViews views = createViews(context);

            bindMetadata(context, views, appWidgetIds, metadata);
            bindPlayState(context, views, appWidgetIds, playing);
            bindShuffle(context, views, appWidgetIds, shuffle);
            bindRepeat(context, views, appWidgetIds, repeat);
            bindControls(context, views, playing);

            partialUpdate(context, appWidgetIds, views);
        }
    }

    private void bindMetadata(Context context, RemoteViews views, int[] appWidgetIds, MediaMetadataCompat metadata) {
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            views.setTextViewText(R.id.title, description.getTitle());
            views.setViewVisibility(R.id.artist, View.VISIBLE);
            views.setViewVisibility(R.id.album, View.VISIBLE);
            views.setTextViewText(R.id.artist, description.getSubtitle());
            // The album line uses the description's third text field, getDescription, not a
            // separate album key.
            views.setTextViewText(R.id.album, description.getDescription());

            // Size of the square art bitmap requested from Glide, derived from 120 dp.
            int albumArtSize = InputUtils.dpToPx(context, 120);

            // With ids, the bitmap goes only to those widgets; otherwise it goes to every widget
            // of this provider class.
            if (appWidgetIds != null) {
                albumArtTarget = new AppWidgetTarget(context, views, R.id.albumart, albumArtSize, albumArtSize,
                        appWidgetIds);
            } else {
                albumArtTarget = new AppWidgetTarget(context, views, R.id.albumart, albumArtSize, albumArtSize,
                        new ComponentName(context, getClass()));
            }
            Uri albumArtUri = description.getIconUri();
            if (albumArtUri != null) {
                // The load is asynchronous: the partial update applied now leaves the old image in
                // place until the target pushes the bitmap itself.
                Glide.with(context.getApplicationContext()).load(albumArtUri).asBitmap().into(albumArtTarget);
            } else {
                views.setImageViewResource(R.id.albumart, R.drawable.albumart_mp_unknown);
            }

        } else {
            // Without metadata the widget shows the initial prompt text and hides both the artist
            // and album lines.
            views.setTextViewText(R.id.title, context.getText(R.string.appwidget_initial_text));
            views.setViewVisibility(R.id.artist, View.GONE);
            views.setViewVisibility(R.id.album, View.GONE);
            views.setImageViewResource(R.id.albumart, R.drawable.albumart_mp_unknown);
        }
    }

    protected void updateMetadata(Context context, int[] appWidgetIds, MediaMetadataCompat metadata) {
        RemoteViews views = createViews(context);
        bindMetadata(context, views, appWidgetIds, metadata);
        partialUpdate(context, appWidgetIds, views);
    }

    private void bindPlayState(Context context, RemoteViews views, int[] appWidgetIds, boolean playing) {
        if (playing) {
            views.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_appwidget_pause);
        } else {
            views.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_appwidget_play);
        }
    }

    /**
     * Controls are rebound too, since the play/pause click action flips between pause and play
     * with the icon.
     */
    protected void updatePlaybackState(Context context, int[] appWidgetIds, PlaybackStateCompat state) {
        boolean playing = (state != null) && (state.getState() == PlaybackStateCompat.STATE_PLAYING || state.getState()
                == PlaybackStateCompat.STATE_BUFFERING);

        RemoteViews views = createViews(context);
        bindPlayState(context, views, appWidgetIds, playing);
        bindControls(context, views, playing);
        partialUpdate(context, appWidgetIds, views);
    }

    private void bindShuffle(Context context, RemoteViews views, int[] appWidgetIds, boolean shuffle) {
        if (shuffle) {
            views.setImageViewResource(R.id.controls_shuffle, R.drawable.ic_appwidget_shuffle_on);
        } else {
            views.setImageViewResource(R.id.controls_shuffle, R.drawable.ic_appwidget_shuffle_off);
        }
    }

    /**
     * Touches only the shuffle icon; the shuffle click intent never depends on state, so the
     * controls need no rebind.
     */
    protected void updateShuffle(Context context, int[] appWidgetIds, boolean shuffle) {
        RemoteViews views = createViews(context);
        bindShuffle(context, views, appWidgetIds, shuffle);
        partialUpdate(context, appWidgetIds, views);
    }

    private void bindRepeat(Context context, RemoteViews views, int[] appWidgetIds, int repeat) {
        // Any value other than one or all, including none, group and invalid, falls to the default
        // and shows repeat off.
        switch (repeat) {
            case PlaybackStateCompat.REPEAT_MODE_ONE:
                views.setImageViewResource(R.id.controls_repeat, R.drawable.ic_appwidget_repeat_one);
                break;
            case PlaybackStateCompat.REPEAT_MODE_ALL:
                views.setImageViewResource(R.id.controls_repeat, R.drawable.ic_appwidget_repeat_all);
                break;
            default:
                views.setImageViewResource(R.id.controls_repeat, R.drawable.ic_appwidget_repeat_off);
                break;
        }
    }

    /**
     * Like updateShuffle, only the icon changes because the repeat click intent is the same in
     * every mode.
     */
    protected void updateRepeat(Context context, int[] appWidgetIds, int repeat) {
        RemoteViews views = createViews(context);
        bindRepeat(context, views, appWidgetIds, repeat);
        partialUpdate(context, appWidgetIds, views);
    }

    private void bindControls(Context context, RemoteViews views, boolean playing) {
        ComponentName serviceName = new ComponentName(context, NewMusicService.class);

        PendingIntent selectPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context,
                NewFilesActivity.class), 0);
        views.setOnClickPendingIntent(R.id.albumart, selectPendingIntent);
        views.setOnClickPendingIntent(R.id.info, selectPendingIntent);

        // Both service intents use request code 0, yet they stay distinct PendingIntents because
        // their actions differ and Intent.filterEquals compares actions.
        Intent shuffleIntent = new Intent("com.dp.ezfolderplayer.free.action.TOGGLE_SHUFFLE");
        // The explicit component sends the custom action to NewMusicService without needing an
        // intent filter match.
        shuffleIntent.setComponent(serviceName);
        views.setOnClickPendingIntent(R.id.controls_shuffle, PendingIntent.getService(context, 0, shuffleIntent,
                0));

        views.setOnClickPendingIntent(R.id.controls_prev, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
        views.setOnClickPendingIntent(R.id.controls_play_pause, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                (playing) ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY));
        views.setOnClickPendingIntent(R.id.controls_next, MediaButtonReceiver.buildMediaButtonPendingIntent(context,
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        Intent repeatIntent = new Intent("com.dp.ezfolderplayer.free.action.CYCLE_REPEAT");
        repeatIntent.setComponent(serviceName);
        views.setOnClickPendingIntent(R.id.controls_repeat, PendingIntent.getService(context, 0, repeatIntent, 0));
    }

    /**
     * Replaces each widget's whole layout, so the views must carry every click intent; only
     * refreshViews uses it.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, views);
        } else {
            manager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * Merges only the recorded actions into the current layout. partiallyUpdateAppWidget has no
     * ComponentName form, so without ids this provider's widget ids are looked up first.
     */
    private void partialUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            manager.partiallyUpdateAppWidget(appWidgetIds, views);
        } else {
            manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(new
                    ComponentName(context, getClass())), views);
        }
    }
}
