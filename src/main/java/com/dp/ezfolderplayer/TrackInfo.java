/*
 * Holds one audio track's MediaStore data, filled by a single query on its id; the fields are
 * public and set directly.
 */
package com.dp.ezfolderplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * A track's MediaStore entry: its id, file, title, artist, album and album id.
 */
public class TrackInfo {
    public long id;
    public String path;
    public String title;
    public String artist;
    public String album;
    public long albumId;

    /** The MediaStore's audio row with this id, or null when there is none. */
    public static TrackInfo query(Context context, long id) {
        // The column order here fixes the indices 0 to 4 read below; the id goes in as a selection
        // argument, not into the SQL text.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media._ID + "=?", new String[] {String.valueOf(id)}, null);
        // Stays null when the resolver returns no cursor or the cursor has no row.
        TrackInfo track = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                track = new TrackInfo();
                track.id = id;
                track.path = cursor.getString(0);
                track.title = cursor.getString(1);
                track.artist = cursor.getString(2);
                track.album = cursor.getString(3);
                track.albumId = cursor.getLong(4);
            }
            // Closed on both the found and not-found paths.
            cursor.close();
        }
        return track;
    }
}
