/*
 * Draws a 4x2 home-screen widget with the current track's title, artist and album, its album art,
 * and shuffle, previous, play/pause, next and repeat buttons. An update request from the system
 * first paints a placeholder and then sends the widget ids in a local broadcast. Later refreshes
 * come from playback events and rebuild the whole view from MusicService: the track text, the art
 * loaded in the background by Glide, and icons for play state, shuffle mode and repeat mode. One
 * shared instance, reached through getInstance, keeps the last album-art target.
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

public class AppWidgetProvider4x2 extends AppWidgetProvider {

    /**
     * Volatile is what makes the double-checked locking in getInstance hand out only a fully built
     * instance.
     */
    private static volatile AppWidgetProvider4x2 instance;

    /**
     * Overwritten on each refresh that has a track; it is the Glide target the album art is
     * written through.
     */
    private AppWidgetTarget albumArtTarget;

    /**
     * Request code 0 is shared, yet PendingIntent matching compares the action, so shuffle,
     * previous, play/pause, next and repeat each keep their own intent.
     */
    private PendingIntent createControlIntent(Context context, String action) {
        Intent intent = new Intent(context, RemoteControlReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Hides the artist and album lines and shows the default art, and binds the buttons at once so
     * they respond before the first full refresh.
     */
    private void showInitialState(Context context, int[] appWidgetIds) {
        Resources res = context.getResources();
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.appwidget_4x2);

        view.setTextViewText(R.id.title, res.getText(R.string.appwidget_initial_text));
        view.setViewVisibility(R.id.artist, View.GONE);
        view.setViewVisibility(R.id.album, View.GONE);
        view.setImageViewResource(R.id.albumart, R.drawable.albumart_default);

        bindClickIntents(context, view, false);

        pushUpdate(context, appWidgetIds, view);
    }

    public static AppWidgetProvider4x2 getInstance() {
        if (instance == null) {
            synchronized (AppWidgetProvider4x2.class) {
                if (instance == null) {
                    instance = new AppWidgetProvider4x2();
                }
            }
        }
        return instance;
    }

    /**
     * False when no widget of this class is placed, which lets onPlaybackEvent return before doing
     * any work.
     */
    private boolean hasWidgets(Context context) {
        ComponentName thisWidget = new ComponentName(context, getClass());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return widgetIds.length > 0;
    }

    /**
     * The art and info areas open MainActivity; the five control buttons each broadcast one
     * command action to RemoteControlReceiver.
     */
    private void bindClickIntents(Context context, RemoteViews view, boolean isPlaying) {
        PendingIntent mainActivity = PendingIntent.getActivity(
                context, 0, new Intent(context, MainActivity.class), 0);
        view.setOnClickPendingIntent(R.id.albumart, mainActivity);
        view.setOnClickPendingIntent(R.id.info, mainActivity);

        view.setOnClickPendingIntent(R.id.controls_shuffle, createControlIntent(
                context, "com.dp.ezfolderplayer.free.TOGGLE_SHUFFLE"));
        view.setOnClickPendingIntent(R.id.controls_prev, createControlIntent(
                context, "com.dp.ezfolderplayer.free.PREVIOUS"));
        view.setOnClickPendingIntent(R.id.controls_play_pause, createControlIntent(
                context, "com.dp.ezfolderplayer.free.TOGGLE_PAUSE"));
        view.setOnClickPendingIntent(R.id.controls_next, createControlIntent(
                context, "com.dp.ezfolderplayer.free.NEXT"));
        view.setOnClickPendingIntent(R.id.controls_repeat, createControlIntent(
                context, "com.dp.ezfolderplayer.free.CYCLE_REPEAT"));
    }

    /**
     * With null ids every widget of this class is updated through its ComponentName; otherwise
     * only the listed ids are.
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

        // Besides track and play-state changes, shuffle and repeat changes also redraw this
        // widget, because it shows their icons.
        if ("com.dp.ezfolderplayer.free.META_CHANGED".equals(action)
                || "com.dp.ezfolderplayer.free.PLAY_STATE_CHANGED".equals(action)
                || "com.dp.ezfolderplayer.free.SHUFFLE_MODE_CHANGED".equals(action)
                || "com.dp.ezfolderplayer.free.REPEAT_MODE_CHANGED".equals(action)) {
            updateWidget(service, null);
        }
    }

    void updateWidget(MusicService service, int[] appWidgetIds) {
        Resources res = service.getResources();
        // Each refresh builds a complete RemoteViews, since the pushed views replace whatever the
        // widget showed before.
        RemoteViews view = new RemoteViews(service.getPackageName(), R.layout.appwidget_4x2);
        AlbumArtInfo albumArt;
        Uri albumArtUri = null;

        TrackInfo track = service.getCurrentTrack();
        // A null track restores the placeholder text and art, with the artist and album lines
        // hidden.
        if (track != null) {
            String artist = InputUtils.formatArtist(service, track.artist);
            String album = InputUtils.formatAlbum(service, track.album);

            albumArt = service.getAlbumArt();
            if (albumArt != null) {
                albumArtUri = albumArt.uri;
            }

            view.setTextViewText(R.id.title, track.title);
            view.setViewVisibility(R.id.artist, View.VISIBLE);
            view.setViewVisibility(R.id.album, View.VISIBLE);
            view.setTextViewText(R.id.artist, artist);
            view.setTextViewText(R.id.album, album);

            // 120 dp in pixels, used for both sides so the art is requested as a square.
            int width = InputUtils.dpToPx(service, 120);

            ComponentName componentName;
            // The target is bound to the same destination as pushUpdate below, explicit ids or
            // every widget of this class, so text and art land on the same widgets.
            if (appWidgetIds != null) {
                componentName = null;
                albumArtTarget = new AppWidgetTarget(service, view, R.id.albumart, width, width, appWidgetIds);
            } else {
                componentName = new ComponentName(service, getClass());
                albumArtTarget = new AppWidgetTarget(service, view, R.id.albumart, width, width, componentName);
            }

            // When the art arrives, AppWidgetTarget puts it on this RemoteViews and updates the
            // widgets on its own.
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
            view.setViewVisibility(R.id.artist, View.GONE);
            view.setViewVisibility(R.id.album, View.GONE);
            view.setImageViewResource(R.id.albumart, R.drawable.albumart_default);
        }

        boolean isPlaying = service.isPlaying();

        // The icon shows what a tap does: pause while playing, play otherwise.
        if (isPlaying) {
            view.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_pause_white_36dp);
        } else {
            view.setImageViewResource(R.id.controls_play_pause, R.drawable.ic_play_arrow_white_36dp);
        }

        // Shuffle mode 1 means shuffle is on
        if (service.getShuffleMode() != 1) {
            // Any shuffle value other than 1 shows the off icon.
            view.setImageViewResource(R.id.controls_shuffle, R.drawable.ic_shuffle_off_white_24dp);
        } else {
            view.setImageViewResource(R.id.controls_shuffle, R.drawable.ic_shuffle_white_24dp);
        }

        // Repeat mode 1 repeats the current track, 2 repeats all
        switch (service.getRepeatMode()) {
            case 1:
                view.setImageViewResource(R.id.controls_repeat, R.drawable.ic_repeat_one_white_24dp);
                break;
            case 2:
                view.setImageViewResource(R.id.controls_repeat, R.drawable.ic_repeat_white_24dp);
                break;
            // Any repeat value other than 1 or 2, such as 0, shows the repeat-off icon.
            default:
                view.setImageViewResource(R.id.controls_repeat, R.drawable.ic_repeat_off_white_24dp);
                break;
        }

        bindClickIntents(service, view, isPlaying);
        pushUpdate(service, appWidgetIds, view);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Painting the placeholder first means the widget shows something even if no receiver
        // answers the broadcast.
        showInitialState(context, appWidgetIds);

        Intent updateIntent = new Intent("com.dp.ezfolderplayer.free.APPWIDGET_UPDATE_4X2");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Restricts delivery to receivers registered at runtime.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
    }

}
