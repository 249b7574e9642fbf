package com.dp.ezfolderplayer;

import android.net.Uri;

/**
 * Where the album art of a track is found.
 */
public class AlbumArtInfo {
    public final Uri uri;

    AlbumArtInfo(Uri uri) {
        this.uri = uri;
    }
}
