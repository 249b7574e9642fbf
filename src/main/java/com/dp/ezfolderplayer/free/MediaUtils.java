package com.dp.ezfolderplayer.free;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Version A's way to MusicService (the binding, and the commands as started-service intents) and
 * the art and texts of its songs.
 */
public class MediaUtils {
    /** The bound service; null until the first connection. */
    public static IMusicService service;
    /** A folder, or a song to play in its folder, that FilesActivity shows when it resumes. */
    public static String pendingNavigation;

    public static class ServiceToken {
        private final Context context;
        private final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /** Binds MusicService; callback hears of the connection once service is set. */
    public static ServiceToken bindService(Context context, final ServiceConnection callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((MusicService.LocalBinder) binder).getService();
                callback.onServiceConnected(name, binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                callback.onServiceDisconnected(name);
            }
        };
        context.bindService(new Intent(context, MusicService.class), connection, Context.BIND_AUTO_CREATE);
        return new ServiceToken(context, connection);
    }

    public static void unbindService(ServiceToken token) {
        token.context.unbindService(token.connection);
    }

    /** The intent that starts MusicService with the command musicservicecommand.NAME. */
    static Intent command(Context context, String name) {
        return new Intent(MusicService.COMMAND + name).setClass(context, MusicService.class);
    }

    private static void play(Context context, long[] list, int position, boolean shuffle) {
        context.startService(command(context, "play").putExtra("list", list).putExtra("position", position)
                .putExtra("shuffle", shuffle));
    }

    public static void playAt(Context context, long[] list, int position) {
        play(context, list, position, false);
    }

    public static void playAll(Context context, long[] list) {
        play(context, list, 0, false);
    }

    public static void shuffleAll(Context context, long[] list) {
        play(context, list, 0, true);
    }

    public static void playCursor(Context context, Cursor cursor) {
        playAll(context, ids(cursor));
    }

    public static void shuffleCursor(Context context, Cursor cursor) {
        shuffleAll(context, ids(cursor));
    }

    /** The ids in the cursor's first column; closes it. */
    private static long[] ids(Cursor cursor) {
        long[] ids = new long[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getLong(0);
        }
        cursor.close();
        return ids;
    }

    /** The album's art, or with albumId -1 the song's; null when there is none. */
    public static Bitmap getArtwork(Context context, long songId, long albumId) {
        Uri uri = albumId < 0 ? Uri.parse("content://media/external/audio/media/" + songId + "/albumart")
                : ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's name without its extension. */
    public static String titleFromPath(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** "mm:ss", or "h:mm:ss" from an hour on. */
    public static CharSequence formatDuration(Context context, long seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }
}
