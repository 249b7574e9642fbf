package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the system MediaStore's audio table (authority "media"), for the test host and the
 * start, where no media provider runs. It keeps an SQLite table with the MediaStore column names,
 * filled by {@link #scan(File)} from a folder of audio files the way the media scanner does: the
 * title, artist and album come from ID3v2 tags, else the file name, "&lt;unknown&gt;" and the
 * folder's name; the duration of WAV files from their header. Queries on content://media/VOLUME/audio/media[/ID] run
 * the caller's own projection, selection and order on that table. It is registered by the host,
 * not by the manifest.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final String[] AUDIO_EXTENSIONS = {
            ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".flac", ".wav", ".wma", ".mid"};

    private SQLiteDatabase db;
    private final Map<String, Long> albumIds = new HashMap<>();
    private final Map<String, Long> artistIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT,"
                + " album_id INTEGER, duration INTEGER, mime_type TEXT, _size INTEGER,"
                + " date_added INTEGER, date_modified INTEGER,"
                + " is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0)");
        return true;
    }

    /** Indexes every audio file under folder, as the media scanner would. */
    public void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
            } else if (isAudio(file.getName())) {
                insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, describe(file));
            }
        }
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private ContentValues describe(File file) {
        String name = file.getName();
        Map<String, String> tags = readId3Tags(file);
        String title = tags.get("TIT2");
        String artist = tags.containsKey("TPE1") ? tags.get("TPE1") : MediaStore.UNKNOWN_STRING;
        String album = tags.containsKey("TALB") ? tags.get("TALB")
                : file.getParentFile().getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", title != null ? title : name.substring(0, name.lastIndexOf('.')));
        values.put("artist", artist);
        values.put("artist_id", idOf(artistIds, artist));
        values.put("album", album);
        values.put("album_id", idOf(albumIds, album));
        values.put("duration", name.toLowerCase(Locale.ROOT).endsWith(".wav") ? wavDuration(file) : 0);
        values.put("mime_type", "audio/" + name.substring(name.lastIndexOf('.') + 1));
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return values;
    }

    private static long idOf(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    /** The text frames of an ID3v2.3 or v2.4 tag at the start of the file; empty without one. */
    private static Map<String, String> readId3Tags(File file) {
        Map<String, String> tags = new HashMap<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] header = new byte[10];
            if (in.read(header) < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
                    || (header[3] != 3 && header[3] != 4)) {
                return tags;
            }
            boolean syncsafe = header[3] == 4;
            byte[] tag = new byte[Math.min(syncsafeInt(header, 6), (int) file.length() - 10)];
            in.readFully(tag);
            int pos = 0;
            while (pos + 10 <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
                int size = syncsafe ? syncsafeInt(tag, pos + 4) : plainInt(tag, pos + 4);
                if (size <= 0 || pos + 10 + size > tag.length) {
                    break;
                }
                if (id.charAt(0) == 'T' && size > 1) {
                    tags.put(id, decodeText(tag, pos + 10, size));
                }
                pos += 10 + size;
            }
        } catch (IOException e) {
            // An unreadable file is indexed by its name alone.
        }
        return tags;
    }

    private static String decodeText(byte[] data, int offset, int size) {
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        int encoding = data[offset];
        Charset charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : charsets[0];
        String text = new String(data, offset + 1, size - 1, charset);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafeInt(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }

    private static int plainInt(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    private static int littleInt(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
    }

    /** Milliseconds of sound in a RIFF/WAVE file: the data chunk's size over the byte rate. */
    private static long wavDuration(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] chunk = new byte[8];
            in.seek(12);
            long byteRate = 0;
            while (in.read(chunk) == 8) {
                String id = new String(chunk, 0, 4, StandardCharsets.ISO_8859_1);
                int size = littleInt(chunk, 4);
                if (id.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    in.readFully(fmt);
                    byteRate = littleInt(fmt, 8);
                    in.seek(in.getFilePointer() + size - 16);
                } else if (id.equals("data")) {
                    return byteRate > 0 ? size * 1000L / byteRate : 0;
                } else {
                    in.seek(in.getFilePointer() + size);
                }
            }
        } catch (IOException e) {
            // Not a readable WAV file: no duration.
        }
        return 0;
    }

    /** Only content://media/VOLUME/audio/media and its items are served. */
    private static boolean isAudioTable(Uri uri) {
        return uri.getPathSegments().size() >= 3
                && "audio".equals(uri.getPathSegments().get(1))
                && "media".equals(uri.getPathSegments().get(2));
    }

    /** For an item URI, the selection gains "_id=?" and the arguments gain the item's id. */
    private static String withId(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) {
            return selection;
        }
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] withId(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 4) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!isAudioTable(uri)) {
            return null;
        }
        return db.query("audio", projection, withId(uri, selection), withId(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insertWithOnConflict("audio", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("audio", values, withId(uri, selection), withId(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("audio", withId(uri, selection), withId(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return isAudioTable(uri) ? "vnd.android.cursor.dir/audio" : null;
    }
}
