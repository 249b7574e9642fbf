package com.dp.ezfolderplayer.free;

/** Default folders: the browse screen starts at the initial folder, the folder selector at the root. */
public class AppDefaults {
    public static final String INITIAL_FOLDER = "/";
    public static final String ROOT_PATH = "/";
}
