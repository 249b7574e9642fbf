package com.dp.ezfolderplayer;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists the MediaStore's music in the background and calls back on the main thread, with the
 * folders (by path) before the songs (by path): the contents of a folder, or what matches a query.
 */
public class SongSearcher {
    private static final String TAG = Logger.makeTag("SongSearcher");

    public interface SearchCallback {
        /** key is the browsed path or the query, as it was asked. */
        void onSearchComplete(String key, List<MediaItem> list);
    }

    /** The subfolders of path, each with all songs under it, and the songs directly in it. */
    public static void browse(Context context, String path, SearchCallback callback) {
        String prefix = path.endsWith("/") ? path : path + "/";
        new Task(context, path, prefix, callback).execute(MediaStore.Audio.Media.DATA + " LIKE ?", prefix + "%");
    }

    /**
     * The folders whose name holds query, each with all songs under it, and the songs whose title
     * holds it; case is ignored.
     */
    public static void search(Context context, String query, SearchCallback callback) {
        String like = "%" + query + "%";
        new Task(context, query, null, callback).execute(
                MediaStore.Audio.Media.DATA + " LIKE ? OR " + MediaStore.Audio.Media.TITLE + " LIKE ?", like, like);
    }

    private static class Task extends AsyncTask<String, Void, List<MediaItem>> {
        private final Context context;
        private final String key;
        private final String prefix;
        private final SearchCallback callback;

        /** prefix: the browsed folder's path ending in "/"; null for a search of key. */
        Task(Context context, String key, String prefix, SearchCallback callback) {
            this.context = context.getApplicationContext();
            this.key = key;
            this.prefix = prefix;
            this.callback = callback;
        }

        @Override
        protected List<MediaItem> doInBackground(String... selection) {
            Map<String, FolderItem> folders = new TreeMap<>();
            List<MediaItem> songs = new ArrayList<>();
            String query = key.toLowerCase(Locale.ROOT);
            Cursor cursor = null;
            try {
                String[] args = new String[selection.length - 1];
                System.arraycopy(selection, 1, args, 0, args.length);
                cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE},
                        MediaStore.Audio.Media.IS_MUSIC + " != 0 AND (" + selection[0] + ")", args,
                        MediaStore.Audio.Media.DATA);
            } catch (SecurityException e) {
                Logger.warn(TAG, "No access to the MediaStore: " + e);
            }
            while (cursor != null && cursor.moveToNext()) {
                SongItem song = new SongItem();
                song.mediaId = cursor.getLong(0);
                song.path = cursor.getString(1);
                song.title = cursor.getString(2);
                if (prefix != null) {
                    if (!song.path.startsWith(prefix)) {
                        continue;
                    }
                    int slash = song.path.indexOf('/', prefix.length());
                    if (slash < 0) {
                        songs.add(song);
                    } else {
                        folder(folders, song.path.substring(0, slash)).songIds.add(song.mediaId);
                    }
                } else {
                    if (song.title.toLowerCase(Locale.ROOT).contains(query)) {
                        songs.add(song);
                    }
                    for (File dir = new File(song.path).getParentFile(); dir != null; dir = dir.getParentFile()) {
                        if (dir.getName().toLowerCase(Locale.ROOT).contains(query)) {
                            folder(folders, dir.getPath()).songIds.add(song.mediaId);
                        }
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            List<MediaItem> list = new ArrayList<MediaItem>(folders.values());
            list.addAll(songs);
            return list;
        }

        private static FolderItem folder(Map<String, FolderItem> folders, String path) {
            FolderItem folder = folders.get(path);
            if (folder == null) {
                folder = new FolderItem(path);
                folders.put(path, folder);
            }
            return folder;
        }

        @Override
        protected void onPostExecute(List<MediaItem> list) {
            callback.onSearchComplete(key, list);
        }
    }
}
