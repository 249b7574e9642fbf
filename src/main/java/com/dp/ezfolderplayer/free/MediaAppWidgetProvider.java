/*
 * Drives the home-screen widget. On a system update it paints a placeholder and broadcasts a
 * request for fresh state through LocalBroadcastManager. updateWidgets and onServiceBroadcast,
 * which take the MusicService, read its title, artist, album and play state, and pick either a
 * storage or empty-playlist message or the track details. They then set the play/pause icon,
 * rebind the click intents, and push the RemoteViews to the given ids or to every placed instance.
 */
package com.dp.ezfolderplayer.free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MediaAppWidgetProvider extends AppWidgetProvider {

  /**
   * Lazily creates one shared object under the class lock, so concurrent first calls get the same
   * instance. The system still creates its own instances to deliver onUpdate.
   */
  static synchronized MediaAppWidgetProvider getInstance() {
    if (instance == null) {
      instance = new MediaAppWidgetProvider();
    }
    return instance;
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    showInitialState(context, appWidgetIds);

    // Request an immediate update for these widgets.
    Intent updateIntent = new Intent("com.dp.ezfolderplayer.free.musicservicecommand.appwidgetupdate");
    // The ids go under the "appWidgetIds" extra. The broadcast goes through LocalBroadcastManager,
    // so only receivers registered with it in this process can get the request.
    updateIntent.putExtra("appWidgetIds", appWidgetIds);
    updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

    LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
  }

  /**
   * Clicks are bound as not playing, so until real state arrives a tap on the art or info opens
   * FilesActivity.
   */
  private void showInitialState(Context context, int[] appWidgetIds) {
    Resources res = context.getResources();

    // Use the album_appwidget layout for the initial empty widget.
    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.album_appwidget);

    updateViews.setTextViewText(R.id.trackname, res.getText(R.string.widget_initial_text));
    updateViews.setViewVisibility(R.id.separator, View.GONE);
    updateViews.setViewVisibility(R.id.artistname, View.GONE);
    updateViews.setImageViewResource(R.id.albumart, R.drawable.albumart_mp_unknown);
    bindClickIntents(context, updateViews, false);
    pushUpdate(context, appWidgetIds, updateViews);
  }

  private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
    AppWidgetManager gm = AppWidgetManager.getInstance(context);

    // Null ids, as passed by onServiceBroadcast, update every instance of this provider class.
    if (appWidgetIds != null) {
      gm.updateAppWidget(appWidgetIds, views);
    } else {
      gm.updateAppWidget(new ComponentName(context, this.getClass()), views);
    }
  }

  private boolean hasWidgets(Context context) {
    AppWidgetManager gm = AppWidgetManager.getInstance(context);
    int[] ids = gm.getAppWidgetIds(new ComponentName(context, this.getClass()));

    // Lets onServiceBroadcast skip building views when no widget is placed.
    return (ids.length > 0);
  }

  void onServiceBroadcast(MusicService context, String action) {
    if (hasWidgets(context)) {
      // Update the widgets only when the track or the play state changed.
      if ("com.dp.ezfolderplayer.free.metachanged".equals(action)
          || "com.dp.ezfolderplayer.free.playstatechanged".equals(action)
          || "com.dp.ezfolderplayer.free.playbackcomplete".equals(action)) {
        updateWidgets(context, null);
      }
    }
  }

  void updateWidgets(MusicService context, int[] widgetIds) {
    Resources res = context.getResources();

    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.album_appwidget);

    // Set correct title, artist and album art.
    String titleName = context.getCurrentTitle();
    CharSequence artistName = context.getArtist();
    long albumId = context.getAlbumId();
    CharSequence errorState = null;

    // Show error message?
    String status = Environment.getExternalStorageState();

    // Order of precedence: shared or unmounted storage, then removed storage, then a missing
    // title; only when none applies are track details shown.
    if (status.equals(Environment.MEDIA_SHARED) || status.equals(Environment.MEDIA_UNMOUNTED)) {
      errorState = res.getText(R.string.sdcard_busy_title);
    } else if (status.equals(Environment.MEDIA_REMOVED)) {
      errorState = res.getText(R.string.sdcard_missing_title);
    } else if (titleName == null) {
      errorState = res.getText(R.string.emptyplaylist);
    }

    if (errorState != null) {
      // Show error state to user.
      views.setTextViewText(R.id.trackname, errorState);
      views.setViewVisibility(R.id.separator, View.GONE);
      views.setViewVisibility(R.id.artistname, View.GONE);
      views.setImageViewResource(R.id.albumart, R.drawable.albumart_mp_unknown);
    } else {
      views.setViewVisibility(R.id.separator, View.VISIBLE);
      views.setViewVisibility(R.id.artistname, View.VISIBLE);
      views.setTextViewText(
          R.id.artistname, "<unknown>".equals(artistName)
          ? res.getText(R.string.unknown_artist_name)
          : artistName);
      views.setTextViewText(R.id.trackname, titleName);
      Bitmap b = MediaUtils.getArtwork(context, -1, albumId);
      // With no artwork bitmap, the same placeholder used for errors is shown.
      if (b != null) {
        views.setImageViewBitmap(R.id.albumart, b);
      } else {
        views.setImageViewResource(R.id.albumart, R.drawable.albumart_mp_unknown);
      }
    }

    boolean isPlaying = context.isPlaying();
    if (isPlaying) {
      views.setImageViewResource(
          R.id.control_play,
          R.drawable.ic_appwidget_pause);
    } else {
      views.setImageViewResource(
          R.id.control_play,
          R.drawable.ic_appwidget_play);
    }
    bindClickIntents(context, views, isPlaying);
    pushUpdate(context, widgetIds, views);
  }

  private void bindClickIntents(Context context, RemoteViews views, boolean isPlaying) {
    // Link actions buttons to intents
    ComponentName serviceName = new ComponentName(context, MusicService.class);

    // While playing, a tap on the art or info opens the player; otherwise it opens the file
    // browser.
    if (isPlaying) {
      Intent intent = new Intent(context, PlayerActivity.class);

      PendingIntent pendingIntent = PendingIntent.getActivity(context,
          0, intent, 0);
      views.setOnClickPendingIntent(R.id.albumart, pendingIntent);
      views.setOnClickPendingIntent(R.id.info, pendingIntent);
    } else {
      // Otherwise launch the library activity
      Intent intent = new Intent(context, FilesActivity.class);

      PendingIntent pendingIntent = PendingIntent.getActivity(context,
          0, intent, 0);
      views.setOnClickPendingIntent(R.id.albumart, pendingIntent);
      views.setOnClickPendingIntent(R.id.info, pendingIntent);
    }

    // The three service PendingIntents share request code 0 but differ in action, so each stays a
    // separate intent and the buttons do not overwrite one another.
    Intent intent = new Intent("com.dp.ezfolderplayer.free.musicservicecommand.togglepause");
    intent.setComponent(serviceName);
    views.setOnClickPendingIntent(R.id.control_play,
        PendingIntent.getService(context, 0, intent, 0));

    Intent nextIntent = new Intent("com.dp.ezfolderplayer.free.musicservicecommand.next");
    nextIntent.setComponent(serviceName);
    views.setOnClickPendingIntent(R.id.control_next,
        PendingIntent.getService(context, 0, nextIntent, 0));

    Intent previousIntent = new Intent("com.dp.ezfolderplayer.free.musicservicecommand.previous");
    previousIntent.setComponent(serviceName);
    views.setOnClickPendingIntent(R.id.control_prev,
        PendingIntent.getService(context, 0, previousIntent, 0));
  }

  private static MediaAppWidgetProvider instance = null;
}
