package com.dp.ezfolderplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder with the ids of all songs under it, in any depth.
 */
public class FolderItem extends MediaItem {
    List<Long> songIds = new ArrayList<>();

    FolderItem(String path) {
        this.path = path;
    }

    @Override
    protected boolean isFolder() {
        return true;
    }
}
