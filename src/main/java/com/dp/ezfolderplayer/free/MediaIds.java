/*
 * Builds the media browser's library from MediaStore audio rows that are music or podcasts.
 * loadChildren and search query the rows, sorted by file path, and gather folder paths with the
 * audio ids under each one. folderItems then turns these into browsable items, followed by the
 * playable song items. getMetadata looks up one song by its audio id for playback. Cursor columns
 * are read by index in the order of COLUMNS.
 */
package com.dp.ezfolderplayer.free;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The music library over the MediaStore: the media browser's items (a folder's id is its path, a
 * song's id is its file path; the audio ids travel in the items' extras) and each song's metadata.
 */
public class MediaIds {
    public interface LibraryCallback {
        void onLoaded(List<MediaItem> items);
    }

    /**
     * Matches paths by prefix; the single argument is the folder prefix followed by "%".
     */
    private static final String SELECTION = "_data LIKE ? AND (is_music=1 OR is_podcast=1)";
    /**
     * ?1 is a numbered SQLite parameter, so the one search argument binds both LIKE tests.
     */
    private static final String SEARCH = "(_data LIKE ?1 OR title LIKE ?1) AND (is_music=1 OR is_podcast=1)";
    /**
     * The readers below depend on this order: 0 id, 1 path, 2 title, 3 artist, 4 album, 5 album
     * id, 6 duration.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
    private static final String AUDIO_ID = "audio_id";
    private static final String FOLDER_AUDIO_IDS = "folder_audio_ids";

    private final Context context;

    public MediaIds(Context context) {
        // Holds the application context, so the instance does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    public static long getAudioId(MediaDescriptionCompat description) {
        return description.getExtras().getLong(AUDIO_ID);
    }

    public static long[] getFolderAudioIds(MediaDescriptionCompat description) {
        return description.getExtras().getLongArray(FOLDER_AUDIO_IDS);
    }

    /**
     * Sorting by DATA brings rows in path order, so the LinkedHashMaps below list folders in
     * first-seen path order.
     */
    private Cursor query(String selection, String... args) {
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS,
                selection, args, MediaStore.Audio.Media.DATA);
    }

    /** The subfolders of the folder path parentId (each with its songs' ids), then its songs. */
    public void loadChildren(String parentId, LibraryCallback callback) {
        // "/sdcard/Music" becomes "/sdcard/Music/", so a sibling such as "/sdcard/Music2" is not
        // taken as a child.
        String prefix = parentId.endsWith(File.separator) ? parentId : parentId + File.separator;
        Map<String, List<Long>> folders = new LinkedHashMap<>();
        List<MediaItem> songs = new ArrayList<>();
        try (Cursor c = query(SELECTION, prefix + "%")) {
            while (c.moveToNext()) {
                if (!c.getString(1).startsWith(prefix)) {
                    continue; // LIKE takes "_" and "%" in the path as wildcards
                }
                // With prefix "/sdcard/Music/" and path "/sdcard/Music/Rock/a/b.mp3", rest is
                // "Rock/a/b.mp3" and slash is 4. The id goes to "/sdcard/Music/Rock", so songs at
                // any depth count toward their top-level subfolder.
                String rest = c.getString(1).substring(prefix.length());
                int slash = rest.indexOf(File.separatorChar);
                if (slash < 0) {
                    songs.add(songItem(c));
                } else {
                    addTo(folders, prefix + rest.substring(0, slash), c.getLong(0));
                }
            }
        }
        // The callback runs synchronously on the calling thread, after the cursor is closed.
        callback.onLoaded(folderItems(folders, songs));
    }

    /** Folders whose name holds the query (with all their songs' ids), then songs whose title does. */
    public void search(String query, LibraryCallback callback) {
        String needle = query.toLowerCase(Locale.ROOT);
        Map<String, List<Long>> folders = new LinkedHashMap<>();
        List<MediaItem> songs = new ArrayList<>();
        // SQL narrows the rows by path or title, and Java then keeps only matches in a folder name
        // or title. A song whose only match is in its own file name is dropped. Any "%" or "_" in
        // the query acts as a wildcard in SQL but literally in contains.
        try (Cursor c = query(SEARCH, "%" + query + "%")) {
            while (c.moveToNext()) {
                File file = new File(c.getString(1));
                // Every ancestor whose name holds the needle gets the id. With query "rock",
                // "/m/rock/rock live/x.mp3" is added to both "/m/rock" and "/m/rock/rock live".
                for (File folder = file.getParentFile(); folder != null; folder = folder.getParentFile()) {
                    if (folder.getName().toLowerCase(Locale.ROOT).contains(needle)) {
                        addTo(folders, folder.getPath(), c.getLong(0));
                    }
                }
                if (c.getString(2).toLowerCase(Locale.ROOT).contains(needle)) {
                    songs.add(songItem(c));
                }
            }
        }
        callback.onLoaded(folderItems(folders, songs));
    }

    private static void addTo(Map<String, List<Long>> folders, String path, long id) {
        if (!folders.containsKey(path)) {
            folders.put(path, new ArrayList<Long>());
        }
        folders.get(path).add(id);
    }

    /**
     * Folder items come first, in map order, each titled with its last path part. The subtitle is
     * the plural song count, and the extras carry the ids as a long array for getFolderAudioIds.
     * The song items follow.
     */
    private List<MediaItem> folderItems(Map<String, List<Long>> folders, List<MediaItem> songs) {
        List<MediaItem> items = new ArrayList<>();
        for (Map.Entry<String, List<Long>> folder : folders.entrySet()) {
            int count = folder.getValue().size();
            Bundle extras = new Bundle();
            extras.putLongArray(FOLDER_AUDIO_IDS, LongArrays.toArray(folder.getValue()));
            items.add(new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(folder.getKey())
                    .setTitle(new File(folder.getKey()).getName()).setExtras(extras)
                    .setSubtitle(context.getResources().getQuantityString(R.plurals.Nsongs, count, count))
                    .build(), MediaItem.FLAG_BROWSABLE));
        }
        items.addAll(songs);
        return items;
    }

    /**
     * The media id is the file path; the audio id travels in the extras under AUDIO_ID.
     */
    private MediaItem songItem(Cursor c) {
        Bundle extras = new Bundle();
        extras.putLong(AUDIO_ID, c.getLong(0));
        return new MediaItem(new MediaDescriptionCompat.Builder().setMediaId(c.getString(1))
                .setTitle(c.getString(2)).setSubtitle(artist(c)).setIconUri(albumArt(c)).setExtras(extras)
                .build(), MediaItem.FLAG_PLAYABLE);
    }

    private String artist(Cursor c) {
        String artist = c.getString(3);
        // MediaStore marks a missing artist with UNKNOWN_STRING, which is replaced by the app's
        // localized name.
        return MediaStore.UNKNOWN_STRING.equals(artist) ? context.getString(R.string.unknown_artist_name) : artist;
    }

    private static Uri albumArt(Cursor c) {
        // Built from the album id in column 5, whether or not art exists for that album.
        return Uri.parse("content://media/external/audio/albumart/" + c.getLong(5));
    }

    /** The song's metadata (its media id is the file path), or null if the library has no such song. */
    public MediaMetadataCompat getMetadata(long audioId) {
        // The id is bound as a selection argument; moveToFirst is false when no row has this id.
        // The duration comes from MediaStore in milliseconds.
        try (Cursor c = query(MediaStore.Audio.Media._ID + "=?", String.valueOf(audioId))) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, c.getString(1))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, c.getString(2))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist(c))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, c.getString(4))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArt(c).toString())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, c.getLong(6))
                    .build();
        }
    }
}
