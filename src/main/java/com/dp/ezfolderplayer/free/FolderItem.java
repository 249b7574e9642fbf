package com.dp.ezfolderplayer.free;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of version A's folder lists, by type: 1 back to the root, 2 back to the parent, 3 a folder
 * (with the count and ids of the songs under it), 4 a song (its duration in seconds).
 */
public class FolderItem {
    int type;
    String path;
    String title;
    String artist;
    long songId;
    long duration;
    int count;
    List<Long> songIds = new ArrayList<>();
    File file;
}
