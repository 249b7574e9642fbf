package com.dp.ezfolderplayer;

/**
 * A row of a folder listing or of search results: a folder or a song, by its absolute path.
 */
public abstract class MediaItem {
    public String path;

    protected abstract boolean isFolder();
}
