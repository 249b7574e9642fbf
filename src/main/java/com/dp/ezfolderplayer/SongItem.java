/*
 * Represents a media item that is never a folder; its ids default to -1 and its title to empty.
 */
package com.dp.ezfolderplayer;

public class SongItem extends MediaItem {
    long mediaId = -1L;
    String title = "";
    long parentId = -1L;

    @Override
    protected boolean isFolder() {
        return false;
    }
}
