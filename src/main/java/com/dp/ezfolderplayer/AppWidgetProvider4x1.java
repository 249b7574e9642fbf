/*
 * Draws a 4x1 home-screen widget with the current track's title and artist, its album art, and
 * previous, play/pause and next buttons. When the system asks for an update, onUpdate paints a
 * placeholder at once and then sends the widget ids in a local broadcast. Full refreshes read the
 * track, album art and play state from MusicService, build a fresh RemoteViews and push it either
 * to the given ids or to every widget of this provider. The shared instance from getInstance keeps
 * the last album-art target between refreshes.
 */
package com.dp.ezfolderplayer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.AppWidgetTarget;
import com.dp.ezfolderplayer.free.R;

public class AppWidgetProvider4x1 extends AppWidgetProvider {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    private static volatile AppWidgetProvider4x1 instance;

    /**
     * Replaced on every refresh that has a track; Glide loads the album art into it, and it writes
     * the bitmap to the widgets.
     */
    private AppWidgetTarget albumArtTarget;

    /**
     * All control intents share request code 0 and the same receiver class, but PendingIntent
     * matching compares the action, so each command keeps its own intent instead of overwriting
     * another.
     */
    private PendingIntent createControlIntent(Context context, String action) {
        Intent intent = new Intent(context, RemoteControlReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Shows generic text, no artist line and the default art, but binds the click handlers right
     * away so the buttons work before the first full refresh.
     */
    private void showInitialState(Context context, int[] appWidgetIds) {
        Resources res = context.getResources();
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x1);

        view.setTextViewText(R.id.title, res.getText(R.string.appwidget_initial_text));
        view.setViewVisibility(R.id.separator, View.GONE);
        view.setViewVisibility(R.id.artist, View.GONE);
        view.setImageViewResource(R.id.albumart, R.drawable.albumart_default);

        bindClickIntents(context, view, false);

        pushUpdate(context, appWidgetIds, view);
    }

    public static AppWidgetProvider4x1 getInstance() {
        if (instance == null) {
            synchronized (AppWidgetProvider4x1.class) {
                if (instance == null) {
                    instance = new AppWidgetProvider4x1();
                }
            }
        }
        return instance;
    }

    /**
     * Lets playback events skip building views when none of this provider's widgets is placed on
     * the home screen.
     */
    private boolean hasWidgets(Context context) {
        ComponentName thisWidget = new ComponentName(context, getClass());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return widgetIds.length > 0;
    }

    /**
     * Tapping the art or the info area opens MainActivity; each control button broadcasts its
     * command to RemoteControlReceiver.
     */
    private void bindClickIntents(Context context, RemoteViews view, boolean isPlaying) {
        PendingIntent mainActivity = PendingIntent.getActivity(
                context, 0, new Intent(context, MainActivity.class), 0);
        view.setOnClickPendingIntent(R.id.albumart, mainActivity);
        view.setOnClickPendingIntent(R.id.info, mainActivity);

        view.setOnClickPendingIntent(R.id.controls_prev, createControlIntent(
                context, "com.dp.ezfolderplayer.free.PREVIOUS"));
        view.setOnClickPendingIntent(R.id.controls_play_pause, createControlIntent(
                context, "com.dp.ezfolderplayer.free.TOGGLE_PAUSE"));
        view.setOnClickPendingIntent(R.id.controls_next, createControlIntent(
                context, "com.dp.ezfolderplayer.free.NEXT"));
    }

    /**
     * Null ids mean update every widget of this provider class; onPlaybackEvent relies on this by
     * passing null.
     */
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews view) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, view);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), view);
        }
    }

    void onPlaybackEvent(MusicService service, String action) {
        if (!hasWidgets(service)) {
            return;
        }

        // Only track changes and play-state changes redraw this widget; any other action is
        // ignored.
        if ("com.dp.ezfolderplayer.free.META_CHANGED".equals(action)
                || "com.dp.ezfolderplayer.free.PLAY_STATE_CHANGED".equals(action)) {
            updateWidget(service, null);
        }
    }

    void updateWidget(MusicService service, int[] appWidgetIds) {
        Resources res = service.getResources();
        // Every field is set on a new RemoteViews each time, because the pushed views replace the
        // widget's whole previous state.
        RemoteViews view = new RemoteViews(service.getPackageName(), R.layout.appwidget_4x1);
        AlbumArtInfo albumArt;
        Uri albumArtUri = null;

        TrackInfo track = service.getCurrentTrack();
        if (track != null) {
            String artist = InputUtils.formatArtist(service, track.artist);

            albumArt = service.getAlbumArt();
            if (albumArt != null) {
                albumArtUri = albumArt.uri;
            }

            view.setTextViewText(R.id.title, track.title);
            view.setViewVisibility(R.id.separator, View.VISIBLE);
            view.setViewVisibility(R.id.artist, View.VISIBLE);
            view.setTextViewText(R.id.artist, artist);

            // 83 dp converted to pixels and passed as both width and height, so the art is
            // requested as a square.
            int width = InputUtils.dpToPx(service, 83);

            ComponentName componentName;
            // The target gets the same destination that pushUpdate uses, explicit ids or the whole
            // provider, so the loaded bitmap reaches the same widgets as the text.
            if (appWidgetIds != null) {
                componentName = null;
                albumArtTarget = new AppWidgetTarget(service, view, R.id.albumart, width, width, appWidgetIds);
            } else {
                componentName = new ComponentName(service, getClass());
                albumArtTarget = new AppWidgetTarget(service, view, R.id.albumart, width, width, componentName);
            }

            // The load is asynchronous; when the bitmap arrives, AppWidgetTarget sets it on this
            // RemoteViews and pushes it to the widgets itself.
            if (albumArtUri != null) {
                Glide.with(service.getApplicationContext())
                        .load(albumArtUri)
                        .asBitmap()
                        .into(albumArtTarget);
            } else {
                view.setImageViewResource(R.id.albumart, R.drawable.albumart_default);
            }
        } else {
            view.setTextViewText(R.id.title, res.getText(R.string.appwidget_initial_text));
            view.setViewVisibility(R.id.separator, View.GONE);
            view.setViewVisibility(R.id.artist, View.GONE);
            view.setImageViewResource(R.id.albumart, R.drawable.albumart_default);
        }

        boolean isPlaying = service.isPlaying();

        // The button shows what a tap would do: pause while playing, play otherwise.
        if (isPlaying) {
            view.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_pause_white_36dp);
        } else {
            view.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_play_arrow_white_36dp);
        }

        bindClickIntents(service, view, isPlaying);
        pushUpdate(service, appWidgetIds, view);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Painting the placeholder first means the widget shows something even if no receiver
        // answers the broadcast below.
        showInitialState(context, appWidgetIds);

        Intent updateIntent = new Intent("com.dp.ezfolderplayer.free.APPWIDGET_UPDATE_4X1");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Delivered only to receivers registered at runtime, never to ones declared in the
        // manifest.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

}
