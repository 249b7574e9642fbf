package com.dp.ezfolderplayer.free;

import java.util.Comparator;

/**
 * The orders of version A's folder lists (preference "files_sort" 0 and 1): folders before songs,
 * then by title, or by the file's date, the newest first.
 */
public class FolderSortComparators {
    public static final Comparator<FolderItem> BY_FOLDER = new Comparator<FolderItem>() {
        @Override
        public int compare(FolderItem a, FolderItem b) {
            return a.type != b.type ? a.type - b.type : a.title.compareToIgnoreCase(b.title);
        }
    };

    public static final Comparator<FolderItem> BY_FILE = new Comparator<FolderItem>() {
        @Override
        public int compare(FolderItem a, FolderItem b) {
            int byDate = Long.compare(b.file.lastModified(), a.file.lastModified());
            return a.type != b.type ? a.type - b.type : byDate != 0 ? byDate : BY_FOLDER.compare(a, b);
        }
    };
}
