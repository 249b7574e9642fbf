package com.dp.ezfolderplayer.free;

import android.provider.MediaStore;

/** The MediaStore columns of a song in version A's folder lists. */
public class AudioProjection {
    public static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
}
